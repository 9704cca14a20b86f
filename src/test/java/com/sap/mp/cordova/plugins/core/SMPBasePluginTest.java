/*
 * Starts a local HTTP server that records one request header, applies the plugin's
 * conversation-manager configurator, sends one GET through the configured manager, and checks the
 * header value the server received.
 */
package com.sap.mp.cordova.plugins.core;

import static org.junit.Assert.assertEquals;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SMPBasePluginTest {

	@Test
	public void configuredConversationSendsTheMeteringHeader() throws Exception {
		final List<String> received = new ArrayList<String>();
		// Port 0 lets the system pick a free loopback port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("X-SMP-SDK-VERSION"));
			// A response length of -1 sends the 204 with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpConversationManager manager = new HttpConversationManager(null);
			new SMPBasePlugin().getConversationManagerConfigurator().configure(manager);
			URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/any");
			assertEquals(204, manager.create(url).send("GET", null, null).getResponseCode());
			// The list's toString shows that exactly one request arrived and that it carried the
			// expected value.
			assertEquals("[KAPSDKAND-4.6.2]", received.toString());
		} finally {
			server.stop(0);
		}
	}
}
