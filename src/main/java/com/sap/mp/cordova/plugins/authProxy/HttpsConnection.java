/*
 * Sends one HTTP request described by a RequestInfo and wraps the answer in a RequestResponse.
 * getResponse opens the connection, adds a TLS context backed by a SystemKeyManager when a
 * certificate can be chosen, then sets the method, timeouts, caller headers, the metering header
 * and basic authorization, writes the body, and finally reads the status and headers. Any IO,
 * security or JSON failure becomes an AuthProxyException with REQUEST_FAILED.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests for the plugins: with the metering header, basic credentials when given and, for
 * an https URL with a certificate source, a client certificate from the system key chain.
 */
public class HttpsConnection {

	/** The code of an AuthProxyException for a request that could not be sent or answered. */
	static final int REQUEST_FAILED = -110;

	public static RequestResponse getResponse(RequestInfo requestInfo) throws AuthProxyException {
		try {
			URL url = new URL(requestInfo.getUrl());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// SystemKeyManager needs the activity, so without it the request goes out on the
			// default socket factory and offers no client certificate.
			if (connection instanceof HttpsURLConnection && requestInfo.certSource != null && AuthProxy.getActivity() != null) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null trust managers and a null random source make the context use the platform
				// defaults for those parts.
				sslContext.init(new KeyManager[] {
						new SystemKeyManager(AuthProxy.getActivity(), requestInfo.certSource, url.getHost(), url.getPort()) },
						null, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setRequestMethod(requestInfo.method);
			// Seconds become milliseconds, so 30 gives 30000; 0 means no timeout for
			// HttpURLConnection.
			connection.setConnectTimeout(requestInfo.timeoutSeconds * 1000);
			connection.setReadTimeout(requestInfo.timeoutSeconds * 1000);
			if (requestInfo.headers != null) {
				Iterator<String> names = requestInfo.headers.keys();
				while (names.hasNext()) {
					String name = names.next();
					connection.setRequestProperty(name, requestInfo.headers.getString(name));
				}
			}
			// This is set after the caller headers, so it replaces a caller header of the same
			// name.
			connection.setRequestProperty(MeteringRequestFilter.getMeteringHeaderName(), MeteringRequestFilter.getMeteringHeaderValue());
			// A null password is sent as empty, so user "u" gives "u:" before encoding; this
			// replaces any caller Authorization header.
			if (requestInfo.username != null) {
				String credentials = requestInfo.username + ":" + (requestInfo.password != null ? requestInfo.password : "");
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			if (requestInfo.body != null) {
				byte[] body = requestInfo.body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				// Fixed-length mode sends Content-Length and streams the bytes instead of
				// buffering them.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			// Sends the request if it has not been sent yet.
			int status = connection.getResponseCode();
			JSONObject headers = new JSONObject();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The null key holds the status line, which is not a header; for repeated headers
				// getHeaderField keeps only the last value.
				if (header.getKey() != null) {
					headers.put(header.getKey(), connection.getHeaderField(header.getKey()));
				}
			}
			// At 400 or more getInputStream throws, so the error stream is used, which may be
			// null.
			return new RequestResponse(status, headers, status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		} catch (IOException | GeneralSecurityException | JSONException e) {
			throw new AuthProxyException(REQUEST_FAILED, e.toString());
		}
	}
}
