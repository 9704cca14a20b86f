/*
 * Exercises the OData plugin through the test app host against a local server with sample data.
 * The tests cover opening offline stores, requests through the store, the store's local HTTP
 * server as a web view sees it, flush and refresh, and store maintenance. Each exec gets the next
 * callback id (OData1, OData2 and so on), counted from app creation, so the ids expected in the
 * assertions depend on how many exec calls came before. Results read "id STATUS keep=flag
 * payload", and keep=true marks an event that more results follow.
 */
package com.sap.mp.cordova.plugins.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.App;
import server.Server;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ODataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private App app;
	private String serviceUri;

	@Before
	public void start() throws Exception {
		server = Server.withSampleData(folder.getRoot());
		serviceUri = "http://localhost:" + server.getPort() + "/odata";
		app = new App(Collections.<String, String>emptyMap());
	}

	@After
	public void stop() throws Exception {
		// Closes the store before destroying the app and stopping the server; the close result is
		// not checked.
		run("close", "[\"" + serviceUri + "\"]");
		app.destroy();
		server.stop();
	}

	private String storeParams() {
		// The store file is named after "name", so it lands as shop.udb, as the close-and-clear
		// test checks.
		return "{\"serviceUri\":\"" + serviceUri + "\",\"serviceRoot\":\"odata\",\"host\":\"localhost\",\"port\":" + server.getPort()
				+ ",\"name\":\"shop\",\"definingRequests\":{\"customers\":\"Customers\",\"orders\":\"Orders\"}}";
	}

	private List<String> run(String action, String args) throws Exception {
		int before = app.results.size();
		app.exec("OData", action, args, 20000);
		return app.resultsSince(before);
	}

	private String last(List<String> results) {
		return results.get(results.size() - 1);
	}

	/** The result of a request: its status and body. */
	private String request(String method, String path, String headers, String body) throws Exception {
		// Headers default to an empty JSON object; a null body leaves the key out, because
		// org.json's put removes a key given null.
		JSONObject request = new JSONObject().put("requestUri", serviceUri + "/" + path).put("method", method)
				.put("headers", new JSONObject(headers == null ? "{}" : headers)).put("body", body);
		String result = last(run("request", "[" + request + "]"));
		// The callback result puts the id and status words before the JSON answer, so parsing
		// starts at the first brace. The statusCode and the body, or "" if there is none, are
		// joined as "200 {...}".
		JSONObject answer = new JSONObject(result.substring(result.indexOf('{')));
		return answer.getInt("statusCode") + " " + answer.optString("body");
	}

	private String open(String syncParams) throws Exception {
		String root = last(run("openOfflineStore", "[" + storeParams() + "," + syncParams + "]"));
		Matcher m = Pattern.compile("\"offlineServiceRoot\":\"([^\"]*)\"").matcher(root);
		assertTrue(root, m.find());
		// The JSON result escapes slashes as \/, so the captured root is unescaped before it is
		// used as a URL.
		return m.group(1).replace("\\/", "/");
	}

	private String backEnd(String method, String path) throws Exception {
		// Goes straight to the back end, past the store and the plugin, to check what a flush sent
		// or to change data behind the store.
		HttpURLConnection c = (HttpURLConnection) new URL(serviceUri + "/" + path).openConnection();
		c.setRequestMethod(method);
		int status = c.getResponseCode();
		// The body is read only on 200, so other statuses come back bare, such as "204" or "404".
		return status + (status == 200 ? " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	@Test
	public void openGivesStateEventsAndTheOfflineServiceRoot() throws Exception {
		List<String> results = run("openOfflineStore", "[" + storeParams() + ",{}]");
		// The open first reports state 0, reports state 4 somewhere among its later events, and
		// ends with keep=false carrying the root.
		assertEquals("OData1 OK keep=true {\"event\":\"statechanged\",\"message\":0}", results.get(0));
		assertTrue(results.contains("OData1 OK keep=true {\"event\":\"statechanged\",\"message\":4}"));
		// The pattern accepts escaped slashes, any port, one segment of hex digits and dashes, and
		// then offline/shop/ from the store name.
		assertTrue(last(results), last(results).matches(
				"OData1 OK keep=false \\{\"offlineServiceRoot\":\"http:\\\\/\\\\/localhost:\\d+\\\\/[-0-9a-f]+\\\\/offline\\\\/shop\\\\/\"}"));
	}

	@Test
	public void openOutsideTheAppAsksForStoragePermissions() throws Exception {
		File path = new File(folder.getRoot(), "stores-outside");
		// Inserts a storePath key before "name", so the store lives in the temporary folder
		// instead of the app's files directory.
		String params = "[" + storeParams().replace("\"name\"", "\"storePath\":\"" + path + "\",\"name\"") + ",{}]";
		// With permissions denied the open fails with the package manager error; after allowing
		// them, the same open succeeds and creates shop.udb at that path.
		app.denyPermissions = true;
		assertEquals("OData1 ERROR keep=false \"Permission denied by package manager\"", last(run("openOfflineStore", params)));
		app.denyPermissions = false;
		assertTrue(last(run("openOfflineStore", params)).contains("offlineServiceRoot"));
		assertTrue(new File(path, "shop.udb").exists());
	}

	@Test
	public void requestsReadCreateAndRunBatches() throws Exception {
		open("{}");
		String customers = request("GET", "Customers", null, null);
		assertTrue(customers, customers.matches("200 .*\"Name\":\"Ada\".*\"Name\":\"Grace\".*"));
		// The new customer's complex Address has a null City; the read back checks that the null
		// survives as JSON null.
		assertTrue(request("POST", "Customers", "{\"Content-Type\":\"application/json\"}",
				"{\"ID\":3,\"Name\":\"Edsger\",\"Address\":{\"City\":null,\"Country\":\"NL\"}}").startsWith("201 "));
		String edsger = request("GET", "Customers(3)", null, null);
		assertTrue(edsger, edsger.matches("200 .*\"Name\":\"Edsger\".*") && edsger.contains("\"City\":null"));
		// The batch holds a read of customer 1 and a change set with one POST that creates order
		// 20 for the new customer. The answer must be 202 with a multipart body holding the read's
		// data and the change set's 201, and the order must then appear under the customer's
		// Orders.
		String batch = "--batch_1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "GET Customers(1) HTTP/1.1\r\n\r\n\r\n--batch_1\r\nContent-Type: multipart/mixed; boundary=changeset_1\r\n\r\n"
				+ "--changeset_1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
				+ "POST Orders HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"OrderID\":20,\"CustomerID\":3,\"Amount\":\"5.00\",\"Items\":200}\r\n"
				+ "--changeset_1--\r\n\r\n--batch_1--\r\n";
		String answer = request("POST", "$batch", "{\"Content-Type\":\"multipart/mixed; boundary=batch_1\"}", batch);
		assertTrue(answer, answer.startsWith("202 --+++++batchresponse_com.sap.kapsel.odata"));
		assertTrue(answer, answer.contains("\"Name\":\"Ada\"") && answer.contains("HTTP/1.1 201"));
		assertTrue(request("GET", "Customers(3)/Orders", null, null).matches(".*\"OrderID\":20.*\"Items\":200.*"));
	}

	@Test
	public void ifMatchIsKeptInATurkishLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			open("{}");
			// A weak ETag that matches no entity, with its quotes escaped for the JSON headers
			// object.
			String stale = "W/\\\"stale\\\"";
			String patch = request("PATCH", "Customers(1)", "{\"Content-Type\":\"application/json\",\"If-Match\":\"" + stale + "\"}",
					"{\"Name\":\"Ada L.\"}");
			// Only a 4xx status is checked: the stale tag makes the update fail.
			assertTrue(patch, patch.startsWith("4"));
			String batch = "--batch_1\r\nContent-Type: multipart/mixed; boundary=changeset_1\r\n\r\n"
					+ "--changeset_1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
					+ "PATCH Customers(2) HTTP/1.1\r\nContent-Type: application/json\r\nIf-Match: W/\"stale\"\r\n\r\n{\"Name\":\"Grace H.\"}\r\n"
					+ "--changeset_1--\r\n\r\n--batch_1--\r\n";
			request("POST", "$batch", "{\"Content-Type\":\"multipart/mixed; boundary=batch_1\"}", batch);
			String customers = request("GET", "Customers", null, null);
			// Neither the direct PATCH nor the batch PATCH with the stale tag changed a name.
			assertTrue(customers, customers.contains("\"Name\":\"Ada\"") && customers.contains("\"Name\":\"Grace\""));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void localServerRunsRequestsAndServesMedia() throws Exception {
		String offlineRoot = open("{}");
		// app.http sends straight to the offline root, as a web view would, and adds "http STATUS
		// BODY" to app.results.
		app.http("POST", offlineRoot + "Customers", "{\"ID\":5,\"Name\":\"Alan\"}");
		assertTrue(last(app.results), last(app.results).startsWith("http 201 {\"d\":{\"__metadata\""));
		assertTrue(request("GET", "Customers(5)", null, null).contains("\"Name\":\"Alan\""));
		// A PUT to $value stores media for customer 1 through the local server; a 204 has no body,
		// hence the trailing space.
		app.http("PUT", offlineRoot + "Customers(1)/$value", "portrait");
		assertEquals("http 204 ", last(app.results));
		app.http("GET", offlineRoot + "Customers(1)/$value", null);
		assertEquals("http 200 portrait", last(app.results));
		// a POST to a set of an m:HasStream type creates a media entity
		assertTrue(request("POST", "Receipts", "{\"Content-Type\":\"text/plain\"}", "Receipt new: 7.00").startsWith("201 "));
		app.http("POST", offlineRoot + "Receipts", "Receipt from the web view");
		// The media entity created through the local server reports its media_src URL with
		// JSON-escaped slashes, which are unescaped before it is read back.
		Matcher media = Pattern.compile("\"media_src\":\"([^\"]*)\"").matcher(last(app.results));
		assertTrue(last(app.results), media.find());
		app.http("GET", media.group(1).replace("\\/", "/"), null);
		assertEquals("http 200 Receipt from the web view", last(app.results));
		assertTrue(last(run("flush", "[\"" + serviceUri + "\"]")).endsWith("\"SUCCESS\""));
		// Counts ReceiptID keys in the back end's set: split gives one more piece than there are
		// occurrences, so 3 means both receipts created here reached the back end alongside the
		// one already there.
		assertEquals(3, backEnd("GET", "Receipts").split("\"ReceiptID\"").length - 1);
	}

	@Test
	public void flushSendsChangesAndReportsRefusedOnes() throws Exception {
		open("{}");
		request("POST", "Customers", "{\"Content-Type\":\"application/json\"}", "{\"ID\":3,\"Name\":\"Edsger\"}");
		// Callback ids here run open 1, POST 2, status 3, flush 4, status 5, PATCH 6, flush 7.
		assertEquals("OData3 OK keep=false {\"isEmpty\":false}", last(run("getRequestQueueStatus", "[\"" + serviceUri + "\"]")));
		List<String> flush = run("flush", "[\"" + serviceUri + "\"]");
		assertTrue(flush.get(0), flush.get(0).startsWith("OData4 OK keep=true {\"event\":\"progress\""));
		assertEquals("OData4 OK keep=false \"SUCCESS\"", last(flush));
		assertTrue(backEnd("GET", "Customers(3)").contains("\"Name\":\"Edsger\""));
		assertEquals("OData5 OK keep=false {\"isEmpty\":true}", last(run("getRequestQueueStatus", "[\"" + serviceUri + "\"]")));

		// Deleting customer 2 behind the store makes the queued PATCH for it fail at flush; the
		// failure comes first, as a requesterror event with keep=true.
		assertEquals("204", backEnd("DELETE", "Customers(2)"));
		request("PATCH", "Customers(2)", "{\"Content-Type\":\"application/json\"}", "{\"Name\":\"Grace H.\"}");
		flush = run("flush", "[\"" + serviceUri + "\"]");
		assertTrue(flush.toString(), flush.get(0).startsWith("OData7 OK keep=true {\"event\":\"requesterror\",\"message\":\"[10016] The server reported error NOT_FOUND"));

		// link changes through $links, made locally and then on the back end
		String json = "{\"Content-Type\":\"application/json\"}";
		// The $links POST adds order 10 to customer 3 and the PUT points order 11 at customer 3,
		// while a link to a missing order gives 404.
		assertTrue(request("POST", "Customers(3)/$links/Orders", json, "{\"uri\":\"" + serviceUri + "/Orders(10)\"}").startsWith("204"));
		assertTrue(request("PUT", "Orders(11)/$links/Customer", json, "{\"uri\":\"" + serviceUri + "/Customers(3)\"}").startsWith("204"));
		assertTrue(request("POST", "Customers(3)/$links/Orders", json, "{\"uri\":\"" + serviceUri + "/Orders(99)\"}").startsWith("404"));
		assertTrue(request("GET", "Orders(10)/$links/Customer", null, null).contains("Customers(3)"));
		assertTrue(request("GET", "Customers(3)/Orders", null, null).matches(".*\"OrderID\":10.*\"OrderID\":11.*"));
		assertTrue(last(run("flush", "[\"" + serviceUri + "\"]")).endsWith("\"SUCCESS\""));
		// The flush carries both link changes to the back end as CustomerID 3 on the orders.
		assertTrue(backEnd("GET", "Orders(10)").contains("\"CustomerID\":3") && backEnd("GET", "Orders(11)").contains("\"CustomerID\":3"));
		run("refresh", "[\"" + serviceUri + "\"]");
		// The link still holds after a refresh. Deleting it locally makes the order's Customer
		// link give 404, and the next flush clears CustomerID on the back end.
		assertTrue(request("GET", "Orders(11)/$links/Customer", null, null).contains("Customers(3)"));
		assertTrue(request("DELETE", "Customers(3)/$links/Orders(10)", null, null).startsWith("204"));
		assertTrue(request("GET", "Orders(10)/$links/Customer", null, null).startsWith("404 "));
		run("flush", "[\"" + serviceUri + "\"]");
		assertTrue(backEnd("GET", "Orders(10)").contains("\"CustomerID\":null"));
	}

	@Test
	public void refreshBringsInBackEndChanges() throws Exception {
		open("{}");
		assertEquals("204", backEnd("DELETE", "Orders(12)"));
		// Refreshes only the orders defining request; the ids are open 1 and refresh 2.
		assertEquals("OData2 OK keep=false \"OK\"", last(run("refresh", "[\"" + serviceUri + "\",[\"orders\"]]")));
		assertTrue(request("GET", "Orders(12)", null, null).startsWith("404 "));
	}

	@Test
	public void syncsStartedTogetherAnswerTheirOwnCallbacks() throws Exception {
		open("{}");
		// app.start issues a call without waiting, and settle waits up to 20000 ms. Ids 2 and 3
		// each ending with their own result shows that the two syncs did not share a callback.
		app.start("OData", "refresh", "[\"" + serviceUri + "\"]");
		app.start("OData", "flush", "[\"" + serviceUri + "\"]");
		app.settle(20000);
		assertTrue(app.results.contains("OData2 OK keep=false \"OK\""));
		assertTrue(app.results.contains("OData3 OK keep=false \"SUCCESS\""));
	}

	@Test
	public void autoFlushOnPauseAndAutoRefreshOnResume() throws Exception {
		open("{\"autoFlush\":true,\"autoRefresh\":true}");
		request("POST", "Customers", "{\"Content-Type\":\"application/json\"}", "{\"ID\":6,\"Name\":\"Kurt\"}");
		// The pause alone sends the queued customer to the back end, and the resume's refresh
		// drops the order deleted behind the store.
		app.pause();
		assertTrue(backEnd("GET", "Customers(6)").contains("\"Name\":\"Kurt\""));
		assertEquals("204", backEnd("DELETE", "Orders(10)"));
		app.resume();
		assertTrue(request("GET", "Orders(10)", null, null).startsWith("404 "));
	}

	@Test
	public void closeThenClearDeletesTheStore() throws Exception {
		open("{}");
		assertEquals("OData2 OK keep=false \"OK\"", last(run("close", "[\"" + serviceUri + "\"]")));
		// Close leaves the store file in place; clear with the same store params deletes it.
		assertTrue(new File(app.activity.getFilesDir(), "shop.udb").exists());
		assertEquals("OData3 OK keep=false \"OK\"", last(run("clear", "[" + storeParams() + "]")));
		assertFalse(new File(app.activity.getFilesDir(), "shop.udb").exists());
		String answer = last(run("request", "[{\"requestUri\":\"" + serviceUri + "/Customers\",\"method\":\"GET\"}]"));
		// With no store, the request still ends with OK but carries status 400 and the message,
		// while flush ends with ERROR.
		assertTrue(answer, answer.startsWith("OData4 OK keep=false {\"statusCode\":400") && answer.contains("No store available for this request"));
		assertEquals("OData5 ERROR keep=false \"ERROR\"", last(run("flush", "[\"" + serviceUri + "\"]")));
	}

	@Test
	public void storeMaintenanceActions() throws Exception {
		open("{}");
		String store = "\"" + serviceUri + "\"";
		// Registers a stream request named portraits for the customers defining request, then
		// unregisters it; a second unregister of the same name fails.
		assertEquals("OData2 OK keep=false \"OK\"", last(run("registerStreamRequest", "[" + store + ",\"portraits\",\"customers\"]")));
		assertEquals("OData3 OK keep=false \"OK\"", last(run("unregisterStreamRequest", "[" + store + ",\"portraits\"]")));
		assertTrue(last(run("unregisterStreamRequest", "[" + store + ",\"portraits\"]")).startsWith("OData4 ERROR"));
		assertEquals("OData5 OK keep=false \"OK\"", last(run("cancelDownload", "[" + store + "]")));
		assertEquals("OData6 OK keep=false \"OK\"", last(run("cancelFlush", "[" + store + "]")));
		assertEquals("OData7 OK keep=false \"OK\"", last(run("sendStore", "[" + store + "]")));
		assertEquals("OData8 OK keep=false \"OK\"", last(run("sendEncryptedStore", "[" + store + ",\"secret\"]")));
		// sendStore and sendEncryptedStore produce shop.udb and shop.udb.enc in the stores
		// directory of the temporary folder.
		assertTrue(new File(folder.getRoot(), "stores/shop.udb").exists() && new File(folder.getRoot(), "stores/shop.udb.enc").exists());
	}
}
