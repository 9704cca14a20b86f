package com.sap.mp.cordova.plugins.authProxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509KeyManager;

/**
 * Supplies client certificates from the Android system KeyChain and remembers the chosen alias per
 * host:port in private shared preferences.
 */
class SystemKeyManager implements X509KeyManager
{
	private Activity _containerActivity;
	private CertSource _certSource;
  private boolean _notified = false;
  private String _tempAliasForDialog;
  private String _hostAndPort; // host:port
  private volatile boolean _userSelectedNullCertificate = false;
  
  /* Members used for reinitializaiton */
  private String[] _keyTypes;
  private Principal[] _issuers;
  private Socket _socket;
  
  /* Shared Preferences for storing system certificate selections per host:port */
  private final static String SYSTEM_KEY_MANAGER_SHARED_PREFERENCES = "SYSTEM_KEY_MANAGER_SHARED_PREFERENCES";
  private static SharedPreferences _sharedPrefs;

	SystemKeyManager(Activity containerActivity, CertSource certSource, String hostname, int port) 
	    throws AuthProxyException
	{ 
	  // The KeyChain API first appeared in Ice Cream Sandwich (API 14), so older platforms fail
	  // with error -102.
	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    throw new AuthProxyException(-102,
          "Using a certificate from the system keychain is not supported on this platform.");
	    
		_containerActivity = containerActivity;
		_certSource = certSource;
		// The host is lowercased so that case does not split entries. For example, "Srv" and 8443
		// give the key "srv:8443".
		_hostAndPort = hostname.toLowerCase(Locale.getDefault()) + ":"
		    + port;
		
		// The preferences are static: they are loaded once from the first activity and shared by
		// all instances and the static removers.
		if (_sharedPrefs == null)
		  _sharedPrefs = _containerActivity.getSharedPreferences(
		      SYSTEM_KEY_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	static void removeStoredAlias(RequestInfo requestInfo)
	{
	  Uri url = Uri.parse(requestInfo.getUrl());
	  // Uri.getPort() returns -1 when the URL has no explicit port, which gives keys like
	  // "srv:-1".
	  String hostAndPort = url.getHost().toLowerCase(Locale.getDefault()) + ":"
	      + url.getPort();
	         
	  if (_sharedPrefs != null)
	    _sharedPrefs.edit().remove(hostAndPort).apply();
	}
	
	static void removeAllStoredAliases()
	{  
	  if (_sharedPrefs != null)
	    _sharedPrefs.edit().clear().apply();
	}
	
  /**
   * Initializes the KeyChain by prompting the user to select a key; returns
   * the alias of the selected key.
   * 
   * @param keyTypes
   *            valid types of keys
   * @param issuers
   *            acceptable CA issuer names, or null if any are acceptable
   * @param socket
   *            socket to be used for this connection
   * @return alias of the selected cert
   */
  private String initializeKeyChain(String[] keyTypes, Principal[] issuers, Socket socket, final String suggestedAlias)
  {
    // These are kept so that getPrivateKey can prompt again with the same arguments.
    _keyTypes = keyTypes;
    _issuers = issuers;
    _socket = socket;
    
    /* Decide the appropriate alias to be suggested to the user */
    String aliasToSuggest = null;
    if (_sharedPrefs != null)
      aliasToSuggest = _sharedPrefs.getString(_hostAndPort, null);
    
    // In remember mode, the stored alias is returned without a prompt when the source suggests
    // nothing or suggests that same alias. Otherwise the user is prompted, with the source's alias
    // preselected.
    if (AuthProxy.getRememberSystemCertificateSelection())
    {
      if (suggestedAlias == null && aliasToSuggest != null)
        return aliasToSuggest;
      
      if (suggestedAlias != null && suggestedAlias.equals(aliasToSuggest))
        return suggestedAlias;
      
      aliasToSuggest = suggestedAlias;
    }
    else
    {
      if (suggestedAlias != null)
          aliasToSuggest = suggestedAlias;
    }
    
    // The class-wide lock makes prompts from all instances run one at a time.
    synchronized(SystemKeyManager.class)
    {
      /* Set up variables to ensure we received a response */
      
      if (keyTypes == null)
    	keyTypes = new String[]{"RSA"};
      
      String transport = null;
      int port = -1;
      if (socket != null)
      {
        transport = socket.getInetAddress().toString();
        port = socket.getPort();
      }
      _notified = false;
      
      /*
       * If the user selected null for this host:port previously (meaning that
       * no system certificate was used) then don't prompt the user again.
       */
      if (_userSelectedNullCertificate && _sharedPrefs.getString(_hostAndPort, null) == null)
      {
        return null;
      }
      
      /* Call KeyChain cert chooser */
      KeyChain.choosePrivateKeyAlias(_containerActivity, new KeyChainAliasCallback()
      {

        @Override
        public void alias(String selectedAlias)
        {
          _tempAliasForDialog = selectedAlias;
          _notified = true;
          synchronized(SystemKeyManager.this)
          {
        	SystemKeyManager.this.notifyAll();
          }
        }
      }, keyTypes, issuers, transport, port, aliasToSuggest);
      
      try
      {
        synchronized(SystemKeyManager.this)
        {
          // The loop handles spurious wakeups and a callback that fires before waiting starts.
          while (!_notified)
            SystemKeyManager.this.wait();
        }
      }
      catch (InterruptedException ie)
      {
        AuthProxy.clientLogger.logError("InteruptedException: "
            + ie.toString());
        return null;
      }
      
      // A cancelled dialog gives null, and putString with null removes the stored entry.
      _sharedPrefs.edit().putString(_hostAndPort, _tempAliasForDialog).apply();
      _userSelectedNullCertificate = _tempAliasForDialog == null;
      return _tempAliasForDialog;
    }
  }

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
			Socket socket)
	{
	  String suggestedAlias = CertSource.getCertAlias(_certSource);
	  
	  return initializeKeyChain(keyTypes, issuers, socket, suggestedAlias);

	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// not needed with KeyChain API
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Null makes the handshake go on without a client chain.
		try {		
			return KeyChain.getCertificateChain(_containerActivity, alias);
		} 
		catch (KeyChainException | InterruptedException e) 
		{
			return null;
		} 
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {	  
	  PrivateKey privateKey = null;
	  
	  // This is a prefix match, so "4.1.2" is included.
	  if(Build.VERSION.RELEASE.startsWith("4.1")) {
	    // Returning a null private key will cause this verification to fail, but 
	    // at least will not cause the app to crash.
	    AuthProxy.clientLogger.logError("Returning null for the private key. Due to an issue with Android 4.1, getting "
	        + "the real private key would cause this app to crash.");
	    return null;
	  }
	  
      try
      {
        privateKey = KeyChain.getPrivateKey(_containerActivity, alias);
        
      }
      
      /* The certificate may have been removed from the KeyChain; forget the
       * stored alias and prompt for a certificate again.
       */
      catch (KeyChainException e)
      {
        
        AuthProxy.clientLogger.logWarning("KeyChainException while getting private key: " + e.toString());
        
        if (_sharedPrefs != null)
          _sharedPrefs.edit().remove(_hostAndPort).apply();
        
        // The stored alias was dropped above, so this prompts again with no source suggestion.
        String newAlias = initializeKeyChain(_keyTypes, _issuers, _socket, null);
        
        if (newAlias != null)
        {
          try
          {
            privateKey = KeyChain.getPrivateKey(_containerActivity, newAlias);
          }
          
          catch (KeyChainException e2)
          {
            AuthProxy.clientLogger.logError("KeyChainException while getting private key, even after reinitializing the keychain: "
                    + e2.toString());
          }
          catch (InterruptedException e2)
          {
            AuthProxy.clientLogger.logError("InteruptedException while getting private key: "
                    + e2.toString());
          }
        }
      }
      catch (InterruptedException e)
      {
        AuthProxy.clientLogger.logError("InteruptedException while getting private key: "
            + e.toString());
      } catch (AssertionError e) {
        AuthProxy.clientLogger.logError("AssertionError while getting private key: "
            + e.getLocalizedMessage()); 
      }
    
    return privateKey;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		// not needed with KeyChain API
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		// not needed with KeyChain API
		return null;
	}
}
