/*
 * Bridges JavaScript actions to offline OData stores: execute dispatches each action name to a
 * handler, and most handlers reply asynchronously through the Cordova callback from the thread
 * pool. A store being opened is tracked in openingStores until its open listener reports success,
 * which moves it into the static openStores map keyed by service URI. That same map is handed to
 * the local OData server and read by the static refresh and flush helpers. Refresh and flush run
 * as intents queued to RefreshIntentService, whose ResultReceiver codes become plugin results.
 * Pause and resume trigger a flush or refresh for stores flagged autoFlush or autoRefresh.
 */
package com.sap.mp.cordova.plugins.odata;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.mp.cordova.plugins.odata.RefreshIntentService.SyncOperation;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreOptions;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OData extends SMPBasePlugin {
	
	private static final String LOGGER_TAG = "SMP_ODATA";
	/**
	 * Keyed by the service URI string from JavaScript; an entry is added only when an open
	 * succeeds and removed only after closeStore succeeds. Being static, it is shared by every
	 * plugin instance, by ODataServer and by the static helpers below.
	 */
	private static Map<String, ODataStoreContext> openStores = new ConcurrentHashMap<String, ODataStoreContext>();
	
	/**
	 * Separator placed between the parts of a sync error message; the static block replaces it
	 * with the platform separator on KitKat and later.
	 */
	private static String NL = "\n";	// new line char(s)
	
	/**
	 * Holds a store from the moment its open is submitted until the open fails or succeeds, so
	 * cancelDownload can reach a store that is still downloading.
	 */
	private Map<String, OfflineStore> openingStores = new ConcurrentHashMap<String, OfflineStore>();
	
	/**
	 * Created in initialize with the shared openStores map, so stores opened later are visible to
	 * it without further wiring.
	 */
	private ODataServer odataServer;
	
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			NL = System.lineSeparator();
		}
	}
	
	/**
	 * Static so the static createJSONObjectForProgress can log; it stays null until initialize has
	 * run.
	 */
	private static ClientLogger clientLogger = null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		clientLogger = super.getLogger(LOGGER_TAG);
		
		// The server gets the live map instance, not a snapshot.
		odataServer = new ODataServer(openStores);
		
		OfflineStoreHelper.init(cordova);
		
		// start up the local OData server
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					odataServer.start();
					// BASE_URL is assigned only after start returns, so offline service roots
					// built before then use whatever value BASE_URL already held.
					OfflineODataURL.BASE_URL = odataServer.getBaseURL();
				} catch (IOException e) {
					// A failed start is only logged; the plugin goes on handling actions.
					clientLogger.logFatal("Local OData server failed to start", e);
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		odataServer.shutdown();
		super.onDestroy();
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if ("openOfflineStore".equals(action)) {
			openOfflineStore(args, callbackContext);
			
		} else if ("refresh".equals(action)) {
			startSyncTask(args, callbackContext, SyncOperation.REFRESH);
			
		} else if ("close".equals(action)) {
			closeStore(args, callbackContext);
			
		} else if ("clear".equals(action)) {
			clearStore(args, callbackContext);
			
		} else if ("request".equals(action)) {
			request(args, callbackContext);
			
		} else if ("flush".equals(action) || "partialFlush".equals(action)) {

			// first get the store and set the request error listener
			String uri = args.getString(0);		// get serviceUri
			// The first argument is the service URI used as the openStores key.
			ODataStoreContext context = openStores.get(uri);
			// A service root that is not open has no store; its flush fails through the service.
			if (context != null) {
				// Each failed queued modification is sent on the flush callback as a kept
				// "requesterror" event, so JavaScript can receive several of these before the
				// final flush result.
				context.getStore().setRequestErrorListener(new LODataRequestErrorListener() {
					@Override
					public void requestFailed(ModifyRequestFailure failure) {
						try {
							OfflineStoreException ex = OfflineStoreException.createWithRequestFailure(failure);
							clientLogger.logError("Request error occurred", ex);
							PluginResult pluginResult = (new PluginResult(Status.OK,
									(new JSONObject()).put("event", "requesterror").put("message", createErrorMessage(ex))));
							// Keeping the callback is what lets the final flush result still reach
							// JavaScript after this event.
							pluginResult.setKeepCallback(true);
							callbackContext.sendPluginResult(pluginResult);
						
						} catch (JSONException e) {
							clientLogger.logError("Unable to construct request error object", e);
						}
					}
				});
			}
			
			// then start flush 
			startSyncTask(args, callbackContext, SyncOperation.FLUSH);
			
		} else if ("getRequestQueueStatus".equals(action)) {
			getRequestQueueStatus(args, callbackContext);
			
		} else if ("registerStreamRequest".equals(action)) {
			registerStreamRequest(args, callbackContext);
			
		} else if ("unregisterStreamRequest".equals(action)) {
			unregisterStreamRequest(args, callbackContext);
		} else if ("cancelDownload".equals(action)) {
			cancelDownload(args, callbackContext);
		} else if ("cancelFlush".equals(action)) {
			cancelFlush(args, callbackContext);
		} else if ("sendStore".equals(action) || "sendEncryptedStore".equals(action)) {
			sendStore(args, callbackContext);	
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Requests waiting for the permission dialog, keyed by request code; filled by
	 * openOfflineStore and emptied by onRequestPermissionResult.
	 */
	private SparseArray<PermissionRequest> pendingPermissions = new SparseArray<PermissionRequest>();

	/**
	 * Post-incremented by each PermissionRequest, so codes run 0, 1, 2 and so on within one plugin
	 * instance.
	 */
	private int currentPermissionReqId = 0;
	
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] result) throws JSONException
	{
		// The entry is removed before it is checked, so each code is handled once; an unknown code
		// does nothing.
		PermissionRequest pr = pendingPermissions.get(requestCode);
		pendingPermissions.remove(requestCode);
		if(pr != null) {
			for (int r : result) {
				// A single denied permission fails the whole open with an error result.
				if (r == PackageManager.PERMISSION_DENIED) {
					pr.getCallbackContext().sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission denied by package manager"));
					return;
				}
			}
			// With every permission granted, the open is replayed with the original arguments; the
			// replay checks permissions again and this time proceeds.
			openOfflineStore(pr.getArgs(), pr.getCallbackContext());
		}

	}
	
	/**
	 * Captures the arguments and callback of an open that must wait for permissions, together with
	 * a fresh request code.
	 */
	private class PermissionRequest {
		private JSONArray args;
		private CallbackContext callbackContext;
		private int requestCode;
		
		private PermissionRequest(JSONArray args, CallbackContext callbackContext) {
			this.args = args;
			this.callbackContext = callbackContext;
			this.requestCode = currentPermissionReqId++;
		}
		
		public JSONArray getArgs() {
			return args;
		}
		
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}
	}
	
	/**
	 * Steps run in a fixed order: parse options, ask for storage permissions, apply the whitelist,
	 * short-cut an already open store, and only then start the open on the thread pool.
	 */
	private void openOfflineStore(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// get store parameters and sync parameters
		JSONObject storeParams = args.getJSONObject(0);
		// Both arguments must be JSON objects; a missing one throws JSONException out of execute.
		JSONObject syncParams = args.getJSONObject(1);
		final String serviceUri = storeParams.getString("serviceUri");
				
		// parse autoFlush and autoRefresh parameters, used to automatically refresh / flush the store
		final boolean autoFlush = syncParams.optBoolean("autoFlush", false);
		final boolean autoRefresh = syncParams.optBoolean("autoRefresh", false);
		
		// parse parameters and add the custom headers
		OfflineStoreOptions options = null; 
		try {
			// Only OfflineStoreException is caught here; a JSONException from a missing required
			// field propagates to execute.
			options = createOfflineStoreOptions(storeParams, syncParams);
		} catch (OfflineStoreException e) {
			clientLogger.logError("Error reading store properties", e);
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
					"Error reading store properties. " + createErrorMessage(e)));
			return;
		}
		
		// Only a storePath outside the app's own directories needs storage permissions; see
		// isExternalPath.
		if((options.storePath != null) && (isExternalPath(options.storePath))) {
			ArrayList<String> perms = new ArrayList<String>();
			if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (perms.size() > 0) { // need to request permissions, once obtained we will call openOfflineStore again
				PermissionRequest pr = new PermissionRequest(args, callbackContext);
				pendingPermissions.put(pr.requestCode, pr);
				// Returns at once; the open resumes from onRequestPermissionResult.
				cordova.requestPermissions(this, pr.requestCode, perms.toArray(new String[perms.size()]));
				return;
			}
		}
		
		// check whitelist
		if (!webView.getPluginManager().shouldAllowRequest(serviceUri)) {
			// The service URI is checked against Cordova's request allow list before any store is
			// created.
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "OData service root restricted by whitelist."));
			return;
		}
		
		// The key is storeParams "serviceUri", which is separate from the "serviceRoot" read into
		// the options.
		if (openStores.containsKey(serviceUri)) {  // store is already open
			// send success without the state changed events
			JSONObject message = new JSONObject();
			try {
				// The root is built from the store name, which is null when "name" was not
				// supplied.
				message.putOpt("offlineServiceRoot", new OfflineODataURL(options.storeName, "/").toString());
			} catch (JSONException jsone) {
				clientLogger.logError("Unable to set offline service root", jsone);
			}
			PluginResult pluginResult = new PluginResult(Status.OK, message);
			// Here the callback stays open, while the first successful open closes it with
			// keepCallback false.
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			
			return;
		}
		
		// Create the HttpConversationManager for managing sessions, cookies, and authentication.
		HttpConversationManager httpConversationManager = new HttpConversationManager(cordova.getActivity());
		// The base plugin's configurator sets up the conversation manager before it is passed to
		// the store.
		getConversationManagerConfigurator().configure(httpConversationManager);
		options.conversationManager = httpConversationManager;

		final OfflineStoreOptions finalOptions = options;
		// create the offline store
		final OfflineStore store = new OfflineStore(cordova.getActivity());

		  cordova.getThreadPool().execute(new Runnable() {
		   @Override
		   public void run() {
		    try {
		     // Registered before the open begins so that cancelDownload can find the store while
		     // its initial download runs.
		     openingStores.put(serviceUri, store);
		     // The listener reports state events and the final result through callbackContext.
		     store.openStoreWithListener(finalOptions, new KapselODataOfflineStoreOpenListener(finalOptions, serviceUri, autoFlush,
		       autoRefresh, callbackContext));
		    } catch (OfflineStoreException e1) {
		     // The open could not even start, so the store leaves the opening map and the error is
		     // sent at once.
		     openingStores.remove(serviceUri);
		     sendError(e1, callbackContext);
		    }
		   }
		  }); 
		}
	
	/**
	 * Works only through the static openStores map. args[0] is the service root key and the
	 * optional args[1] is an array of request URIs joined with commas, so ["Customers","Orders"]
	 * becomes "Customers,Orders".
	 */
	static void refreshOfflineStoreFromService(JSONArray args, AbstractOfflineStoreRefreshListener refreshListener)
			throws JSONException {
		
		String offlineServiceRoot = args.getString(0);
		String requestUrisString = null;
		JSONArray requestUris = args.optJSONArray(1);	// may be null if not specified
		if (requestUris != null) {
			requestUrisString = requestUris.join(",");
		}
		
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		if (ctx != null) {
			OfflineStoreHelper.scheduleRefresh(ctx.getStore(), requestUrisString, refreshListener);
		} else {
			// A service root with no open store is reported as a refresh failure with null store
			// and null exception.
			refreshListener.offlineStoreRefreshFailed(null, null);
		}
		
	}
	
	/**
	 * Can cancel the download of an open store or of one still opening, with openStores checked
	 * first.
	 */
	private void cancelDownload(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		final String offlineServiceRoot = args.getString(0);
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		OfflineStore store = null;

		if (ctx != null) {
			store = ctx.getStore();
		} else {
			// There may be an active store which is in the process of opening (i.e., downloading)
			store = openingStores.get(offlineServiceRoot);
		}
		if (store != null) {
			final OfflineStore finalStore = store;
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult pluginResult;
					try {
						// Runs on the thread pool so the call does not block the caller of
						// execute.
						finalStore.cancelDownload();
						pluginResult = new PluginResult(Status.OK);
					}
					catch (OfflineStoreException e1) {
						clientLogger.logError("Failed to cancel download operation", e1);
						pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
					}
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else {
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "No store found for cancel operation."));
		}
	}
	
	/**
	 * Unlike cancelDownload, only stores that are already open can have a flush cancelled.
	 */
	private void cancelFlush(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		String offlineServiceRoot = args.getString(0);
		final ODataStoreContext ctx = openStores.get(offlineServiceRoot);

		if (ctx != null) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult pluginResult;
					try {
						ctx.getStore().cancelFlush();
						pluginResult = new PluginResult(Status.OK);
					}
					catch (OfflineStoreException e1) {
						clientLogger.logError("Failed to cancel flush operation", e1);
						pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
					}
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else {
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Store not open"));
		}
	}

	private void sendStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		final String offlineServiceRoot = args.getString(0);
		// When the second argument is absent, encryptionKey is null and the store is sent
		// unencrypted.
		final String encryptionKey = args.optString(1, null);
		final ODataStoreContext ctx = openStores.get(offlineServiceRoot);

		if (ctx != null) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult pluginResult;
					try {
						if (encryptionKey == null) {
							ctx.getStore().sendStore();
						}
						else {
							ctx.getStore().sendEncryptedStore(encryptionKey);
						}
					
						pluginResult = new PluginResult(Status.OK);
					}
					catch (OfflineStoreException e1) {
						clientLogger.logError("Failed to upload database", e1);
						pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
					}
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else {
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Store not open"));
		}
	}

	/**
	 * The map entry is removed only after closeStore succeeds; on failure the store stays listed
	 * as open.
	 */
	private void closeStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		final String serviceRoot = args.getString(0);

		final ODataStoreContext ctx = openStores.get(serviceRoot);
		if (ctx != null) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					PluginResult pluginResult;
					try {
						ctx.getStore().closeStore();
						openStores.remove(serviceRoot);
						pluginResult = new PluginResult(Status.OK);
					}
					catch (OfflineStoreException e1) {
						clientLogger.logError("Failed to close store", e1);
						pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
					}
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		} else {
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Store not open"));
		}
	}
	
	/**
	 * Removes the store files described by the parameters, whether or not the store is listed in
	 * openStores.
	 */
	private void clearStore(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// get store parameters
		JSONObject storeParams = args.getJSONObject(0);	
		
		final OfflineStoreOptions options;
		
		// parse parameters and add the custom headers
		try {
			// Null sync parameters mean no encryption key is read.
			options = createOfflineStoreOptions(storeParams, null);
		} catch (OfflineStoreException e) {
			clientLogger.logError("Error reading store properties", e);
			callbackContext.sendPluginResult(new PluginResult(Status.ERROR,
					"Error reading store properties. " + createErrorMessage(e)));
			return;
		}
		
	    cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				PluginResult pluginResult;
				try {
					OfflineStore.removeStore(cordova.getActivity(), options);
					pluginResult = new PluginResult(Status.OK);
				} catch (OfflineStoreException e) {
					clientLogger.logError("Failed to remove store", e);
					pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e));
				}
				callbackContext.sendPluginResult(pluginResult);
			}
		});
	}
	
	/*
	 * Schedules the request on the open store whose service root matches the request URI.
	 */
	private void request(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Every failure is sent as Status.OK with an error result object, so JavaScript reads
		// success or failure from the payload rather than the callback status.
		JSONObject jsonParams = args.getJSONObject(0);
		ODataRequestParam requestParam = null;
		
		String requestUri = jsonParams.getString("requestUri"); // MUST be a properly formed url
		Map.Entry<String, ODataStoreContext> store = findStoreForRequest(requestUri);
		if (store == null) {
			// The no-store case returns before the try, so the log in finally is not written for
			// it.
			ODataRequestResult errorResult = ResponseWriter.writeErrorResponse("No store available for this request");
			callbackContext.sendPluginResult(new PluginResult(Status.OK, errorResult.toJSONObject()));
			return;
		}
		ODataStoreContext ctx = store.getValue();
		
		try {
			// Parsing and scheduling both happen here; the scheduled request answers through
			// callbackContext itself.
			requestParam = RequestReader.createRequestParam(ctx, jsonParams);
			OfflineStoreHelper.scheduleRequest(ctx, requestParam, callbackContext);
			
		} catch (OfflineStoreException e1) {
			ODataRequestResult errorResult = ResponseWriter.writeErrorResponse(e1);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, errorResult.toJSONObject()));
			return;
		} catch (ODataException e2) {
			ODataRequestResult errorResult = ResponseWriter.writeErrorResponse(e2);
			callbackContext.sendPluginResult(new PluginResult(Status.OK, errorResult.toJSONObject()));
			return;
		} finally {
			clientLogger.logInfo("JAVA Kapsel finally finishes request of uri " + requestUri);
		}
	}
	
	/**
	 * args[0] is the service root key. When more arguments are given, args[1] must be a JSON array
	 * of store names, so ["a","b"] becomes {"a","b"}; otherwise storeNames stays null.
	 */
	static void flushStoreFromService(JSONArray args, AbstractOfflineStoreFlushListener flushListener) throws JSONException {
		String offlineServiceRoot = args.getString(0);
		String[] storeNames = null;
		if (args.length() > 1) {
			// storeNames is passed in as a JSON array
			JSONArray jsonArray = args.getJSONArray(1);
			int length = jsonArray.length();
			storeNames = new String[length];
			for (int i = 0; i < length; i++)
				storeNames[i] = jsonArray.getString(i);
		}
		
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		if (ctx != null) {
			OfflineStoreHelper.scheduleFlush(ctx.getStore(), flushListener, storeNames);
		} else {
			// As with refresh, a missing store is reported as a failure with null arguments.
			flushListener.offlineStoreFlushFailed(null, null);
		}
	}
	
	/**
	 * Returns a best-effort error message from the provided exception.
	 * The message is obtained from the causal exception if it exists; otherwise,
	 * from the enclosing exception itself. 
	 *
	 * @param e - exception to get message from
	 * @return the message string
	 */
	private String createErrorMessage(Exception e) {
		// For a wrapper exception whose cause says "timeout", the result is "timeout"; the result
		// is null when the chosen exception has no message.
		Throwable cause = e.getCause();
		return cause != null ? cause.getMessage() : e.getMessage();
	}
	
	/**
	 * Sends the request queue status to the callback
	 */
	private void getRequestQueueStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String offlineServiceRoot = args.getString(0);

		PluginResult pluginResult;
		
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		if (ctx != null) {
			try {
				// The answer is sent as {"isEmpty": true} or {"isEmpty": false}.
				Boolean isEmpty = ctx.getStore().getRequestQueueIsEmpty();
				JSONObject message = new JSONObject();
				message.put("isEmpty", isEmpty);
				pluginResult = new PluginResult(Status.OK, message);
			}
			catch (OfflineStoreException e1) {
				clientLogger.logError("Failed to determine queue status", e1);
				pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
			}
		}
		else {
			pluginResult = new PluginResult(Status.ERROR, "Store not open");
		}
		
		callbackContext.sendPluginResult(pluginResult);
	}
	
	/**
	 * Registers a stream request
	 */
	private void registerStreamRequest(JSONArray args, CallbackContext callbackContext) throws JSONException {

		// All three arguments are required; getString throws JSONException for any missing one.
		String offlineServiceRoot = args.getString(0);
		String entitySet = args.getString(1);
		String streamParameters = args.getString(2);

		PluginResult pluginResult = null;
		
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		if (ctx != null) {
			try {
				ctx.getStore().registerStreamRequest(entitySet, streamParameters);
				pluginResult = new PluginResult(Status.OK);
			}
			catch (OfflineStoreException e1) {
				clientLogger.logError("Failed to register stream request", e1);
				pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
			}
		}
		else {
			pluginResult = new PluginResult(Status.ERROR, "Store not open");
		}
		
		callbackContext.sendPluginResult(pluginResult);
	}
	
	/**
	 * Unregisters a stream request
	 */
	private void unregisterStreamRequest(JSONArray args, CallbackContext callbackContext) throws JSONException {

		String offlineServiceRoot = args.getString(0);
		String entitySet = args.getString(1);

		PluginResult pluginResult = null;
		
		ODataStoreContext ctx = openStores.get(offlineServiceRoot);
		if (ctx != null) {
			try {
				ctx.getStore().unregisterStreamRequest(entitySet);
				pluginResult = new PluginResult(Status.OK);
			}
			catch (OfflineStoreException e1) {
				clientLogger.logError("Failed to unregister stream request", e1);
				pluginResult = new PluginResult(Status.ERROR, createErrorMessage(e1));
			}
		}
		else {
			pluginResult = new PluginResult(Status.ERROR, "Store not open");
		}
		
		callbackContext.sendPluginResult(pluginResult);
	}

	private void startSyncTask(final JSONArray args, final CallbackContext callbackContext, final SyncOperation operation) {
		// A null Handler means onReceiveResult runs on an arbitrary thread rather than the main
		// thread.
		final ResultReceiver resultReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == RefreshIntentService.RECEIVER_OK) {
					// A result sent without setKeepCallback closes the JS callback, so RECEIVER_OK and
					// RECEIVER_ERROR are final outcomes.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultData.getString("result"));
					// The callback is null when the task comes from onPause or onResume, and those
					// results are dropped.
					if (callbackContext != null) {
						callbackContext.sendPluginResult(pluginResult);
					}
				} else if (resultCode == RefreshIntentService.RECEIVER_ERROR) {
					// The message is "result", then "msg" and "stacktrace" when present, each on
					// its own line; "Flush failed" with msg "timeout" gives "Flush failed", NL,
					// "timeout".
					StringBuilder errorMsg = new StringBuilder(resultData.getString("result"));

					String advancedMsg = resultData.getString("msg");
					if (advancedMsg != null) {
						errorMsg.append(NL);
						errorMsg.append(advancedMsg);
					}

					String stacktrace = resultData.getString("stacktrace");
					if (stacktrace != null) {
						errorMsg.append(NL);
						errorMsg.append(stacktrace);
					}

					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMsg.toString());
					if (callbackContext != null) {
						callbackContext.sendPluginResult(pluginResult);
					}
				} else {
					// progress update
					try {
						// The "msg" of a progress update must be JSON object text. A parse failure
						// is logged and that update is skipped. Codes other than RECEIVER_OK,
						// RECEIVER_ERROR and RECEIVER_PROGRESS are ignored.
						if ((resultCode == RefreshIntentService.RECEIVER_PROGRESS) && (callbackContext != null)) {
							String msg = resultData.getString("msg");
							PluginResult progressUpdate = new PluginResult(Status.OK, new JSONObject(msg));
							progressUpdate.setKeepCallback(true);
							callbackContext.sendPluginResult(progressUpdate);
						}
					} catch (JSONException e) {
						clientLogger.logError("Failed to send progress", e);
					}
				}
			}
		};

	// The arguments travel as JSON text along with the operation and the receiver that carries the
	// outcome back.
	Intent intent = new Intent(cordova.getActivity(), RefreshIntentService.class);
	intent.putExtra("store_params", args.toString());
	intent.putExtra("operation", operation);
	intent.putExtra("result_receiver", resultReceiver);
	
	RefreshIntentService.enqueueIntent(this.cordova.getContext(), intent);
	}

	/**
	 * Copies each key of from into to as a string, and getString turns non-string values into
	 * text; a null from leaves to unchanged. Returns the same map it was given.
	 */
	private Map<String, String> addJSONObjectValuesToMap(Map<String, String> to, JSONObject from) throws JSONException {
		if (from != null) {
			Iterator<String> jsonKeys = from.keys();
			while (jsonKeys.hasNext()) {
				String key = jsonKeys.next();
				to.put(key, from.getString(key));
			}
		}
		return to;
	}
	
	/**
	 * Turns store lifecycle callbacks into kept "statechanged", "notification" and "progress"
	 * events, then sends the single final open result. The open flag records whether the Open
	 * state was reached, so a finished open reports success only after that state.
	 */
	private class KapselODataOfflineStoreOpenListener extends AbstractOfflineStoreOpenListener {
		private boolean open = false;
		
		private OfflineStoreOptions options;
		private String serviceUri;
		private boolean autoFlush;
		private boolean autoRefresh;
		private CallbackContext callbackContext;
		
		public KapselODataOfflineStoreOpenListener(OfflineStoreOptions options, String serviceUri, boolean autoFlush,
				boolean autoRefresh, CallbackContext callbackContext) {
			super();
			this.options = options;
			this.serviceUri = serviceUri;
			this.autoFlush =  autoFlush;
			this.autoRefresh = autoRefresh;
			this.callbackContext = callbackContext;
		}
		
		@Override
		public void offlineStoreStateChanged(OfflineStore store, OfflineStoreState value) {
			// States map to codes 0 to 5 in the order Opening, Initializing, Populating,
			// Downloading, Open, Closed; any other state sends nothing.
			switch (value) {
			case Opening:
				sendEvent("statechanged", 0);
				break;

			case Initializing:
				sendEvent("statechanged", 1);
				break;
				
			case Populating:
				sendEvent("statechanged", 2);
				break;
				
			case Downloading:
				sendEvent("statechanged", 3);
				break;
				
			case Open:
				sendEvent("statechanged", 4);
				open = true;
				break;
				
			case Closed:
				sendEvent("statechanged", 5);
				open = false;
				break;
			}
			super.offlineStoreStateChanged(store, value);
		}
		
		@Override
		public void offlineStoreOpenFailed(OfflineStore store, OfflineStoreException ex) {
			clientLogger.logError("Failed to open store", ex);
			// The failed store leaves the opening map, so cancelDownload no longer finds it.
			openingStores.remove(serviceUri);
			sendError(ex, callbackContext);
			super.offlineStoreOpenFailed(store, ex);
		}
		
		@Override
		public void offlineStoreOpenFinished(OfflineStore store) {
			// A finish without a prior Open state sends no success from here.
			if (open) {
				offlineStoreOpenSuccess(store);
			}
			super.offlineStoreOpenFinished(store);
		}

		private void offlineStoreOpenSuccess(OfflineStore store) {
			// since the store has been successfully opened, we no longer need the opening store
			openingStores.remove(serviceUri);
			// add it to the list of open stores

			ODataStoreContext storeContext;
			try {
				storeContext = new ODataStoreContext(
						store, options, options.storeName, serviceUri, autoFlush, autoRefresh);
				// Listed as open before the success message is sent, so requests made as soon as
				// JavaScript sees success can find it.
				openStores.put(serviceUri, storeContext);
				// when the store is opened, we will send the final success message as a result of openOfflineStore
				JSONObject message = new JSONObject();
				try {
					message.putOpt("offlineServiceRoot", new OfflineODataURL(options.storeName, "/").toString());
				} catch (JSONException jsone) {
					clientLogger.logError("Unable to set offline service root", jsone);
				}
				PluginResult pluginResult = new PluginResult(Status.OK, message);
				// keepCallback false closes the JavaScript callback, which ends this open's event
				// stream.
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);
			} catch (OfflineStoreException e) {
				// If the context cannot be built, the store is in neither map and the callback
				// gets the error.
				sendError(e, callbackContext);
			}
		}

		
		@Override
		public void offlineStoreNotification(OfflineStore store, OfflineStoreNotification value) {
			// PendingRefresh sends code 0 and PendingFlush sends code 1; any other notification
			// sends nothing.
			switch (value) {
			case PendingRefresh:
				sendEvent("notification", 0);
				break;
			case PendingFlush:
				sendEvent("notification", 1);
				break;
			}
			super.offlineStoreNotification(store, value);
		}

		@Override
		public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus progressStatus) {
			JSONObject progressUpdate = null;
			try {
				// A null result for an unknown progress state means no event is sent.
				JSONObject o = createJSONObjectForProgress(progressStatus);
				if (o != null)
					progressUpdate = (new JSONObject()).put("event", "progress").put("message", o);
			}
			catch (JSONException jsone) {
				clientLogger.logError("Unable to construct progress object", jsone);
			}
			if (progressUpdate != null) {
				PluginResult pluginResult = new PluginResult(Status.OK, progressUpdate);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			super.offlineStoreProgressUpdate(store, progressStatus);
		}
		
		/**
		 * Sends a kept event such as {"event":"statechanged","message":4} when the store becomes
		 * Open.
		 */
		private void sendEvent(String event, int value) {
			try {
				JSONObject e = (new JSONObject()).put("event", event);
				e.put("message", value);
				PluginResult pluginResult = new PluginResult(Status.OK, e);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException jsone) {
				clientLogger.logError("Unable to construct event object", jsone);
			}
		}
		
	}
	
	/**
	 * Maps the progress state to a code from 0 to 3 and adds the byte counts and file size;
	 * REFRESH gives {"bytesSent":…, "bytesRecv":…, "fileSize":…, "progressState":1}. An unknown
	 * state is logged and yields null.
	 */
	static JSONObject createJSONObjectForProgress(ProgressStatus ps) throws JSONException
	{
		int state;
		switch (ps.getProgressState()) {
			case STORE_DOWNLOADING:
				state = 0;
				break;
			
			case REFRESH:
				state = 1;
				break;
				
			case FLUSH_REQUEST_QUEUE:
				state = 2;
				break;
			
			case DONE:
				state = 3;
				break;
			
			default:
				clientLogger.logError("Unknown progress state " + ps.getProgressState().ordinal());
				return null;
		}
		
		JSONObject o = (new JSONObject()).put("bytesSent", ps.getBytesSent()).put("bytesRecv", ps.getBytesRecv());
		o.put("fileSize", ps.getFileSize()).put("progressState", state);
		return o;
		
	}
	
	private Map.Entry<String, ODataStoreContext> findStoreForRequest(String requestUri) {
		try {
			URL requestUrl = new URL(requestUri);
			int requestPort = getPortForURL(requestUrl);
			for (Map.Entry<String, ODataStoreContext> entry : openStores.entrySet()) {
				// Each key must itself parse as a URL; one bad key ends the search with null.
				URL storeUrl = new URL(entry.getKey());
				int storePort = getPortForURL(storeUrl);
				if (requestUrl.getProtocol().equals(storeUrl.getProtocol()) // http or https
					&& requestUrl.getHost().equalsIgnoreCase(storeUrl.getHost())	// hostname
					&& requestPort == storePort	// port
					&& getPathWithSlashes(requestUrl.getPath()).startsWith(getPathWithSlashes(storeUrl.getPath()))) {
					return entry;
				}
			}
		} catch (MalformedURLException e) {
			clientLogger.logError("Unable to parse request URI", e);
		}
		return null;
	}
	
	/**
	 * Adds a missing leading or trailing slash: "a/b" becomes "/a/b/" and "" becomes "/". The
	 * trailing slash keeps "/sap/svc2/" from matching the prefix "/sap/svc/".
	 */
	private String getPathWithSlashes(String inputPath) {
		String outputPath = inputPath;
		if (!outputPath.startsWith("/")) { outputPath = "/" + outputPath; }
		if (!outputPath.endsWith("/")) { outputPath = outputPath + "/"; }
		return outputPath;
	}
	
	private int getPortForURL(URL url) {
		int port = url.getPort();
		if (port == -1) {
			if (url.getProtocol().equals("http")) {
				port = 80;
			} else if (url.getProtocol().equals("https")) {
				port = 443;
			}
		}
		return port;
	}
	
	/**
	 * serviceRoot, host, port and definingRequests are required and throw JSONException when
	 * missing. A defining request value is either a URL string or an object with "url" and an
	 * optional "retrieveStreams"; any other value type is skipped.
	 */
	private OfflineStoreOptions createOfflineStoreOptions(JSONObject storeParams, JSONObject syncParams) throws JSONException, OfflineStoreException {
		
		OfflineStoreOptions options = new OfflineStoreOptions();
		
		options.serviceRoot = storeParams.getString("serviceRoot");
		// Obtain defining requests
		JSONObject definingRequests = storeParams.getJSONObject("definingRequests");
		if(definingRequests != null) {
			Iterator<String> it = definingRequests.keys();
			while(it.hasNext()) {
				String key = it.next();
				Object value = definingRequests.get(key);
				if(value instanceof String) {
					options.addDefiningRequest(key, (String) value, false);
				} else if(value instanceof JSONObject) {
					JSONObject p = (JSONObject) value;
					boolean retrieveStreams = p.optBoolean("retrieveStreams", false);
					options.addDefiningRequest(key, p.getString("url"), retrieveStreams);
				}
			}
		}
		
		options.host = storeParams.getString("host");
		// The integer port is stored as text.
		options.port = String.valueOf(storeParams.getInt("port"));
		options.enableHTTPS = storeParams.optBoolean("https", false);
		options.urlSuffix = JSONPayloadParser.optString(storeParams, "urlSuffix");
		options.extraStreamParms = JSONPayloadParser.optString(storeParams, "streamParams");
		options.storeName = storeParams.optString("name", null);
		addJSONObjectValuesToMap(options.customHeaders, storeParams.optJSONObject("customHeaders"));
		addJSONObjectValuesToMap(options.customCookies, storeParams.optJSONObject("customCookies"));
		options.enableRepeatableRequests = storeParams.optBoolean("enableRepeatableRequests", false);
		// -1 stands for no page size given.
		options.pageSize = storeParams.optInt("pageSize", -1);
		options.serverSupportsBind = storeParams.optBoolean("serverSupportsBind", true);
		options.enableIndividualErrorArchiveDeletion = storeParams.optBoolean("enableIndividualErrorArchiveDeletion", false);
		String storePath = JSONPayloadParser.optString(storeParams, "storePath");
		if(storePath != null) { options.storePath = Uri.parse(storePath).getPath(); }
		// clearStore passes null sync parameters, so no encryption key is set then.
		if (syncParams != null) {
			options.storeEncryptionKey = JSONPayloadParser.optString(syncParams, "storeEncryptionKey");
		}
		return options;

	}
	
	/**
	 * Sent without keepCallback, so this error ends the JavaScript callback.
	 */
	private void sendError(Exception ex, CallbackContext callbackContext) {
		PluginResult pluginResult = new PluginResult(Status.ERROR, createErrorMessage(ex));
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	public void onPause(boolean multitasking) {
		for (String key : openStores.keySet()) {
			// The flush runs with a null callback, so its result is not reported to JavaScript.
			if (openStores.get(key).isAutoFlush()) {
				JSONArray array = new JSONArray();
				array.put(key);	// add the serviceRoot as the first and only arg
				startSyncTask(array, null, RefreshIntentService.SyncOperation.FLUSH);
			}
		}
	}
	
	@Override
	public void onResume(boolean multitasking) {
		for (String key : openStores.keySet()) {
			// The refresh runs with a null callback, so its result is not reported to JavaScript.
			if(openStores.get(key).isAutoRefresh()) {
				JSONArray array = new JSONArray();
				array.put(key);	// add the serviceRoot as the first and only arg
				startSyncTask(array, null, RefreshIntentService.SyncOperation.REFRESH);
			}
		}
	}
	/**
	 * A path counts as internal when it starts with the parent of the app's files directory or the
	 * parent of its external files directory; any other path, such as a shared storage folder, is
	 * external and needs permissions.
	 */
	private boolean isExternalPath(String path) {
		Context ctx = cordova.getActivity();
		Uri root = Uri.fromFile(ctx.getFilesDir().getParentFile());
		if(path.startsWith(root.getPath())) {
			// internal path
			return false;
		} else {
			File f = ctx.getExternalFilesDir(null);
			if(f != null) {
				root = Uri.fromFile(f.getParentFile());
				if (path.startsWith(root.getPath())) {
					// app internal path on external storage (below emulated)
					return false;
				}
			}
		}
		return true;
	}
}
