/*
 * Keeps a hybrid web app up to date from a server. checkForUpdates asks the server for a newer
 * revision, and downloadApp fetches the zip, resuming it when it can, and unpacks it into a
 * download directory. handleDownloadSuccess then records the pending update in __updateInfo.json
 * and fires an updateready event. Later, installApp moves the files into a documents directory,
 * keeping a backup, and doRedirect loads the new start page. State lives in one singleton and in
 * files under the app's files directory: app.json holds the installed revision and URL, and the
 * installInProgress and assetCopyInProgress flag files mark steps that were cut short. initialize
 * must run before any other call, because it sets the Cordova references and the directories.
 */
package com.sap.mp.cordova.plugins.appUpdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.sap.mp.cordova.plugins.authProxy.AuthProxyException;
import com.sap.mp.cordova.plugins.authProxy.CertSource;
import com.sap.mp.cordova.plugins.authProxy.HttpsConnection;
import com.sap.mp.cordova.plugins.authProxy.RequestInfo;
import com.sap.mp.cordova.plugins.authProxy.RequestResponse;
import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.LoggerSingleton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import static com.sap.mp.cordova.plugins.appUpdate.AppUpdate.LOGGER_TAG;
import static com.sap.mp.cordova.plugins.appUpdate.AppUpdate.clientLogger;

/**
 * One shared instance holds all update state. Its fields are plain, unsynchronized fields, except
 * _keepDownloading.
 */
class AppManager {

	/**
	 * Held in milliseconds but divided by 1000 at every request, so RequestInfo receives 60.
	 */
	private static final int CONNECTION_TIMEOUT = 60 * 1000;
	/**
	 * Preference read from the bundled config.xml by getLocalRevision, which returns 0 when it is
	 * absent.
	 */
	private static final String REVISION_PREFERENCE = "hybridapprevision";
	private ConnectionInfo _connectionInfo;
	private CordovaInterface _cordova;
	CordovaWebView _webView;
	private File _documentsDirectory;
	private File _downloadDirectory;
	private File _backupDirectory;
	/**
	 * In-memory copy of app.json ({"revision", "url"}). getAppInfo loads it lazily and setAppInfo
	 * replaces it.
	 */
	private JSONObject _appInfo = null;
	/**
	 * Guards the part of initialize that sets up the download directory and reconciles app.json,
	 * so that part runs once until uninitialize or reset clears it.
	 */
	private boolean _initialized = false;
	/**
	 * True from the start of checkForUpdates until onUpdateEnd. While it is true, reset does
	 * nothing and a second check is turned away.
	 */
	private boolean _isUpdating = false;
	/**
	 * Volatile so that a cancelDownload on another thread is seen by the read loop in downloadApp.
	 */
	private volatile boolean _keepDownloading = true;
	/**
	 * Set only when the server answers 404 while an installed revision differs from the bundled
	 * one. It is exposed through shouldResetOnRelaunch.
	 */
	private boolean _resetOnRelaunch = false;
	/**
	 * Compared against the server's Size field. A value of 0 turns the cellular size check off.
	 */
	private int _wifiDownloadLimit = 0;

	/**
	 * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and class
	 * initialization makes that build happen once even across threads.
	 */
	private static class AppManagerHolder {
		public static final AppManager INSTANCE = new AppManager();
	}

	private AppManager() {
	}

	static AppManager getInstance() {
		return AppManagerHolder.INSTANCE;
	}

	/**
	 * Only clears the flag. Files and directories stay as they are, and the next initialize reruns
	 * its full setup.
	 */
	void uninitialize() {
		_initialized = false;
	}

	/**
	 * Crash recovery and re-arming of downloads run on every call, even when the instance is
	 * already initialized. The directory setup and app.json reconciliation below run only once.
	 */
	void initialize(CordovaInterface cordova, CordovaWebView webView) {
		_cordova = cordova;
		_webView = webView;
        createDocumentsDirectory();
		createBackupDirectory();
		
		// installApp creates this flag before it moves files and deletes it at the end, so finding
		// it here means the process stopped partway through an install.
		File installFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/installInProgress");
		if (installFlagFile.exists()) {
			clientLogger.logError("Last install did not complete properly.  Restoring previous install.");
			// Moves the backed-up files back over documents, undoing the half-applied install.
			restoreFromBackup();
			if (!installFlagFile.delete()) {
				clientLogger.logDebug("Unable to delete flag file for install in progress.");
			}
		}
		
		// Re-armed on each call so that a cancel from an earlier session does not stop the next
		// download.
		_keepDownloading = true;
		if (_initialized) {
			return;
		}
		_initialized = true;

		// _downloadDirectory stays null until this line has run once, and the methods that list
		// the download directory rely on it.
		createDownloadDirectory();
		String bundleUrl = Config.getStartUrl();
		// The bundled revision comes from the packaged config.xml, not from app.json.
		int bundleRevision = getLocalRevision();
		File appJsonPath = new File(cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
		// With no app.json (a first launch or after reset), the bundled revision and the Cordova
		// start URL are recorded as the installed app.
		if (!appJsonPath.exists()) {
			setAppInfo(bundleRevision, bundleUrl);
		} else {
			try {
				// If the bundled revision has caught up with the downloaded one, the bundled copy
				// wins. For example, a bundled 5 against an installed 4 rewrites app.json to 5
				// with the start URL and wipes documents, so the older downloaded files are no
				// longer served.
				if (bundleRevision >= getAppInfo().getInt("revision")) {
					setAppInfo(bundleRevision, bundleUrl);
					clearDocumentsDirectory();
				}
			} catch (JSONException e) {
				clientLogger.logDebug(e.toString());
			}
		}
	}

	/**
	 * Returns false and changes nothing while an update is running. Otherwise it removes app.json
	 * and all downloaded and installed files, then reruns initialize in full. Because app.json is
	 * then missing, initialize rewrites it with the bundled revision and start URL.
	 */
	boolean reset() {
		if (!_isUpdating) {
			_resetOnRelaunch = false;
			File appJsonPath = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
			if (appJsonPath.exists()) {
				if (!appJsonPath.delete()) {
					clientLogger.logDebug("Unable to delete file: " + appJsonPath.getName());
				}
			}
			clearDocumentsDirectory();
			clearDownloadDirectory();
			// Clearing the flag makes initialize redo its once-only part.
			_initialized = false;
			initialize(_cordova, _webView);
			
	    	String startUrl = null;
	    	// If app info was stored with a null url, the key is absent, so getString throws and
	    	// the code falls through to the Cordova start URL below.
	    	try {
				startUrl = getAppInfo().getString("url");
			} catch (JSONException e) {
				clientLogger.logDebug("Failed to get url from app info: " + e.toString());
			}
	    	if (startUrl == null) {
	    		startUrl = Config.getStartUrl();
	    	}
	    	_webView.clearHistory();
	    	// location.replace swaps the current page without adding a history entry, which
	    	// matches the history cleared just before.
	    	_webView.sendJavascript("window.location.replace('" + startUrl + "');");
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Only flips the flag. downloadApp checks it after each 4 KB read and stops, leaving the
	 * partial zip and progress.json behind for a later resume.
	 */
	void cancelDownload() {
		_keepDownloading = false;
		clientLogger.logDebug("Cancel called.  Cancelling download.");
	}
	
	boolean isUpdating() {
		return _isUpdating;
	}
	
	/**
	 * Runs the whole check and any download on the calling thread. It reports progress as events
	 * on one kept-open callback: "checking", then "noupdate", "error", "updateready",
	 * "updateTooLargeForCellular", "insufficientspace", or "downloading" followed by "progress"
	 * events. The finally block closes the callback on every exit path, including the early
	 * returns inside the try.
	 */
	void checkForUpdates(ConnectionInfo connectionInfo, CallbackContext callbackContext) throws JSONException {
		if (_isUpdating) {
			// The second caller's callback is closed at once with no events, and the running check
			// goes on.
			clearJSCallback(callbackContext);
			clientLogger.logDebug("checkForUpdates called.  Already updating, abandon second call.");
			return;
		}
		
		// Cleared at the start of each check. Only the 404 branch below sets it again.
		_resetOnRelaunch = false;
		_isUpdating = true;
		_connectionInfo = connectionInfo;
		InputStream in = null;
		int statusCode = -1; 
		clientLogger.logDebug("Starting check for updates");
		sendJSEvent(callbackContext, "checking");
		JSONObject appInfo = getAppInfo();
		// Reported as an error, because initialize should always have written app.json before a
		// check.
		if (appInfo == null) {
			clientLogger.logDebug("Unexpected state - checkForUpdates, expected to have appInfo available.");
			sendJSEvent(callbackContext, "error");
			onUpdateEnd(callbackContext);
			return;
		} else {
			clientLogger.logDebug("About to look for an update.  Current revision " + appInfo.getInt("revision"));
		}
		
		// The request body describes the client and its installed revision. The server uses
		// appRevision to decide what to offer.
		JSONObject postData = new JSONObject();
		postData.put("clientVersion", "3.0");
		postData.put("locale", Locale.getDefault().toString());
		postData.put("osName", "Android");
		postData.put("osVersion", Build.VERSION.RELEASE);
		postData.put("appRevision", appInfo.getInt("revision"));
		postData.put("installedFeatures", new JSONArray());

		String strURL = _connectionInfo.getBaseURL() + "odata/lcm/v1/ListApps";
        // The endpoint must pass the Cordova allow-list. A rejected URL is reported as an error
        // with statusCode 404, and only its scheme and authority are given.
        if (!_webView.getPluginManager().shouldAllowRequest(strURL.toLowerCase(Locale.getDefault()))) {
            Uri u = Uri.parse(strURL);
            String origin = u.getScheme() + "://" + u.getAuthority();
            clientLogger.logDebug("The url (" + origin + ") is not on the cordova white list.");
            JSONObject info = new JSONObject();
            info.put("statusCode", 404);
            info.put("statusMessage", "The url (" + origin + ") is not on the cordova white list.");
            sendJSEvent(callbackContext, "error", info);
            onUpdateEnd(callbackContext);
            return;
        }
        clientLogger.logDebug("Sending request to " + strURL);
        clientLogger.logDebug("Request data = " + postData.toString());
        clientLogger.logDebug("connectionId set = " + (_connectionInfo.connectionId != null));
		try {
			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "application/json");
			// Each request carries the stored connection id and the user credentials, with
			// certificate data built from the app id.
			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
			JSONObject certificateRequestData = new JSONObject();
			certificateRequestData.put("Source", "LOGON");
			certificateRequestData.put("AppID", _connectionInfo.appId);
			RequestInfo request = 
					new RequestInfo("POST",
								    strURL, headers, postData.toString(), _connectionInfo.username, _connectionInfo.psswrd,
								    CONNECTION_TIMEOUT / 1000, CertSource.create(certificateRequestData));
			RequestResponse response = HttpsConnection.getResponse(request);
			statusCode = response.getStatus();
			
			clientLogger.logDebug("download app status: " + statusCode);
			// A 404 means the server offers nothing for this app. If the installed revision
			// differs from the bundled one, the server's update was withdrawn: for example, with
			// bundled 3 and installed 5, the download is cleared, a reset is flagged for relaunch,
			// and updateready fires with revision 3.
			if (statusCode == 404) {
       			if (getLocalRevision() != appInfo.getInt("revision")) {
       				clientLogger.logDebug("Server update removed.  Revert back to bundle.");
       				_resetOnRelaunch = true;
       				clearDownloadDirectory();
       				fireUpdateReady(getLocalRevision(), callbackContext);
       			} else {
       				clientLogger.logDebug("There are no updates on the server for this app.");
       				sendJSEvent(callbackContext, "noupdate");
       			}
       			onUpdateEnd(callbackContext);
				return;
			}
			
			// Any status other than 200 or 404 becomes an error event that carries that status.
			if (statusCode != 200) {
				JSONObject info = new JSONObject();
				info.put("statusCode", statusCode);
				sendJSEvent(callbackContext, "error", info);
				onUpdateEnd(callbackContext);
				return;
			}
			
			in = response.getInputStream();
			// Returning here still runs the finally block, which ends the update.
			if (in == null)
				return;
			
            // Reads one character at a time and keeps at most 65535. readChars is counted before
            // the limit test, so the character that brings it to 65536 is dropped and the loop
            // stops. A reply longer than this would reach the JSON parser cut short.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
            StringBuilder builder = new StringBuilder();
            int cp;
            int readChars = 0;
            while ((cp = reader.read()) != -1) {
            	readChars++;
            	if (readChars < 64 * 1024) {
            		builder.append((char) cp);
            	} else {
            		//Limit the size of this buffer.
            		break;
            	}
            }
            
            reader.close();
            
            String content = builder.toString();
            JSONObject jsonObj = null;
            // The reply has the form {"d":{"results":[...]}}. Only the first result is used, and
            // an empty array leaves jsonObj null, which means nothing is on offer.
            if (null != content && content.length() > 0) {
	            jsonObj = new JSONObject(content);
	            jsonObj = jsonObj.getJSONObject("d");
	            JSONArray data = jsonObj.getJSONArray("results");
	            jsonObj = null;
	            
	            appInfo = getAppInfo();
	            clientLogger.logDebug("Have revision " + appInfo.getInt("revision"));
	
	            if (data.length() > 0) {
	    			int serverRevision = data.getJSONObject(0).getInt("Revision");
	    			clientLogger.logDebug("Revision " + serverRevision + " is available.");
	    			jsonObj = data.getJSONObject(0);
	            }
            }
            // This is -1 when the download directory holds no readable __updateInfo.json with a
            // Revision.
            int pendingRevision = getPendingRevision();
            if (jsonObj == null) {
            	// With nothing new on the server, an update downloaded earlier is announced again.
            	// If its initial asset copy was cut short, documents is wiped and the copy is
            	// redone, with the saved update info and the type forced to "delta".
            	if (pendingRevision > -1) {
            		clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");
            		File assetCopyFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/assetCopyInProgress");
        			if (!assetCopyFlagFile.exists()) {
                		fireUpdateReady(pendingRevision, callbackContext);
        			} else {
        				clientLogger.logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
        				clearDocumentsDirectory();
        				handleDownloadSuccess(callbackContext, readFileToJSON(new File(_downloadDirectory, "__updateInfo.json")), pendingRevision, "delta"); //Initial delta files needed
        			}
            	} else {
            		clientLogger.logDebug("No update available.");
            		sendJSEvent(callbackContext, "noupdate");
            	}
            	return;
            } 
            
            clientLogger.logDebug("update data = " + jsonObj);
            int downloadLength = jsonObj.getInt("Size");
            int serverRevision = jsonObj.getInt("Revision");
            
			String updateType = jsonObj.getString("UpdateType");
			int currentAppRevision = appInfo.getInt("revision");
            // Three cases. A Size of 0 or the same revision only bumps the recorded revision and
            // sends noupdate. A negative Size with a different revision only re-announces a
            // pending download. A positive Size proceeds to download.
            if (downloadLength <= 0 || serverRevision == currentAppRevision) {
            	if (downloadLength == 0 || serverRevision == currentAppRevision) {
            		clientLogger.logDebug("A zero length update was downloaded. No changes to apply. Will not notify user. Bumping revision to " + serverRevision + ".");
					// The stored URL points into documents only if documents holds files.
					// Otherwise it is null, so later reads of the url fall back to the bundled
					// start URL.
					if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
						setAppInfo(serverRevision, getApplicationURL());
					} else {
						setAppInfo(serverRevision, null);
					}
            		sendJSEvent(callbackContext, "noupdate");
            	} else {
                	if (pendingRevision > -1) { 
                		clientLogger.logDebug("Have pending revision " + pendingRevision + " downloaded earlier.");
                		
                		File assetCopyFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/assetCopyInProgress");
            			if (!assetCopyFlagFile.exists()) {
                    		fireUpdateReady(pendingRevision, callbackContext);
            			} else {
            				clientLogger.logDebug("Looks like previous attempt to copy assets was interrupted.  Starting copy again.");
            				clearDocumentsDirectory();
            				handleDownloadSuccess(callbackContext, jsonObj, pendingRevision, updateType); //Initial delta files needed
            			}
                	}
            	}
            } else {
            	// Large updates are deferred only when a limit is set and the device is connected
            	// on a non-WiFi network. For example, with a limit of 5000000 and a Size of
            	// 8000000 on mobile data, only updateTooLargeForCellular is sent.
            	if (_wifiDownloadLimit > 0) {
					ConnectivityManager connMgr = (ConnectivityManager) 
					        _cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
					boolean onWiFI = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
					if (downloadLength > _wifiDownloadLimit && isConnected && !onWiFI) {
						clientLogger.logDebug("Update size of " + downloadLength + " is greater than WIFI download limit of " + _wifiDownloadLimit + ".  " +
								"Deferring download.");
            			sendJSEvent(callbackContext, "updateTooLargeForCellular");
						return;
					}
            	}
            	
				StatFs statFs = new StatFs(_downloadDirectory.getAbsolutePath());
				// Twice the size is required because the zip stays on disk while its entries are
				// extracted beside it. A 10 MB update needs 20 MB free.
				long downloadSize = downloadLength * 2L;
				long availableFreeSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
				if (availableFreeSpace < downloadSize) {
					clientLogger.logDebug("There is not enough free space to download the update.");
           			sendJSEvent(callbackContext, "insufficientspace");
					return;
				}
				
           		sendJSEvent(callbackContext, "downloading");
				strURL = jsonObj.getString("Path");
				if (strURL == null)
					strURL = "";
		        // The download URL from the server's Path must also pass the Cordova allow-list.
		        if (!_webView.getPluginManager().shouldAllowRequest(strURL.toLowerCase(Locale.getDefault()))) {
		            Uri u = Uri.parse(strURL);
		            String origin = u.getScheme() + "://" + u.getAuthority();
		            clientLogger.logDebug("The url (" + origin + ") is not on the cordova white list.");
		            JSONObject info = new JSONObject();
		            info.put("statusCode", 404);
		            info.put("statusMessage", "The url (" + origin + ") is not on the cordova white list.");
		            sendJSEvent(callbackContext, "error", info);
		            onUpdateEnd(callbackContext);
		            return;
		        }
				String baseURL = _connectionInfo.getBaseURL();
				// A Path on another host keeps only the part after the first '/' that follows
				// "://", which is then appended to the base URL. For example,
				// "<scheme>://<host>/apps/app.zip" becomes baseURL + "apps/app.zip".
				if (!strURL.startsWith(baseURL)) {
					int idx = strURL.indexOf("://");
					idx = strURL.indexOf("/", idx + 3);
					strURL = baseURL + strURL.substring(idx + 1);
				}
				// The download runs synchronously here. On success, downloadApp itself fires
				// updateready.
				downloadApp(strURL, callbackContext, jsonObj, serverRevision, updateType);
            }
		} catch (JSONException | AuthProxyException | IOException | ParserConfigurationException | SAXException e) {
			// The reported statusCode is the HTTP status of the ListApps request, or -1 if no
			// response was received.
			checkForUpdatesError(callbackContext, statusCode, e);
		} finally {
			closeInputStream(in);
			onUpdateEnd(callbackContext);
		}
	}
	
	private void checkForUpdatesError(CallbackContext callbackContext,
			int statusCode, Exception e) throws JSONException {
		// The statusMessage carries the exception's localized message. The stack trace goes only
		// to the log.
		JSONObject info = new JSONObject();
		info.put("statusCode", statusCode);
		info.put("statusMessage", e.getLocalizedMessage());
		sendJSEvent(callbackContext, "error", info);
		clientLogger.logDebug(e.getLocalizedMessage());
		LoggerSingleton.logStackTrace(LOGGER_TAG, e);
	}

	/**
	 * Reads the Revision from __updateInfo.json, which marks a downloaded update that is not yet
	 * installed. It returns -1 if the file is missing or unreadable or has a null or absent
	 * Revision.
	 */
	private int getPendingRevision() {
		int serverRevision = -1;
		File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/__updateInfo.json");
		if (updateInfoFile.exists()) {
			JSONObject json = readFileToJSON(updateInfoFile);
			if (json != null) {
				try {
					if (!json.isNull("Revision"))
						serverRevision = json.getInt("Revision");
				} catch (JSONException e) {
					clientLogger.logDebug("No pending revision\n" + e.toString());
				}
			} else {
				clientLogger.logDebug("Couldn't read pending revision JSON from file.");
			}
		}
		
		return serverRevision;
	}
	
	private void fireUpdateReady(int pendingRevision, CallbackContext callbackContext) {
		try {
   			JSONObject info = new JSONObject();
   			info.put("type", "updateready");
   			// The payload carries the revision to install. sendJSEvent sets "type" again to the
   			// same value.
   			info.put("revision", pendingRevision);
   			sendJSEvent(callbackContext, "updateready", info);
   			clientLogger.logDebug("Firing update ready event");
		} catch (JSONException e) {
			clientLogger.logDebug(e.toString());
		}
	}

	void sendJSEvent(CallbackContext callbackContext, String type) {
		sendJSEvent(callbackContext, type, new JSONObject());
	}
	
	/**
	 * Writes "type" into the given object and keeps the callback open, so the JS side keeps
	 * receiving events on the same callback until clearJSCallback closes it.
	 */
	void sendJSEvent(CallbackContext callbackContext, String type, JSONObject infoObj) {
		try {
			infoObj.put("type", type);
   			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, infoObj);
   			pluginResult.setKeepCallback(true);
   			callbackContext.sendPluginResult(pluginResult);
		} catch (JSONException e) {
			// Should never happen.
			clientLogger.logDebug("Unexpected JSON exception sending JS event.");
		}
	}
	
	/**
	 * Resets both flags so that a new check can start and a new download is not cancelled at once,
	 * then closes the callback.
	 */
	void onUpdateEnd(CallbackContext callbackContext) {
		_isUpdating = false;
		_keepDownloading = true;
		clearJSCallback(callbackContext);
	}
	
	private void fireDownloadProgress(CallbackContext callbackContext, long loaded, long total) {
   		JSONObject info = new JSONObject();
		try {
			// A total of 0 means the size could not be read from the headers or a saved progress
			// file, so the event marks the length as not computable.
			info.put("lengthComputable", total != 0);
			info.put("loaded", loaded);
			info.put("total", total);
			sendJSEvent(callbackContext, "progress", info);
		} catch (JSONException e) {
			clientLogger.logDebug(e.toString());
		}
	}
	
	void clearJSCallback(CallbackContext callbackContext) {
		// The final result for the callback. Without keepCallback, Cordova releases the JS
		// callback after delivering it.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(false);
    	callbackContext.sendPluginResult(pluginResult);
	}
	
	private void closeInputStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			clientLogger.logDebug(e.toString());
		}
	}
	
	/**
	 * Probes for byte-range support with two requests. Any reply to bytes 0-9 other than 206 means
	 * no support. Otherwise bytes 10-19 are fetched and compared: a difference shows the server
	 * honors offsets, while identical chunks, or any exception, give false.
	 */
	private boolean doesServerSupportResume(String strURL) {
		InputStream in = null;
		try {
			JSONObject headers = new JSONObject();
			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
			headers.put("Range", "bytes=0-9");
			JSONObject certificateRequestData = new JSONObject();
			certificateRequestData.put("Source", "LOGON");
			certificateRequestData.put("AppID", _connectionInfo.appId);
			RequestInfo request = 
					new RequestInfo("GET",
								    strURL, headers, null, _connectionInfo.username, _connectionInfo.psswrd,
								    CONNECTION_TIMEOUT / 1000, CertSource.create(certificateRequestData));
			RequestResponse response = HttpsConnection.getResponse(request);
			int statusCode = response.getStatus();
			
			if (statusCode != 206) { //Checking for 206 Partial Content
				clientLogger.logDebug("Server supports resume download: false");
				return false;
			}
			
			in = response.getInputStream();
			byte[] first10 = new byte[10];
			byte[] second10 = new byte[10];
			// The status check above means only 206 reaches this point, and bytes that are never
			// read stay zero.
			if (in != null && (statusCode == 200 || statusCode == 206)) {
				in.read(first10, 0, 10);
			}
			closeInputStream(in);
			in = null;
			
			headers = new JSONObject();
			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
			headers.put("Range", "bytes=10-19");
			request = new RequestInfo("GET", strURL, headers, null, _connectionInfo.username, _connectionInfo.psswrd,
									  CONNECTION_TIMEOUT / 1000, CertSource.create(certificateRequestData));
			response = HttpsConnection.getResponse(request);
			
			statusCode = response.getStatus();
			in = response.getInputStream();
			if (in != null && (statusCode == 200 || statusCode == 206)) {
				in.read(second10, 0, 10);
			}
			closeInputStream(in);
			in = null;
			
			boolean supportsResume = false;
			for (int i = 0; i < 10; i++) {
				if (first10[i] != second10[i]) {
					supportsResume = true;
					break;
				}
			}

    		clientLogger.logDebug("Server supports resume download: " + supportsResume);
			return supportsResume;
			
		} catch (JSONException | AuthProxyException | IOException e) {
			clientLogger.logDebug(e.toString());
		} finally {
			closeInputStream(in);
		}
		
		clientLogger.logDebug("Server supports resume download: false");
		return false;
	}
	
	/**
	 * Downloads the update zip into the download directory and then unpacks it there. It resumes a
	 * partial download when the server supports ranges and progress.json names the same revision.
	 * Success hands over to handleDownloadSuccess. A cancel returns silently, and any other
	 * outcome ends with an error event.
	 */
	private void downloadApp(String strURL, CallbackContext callbackContext, JSONObject updateInfo, int serverRevision, String updateType) {
		InputStream in = null;
		// One 4 KB buffer serves both the network read and the zip extraction.
		final int K4 = 4 * 1024;
		byte[] buffer = new byte[K4];
		File zipFile = new File(_downloadDirectory.getAbsolutePath(), "download.zip");
		File progressFile = new File(_downloadDirectory, "progress.json");
		ZipInputStream zin = null;
		int statusCode = -1;
		long totalRead = 0;
		long totalSize = 0;
		String errorMessage = null;
   		clientLogger.logDebug("download app from: " + strURL);

   		try {
   			int fileCount = _downloadDirectory.list().length;
   			// Leftover files are kept only if the server can resume. A partial download of another
   			// revision, or a server without resume support, starts over from an empty directory.
   			if (fileCount > 0 && doesServerSupportResume(strURL)) {
   				if (progressFile.exists()) {
   					JSONObject progressInfoJSON = readFileToJSON(progressFile);
   					if (progressInfoJSON != null) {
    					int currentRevision = progressInfoJSON.getInt("revision");
    					if (currentRevision == serverRevision) { 
    						// The resume point is the size of the partial zip, and the total comes
    						// from the saved progress file so that progress events keep counting
    						// against the full size.
    						totalRead = zipFile.exists() ? zipFile.length() : 0;
        	    			totalSize = progressInfoJSON.getLong("contentLength");
    					} else {
    						clearDownloadDirectory();
    					}
   					} else {
   						clientLogger.logError("Progress info JSON from file was null!");
   					}
   				}
			} else {
				clearDownloadDirectory();
			}
   			JSONObject headers = new JSONObject();
   			headers.put("X-SMP-APPCID", _connectionInfo.connectionId);
   			// The Range header is built from the resume point: 0 gives "bytes=0-" for a whole
   			// file, and 1048576 gives "bytes=1048576-".
   			headers.put("Range", "bytes=" + totalRead + "-");
   			JSONObject certificateRequestData = new JSONObject();
   			certificateRequestData.put("Source", "LOGON");
   			certificateRequestData.put("AppID", _connectionInfo.appId);
   			RequestInfo request = 
   					new RequestInfo("GET",
   								    strURL, headers, null, _connectionInfo.username, _connectionInfo.psswrd,
   								    CONNECTION_TIMEOUT / 1000, CertSource.create(certificateRequestData));
			RequestResponse response = HttpsConnection.getResponse(request);
			statusCode = response.getStatus();
			
			clientLogger.logDebug("download app status: " + statusCode);
			
   	        in = response.getInputStream();
   	        
   	        if (in != null && (statusCode == 200 || statusCode == 206)) {
       			if (totalSize == 0) {
       				// This is reached only on a fresh download. On a resume the saved total is
       				// kept, because this response's headers would describe only the remaining
       				// bytes.
       				totalSize = getDownloadSize(response.getResponseHeaders());
       			}
       			FileOutputStream out = null;
   	        	try {
       				// progress.json is rewritten before the body is read so that an interrupted
       				// download can later resume with the same revision and total. A failure to
       				// write it is only logged.
       				if (progressFile.exists()) {
       					if (!progressFile.delete()) {
       						clientLogger.logDebug("Unable to delete file: " + progressFile.getName());
       					}
       				}
       				JSONObject progressInfoJSON = new JSONObject();
       				progressInfoJSON.put("revision", serverRevision);
       				progressInfoJSON.put("contentLength", totalSize);
   		            out = new FileOutputStream(progressFile);
   		            out.write(progressInfoJSON.toString().getBytes(Charset.defaultCharset()));
       			} catch (IOException | JSONException e) {
       				clientLogger.logDebug(e.toString());
       			} finally {
       				if (out != null) {
       					try {
       						out.close();
       					} catch (IOException e) {
       						clientLogger.logDebug(e.toString());
       					}
       				}
       			}
    			int count;
				// Append mode places resumed bytes after the part already on disk.
				FileOutputStream fout = new FileOutputStream(zipFile, true); 
				try {
					while ((count = in.read(buffer, 0, K4)) != -1) {
						// The flag is checked after each read. When it is cleared, the bytes just
						// read are not written and extraction is skipped.
						if (!_keepDownloading) {
							break;
						}
						fout.write(buffer, 0, count);
						totalRead += count;
						fireDownloadProgress(callbackContext, totalRead, totalSize);
					}
					fout.flush();
				} finally {
					try {
						fout.close();
					} catch (IOException e) {
						clientLogger.logError(e.toString());
					}
				}
				
				if (_keepDownloading) {
					// A final event at full size, since totalSize may be 0 or may differ from the
					// bytes actually counted.
					fireDownloadProgress(callbackContext, totalSize, totalSize);
					
	    			int n;
					FileInputStream fin = new FileInputStream(zipFile);
					zin = new ZipInputStream(new BufferedInputStream(fin));
					ZipEntry ze = null;
					
					while ((ze = zin.getNextEntry()) != null) {
						String zipName = ze.getName();
    					String extractedFileName = _downloadDirectory.getAbsolutePath() + "/" + zipName;
   						if (zipName.contains("../") || !isInsideDirectory(_downloadDirectory, new File(extractedFileName))) {
   							//Hacker alert - zip file trying to slip into parent directories.  This is not allowed.
   							zin.closeEntry();
   							continue;
   						}
    					clientLogger.logDebug("Extracting: " + zipName);
    					// A directory entry creates a single level with mkdir. verifyDirectoryPath
    					// creates the missing parents of file entries.
    					if (ze.isDirectory()) {
    						File dir = new File(extractedFileName);
    						if (!dir.exists()) {
    							if (!dir.mkdir()) {
    								clientLogger.logDebug("Unable to create directory: " + extractedFileName);
    							}
    						}
    						zin.closeEntry();
    						continue;
    					}
    					verifyDirectoryPath(extractedFileName);
						FileOutputStream fou = new FileOutputStream(extractedFileName);
						try {
	    					while ((n = zin.read(buffer, 0, K4)) != -1) {
	    						fou.write(buffer, 0, n);
	    					}
	    					fou.flush();
						} finally {
							try {
		    					fou.close();
							} catch (IOException e) {
								clientLogger.logDebug(e.toString());
							}
						}
						zin.closeEntry();
					}
					// The zip and progress file are removed once everything is extracted, so what
					// remains in the download directory is the unpacked update that
					// hasPendingUpdate reports.
					boolean isDeleted = zipFile.delete();
					if (!isDeleted) {
						clientLogger.logDebug("Failed to delete update zip: " + zipFile.getName());
					}
       				if (progressFile.exists()) {
       					if (!progressFile.delete()) {
       						clientLogger.logDebug("Unable to delete file: " + progressFile.getName());
       					}
       				}
					clientLogger.logDebug("Updated app successfully downloaded.");
					handleDownloadSuccess(callbackContext, updateInfo, serverRevision, updateType);
				}
				
   	        	// Returning here skips the failure report below. That report is reached only by
   	        	// exceptions or by a status other than 200 or 206.
   	        	return;
   	        }
    	} catch (ZipException e) {
    		// On a damaged archive, the expected and actual sizes are logged side by side.
    		clientLogger.logDebug(e.toString());
    		clientLogger.logDebug("Content length is: " + totalSize);
    		clientLogger.logDebug("Size of downloaded file is: " + zipFile.length());
			errorMessage = e.getLocalizedMessage();	
    	} catch (IOException | JSONException | AuthProxyException e) {
    		clientLogger.logDebug(e.toString());
			errorMessage = e.getLocalizedMessage();	
		} finally {
    		closeInputStream(in);
    		closeInputStream(zin);
		}
		
		JSONObject info = new JSONObject();
		try {
			// The error event always carries statusCode 0 here, whatever the HTTP status was.
			info.put("statusCode", 0);
			info.put("statusMessage", errorMessage);
		} catch (JSONException e) {
    		//Should never happen
			clientLogger.logDebug(e.toString());
		}
		clientLogger.logDebug("Failed to download complete updated app.");
		handleDownloadFail(callbackContext, info);
	}
	
	/**
	 * Returns the Content-Length, matched exactly first and then case-insensitively. Failing that,
	 * it takes the total after '/' in a Content-Range header: "bytes 0-99/2048" gives 2048, and a
	 * total that is not a number, such as "*", gives 0. It also returns 0 when no size header is
	 * present.
	 */
	private long getDownloadSize(JSONObject headers) throws JSONException {
		if (headers.has("Content-Length")) {
			return headers.getLong("Content-Length");
		} else {
			JSONArray names = headers.names();
			int len = names.length();
			for (int i = 0; i < len; i++) {
				String name = names.get(i).toString();
				if (name.toLowerCase(Locale.getDefault()).equals("content-length")) {
					return headers.getLong(name);
				}
			}
			
			String value;
			if (headers.has("Content-Range")) {
				value = headers.getString("Content-Range");
				try {
					return Long.valueOf(value.substring(value.indexOf('/') + 1));
				} catch (NumberFormatException e) {
					return 0;
				}
			} 
			names = headers.names();
			len = names.length();
			for (int i = 0; i < len; i++) {
				String name = names.get(i).toString();
				if (name.toLowerCase(Locale.getDefault()).equals("content-range")) {
					value = headers.getString(name);
					try {
						return Long.valueOf(value.substring(value.indexOf('/') + 1));
					} catch (NumberFormatException e) {
						return 0;
					}
				}
			}
		}
		
		return 0;
	}
	
	private boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
		// such as "download2/x" from matching the base "download".
		String basePath = baseDirectory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private void verifyDirectoryPath(String extractedFileName) {
		/*
		 * This method will take a file path, determine if the containing 
		 * directory(ies) path exists, and if not it will create them.
		 * This is more forgiving/flexible when processing file paths that may or may not
		 * have unknown directories contained that may or may not have been zipped up.
		 * Each directory in the path will be checked and created as required.
		 */
		int idx = extractedFileName.lastIndexOf("/");
		String path = extractedFileName.substring(0, idx + 1);
		// Recurses toward the root first, so each mkdir creates only one missing level. For
		// "/d/a/b.js" the path part is "/d/a/", which has two slashes, so the call recurses with
		// "/d/" and then "/". The root exists, so "/d/" is created and then "/d/a/".
		if (path.indexOf("/") != path.lastIndexOf("/")) {
			String checkPath = extractedFileName.substring(0, extractedFileName.lastIndexOf("/", idx - 1) + 1);
			verifyDirectoryPath(checkPath);
		} 
		File f = new File(path);
		if (!f.exists()) {
			if (!f.mkdir()) {
				clientLogger.logDebug("Unable to create directory: " + path);
			}
		}
	}
	
	/**
	 * Like the two methods below, this creates a single directory level under the app's files
	 * directory. A failure is only logged.
	 */
	private void createDocumentsDirectory() {
		_documentsDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "documents");
		if (!_documentsDirectory.exists()) {
			if (!_documentsDirectory.mkdir()) {
				clientLogger.logDebug("Unable to create directory: documents");
			}
		}
	}
	
	private void createDownloadDirectory() {
		_downloadDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "download");
		if (!_downloadDirectory.exists()) {
			if (!_downloadDirectory.mkdir()) {
				clientLogger.logDebug("Unable to create directory: download");
			}
		}
	}
	
	private void createBackupDirectory() {
		_backupDirectory = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "backup");
		if (!_backupDirectory.exists()) {
			if (!_backupDirectory.mkdir()) {
				clientLogger.logDebug("Unable to create directory: backup");
			}
		}
	}
	
	/**
	 * Deletes the tree and recreates it empty, so the field stays valid for later use.
	 */
	private void clearDocumentsDirectory() {
		deleteDirectory(_documentsDirectory);
		createDocumentsDirectory();
	}
	
	private void clearDownloadDirectory() {
		deleteDirectory(_downloadDirectory);
		createDownloadDirectory();
	}
	
	private void clearBackupDirectory() {
		deleteDirectory(_backupDirectory);
		createBackupDirectory();
	}
	
	/**
	 * Depth-first: files and subdirectories go first, then the directory itself. Failures are
	 * logged and skipped.
	 */
	private void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					if (!file.delete()) {
						clientLogger.logDebug("Unable to delete file: " + file.getName());
					}
				}
			}
		}
		
		if (!dir.delete()) {
			clientLogger.logDebug("Unable to delete directory: " + dir.getName());
		}
	}
	
	/**
	 * Merges the source tree into the target. It creates the target subdirectories and, when a
	 * backup directory is given, mirrors them there so that replaced files keep their relative
	 * paths. The source directories themselves stay behind, emptied of any files that were moved.
	 */
	private void moveFiles(File sourceDir, File targetDir, File backupDir) {
		File[] files = sourceDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					File targetDirectory = new File(targetDir, file.getName());
					if (!targetDirectory.exists()) {
						if (!targetDirectory.mkdir()) {
							clientLogger.logDebug("Unable to create directory: " + file.getName());
						}
					}
					File backupDirectory = null;
					if (backupDir != null) {
						backupDirectory = new File(backupDir, file.getName());
						if (!backupDirectory.exists()) {
							if (!backupDirectory.mkdir()) {
								clientLogger.logDebug("Unable to create backup directory: " + file.getName());
							}
						}
					}
					moveFiles(file, targetDirectory, backupDirectory);
				} else {
					moveFile(file, targetDir, backupDir);
				}
			}
		}
	}
	
	private void moveFiles(File sourceDir, File targetDir) {
		moveFiles(sourceDir, targetDir, null);
	}
	
	/**
	 * A file already at the target is moved into the backup directory if one is given, and deleted
	 * otherwise, before the new file is renamed into place. Failures are logged and the method
	 * goes on.
	 */
	private void moveFile(File file, File targetDirectory, File backupDirectory) {
		File targetFile = new File(targetDirectory, file.getName());
		if (targetFile.exists()) {
			if (backupDirectory != null) {
				targetFile = new File(targetDirectory, file.getName());
				File backupFile = new File(backupDirectory, file.getName());
				if (!targetFile.renameTo(backupFile)) {
					clientLogger.logDebug("Could not rename " + targetFile.toString() + " to " + backupFile.toString());
				}
			} else {
				if (!targetFile.delete()) {
					clientLogger.logDebug("Unable to delete file: " + targetFile.getName());
				}
			}
		}
		if (!file.renameTo(targetFile)) {
			clientLogger.logDebug("Could not rename " + file.toString() + " to " + targetFile.toString());
		}
	}
	
	private void moveFile(File file, File targetDirectory) {
		moveFile(file, targetDirectory, null);
	}
	
	/**
	 * AssetManager.list returns an empty array for a plain file, so that case is copied as a file.
	 * Otherwise the method creates the target directory and recurses into each child. An empty
	 * root path "" is not prefixed onto child names.
	 */
	private void copyAssets(AssetManager assetManager, 
            String fromAssetPath, String targetPath) {
		try {
			String[] files = assetManager.list(fromAssetPath);
			if (files.length == 0) {
				copyAsset(assetManager, fromAssetPath, targetPath);
			} else {
				File f = new File(targetPath);
				if (!f.exists()) {
					if (!f.mkdirs()) {
						clientLogger.logDebug("Unable to create directory: " + targetPath);
					}
				}
				
				for(int i = 0; i < files.length; i++) {
					copyAssets(assetManager, fromAssetPath.equals("") ? files[i] : fromAssetPath + "/" + files[i], targetPath + "/" + files[i]);
				}
			}
		} catch(IOException e) {
			clientLogger.logDebug("Error copying assets", e);
		}
	}
	
	/**
	 * Copies the assets named in "asset.index", one relative path per line. The map records which
	 * parent directories have already been created, so each is made once. A missing index falls
	 * back to walking the assets with list.
	 */
	private void indexCopyAssets(String fromAssetPath, String targetPath) {
		AssetManager assetManager = _cordova.getActivity().getAssets();
		InputStream is = null;
		Scanner s = null;
		try {
			is = assetManager.open("asset.index");
			s = new Scanner(new BufferedInputStream(is), Charset.defaultCharset().name());
			HashMap<String, String> foundDirectories = new HashMap<String, String>(100);
			while (s.hasNextLine()) {
				String assetName = s.nextLine();
				String fromAssetPathFull = fromAssetPath + "/" + assetName;
				String targetPathFull = targetPath + "/" + assetName;
				int directoryEndIdx = assetName.lastIndexOf('/');
				if (directoryEndIdx > -1) {
					String directoryPath = targetPath + "/" + assetName.substring(0, directoryEndIdx);
					if (!foundDirectories.containsKey(directoryPath)) {
						foundDirectories.put(directoryPath, directoryPath);
						File f = new File(directoryPath);
						if (!f.exists()) {
							if (!f.mkdirs()) {
								clientLogger.logDebug("Unable to create directory: " + directoryPath);
							}
						}
					}
				}
				copyAsset(assetManager, fromAssetPathFull, targetPathFull);
			}
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				clientLogger.logDebug("asset.index not found, using list");
				copyAssets(assetManager, fromAssetPath, targetPath);
			} else {
				clientLogger.logDebug("Error copying assets", e);
			}
		} finally {
			if (s != null) {
				s.close();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					clientLogger.logDebug(e.toString());
				}
			}
		}
	}
	
	/**
	 * Streams one asset to the destination in 4 KB chunks. An error is logged and leaves the copy
	 * incomplete.
	 */
	private void copyAsset(AssetManager assetManager, String filename, String destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			clientLogger.logError("Error copying assets " + filename, e);
		} finally {
			closeInputStream(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					clientLogger.logDebug(e.toString());
				}
			}
		}
	}
	
	/**
	 * Moves every backed-up file back over documents, overwriting without a further backup, and
	 * then empties the backup.
	 */
	private void restoreFromBackup() {
		moveFiles(_backupDirectory, _documentsDirectory);
		clearBackupDirectory();
	}
	
	boolean hasPendingUpdate() {
		// Any file counts as pending, including a partial zip.
		return _downloadDirectory.exists() && _downloadDirectory.listFiles().length > 0;
	}
	
	boolean shouldResetOnRelaunch() {
		return _resetOnRelaunch;
	}
	
	/**
	 * Reloads the web view from the stored URL only when documents holds installed files. The work
	 * is posted to the UI thread because Android's WebView must be used there, and the cache is
	 * cleared so the new files are loaded rather than cached copies.
	 */
	void doRedirect() {
		if (_documentsDirectory.exists() && _documentsDirectory.listFiles().length > 0) {
			try {
				final String newURL = getAppInfo().getString("url");
		    	if (newURL != null) {
			    	_cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_webView.clearCache();
							_webView.sendJavascript("window.location.replace('" + newURL + "');");
					    	clientLogger.logDebug("Launching the application from " + newURL);
					    	_webView.clearHistory();
						}
					});
		    	}
			} catch (JSONException e) {
				clientLogger.logDebug(e.toString());
			}
		}
	}
	
	/**
	 * Marks a running install so that initialize can roll it back from the backup after a crash.
	 */
	private void createInstallInProgressFile() throws IOException {
		File installFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/installInProgress");
		if (!installFlagFile.exists()) {
			if (!installFlagFile.createNewFile()) {
				clientLogger.logError("Unable to create flag file for install in progress.");
			}
		}
	}
	
	/**
	 * Installs the update that __updateInfo.json describes. For "complete", the current documents
	 * go to backup and documents is refilled with the new files. For "delta", the new files
	 * overlay documents, replaced files and paths listed as deleted go to backup, and the rest
	 * stay. app.json, the backup and the flag file are updated only when every step succeeds. An
	 * exception after the flag is created leaves it in place, so the next initialize restores the
	 * backup.
	 */
	void installApp() {
		try {
			File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/__updateInfo.json");
			if (updateInfoFile.exists()) {
				JSONObject updateInfoJSON = readFileToJSON(updateInfoFile);
				if (updateInfoJSON != null) {
					int serverRevision;
					String updateType = updateInfoJSON.getString("UpdateType");
					serverRevision = updateInfoJSON.getInt("Revision");

					// The info file is removed up front, so the download directory no longer
					// records this update as pending.
					if (!updateInfoFile.delete()) {
						clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
					}
					
					File wwwDownload = new File(_downloadDirectory.getAbsolutePath() + "/www");
					boolean hasWwwDownload = false;
					if (wwwDownload.exists() && wwwDownload.isDirectory()) {
						hasWwwDownload = true;
					}
					
					clearBackupDirectory();
					
					if (updateType.equals("complete")) {
						moveFiles(_documentsDirectory, _backupDirectory);
						clearDocumentsDirectory();
						createInstallInProgressFile();
						// When the archive has a www folder, only its contents and the top-level
						// config.xml are installed. Anything else at the top level is discarded
						// with the download directory.
						if (hasWwwDownload) { //Just moving the www contents and config.xml to documents
							moveFiles(wwwDownload, _documentsDirectory, _backupDirectory);
							
							File configFile = new File(_downloadDirectory, "config.xml");
							if (configFile.exists()) {
								moveFile(configFile, _documentsDirectory, _backupDirectory);
							}
						} else {
							moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
						}
						clearDownloadDirectory();
					} else if (updateType.equals("delta")) {
						createInstallInProgressFile();
						File deltaFile;
						if (hasWwwDownload) { //Just moving the www contents and config.xml to documents
							moveFiles(wwwDownload, _documentsDirectory, _backupDirectory);
							
							File configFile = new File(_downloadDirectory, "config.xml");
							if (configFile.exists()) {
								moveFile(configFile, _documentsDirectory, _backupDirectory);
							}
							
							// The delta manifest location follows the layout: it stays in the
							// download root for the www layout, and otherwise it has been moved
							// into documents with the rest.
							deltaFile = new File(_downloadDirectory.getAbsolutePath() + "/.smpdelta");
						} else {
							moveFiles(_downloadDirectory, _documentsDirectory, _backupDirectory);
							deltaFile = new File(_documentsDirectory.getAbsolutePath() + "/.smpdelta");
						}
						
						if (deltaFile.exists()) {
							JSONObject deltaFileJSON = readFileToJSON(deltaFile);
							if (deltaFileJSON != null) {
								JSONObject delta = deltaFileJSON.getJSONObject("delta");
								
								JSONArray deletedFiles;
								if (!delta.isNull("deleted"))
									deletedFiles = delta.getJSONArray("deleted");
								else
									deletedFiles = null;
						
								if (deletedFiles != null) {
									int len = deletedFiles.length();
									for (int i = 0; i < len; i++) {
										String deletedFile = deletedFiles.getString(i);
										// Paths containing "../" are skipped. For the www layout
										// the "www/" prefix is removed to match the documents
										// layout, so "www/js/old.js" becomes "js/old.js".
										if (!deletedFile.contains("../")) {
											if (hasWwwDownload && deletedFiles.getString(i).startsWith("www/")) {
												deletedFile = deletedFile.substring(4);
											}
											clientLogger.logDebug("About to delete (move to backup) " + deletedFile);
											File checkFile = new File(_documentsDirectory.getAbsolutePath() + "/" + deletedFile);
											File backupFile = new File(_backupDirectory.getAbsolutePath() + "/" + deletedFile);
											// A deletion happens only when both the installed path
											// and its backup path resolve inside their own
											// directories.
											if (checkFile.exists()
													&& isInsideDirectory(_documentsDirectory, checkFile)
													&& isInsideDirectory(_backupDirectory, backupFile)) {
												// A directory's tree is moved into backup and then
												// the leftover empty folders are deleted. A single
												// file is moved into its mirrored backup folder.
												if (checkFile.isDirectory()) {
													backupFile.mkdirs();
													moveFiles(checkFile, backupFile);
													deleteDirectory(checkFile);
												} else {
													backupFile.getParentFile().mkdirs();
													moveFile(checkFile, backupFile.getParentFile());
												}
											}
										}
									}
								}
								
								if (!deltaFile.delete()) {
									clientLogger.logDebug("Unable to delete file: " + deltaFile.getName());
								}
							} else {
								clientLogger.logError("Delta file JSON was null!");
							}
						}
						clearDownloadDirectory();
					}

					// The new start URL is computed from the config.xml just installed, before the
					// backup is thrown away.
					setAppInfo(serverRevision, getApplicationURL());
					clearBackupDirectory();
					
					File installFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/installInProgress");
					if (!installFlagFile.delete()) {
						clientLogger.logDebug("Unable to delete flag file for install in progress.");
					}
				} else {
					clientLogger.logError("Update info JSON from file was null!");
				}
			}
		} catch (FileNotFoundException e) {
			clientLogger.logDebug(e.toString());
		} catch (IOException e) {
			clientLogger.logDebug(e.toString());
		} catch (JSONException e) {
			clientLogger.logDebug(e.toString());
		} catch (ParserConfigurationException e) {
			clientLogger.logDebug(e.toString());
		} catch (SAXException e) {
			clientLogger.logDebug(e.toString());
		}
	}
	
	private String getApplicationURL() throws ParserConfigurationException, SAXException, IOException {
		InputStream in;
		String startPage = null;
		if (_documentsDirectory.exists()) {
			if (_documentsDirectory.listFiles().length > 0) {
				File configFile = new File(_documentsDirectory, "config.xml");
				if (configFile.exists()) {
					FileInputStream configInput = new FileInputStream(configFile);
					try {
						startPage = PluginConfig.parse(configInput).getContentFileName();
					} finally {
						try {
							configInput.close();
						} catch (IOException e) {
							clientLogger.logDebug(e.toString());
						}
					}
				}
			}
		}
		
		if (startPage == null) {
			in = null;
			try {
				in = _cordova.getActivity().getAssets().open("www/config.xml");
			} catch (FileNotFoundException e) {
				clientLogger.logDebug(e.toString());
			}
			if (in != null) {
				try {
					startPage = PluginConfig.parse(in).getContentFileName();
				} finally {
					closeInputStream(in);
				}
			}
		}
		
		if (startPage == null)
			startPage = "index.html";
		
		return "file://" + new File(_documentsDirectory, startPage).toString();
	}
	
	/**
	 * Returns null for a missing file, an empty file, a read error or invalid JSON. The buffer is
	 * sized from available(). An empty file gives a zero-length buffer, so read returns 0, the
	 * loop ends at once, and parsing "" fails.
	 */
	private JSONObject readFileToJSON(File file) {
		JSONObject json = null;
		FileInputStream in;
		if (file.exists()) {
			in = null;
			try {
				in = new FileInputStream(file);
				StringBuilder result = new StringBuilder(in.available());
				byte[] buf = new byte[in.available()]; // bytes
				int count;
				while ((count = in.read(buf)) > 0) {
				    result.append(new String(buf, 0, count, Charset.defaultCharset()));
				}
				json = new JSONObject(result.toString());
			} catch (FileNotFoundException e) {
				clientLogger.logDebug(e.toString());
			} catch (IOException e) {
				clientLogger.logDebug(e.toString());
			} catch (JSONException e) {
				clientLogger.logDebug(e.toString());
			} finally {
				closeInputStream(in);
			}
		}
		return json;
	}

	/**
	 * Cached after the first successful read. While app.json is missing or unparseable, it returns
	 * null and retries on the next call.
	 */
	JSONObject getAppInfo() {
		if (_appInfo == null) {
			File file = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), "app.json");
			if (file.exists()) {
				_appInfo = readFileToJSON(file);
			}
		}
		return _appInfo;
	}
	
	/**
	 * Parses the bundled config.xml on every call. It is used to tell the shipped revision apart
	 * from one installed by download.
	 */
	public int getLocalRevision() {
		ConfigXmlParser configXmlParser = new ConfigXmlParser();
		configXmlParser.parse(_cordova.getActivity());
		CordovaPreferences prefs = configXmlParser.getPreferences();
		return prefs.getInteger(REVISION_PREFERENCE, 0);
	}
	
	/**
	 * Counts the bytes that pass through the wrapped stream. End-of-stream (-1) is not counted,
	 * and skip results are cast to int before they are added.
	 */
	private static class SimpleTrackingInputStream extends FilterInputStream {
		private long bytesRead = 0;
	    public SimpleTrackingInputStream(InputStream in) {
	        super(in);
	    }
	
	    private int updateBytesRead(int bytes) {
	        if (bytes != -1) {
	            bytesRead += bytes;
	        }
	        return bytes;
	    }
	
	    @Override
	    public int read() throws IOException {
	        return updateBytesRead(super.read());
	    }
	
	    @Override
	    public int read(byte[] b) throws IOException {
	        return updateBytesRead(super.read(b));
	    }
	
	    @Override
	    public int read(byte[] b, int off, int len) throws IOException {
	        return updateBytesRead(super.read(b, off, len));
	    }
	
	    @Override
	    public long skip(long n) throws IOException {
	        long result = super.skip(n);
	        updateBytesRead((int) result);
	        return result;
	    }
	
	    public long getTotalRawBytesRead() {
	        return bytesRead;
	    }
	}

	/**
	 * Replaces both the cache and app.json. A null url leaves the "url" key out, since org.json's
	 * put with a null value removes the key. Write failures are only logged, which leaves the
	 * cache and the file out of step.
	 */
	private void setAppInfo(int revision, String url) {
		FileOutputStream out = null;
		try {
			File file = new File(_cordova.getActivity().getApplicationContext().getFilesDir(), 
					"app.json");
			if (file.exists()) {
				if (!file.delete()) {
					clientLogger.logDebug("Unable to delete file: " + file.getName());
				}
			}
			_appInfo = new JSONObject();
			_appInfo.put("revision", revision);
			_appInfo.put("url", url);
            out = new FileOutputStream(file);
            out.write(_appInfo.toString().getBytes(Charset.defaultCharset()));
		} catch (IOException e) {
			clientLogger.logDebug(e.toString());
		} catch (JSONException e) {
			clientLogger.logDebug(e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					clientLogger.logDebug(e.toString());
				}
			}
		}
	}
	
	/**
	 * Writes the update description to __updateInfo.json, which marks the download as pending. For
	 * a delta, when documents is empty it first copies the bundled www assets there so the delta
	 * has a full app to overlay. The assetCopyInProgress flag brackets that copy so that an
	 * interrupted copy is redone by the next check. Finally it fires updateready and closes the
	 * callback.
	 */
	private void handleDownloadSuccess(CallbackContext callbackContext, JSONObject jsonObj,
			int serverRevision, String updateType) throws FileNotFoundException, IOException {
		File updateInfoFile = new File(_downloadDirectory.getAbsolutePath() + "/__updateInfo.json");
		if (updateInfoFile.exists()) {
			if (!updateInfoFile.delete()) {
				clientLogger.logDebug("Unable to delete file: " + updateInfoFile.getName());
			}
		}
		if (!updateInfoFile.exists()) {
            FileOutputStream updateInfoFileStream = null;
            try {
            	if (jsonObj != null) {
            		updateInfoFileStream = new FileOutputStream(updateInfoFile);
            		updateInfoFileStream.write(jsonObj.toString().getBytes(Charset.defaultCharset()));
            		updateInfoFileStream.flush();
            	}
            } finally {
            	if (updateInfoFileStream != null) {
            		try {
            			updateInfoFileStream.close();
            		} catch (IOException e) {
            			clientLogger.logDebug(e.toString());
            		}
            	}
            }
		}
		
		if (updateType.equals("delta")) {
			File[] files = _documentsDirectory.listFiles();
			if (files == null || files.length == 0) {
				clientLogger.logDebug("Copying assets for initial delta.");
				File assetCopyFlagFile = new File(_documentsDirectory.getAbsolutePath() + "/assetCopyInProgress");
    			if (!assetCopyFlagFile.exists()) {
    				if (!assetCopyFlagFile.createNewFile()) {
    					clientLogger.logError("Unable to create flag file for delta assets copy.");
    				}
    			}
    			indexCopyAssets("www", _documentsDirectory.getAbsolutePath());
    			if (!assetCopyFlagFile.delete()) {
    				clientLogger.logDebug("Unable to delete flag file for delta assets copy.");
    			}
    			clientLogger.logDebug("Copying assets for initial delta is complete.");
			}
		}
		fireUpdateReady(serverRevision, callbackContext);
		onUpdateEnd(callbackContext);
	}
	
	private void handleDownloadFail(CallbackContext callbackContext,
										JSONObject info) {
		// The error event carries the info object built by downloadApp, then the update is ended.
		sendJSEvent(callbackContext, "error", info);
		onUpdateEnd(callbackContext);
	}

	void setWIFIDownloadLimit(int wifiDownloadLimit) {
		// A negative limit is stored as 0, which turns the cellular check off.
		_wifiDownloadLimit = (wifiDownloadLimit < 0) ? 0 : wifiDownloadLimit;
	}

}
