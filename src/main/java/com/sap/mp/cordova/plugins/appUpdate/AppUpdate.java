/*
 * A Cordova plugin that routes update, reloadApp, reset and cancelDownload actions to the
 * AppManager singleton, which performs the update work. Every entry point is gated by the
 * "appUpdateEnabled" default shared preference, which is read in initialize and refreshed by the
 * change listener. On the first real page start, the plugin redirects the web view to the URL in
 * AppManager's app info. When that redirected page finishes loading, it clears the history.
 * initialize must run before any other method, because it sets the logger and the cached
 * preferences.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate extends SMPBasePlugin implements SharedPreferences.OnSharedPreferenceChangeListener{
  
  
  /**
   * Static, so each initialize call replaces the logger for all instances.
   */
  static ClientLogger clientLogger;
  static String LOGGER_TAG = "SMP_APP_UPDATE";
  
  /** Cached SharedPreferences instance. */
  private SharedPreferences _sharedPreferences;
  
  /** Whether or not to wipe history once the redirected page finishes loading. */
  private boolean _clearHistory = false;
  
  /**
   * Mirrors the "appUpdateEnabled" preference, defaulting to true. While it is false, execute
   * rejects every action, onMessage does nothing and onPause leaves AppManager initialized.
   */
  private boolean _enabled = true;
  
  /** Whether the first onPageStarted has already been handled. */
  private boolean _haveFirstOnPageStarted = false;
  
  @Override
  /**
   * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface, org.apache.cordova.CordovaWebView)
   */
  public void initialize(CordovaInterface cordova, CordovaWebView webView)
  {
    super.initialize(cordova, webView);
    clientLogger = super.getLogger(LOGGER_TAG);
    

    // Comes from the Cordova config preferences, not from SharedPreferences; it is 0 when the key
    // is absent.
    int wifiLimit = preferences.getInteger("appUpdateWifiDownloadLimit", 0);
    AppManager.getInstance().setWIFIDownloadLimit(wifiLimit);
    
    _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());
    _sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    _enabled = _sharedPreferences.getBoolean("appUpdateEnabled", true);
  }
  
  @Override
  /**
   * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // The identity check ignores notifications from any other preferences object, and other keys
    // are ignored.
    if ((sharedPreferences == _sharedPreferences) && ("appUpdateEnabled".equals(key)))
      _enabled = _sharedPreferences.getBoolean("appUpdateEnabled", true);
  }
  
  @Override
  /**
   * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
   */
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
  {
    // Returning false tells Cordova the action was not handled.
    if (!_enabled)
    {
      return false;
    }
    
    if ("update".equals(action))
    {
      //Check for updates
      if (!AppManager.getInstance().isUpdating())
      {
        clientLogger.logDebug("AppUpdate: about to check for updates");
        // AppManager is initialized on the calling thread before the background check uses it.
        AppManager.getInstance().initialize(cordova, webView);
        // The check runs on the Cordova thread pool. A malformed first argument is answered with
        // an error.
        cordova.getThreadPool().execute(new Runnable() {
          
          @Override
          public void run()
          {
            try
            {
              // The first argument must be a JSON object holding the connection details, or a
              // JSONException is sent back as the error.
              ConnectionInfo connInfo = new ConnectionInfo(args.getJSONObject(0));
              AppManager.getInstance().checkForUpdates(connInfo, callbackContext);
            }
            catch (JSONException e)
            {
              clientLogger.logDebug(e.toString());
              callbackContext.error(e.toString());
            }
          }
        });
      }
      else
      {
        // The callback is not answered in this branch, yet true is still returned.
        clientLogger.logDebug("AppUpdate: check for updates already in progress");
      }
      
      return true;
    }
    else if ("reloadApp".equals(action))
    {
      // Redirect to new app
      clientLogger.logDebug("AppUpdate: reloadApp called");

      // With a pending update, installApp, doRedirect and success run in that order on a pool
      // thread.
      if (AppManager.getInstance().hasPendingUpdate())
      {
        cordova.getThreadPool().execute(new Runnable() {

          @Override
          public void run()
          {
            AppManager.getInstance().installApp();
            AppManager.getInstance().doRedirect();
            callbackContext.success();
          }
        });
      }
      else 
      {
        // Without a pending update, a reset runs only when AppManager asks for one; otherwise the
        // callback gets no answer.
        if (AppManager.getInstance().shouldResetOnRelaunch()) {
            // No pending update - reset if required.
            resetOnUiThread(callbackContext);
         }
       }
      return true;
    }
    else if ("reset".equals(action))
    {
      clientLogger.logDebug("AppUpdate: reset called");
      
      resetOnUiThread(callbackContext);
      return true;
    }
    else if ("cancelDownload".equals(action))
    {
      clientLogger.logError("AppUpdate: cancelDownload called");
      
      // success is sent whether or not a download was cancelled.
      if( AppManager.getInstance().isUpdating()) 
      {
        AppManager.getInstance().cancelDownload();
      } 
      else 
      {
        clientLogger.logError("AppUpdate: cancelDownload called, but not currently updating.  Nothing to cancel.");
      }
      
      callbackContext.success();
      return true;
    }
    
    return false;
  }
  
  /**
   * Reset on the UI thread, where the web view's history may be cleared, and answer the callback.
   */
  private void resetOnUiThread(final CallbackContext callbackContext)
  {
    cordova.getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // reset returns false while an update is running, which is reported as an error.
        if (AppManager.getInstance().reset())
          callbackContext.success();
        else
          callbackContext.error("Reset called during update");
      }
    });
  }
  
  @Override
  /**
   * @see org.apache.cordova.CordovaPlugin#onMessage(java.lang.String, java.lang.Object)
   */
  public Object onMessage(String id, Object data)
  {
    if (!_enabled)
    {
      return null;
    }

    // The redirect check happens once per plugin instance, after the first page start that is not
    // an error page.
    if("onPageStarted".equals(id) && !_haveFirstOnPageStarted)
    {
      // A null URL becomes an empty string, so the contains and equals calls below cannot throw.
      String url = (data == null ? "" : data.toString());
      
      // Returning before the flag is set means that a start on an error page such as
      // CannotReachHost.html leaves the next page start to be checked instead.
      if (url.contains("CannotReachHost.html") || url.contains("CertificateErrorPage.html"))
      {
        return null;
      }
      
      _haveFirstOnPageStarted = true;
      
      try
      {
        AppManager.getInstance().initialize(cordova, webView);
        JSONObject applicationInfo = AppManager.getInstance().getAppInfo();
        if (applicationInfo != null)
        {
          String appUrl = applicationInfo.getString("url");
          // No redirect happens when the current URL already matches, so the same page is never
          // reloaded.
          if (appUrl != null && !appUrl.equals(url))
          {
            webView.stopLoading();
            webView.loadUrlIntoView(appUrl, false);
            // This arms the onPageFinished branch, so history is cleared only after the redirected
            // page loads.
            _clearHistory = true;
          }
        }
        else
        {
          // This should never happen,
          // but if it does, log it and go on.
          clientLogger.logDebug("Unexpected state - onPageStarted, expected to have appInfo available.");
        }
      }
      catch (JSONException e)
      {
        clientLogger.logDebug(e.toString());
      }
    }
    else if ("onPageFinished".equals(id) && _clearHistory)
    {
      // The flag is reset first, so each redirect causes exactly one history clear.
      _clearHistory = false;
      webView.clearHistory();
    }
    
    return null;
  }
  
  @Override
  public void onPause(boolean multitask) 
  {
      if (_enabled) 
      {
        // execute and onMessage re-initialize AppManager before using it, so pausing and resuming
        // stays consistent.
        AppManager.getInstance().uninitialize();
      }
  }
}
