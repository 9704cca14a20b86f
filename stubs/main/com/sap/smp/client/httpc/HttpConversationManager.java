/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates HTTP conversations and runs its request filters, in the order they were added, before
 * each request is sent.
 */
public class HttpConversationManager {

	private final List<IRequestFilter> requestFilters = new ArrayList<IRequestFilter>();

	public HttpConversationManager(Context context) {
	}

	public HttpConversationManager addFilter(IRequestFilter filter) {
		requestFilters.add(filter);
		return this;
	}

	public IHttpConversation create(URL url) {
		return new Conversation(url);
	}

	private class Conversation implements IHttpConversation {
		private final URL url;
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		Conversation(URL url) {
			this.url = url;
		}

		@Override
		public IHttpConversation addHeader(String name, String value) {
			if (value != null) {
				headers.put(name, value);
			}
			return this;
		}

		@Override
		public HttpURLConnection send(String method, Map<String, String> extraHeaders, byte[] body) throws IOException {
			final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
			if (extraHeaders != null) {
				requestHeaders.putAll(extraHeaders);
			}
			final ISendEvent event = new ISendEvent() {
				@Override
				public Map<String, String> getRequestHeaders() {
					return requestHeaders;
				}
			};
			try {
				return (HttpURLConnection) new Chain(0, event, method, body).filter();
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}

		private class Chain implements IRequestFilterChain {
			private final int next;
			private final ISendEvent event;
			private final String method;
			private final byte[] body;

			Chain(int next, ISendEvent event, String method, byte[] body) {
				this.next = next;
				this.event = event;
				this.method = method;
				this.body = body;
			}

			@Override
			public Object filter() {
				if (next < requestFilters.size()) {
					return requestFilters.get(next).filter(event, new Chain(next + 1, event, method, body));
				}
				try {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(method);
					for (Map.Entry<String, String> header : event.getRequestHeaders().entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (body != null) {
						connection.setDoOutput(true);
						connection.setFixedLengthStreamingMode(body.length);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					connection.getResponseCode();
					return connection;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}
}
