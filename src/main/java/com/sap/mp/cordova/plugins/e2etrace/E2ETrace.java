package com.sap.mp.cordova.plugins.e2etrace;

import com.sap.mp.cordova.plugins.core.ConnectionInfo;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.SupportabilityUploaderImpl;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that records end-to-end traces of requests and uploads them to the server.
 */
public class E2ETrace extends SMPBasePlugin{
	
	static ClientLogger clientLogger = null;
	static String LOGGER_TAG = "SMP_E2E_TRACE";
	
	//Trace items
	private E2ETraceManager _traceManager;
	private E2ETraceTransaction _transaction = null;
	private E2ETraceStep _traceStep;
	/**
	 * Filled by traceBefore and emptied by traceAfter, always under the same URL key.
	 */
	private HashMap<String, E2ETraceRequest> _traceRequestMap; //Map of E2ETraceRequest objects, keyed by request URL
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
		
		//Access the Supportability and store local reference.
		//The context parameter must not be null and must be of type android.content.Context
		_traceManager = Supportability.getInstance().getE2ETraceManager(cordova.getActivity().getApplicationContext());
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if ("traceBefore".equals(action)){
			//If step isnt null and is started, add request.  If not, we cannot trace the call.
			if( _traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started){
				clientLogger.logDebug("traceBefore");
				try{
					//Starting request trace
					JSONObject eventProps = args.getJSONObject(0); //0 -> event properties, including the URL used as the key to the traceRequestMap
					traceBefore(eventProps);
				}catch(JSONException ex){
					clientLogger.logDebug(ex.getLocalizedMessage());
					logStackTrace(clientLogger, ex);
				}
			}
			return true;
		}else if ("traceAfter".equals(action)){
			//If step isnt null and is started, complete the request.  If not, we cannot trace the call.
			if( _traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started){
				clientLogger.logDebug("traceAfter");
				try{
					//Completing request trace
					String requestUrl = args.getString(0); //Tracked request URL
					JSONObject eventProps = args.getJSONObject(1); //1 -> event properties, having everything except URL which is used as the key to the traceRequestMap
					traceAfter(requestUrl, eventProps);
				}catch(JSONException ex){
					clientLogger.logDebug(ex.getLocalizedMessage());
					logStackTrace(clientLogger, ex);
				}
			}
			return true;
		}else if("uploadTrace".equals(action)){
			clientLogger.logDebug("About to upload trace");
			// Checks the manager's active transaction, not the _transaction field, so a
			// transaction started elsewhere still counts.
			if(_traceManager.getActiveTransaction() == null){
				callbackContext.error("A trace must be started before it can be uploaded.  Call startTrace before uploadTrace.");
				clientLogger.logDebug("A trace must be started before it can be uploaded.  Call startTrace before uploadTrace.");
			}else{
				
				//Use a separate thread to avoid main thread or UI thread blocking
				cordova.getThreadPool().execute(new Runnable(){

					@Override
					public void run() {
						//Use connection info to obtain the server URL and build the supportability URL from it
						try {
							// Read on the worker thread; parsing errors are answered with an error.
							ConnectionInfo connectionInfo = new ConnectionInfo(args.getJSONObject(0));
							URL supportabilityUrl = null;
							
							try {
								supportabilityUrl = new URL(connectionInfo.getBaseURL() + "btx");
							} catch (MalformedURLException e) {
								clientLogger.logDebug(e.getLocalizedMessage());
								SMPBasePlugin.logStackTrace(clientLogger, e);
								callbackContext.error(e.getLocalizedMessage());
							}
							
							if(supportabilityUrl != null){
								//Configure the conversation manager and uploader
								HttpConversationManager conversationManager = new HttpConversationManager(cordova.getActivity().getApplicationContext());
								getConversationManagerConfigurator().configure(conversationManager);
								
								//Create the conversation and add the "appcid" as header for the conversation
								IHttpConversation conversation = conversationManager.create(supportabilityUrl);
								conversation.addHeader("X-SMP-APPCID", connectionInfo.connectionId);
								
								SupportabilityUploaderImpl uploader = new SupportabilityUploaderImpl(conversation, cordova.getActivity().getApplicationContext());
								
								try {
									//Upload the BTX with a UploadListener to be notified about the outcome of the upload
									_traceManager.uploadBTX(uploader, new UploadListener(){
										@Override
										public void onUploadSuccess() {
											callbackContext.success();
											clientLogger.logDebug("End 2 end trace uploaded sucessfully.");
										}

										@Override
										public void onUploadFailure(UploadResult result) {
																						
											JSONObject responseJSONObject = new JSONObject();
											try {
												responseJSONObject.put("statusCode", result.getResponseStatusCode());
												responseJSONObject.put("statusMessage", result.getHint());
											} catch (JSONException e) {
												clientLogger.logError( "Failed to prepare response code" );
											} finally {
												// In finally so the JavaScript side always gets the
												// error callback, even if building the status object
												// failed part way.
												callbackContext.error(responseJSONObject);
												clientLogger.logDebug("End 2 end trace uploaded failed.  Status code: " +
														result.getResponseStatusCode() + ", " + result.getHint());
											}
										}
										
									});
								} catch (E2ETraceException e) {
									clientLogger.logDebug(e.getLocalizedMessage());
									SMPBasePlugin.logStackTrace(clientLogger, e);
									callbackContext.error(e.getLocalizedMessage());
								}
							}
							
						} catch (JSONException ex) {
							clientLogger.logDebug(ex.getLocalizedMessage());
							SMPBasePlugin.logStackTrace(clientLogger, ex);
							callbackContext.error(ex.getLocalizedMessage());
						}
					}
					
				});
			}
			return true;
		}else if ("startTrace".equals(action)){
			try{
				String transactionName = "kapsel";
				
				// isNull is also true when the array has no element 0, so a missing argument falls
				// back to the default name.
				if(!args.isNull(0)){
					transactionName = args.getString(0); //0 -> Transaction name
				}
				clientLogger.logDebug("Starting trace, transaction name is " + transactionName);
				
				//Check to see if a trace has already been started
				E2ETraceTransaction activeTransaction = _traceManager.getActiveTransaction();
				// Reuses a transaction that is still running, so calling startTrace twice keeps
				// one trace. A new transaction gets a fresh request map, which drops requests
				// still pending from the previous one.
				if( activeTransaction == null || activeTransaction.getStatus() != E2ETraceTransaction.TransactionStatus.Started){
					//Create new parent trace
					_transaction = _traceManager.startTransaction(transactionName); //create new trace with transaction name
					_traceStep = _transaction.startStep(); //Start the first step of the trace
					_traceRequestMap = new HashMap<String, E2ETraceRequest>(); //Initialize the map for tracked requests
				}else{
					clientLogger.logDebug("Trace has already started.");
					//Gets the active step
					_transaction = activeTransaction;
					E2ETraceStep activeStep = _transaction.getActiveStep();
					// Only a started step is reused. An ended step is replaced by a new one so
					// later requests can still be traced.
					if(activeStep != null && activeStep.getStatus() == E2ETraceStep.StepStatus.Started){
						_traceStep = activeStep;
					}else{
						_traceStep = _transaction.startStep();
					}
					//Initialize request map if necessary
					if(_traceRequestMap == null){
						_traceRequestMap = new HashMap<String, E2ETraceRequest>();
					}
				}
	        }catch(JSONException ex){
	        	clientLogger.logDebug(ex.getLocalizedMessage());
	        	logStackTrace(clientLogger, ex);
	        }
			return true;
		}else if ("endTrace".equals(action)){
			clientLogger.logDebug("Ending trace");
			//End any active trace step
			if(_traceStep != null && _traceStep.getStatus() == E2ETraceStep.StepStatus.Started){
				_traceStep.endStep();
			}
			//End the trace
			if(_transaction != null && _transaction.getStatus() == E2ETraceTransaction.TransactionStatus.Started){
				_transaction.endTransaction();
			}
			return true;
		}else if ("setTraceLevel".equals(action)){
			String traceLevel = "LOW";
			// A missing or null level falls back to LOW. Names other than LOW, MEDIUM, HIGH or
			// NONE are ignored by setTraceLevel and leave the level unchanged.
			if(!args.isNull(0)){
				traceLevel = args.getString(0); //Trace level: LOW, MEDIUM, HIGH or NONE
			}
			setTraceLevel(traceLevel);
			return true;
		}
		
		// Returning false tells Cordova the action is not handled by this plugin.
		return false;
	}
	
	/**
	 * Perform a trace of a request before it is originated from the client
	 */
	private void traceBefore(JSONObject eventProperties){
		clientLogger.logDebug("traceBefore");
		E2ETraceRequest request = _traceStep.startRequest();
		// Both marks are set at the same moment because the plugin cannot see when the send really
		// happens, so the recorded send time is about zero.
		request.markSending();
		request.markSent();
		request.setByteCountSent(0); //In this implementation, we cannot get the number of bytes sent.
		try {
			//Request adaptation of the triggered request
			String requestMethod = "";
			if(!eventProperties.isNull("method")){
				requestMethod = eventProperties.getString("method");
			}
			
			String requestUrl = "";
			if(!eventProperties.isNull("url")){
				requestUrl = eventProperties.getString("url"); //Request URL
			}
			
			String requestLine = requestMethod + " " + requestUrl;
			request.setRequestLine(requestLine);
			if(eventProperties.has("headers")){
				//Copy the request headers and add SAP Trace headers
				
				JSONObject headers = eventProperties.getJSONObject("headers");
				Map<String, String> headersMap = new HashMap<String, String>();
				
				Iterator<String> iterator = headers.keys();
		        while(iterator.hasNext()) {
		            String key = iterator.next();
		            // A number or boolean header value is taken as its text.
		            headersMap.put(key, headers.getString(key));
		        }
		        
		        //Add additional headers
		        headersMap.put("X-CorrelationID", request.getCorrelationIDHttpHeader());
		        headersMap.put("SAP-PASSPORT", request.getPassportHttpHeader());
		        
		        //Add the headers to the request
				if(headersMap.size() > 0){
					request.setRequestHeaders(headersMap);
				}
				
			}
			// Requests are keyed only by URL. A second traceBefore for the same URL replaces the
			// first entry before traceAfter runs, and requests without a url all share one key.
			_traceRequestMap.put(requestUrl, request);
		} catch (JSONException ex) {
			clientLogger.logDebug(ex.getLocalizedMessage());
			logStackTrace(clientLogger, ex);
		}
	}
	
	/**
	 * Perform a trace of a request after the request response has been received by the client
	 */
	private void traceAfter(String requestUrl, JSONObject eventProperties){
		clientLogger.logDebug( "traceAfter" );
		//Request adaptation of the triggered request
		E2ETraceRequest request = _traceRequestMap.get(requestUrl);
		if (request == null) {
			clientLogger.logDebug(String.format("No traced request with URL %s.", requestUrl));
			return;
		}

		//Set request response properties
		try {
			clientLogger.logDebug( String.format("Traced request with URL %s completed.", requestUrl) );
			
						
			//The response status code of the request, 0 if missing
			int returnCodeValue = 0;
			if(!eventProperties.isNull("status")){
				returnCodeValue = eventProperties.getInt("status"); //Returned status
			}
			
			String returnCode = Integer.toString(returnCodeValue);
						
			request.setReturnCode(returnCode);
			if(eventProperties.has("data")){
				// This is the character count of the response text, not its encoded byte size.
				request.setByteCountReceived(eventProperties.getString("data").length());
			}
			if(eventProperties.has("headers")){
				//The response headers of the request
				JSONObject headers = eventProperties.getJSONObject("headers");
				Map<String, String> headersMap = new HashMap<String, String>();
				
				Iterator<String> iterator = headers.keys();
		        while(iterator.hasNext()) {
		            String key = iterator.next();
		            headersMap.put(key, headers.getString(key));
		        }
		        
				if(headersMap.size() > 0){
					request.setResponseHeaders(headersMap);
				}
				
			}

		} catch (JSONException ex) {
			clientLogger.logDebug(ex.getLocalizedMessage());
			logStackTrace(clientLogger, ex);
		}finally{
			// Runs even when reading the response properties fails, so every started request is
			// still marked received and ended. Removing the entry keeps the map from holding
			// finished requests.
			request.markReceiving();
			request.markReceived();
			//End the request
			request.endRequest();
			_traceRequestMap.remove(requestUrl);
		}
	}
	
	/**
	 * Set the E2E trace level from its name: LOW, MEDIUM, HIGH or NONE. Other values are ignored.
	 * @param traceLevel name of the trace level
	 */
	private void setTraceLevel(String traceLevel){
		clientLogger.logDebug("Setting trace level to " + traceLevel);
		if(traceLevel.equals("LOW")){
			_traceManager.setE2ETraceLevel(E2ETraceLevel.LOW);
		}else if(traceLevel.equals("MEDIUM")){
			_traceManager.setE2ETraceLevel(E2ETraceLevel.MEDIUM);
		}else if(traceLevel.equals("HIGH")){
			_traceManager.setE2ETraceLevel(E2ETraceLevel.HIGH);
		}else if(traceLevel.equals("NONE")){
			_traceManager.setE2ETraceLevel(E2ETraceLevel.NONE);
		}
	}
	
}
