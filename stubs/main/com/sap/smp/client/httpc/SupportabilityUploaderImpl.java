/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.supportability.UploadResult;
import com.sap.smp.client.supportability.Uploader;
import com.sap.smp.client.supportability.UploaderListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads a supportability payload through a conversation: a multipart/form-data POST with the
 * payload as its one file part.
 */
public class SupportabilityUploaderImpl implements Uploader {

	private final IHttpConversation conversation;

	public SupportabilityUploaderImpl(IHttpConversation conversation, Context context) {
		this.conversation = conversation;
	}

	@Override
	public void send(Map<String, String> headers, PayloadProvider payloadProvider, UploaderListener listener) {
		HttpURLConnection connection;
		try {
			String boundary = UUID.randomUUID().toString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"BTX.xml\"\r\n"
					+ "Content-Type: application/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			InputStream payload = payloadProvider.providePayload();
			if (payload == null) {
				throw new IOException("No payload to upload");
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = payload.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			} finally {
				payload.close();
			}
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

			Map<String, String> requestHeaders = new HashMap<String, String>(headers);
			String contentType = requestHeaders.get("Content-Type");
			requestHeaders.put("Content-Type", (contentType != null ? contentType : "multipart/form-data") + "; boundary=" + boundary);
			connection = conversation.send("POST", requestHeaders, body.toByteArray());
		} catch (IOException e) {
			listener.onFinished(true, new Result(null, e.toString()));
			return;
		}
		try {
			listener.onFinished(false, new Result(connection.getResponseCode(), connection.getResponseMessage()));
		} catch (IOException e) {
			listener.onFinished(true, new Result(null, e.toString()));
		} finally {
			connection.disconnect();
		}
	}

	private static class Result implements UploadResult {
		private final Integer status;
		private final String hint;

		Result(Integer status, String hint) {
			this.status = status;
			this.hint = hint;
		}

		@Override
		public Integer getResponseStatusCode() {
			return status;
		}

		@Override
		public String getHint() {
			return hint;
		}
	}
}
