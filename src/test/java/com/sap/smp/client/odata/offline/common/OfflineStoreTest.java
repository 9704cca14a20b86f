/*
 * Tests OfflineStore end to end against a local OData back end that each test starts with sample
 * data in a temporary folder, using Robolectric for the Android Context. Each test opens its store
 * through open(), which records every state, progress and finish callback in events and registers
 * the store in stores so stop() closes it afterwards. Store requests are run through execute,
 * which turns a response into "status JSON" text and frees the native objects. backEnd talks to
 * the server directly over HTTP, bypassing the store, so a test can compare local data with the
 * back end's.
 */
package com.sap.smp.client.odata.offline.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener.OfflineStoreState;
import com.sap.smp.client.odata.offline.lodata.BatchItemType;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Value;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/**
 * Robolectric supplies the application Context that the store and the HttpConversationManager
 * need, without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

	/**
	 * A fresh folder for each test, deleted after it; it holds both the server's "data" folder and
	 * the store files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private Context context;
	/**
	 * Shared by every open() in a test, so a test that opens twice sees both sequences of events
	 * one after the other.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Every store opened in the test, reopened ones included, so that teardown can close each of
	 * them.
	 */
	private final List<OfflineStore> stores = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// The tests below rely on this sample data: two customers, and three orders, of which 10
		// and 11 belong to customer 1.
		server = Server.withSampleData(folder.newFolder("data"));
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() throws Exception {
		// closeStore throws OfflineStoreException for a store the test already closed; catching it
		// lets the remaining stores and server.stop() still run.
		for (OfflineStore store : stores) {
			try {
				store.closeStore();
			} catch (OfflineStoreException e) {
				// closed by the test
			}
		}
		server.stop();
	}

	/**
	 * Points the store at the test server's port and its "odata" root, and names the store "shop"
	 * in the temp root, so its file is shop.udb there. The two defining requests, Customers and
	 * Orders, are what the open downloads; each call builds a new conversation manager.
	 */
	private OfflineStoreOptions options() throws Exception {
		OfflineStoreOptions options = new OfflineStoreOptions();
		options.host = "localhost";
		options.port = Integer.toString(server.getPort());
		options.serviceRoot = "odata";
		options.storeName = "shop";
		options.storePath = folder.getRoot().getPath();
		options.conversationManager = new HttpConversationManager(context);
		options.addDefiningRequest("customers", "Customers", false);
		options.addDefiningRequest("orders", "Orders", false);
		return options;
	}

	/**
	 * The store is added to stores before opening, so stop() still closes it if
	 * openStoreWithListener throws. The listener logs state names such as Opening, progress states
	 * such as STORE_DOWNLOADING, and "finished".
	 */
	private OfflineStore open() throws Exception {
		OfflineStore store = new OfflineStore(context);
		stores.add(store);
		store.openStoreWithListener(options(), new AbstractOfflineStoreOpenListener() {
			@Override
			public void offlineStoreStateChanged(OfflineStore s, OfflineStoreState state) {
				events.add(state.name());
			}

			@Override
			public void offlineStoreProgressUpdate(OfflineStore s, ProgressStatus progress) {
				events.add(progress.getProgressState().name());
			}

			@Override
			public void offlineStoreOpenFinished(OfflineStore s) {
				events.add("finished");
			}
		});
		return store;
	}

	private static String execute(OfflineStore store, RequestSingle request) throws Exception {
		Response response = store.executeRequest(request);
		LODataError error = new LODataError();
		try {
			return response.getStatusCode() + " " + response.generateJSON(store.getServiceRoot(), "http://offline", error);
		} finally {
			error.fini();
			response.close();
			request.fini();
		}
	}

	/**
	 * The path is relative to the service root; "/Customers/$count" with the sample data gives
	 * "200 2".
	 */
	private static String read(OfflineStore store, String path) throws Exception {
		RequestSingle request = new RequestSingle();
		request.init(path, Method.GET);
		return execute(store, request);
	}

	/**
	 * Builds a POST of a Shop.Customer with only ID and Name set. Both values come from the
	 * request's allocator, the same one the entity instance uses. A successful create gives "201 "
	 * followed by the entity's JSON.
	 */
	private static String createCustomer(OfflineStore store, int id, String name) throws Exception {
		RequestSingle request = new RequestSingle();
		request.init("/Customers", Method.POST);
		EntityType type = store.getEntityTypeByName("Shop.Customer");
		ModifiedEntityTypeInstance customer = new ModifiedEntityTypeInstance(type, request.getAllocator());
		customer.setProperty(type.getProperty("ID"), Value.int32Value(request.getAllocator(), id));
		customer.setProperty(type.getProperty("Name"), Value.stringValue(request.getAllocator(), name));
		request.setEntityPayload(customer);
		return execute(store, request);
	}

	/**
	 * Bypasses the store and its queue, so it shows what the back end really holds.
	 */
	private String backEnd(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/odata/" + path).openConnection();
		// HttpURLConnection rejects methods such as MERGE or PATCH, so every method except GET and
		// DELETE goes out as POST, with the real method carried in X-HTTP-Method.
		c.setRequestMethod(method.equals("GET") || method.equals("DELETE") ? method : "POST");
		c.setRequestProperty("X-HTTP-Method", method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// The body is read only for a successful GET, because getInputStream throws on an error
		// status; otherwise the result is just the status, such as "404" or "204".
		return status + (status < 300 && method.equals("GET") ? " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	@Test
	public void openDownloadsTheStoreAndReadsAnEntitySet() throws Exception {
		OfflineStore store = open();
		// The order matters: state changes and progress updates interleave, and "finished" comes
		// only after the Open state and the DONE progress.
		assertEquals("[Opening, Initializing, Populating, Populating, STORE_DOWNLOADING, STORE_DOWNLOADING, Open, DONE, finished]",
				events.toString());
		String customers = read(store, "/Customers");
		// The JSON writer escapes slashes, hence \/ in the expected uri.
		assertTrue(customers, customers.startsWith("200 {\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"http:\\/\\/offline\\/Customers(1)\""));
		assertTrue(customers, customers.contains("\"Name\":\"Grace\",\"Address\":{\"City\":\"Arlington\",\"Country\":\"US\"}"));
		assertTrue(read(store, "/Customers(1)/Orders").matches("200 .*\"OrderID\":10.*\"OrderID\":11.*"));
		assertEquals("200 2", read(store, "/Customers/$count"));
		// The store file is named after storeName with ".udb" and is created in storePath.
		assertTrue(new File(folder.getRoot(), "shop.udb").exists());
	}

	@Test
	public void createdEntityIsReadLocallyAndSentByFlush() throws Exception {
		OfflineStore store = open();
		// A create is applied locally at once and queued: it can be read back and the queue is not
		// empty, yet the back end still answers 404 until the flush.
		assertTrue(createCustomer(store, 3, "Edsger").startsWith("201 "));
		assertTrue(read(store, "/Customers(3)").contains("\"Name\":\"Edsger\""));
		assertFalse(store.getRequestQueueIsEmpty());
		assertEquals("404", backEnd("GET", "Customers(3)", null));

		// With a null listener the flush has finished when the call returns, as the assertions
		// right after it show.
		store.flushQueuedRequestsWithListener(null);
		assertTrue(store.getRequestQueueIsEmpty());
		assertTrue(read(store, "/Customers(3)").contains("\"Name\":\"Edsger\""));
		assertTrue(backEnd("GET", "Customers(3)", null).contains("\"Name\":\"Edsger\""));
	}

	@Test
	public void refreshBringsInBackEndChanges() throws Exception {
		OfflineStore store = open();
		// The change is made only on the back end; the store sees it after refreshWithListener,
		// here called with null for both arguments.
		assertEquals("204", backEnd("MERGE", "Customers(2)", "{\"Name\":\"Grace H.\"}"));
		store.refreshWithListener(null, null);
		assertTrue(read(store, "/Customers(2)").contains("\"Name\":\"Grace H.\""));
	}

	@Test
	public void changeRefusedByTheBackEndReachesTheRequestErrorListener() throws Exception {
		// The listener flattens each failure to code, request type, URL and error code, so the
		// whole list can be compared as one string.
		OfflineStore store = open();
		final List<String> failures = new ArrayList<>();
		store.setRequestErrorListener(failure -> failures.add(failure.getResponseCode() + " " + failure.getRequestType() + " "
				+ failure.getRequestURL() + " " + failure.getErrorCode()));
		// Deleting customer 2 on the back end first makes the later PATCH succeed locally (204)
		// but fail with 404 when it is flushed.
		assertEquals("204", backEnd("DELETE", "Customers(2)", null));
		RequestSingle request = new RequestSingle();
		request.init("/Customers(2)", Method.PATCH);
		EntityType type = store.getEntityTypeByName("Shop.Customer");
		ModifiedEntityTypeInstance customer = new ModifiedEntityTypeInstance(type, request.getAllocator());
		customer.setProperty(type.getProperty("Name"), Value.stringValue(request.getAllocator(), "Grace H."));
		request.setEntityPayload(customer);
		assertEquals("204 ", execute(store, request));
		// The flush itself does not throw for the refused request; the failure is only reported to
		// the request error listener.
		store.flushQueuedRequestsWithListener(null);
		assertEquals("[404 PATCH_ENTITY_TYPE Customers(2) NOT_FOUND]", failures.toString());
	}

	@Test
	public void closedStoreOpensAgainWithItsDataAndRemoveStoreDeletesIt() throws Exception {
		OfflineStore store = open();
		// The created customer stays queued, because the store is never flushed before it is
		// closed.
		createCustomer(store, 4, "Barbara");
		store.closeStore();
		// Stopping the server shows that reopening an existing store file needs no back end and
		// keeps both its data and its queued requests.
		server.stop();
		store = open();
		assertTrue(read(store, "/Customers(4)").contains("\"Name\":\"Barbara\""));
		assertFalse(store.getRequestQueueIsEmpty());
		store.closeStore();
		// The store is closed first; removeStore finds the file to delete through the same
		// options.
		OfflineStore.removeStore(context, options());
		assertFalse(new File(folder.getRoot(), "shop.udb").exists());
	}

	@Test
	public void openingAnOpenStoreFails() throws Exception {
		OfflineStore store = open();
		try {
			// A second open on the same instance fails with STORE_ALREADY_OPEN before the listener
			// matters, so null is passed.
			store.openStoreWithListener(options(), null);
			fail();
		} catch (OfflineStoreException e) {
			assertEquals(ErrorCode.STORE_ALREADY_OPEN.getCode(), e.getErrorCode());
		}
	}

	@Test
	public void changeSetOfABatchIsUndoneWhenOneOfItsRequestsFails() throws Exception {
		// The batch holds a count query and then one change set that deletes order 10, which
		// exists, and order 99, which does not.
		OfflineStore store = open();
		RequestBatch batch = new RequestBatch();
		batch.createQueryOperation().init("/Orders/$count", Method.GET);
		ChangeSet changeSet = batch.createChangeSet();
		RequestSingle delete = changeSet.createOperation();
		delete.init("/Orders(10)", Method.DEL);
		changeSet.createOperation().init("/Orders(99)", Method.DEL);
		ResponseBatch response = store.exectueBatchRequest(batch);
		List<ResponseBatchItem> items = response.getItems();
		// Item 0 is the query, which returns the count 3; item 1 is the change set, whose first
		// response is reported as ERR because the change set failed.
		assertEquals(BatchItemType.SINGLE, items.get(0).getBatchItemType());
		assertEquals(3, items.get(0).getResponse().getCount());
		assertEquals(ResponseType.ERR, items.get(1).getChangeSetResponse().getResponses().get(0).getResponseType());
		response.close();
		batch.fini();
		// The delete of order 10 was undone with the rest of the change set, so the count is still
		// 3 and nothing was queued.
		assertEquals("200 3", read(store, "/Orders/$count"));
		assertTrue(store.getRequestQueueIsEmpty());
	}

	@Test
	public void mediaWrittenThroughAStreamWriterIsReadAsAStream() throws Exception {
		OfflineStore store = open();
		RequestSingle request = new RequestSingle();
		// A PUT to $value writes the media of customer 1; its Content-Type header is the one later
		// reported when the stream is read.
		request.init("/Customers(1)/$value", Method.PUT);
		request.setHeader("Content-Type", "text/plain", null);
		// The chunk is written through the stream writer before the request is executed; the 8 is
		// the byte length of "portrait".
		store.createStreamWriter(request).writeNextChunk("portrait".getBytes(StandardCharsets.UTF_8), 8);
		assertEquals("204 ", execute(store, request));
		// Reading the stream takes a full URL, built here from the store's service root.
		OfflineStoreMediaStream stream = store.executeReadStreamRequest(new URL(store.getServiceRoot() + "/Customers(1)/$value"));
		assertEquals("text/plain 8", stream.getContentType() + " " + stream.getContentLength());
		assertEquals("portrait", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		stream.close();
	}

	@Test
	public void metadataAndTypeLookups() throws Exception {
		OfflineStore store = open();
		assertTrue(store.getMetadata().contains("<EntityType Name=\"Customer\">"));
		// determineEntityType gives the unqualified type name, while getEntityTypeByName needs the
		// qualified one such as Shop.Order.
		assertEquals("Customer", store.determineEntityType("Customers(1)"));
		assertEquals("Orders", store.determineEntitySet("/Customers(1)/Orders"));
		assertEquals(PayloadType.COMPLEX_TYPE_PROPERTY, store.determineODataType("/Customers(1)/Address", Method.GET));
		assertEquals("Shop.Order", store.getEntityTypeByName("Shop.Order").getQualifiedName());
		try {
			store.getEntityTypeByName("Shop.Nothing");
			fail();
		} catch (OfflineStoreException e) {
			// An unknown type name is reported with INVALID_RESOURCE_PATH.
			assertEquals(ErrorCode.INVALID_RESOURCE_PATH.getCode(), e.getErrorCode());
		}
		assertEquals("offline engine stand-in 1.0", OfflineStore.libraryVersion());
	}

	@Test
	public void flushAndRefreshCanBeCancelled() throws Exception {
		final OfflineStore store = open();
		// Two queued creates give the flush work to do, so at least one progress update is sent.
		createCustomer(store, 5, "Alan");
		createCustomer(store, 6, "Kurt");
		try {
			store.flushQueuedRequestsWithListener(new AbstractOfflineStoreFlushListener() {
				@Override
				public void offlineStoreProgressUpdate(OfflineStore s, ProgressStatus progress) {
					try {
						// Cancelling from the first progress update makes the flush throw
						// OPERATION_CANCELLED. The checked exception is wrapped because the
						// listener method cannot throw it.
						s.cancelFlush();
					} catch (OfflineStoreException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			fail();
		} catch (OfflineStoreException e) {
			assertEquals(ErrorCode.OPERATION_CANCELLED.getCode(), e.getErrorCode());
		}
		// A cancelled flush leaves the queued requests in place.
		assertFalse(store.getRequestQueueIsEmpty());
		try {
			store.refreshWithListener(null, new AbstractOfflineStoreRefreshListener() {
				@Override
				public void offlineStoreProgressUpdate(OfflineStore s, ProgressStatus progress) {
					try {
						// The refresh is cancelled in the same way, and it too ends with
						// OPERATION_CANCELLED.
						s.cancelDownload();
					} catch (OfflineStoreException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			fail();
		} catch (OfflineStoreException e) {
			assertEquals(ErrorCode.OPERATION_CANCELLED.getCode(), e.getErrorCode());
		}
	}

	@Test
	public void storeIsSentPlainOrEncrypted() throws Exception {
		OfflineStore store = open();
		store.sendStore();
		store.sendEncryptedStore("secret");
		// Both uploads end up in the server's data folder under stores, one as shop.udb and the
		// encrypted one as shop.udb.enc.
		File stores = new File(folder.getRoot(), "data/stores");
		byte[] plain = Files.readAllBytes(new File(stores, "shop.udb").toPath());
		assertTrue(new String(plain, StandardCharsets.UTF_8).contains("\"Grace\""));
		// ISO-8859-1 maps every byte to a character, so the encrypted bytes can be searched for
		// the plain name without decoding errors.
		assertFalse(new String(Files.readAllBytes(new File(stores, "shop.udb.enc").toPath()), StandardCharsets.ISO_8859_1)
				.contains("Grace"));
	}

	@Test
	public void streamRequestsAreRegisteredAndUnregistered() throws Exception {
		OfflineStore store = open();
		// A stream request is registered under a name and a defining request name; unregistering
		// the same name a second time fails with RESOURCE_NOT_FOUND.
		store.registerStreamRequest("portraits", "customers");
		store.unregisterStreamRequest("portraits");
		try {
			store.unregisterStreamRequest("portraits");
			fail();
		} catch (OfflineStoreException e) {
			assertEquals(ErrorCode.RESOURCE_NOT_FOUND.getCode(), e.getErrorCode());
		}
	}
}
