/*
 * Runs an embedded HTTP server bound to the loopback address on a system-chosen port, which reads
 * and writes media in the open offline stores. Only URIs under a random per-instance base path
 * reach ODataCommandHandler. The handler parses the URI with OfflineODataURL and finds the store
 * by name in a shared map of open stores, which this class reaches through a weak reference. A GET
 * is streamed as a media read; a POST or PUT runs through OfflineStoreHelper.executeRequest, and
 * its status, headers and body are copied into the response. Failures become plain-text error
 * responses, and start must succeed before getBaseURL is called, since that reads the bound port.
 */
package com.sap.mp.cordova.plugins.odata;

import android.util.Log;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderIterator;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.ContentProducer;
import cz.msebera.android.httpclient.entity.EntityTemplate;
import cz.msebera.android.httpclient.impl.bootstrap.HttpServer;
import cz.msebera.android.httpclient.impl.bootstrap.ServerBootstrap;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class ODataServer
{
    private static final String LOG_TAG = "ODataServer";

    private HttpServer server;
    
    /**
     * The map belongs to the caller; the weak reference does not keep it alive, and get() returns
     * null once it has been collected.
     */
    WeakReference<Map<String, ODataStoreContext>> openStores;
    
    /**
     * A new UUID is made for each server instance, so each instance has its own base path, and the
     * handler is registered only under it.
     */
    private final String BASE_PATTERN = "/" + UUID.randomUUID().toString() + "/offline/";
    
    
    public ODataServer(Map<String, ODataStoreContext> openStores) {
        this.openStores = new WeakReference<Map<String, ODataStoreContext>>(openStores);
    }
    
    public String getBaseURL() {
        return "http://localhost:" + server.getLocalPort() + BASE_PATTERN;
    }

    /**
     * A second call does nothing once the server object exists. A failure to start is logged and
     * thrown, and the next call tries again.
     */
    public void start() throws IOException {
        if (server == null)
        {
            // Port 0 lets the system pick a free port, and binding to the resolved localhost
            // address accepts connections only from the device itself.
            server = ServerBootstrap
                .bootstrap()
                .setLocalAddress(new InetSocketAddress("localhost", 0).getAddress())
                .registerHandler(BASE_PATTERN + "*", new ODataCommandHandler())
                .create();
            try {
                server.start();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error: Exception thrown from odata server. " + e.getMessage());
                server = null;
                throw e;
            }
        }
    }


    public void shutdown()
    {
        if (server != null)
        {
            // Gives requests still in progress up to five seconds to finish before the server
            // stops.
            server.shutdown(5, TimeUnit.SECONDS);
        }
    }
    
    
    /**
     * Matches on each context's own store name rather than on the map keys, scanning every entry;
     * null means no open store has that name.
     */
    private ODataStoreContext getStore(String storeName)
    {
        Map<String, ODataStoreContext> stores = this.openStores.get();
        for (String key : stores.keySet()) {
            ODataStoreContext store = stores.get(key);
            if (storeName.equals(store.getStoreName())) {
                return store;
            }
        }
        return null;
    }
    
    
    /**
     * Copies request headers into a JSON object; when a header name repeats, put overwrites it, so
     * the last value wins.
     */
    private JSONObject getHeaders(HttpRequest request) throws JSONException
    {
        JSONObject headers = new JSONObject();
        HeaderIterator headerIterator = request.headerIterator();
        while (headerIterator.hasNext()) {
            Header header = headerIterator.nextHeader();
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    
    /**
     * Returns null for requests that carry no entity, such as GET; otherwise the whole body is
     * buffered in memory and returned as bytes.
     */
    private byte[] getMediaContent(HttpRequest request) throws IOException
    {
        byte[] bytes = null;
        
        if (request instanceof HttpEntityEnclosingRequest) {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            try {
                entity.writeTo(outputStream);
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error: Exception thrown closing byte array stream. " + e.getMessage());
                }
            }
            // ByteArrayOutputStream keeps its data after close, so reading the bytes here still
            // works.
            bytes = outputStream.toByteArray();
        }
        
        return bytes;
    }
    
    
    /**
     * Entry point for every request under the base path. It first checks the URI and the store,
     * and then sends the request to the per-method handle overload.
     */
    class ODataCommandHandler implements HttpRequestHandler
    {
        public void sendError(HttpResponse response, String msg)
        {
            // Errors default to status 500.
            sendError(response, 500, msg);
        }
        
        public void sendError(HttpResponse response, int statusCode, final String msg)
        {
            // The message is written as UTF-8 only when the server streams the entity, not when
            // this method runs.
            EntityTemplate body = new EntityTemplate(new ContentProducer() {
                public void writeTo(final OutputStream outstream) throws IOException {
                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                    writer.write(msg);
                    writer.flush();
                }
            });
            response.setStatusCode(statusCode);
            response.setHeader("Content-Type", "text/plain");
            response.setEntity(body);
        }
        
        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
            // Make sure the request is not cached
            response.setHeader("Cache-Control", "no-cache");

            // Parse the request URI to determine what is being requested
            OfflineODataURL offlineURL = OfflineODataURL.parse(request.getRequestLine().getUri());
            // parse returns null when no "/" follows the store name;
            // ".../offline/myStore/Photos(1)/$value" gives store "myStore" and resource path
            // "Photos(1)/$value".
            if (offlineURL != null) {
                // Get the store name and make sure we have this store available
                ODataStoreContext storeContext = getStore(offlineURL.getStoreName());
                if (storeContext != null) {
                    try {
                        // Store-level exceptions from the method handler are turned into 500
                        // responses carrying the exception message.
                        handle(storeContext, offlineURL.getResourcePath(), request, response, context);
                    } catch (OfflineStoreException e) {
                        sendError(response, "OData request failed. " + e.getMessage());
                    } catch (ODataException e) {
                        sendError(response, "OData request failed. " + e.getMessage());
                    }
                } else {
                    sendError(response, "Store " + offlineURL.getStoreName() + "is not available.");
                }
            } else {
                // Malformed url
                sendError(response, "Invalid URL.");
            }            
        }
        
        
        /**
         * Sends the request on by HTTP method: GET streams media, POST and PUT run a store request
         * with the raw body, and any other method gets 405.
         */
        public void handle(ODataStoreContext context, String requestUri, HttpRequest request, HttpResponse response, HttpContext httpContext)
                throws OfflineStoreException, ODataException {
            String method = request.getRequestLine().getMethod();
            if (method.equalsIgnoreCase("GET")) {
                URL url = null;
                try {
                    // The resource path is joined onto the service root with any URL suffix
                    // removed, and the store then streams the media into the response.
                    url = new URL(context.makeAbsoluteMedia(requestUri));
                } catch (MalformedURLException e) {
                    sendError(response, "Invalid URL." + e.getMessage());
                    return;
                }
                OfflineStoreHelper.executeReadStreamRequest(context, url, response);
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                final byte[] bytes;
                try {
                    bytes = getMediaContent(request);
                } catch (IOException e) {
                    sendError(response, "Failed to read request body");
                    return;
                }
                // Null here means the request carried no entity, so there is nothing to write.
                if (bytes == null) {
                    sendError(response, "Error reading media stream");
                    return;
                }

                try {
                    // Builds the same JSON request shape used elsewhere (method, requestUri,
                    // headers, body), passing the body as raw bytes.
                    final ODataRequestResult result = OfflineStoreHelper.executeRequest(context,
                            RequestReader.createRequestParam(context, new JSONObject()
                                .put("method", method)
                                .put("requestUri", requestUri)
                                .put("headers", getHeaders(request))
                                .put("body", bytes)));
                    
                    EntityTemplate body = new EntityTemplate(new ContentProducer() {
                        public void writeTo(final OutputStream outstream) throws IOException {
                            OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                            // A null result body is sent as an empty entity.
                            writer.write(result.body != null ? result.body : "");
                            writer.flush();
                        }
                    });
                    
                    if (result.headers != null) {
                        Iterator<String> keys = result.headers.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each header from the store result is copied onto the response; a
                            // JSON null value is passed as a null header value.
                            response.setHeader(key, (result.headers.isNull(key) ? null : result.headers.optString(key)) );
                        }
                    }
                    
                    response.setStatusCode(result.statusCode);
                    response.setEntity(body);
                    
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error: Exception thrown from odata server. " + e.getMessage());
                    sendError(response, e.getMessage());
                } catch (ODataException e) {
                    Log.e(LOG_TAG, "Error: OfflineStoreException thrown from odata server. " + e.getMessage());
                    sendError(response, e.getMessage());
                } catch (OfflineStoreException e) {
                    Log.e(LOG_TAG, "Error: OfflineStoreException thrown from odata server. " + e.getMessage());
                    sendError(response, e.getMessage());
                }
            } else {
                sendError(response, 405, "HTTP method not supported");
            }
        }
        
    }
}
