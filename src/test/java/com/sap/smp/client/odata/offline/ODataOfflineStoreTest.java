/*
 * Drives the offline store API directly, without the plugin layer, against a local server with
 * sample data. The tests cover opening with customer and order defining requests, typed reads,
 * local changes, batches, scheduled requests and their listeners, flush and refresh, removing a
 * closed store, and media with stream requests. open and openWithReceipts keep the store in a
 * field so that stop can close it. backEnd reads or changes the server directly, either to check
 * what a flush sent or to make changes behind the store.
 */
package com.sap.smp.client.odata.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataUploadMediaDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.impl.ODataRequestChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;

import example.OfflineStoreExample;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ODataOfflineStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private Context context;
	private ODataOfflineStore store;

	@Before
	public void start() throws Exception {
		server = Server.withSampleData(folder.getRoot());
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		// Closes a store left open; if the test already closed it, the ODataException is ignored,
		// and the server is stopped either way.
		try {
			if (store != null) {
				store.closeStore();
			}
		} catch (ODataException e) {
			// closed by the test
		}
		server.stop();
	}

	private ODataOfflineStoreOptions options() throws Exception {
		ODataOfflineStoreOptions options = new ODataOfflineStoreOptions();
		options.host = "localhost";
		options.port = Integer.toString(server.getPort());
		options.serviceRoot = "odata";
		options.storeName = "shop";
		// Each options object gets its own conversation manager on the Robolectric application
		// context.
		options.conversationManager = new HttpConversationManager(context);
		// The false third argument is the same flag openWithReceipts passes as retrieveStreams for
		// receipts.
		options.addDefiningRequest("customers", "Customers", false);
		options.addDefiningRequest("orders", "Orders", false);
		return options;
	}

	private ODataOfflineStore open() throws Exception {
		store = new ODataOfflineStore(context);
		store.openStore(options());
		return store;
	}

	private String backEnd(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/odata/" + path).openConnection();
		c.setRequestMethod(method);
		int status = c.getResponseCode();
		return status + (status == 200 ? " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
	}

	private static ODataEntity customer(ODataOfflineStore store, int id, String name) throws ODataException {
		// Key properties are allocated first so that ID exists to be set; allocating the optional
		// ones afterwards adds Name to the same entity, which the call returns.
		ODataEntity customer = store.allocateProperties(new ODataEntityDefaultImpl("Shop.Customer"), ODataStore.PropMode.Keys);
		customer.getProperties().get("ID").setValue(id);
		store.allocateProperties(customer, ODataStore.PropMode.Optional).getProperties().get("Name").setValue(name);
		return customer;
	}

	@Test
	public void exampleCreatesReadsFlushesAndRefreshes() throws Exception {
		List<String> out = new ArrayList<>();
		// The example writes its steps as lines to out. The last line shows that it closed the
		// store, and the back-end read shows that its customer was flushed.
		OfflineStoreExample.run(context, "localhost", server.getPort(), out);
		assertTrue(out.toString(), out.contains("example read customer 7 Niklaus"));
		assertEquals("example closed the store", out.get(out.size() - 1));
		assertTrue(backEnd("GET", "Customers(7)").contains("\"Name\":\"Niklaus\""));
	}

	@Test
	public void readsGiveTypedResults() throws Exception {
		open();
		ODataEntity ada = (ODataEntity) store.executeReadEntity("Customers(1)", null).getPayload();
		assertEquals(1, ada.getProperties().get("ID").getValue());
		// A complex property reads back as an ODataPropMap of its members.
		ODataPropMap address = (ODataPropMap) ada.getProperties().get("Address").getValue();
		assertEquals("London", address.get("City").getValue());
		assertEquals("Ada", ((ODataProperty) store.executeReadPropertyPrimitive("Customers(1)/Name", null).getPayload()).getValue());
		// The raw read of Name/$value gives the same text as the primitive read.
		assertEquals("Ada", ((ODataRawValue) store.executeReadPropertyRaw("Customers(1)/Name/$value", null).getPayload()).getValue());
		ODataProperty complex = (ODataProperty) store.executeReadPropertyComplex("Customers(1)/Address", null).getPayload();
		assertEquals("UK", ((ODataPropMap) complex.getValue()).get("Country").getValue());
		ODataEntitySet orders = (ODataEntitySet) store.executeReadEntitySet("Customers(1)/Orders", null).getPayload();
		// Customer 1 has two orders in the sample data, and its link set lists Orders(10) first.
		assertEquals(2, orders.getEntities().size());
		ODataLinkList links = (ODataLinkList) store.executeReadLinkSet("Customers(1)/$links/Orders", null).getPayload();
		assertEquals("Orders(10)", links.getLinks().get(0).getResourcePath());
	}

	@Test
	public void entitiesAreCreatedChangedAndDeleted() throws Exception {
		open();
		store.executeCreateEntity(customer(store, 8, "Tony"), "Customers", null);
		ODataEntity tony = (ODataEntity) store.executeReadEntity("Customers(8)", null).getPayload();
		tony.getProperties().get("Name").setValue("C. A. R. Hoare");
		store.executePatchEntity(tony, null);
		assertEquals("C. A. R. Hoare", ((ODataEntity) store.executeReadEntity("Customers(8)", null).getPayload())
				.getProperties().get("Name").getValue());
		ODataEntity grace = (ODataEntity) store.executeReadEntity("Customers(2)", null).getPayload();
		store.executeDeleteEntity(grace, null);
		// The two sample customers, plus the new one and minus the deleted one, leave 2. The
		// changes stay local until flushQueuedRequests, after which the back end shows both the
		// deletion and the patched name.
		assertEquals(2, ((ODataEntitySet) store.executeReadEntitySet("Customers", null).getPayload()).getEntities().size());
		store.flushQueuedRequests();
		assertEquals("404", backEnd("GET", "Customers(2)"));
		assertTrue(backEnd("GET", "Customers(8)").contains("\"Name\":\"C. A. R. Hoare\""));

		// a summer time keeps its instant
		Calendar placed = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		// clear zeroes every field, milliseconds included, so the instant is exact. Comparing
		// millis checks the instant whatever zone the read-back calendar uses.
		placed.clear();
		placed.set(2024, Calendar.JULY, 1, 12, 0, 0);
		ODataEntity order = store.allocateProperties(new ODataEntityDefaultImpl("Shop.Order"), ODataStore.PropMode.Keys);
		order.getProperties().get("OrderID").setValue(30);
		store.allocateProperties(order, ODataStore.PropMode.Optional).getProperties().get("Placed").setValue(placed);
		store.executeCreateEntity(order, "Orders", null);
		order = (ODataEntity) store.executeReadEntity("Orders(30)", null).getPayload();
		assertEquals(placed.getTimeInMillis(), ((Calendar) order.getProperties().get("Placed").getValue()).getTimeInMillis());
	}

	@Test
	public void batchRunsReadsAndChangeSets() throws Exception {
		open();
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setMode(ODataRequestParamSingle.Mode.Read);
		read.setResourcePath("Customers(2)");
		batch.add(read);
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		create.setResourcePath("Customers");
		create.setPayload(customer(store, 9, "Donald"));
		changeSet.add(create);
		batch.add(changeSet);
		// Responses follow the batch's part order: the read's single response is at 0 and the
		// change set's response is at 1, with one response for its one create.
		ODataResponseBatch response = (ODataResponseBatch) store.executeRequest(batch);
		ODataEntity grace = (ODataEntity) ((ODataResponseSingle) response.getResponses().get(0)).getPayload();
		assertEquals("Grace", grace.getProperties().get("Name").getValue());
		ODataResponseChangeSet changes = (ODataResponseChangeSet) response.getResponses().get(1);
		assertEquals(1, changes.getResponses().size());
		assertTrue(store.executeReadEntity("Customers(9)", null).getPayload() instanceof ODataEntity);
	}

	@Test
	public void scheduledRequestsReportToTheirListener() throws Exception {
		open();
		final List<String> events = new ArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		// Each callback is recorded by name; only finished releases the latch, so every event is
		// in before the checks.
		ODataRequestExecution execution = store.scheduleReadEntitySet("Orders", new ODataRequestListener() {
			public void requestStarted(ODataRequestExecution e) {
				events.add("started");
			}

			public void requestServerResponse(ODataRequestExecution e) {
				events.add("response " + ((ODataEntitySet) ((ODataResponseSingle) e.getResponse()).getPayload()).getEntities().size());
			}

			public void requestCacheResponse(ODataRequestExecution e) {
				events.add("cache");
			}

			public void requestFinished(ODataRequestExecution e) {
				events.add("finished");
				done.countDown();
			}

			public void requestFailed(ODataRequestExecution e, ODataException error) {
				events.add("failed " + error);
			}
		}, null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The three sample orders arrive as a server response, and neither a cache response nor a
		// failure is reported.
		assertEquals("[started, response 3, finished]", events.toString());
		assertEquals(ODataRequestExecution.Status.Complete, execution.getStatus());
	}

	@Test
	public void refusedFlushReachesTheRequestErrorListenerAndRefreshBringsChanges() throws Exception {
		open();
		final List<String> failures = new ArrayList<>();
		// Records each request refused during a flush as its resource path and the error message.
		store.setRequestErrorListener((s, request, e) -> failures.add(
				((ODataRequestParamSingle) request.getRequest()).getResourcePath() + " " + e.getMessage()));
		// Deleting customer 1 behind the store makes the queued update for it fail at flush, which
		// is reported once.
		assertEquals("204", backEnd("DELETE", "Customers(1)"));
		ODataEntity ada = (ODataEntity) store.executeReadEntity("Customers(1)", null).getPayload();
		store.executeUpdateEntity(ada, null);
		store.flushQueuedRequests();
		assertEquals(1, failures.size());
		assertTrue(failures.get(0), failures.get(0).startsWith("Customers(1) "));
		store.refresh();
		// Only the refresh removes the deleted customer locally, leaving one of the two.
		assertEquals(1, ((ODataEntitySet) store.executeReadEntitySet("Customers", null).getPayload()).getEntities().size());
	}

	@Test
	public void closedStoreIsRemoved() throws Exception {
		open();
		store.closeStore();
		// Cleared so that stop does not close the store again.
		store = null;
		assertTrue(new File(context.getFilesDir(), "shop.udb").exists());
		ODataOfflineStore.removeStore(context, options());
		assertFalse(new File(context.getFilesDir(), "shop.udb").exists());
	}

	@Test
	public void openListenerAndScheduledSyncsReport() throws Exception {
		final List<String> events = new ArrayList<>();
		store = new ODataOfflineStore(context);
		store.openStoreWithListener(options(), new AbstractODataOfflineStoreOpenListener() {
			@Override
			public void offlineStoreStateChanged(ODataOfflineStore s, ODataOfflineStoreState state) {
				events.add(state.name());
			}

			@Override
			public void offlineStoreOpenFinished(ODataOfflineStore s) {
				events.add("finished");
			}
		});
		// Populating is reported twice. The open call has returned with every event recorded,
		// finished included, so the list is checked without waiting.
		assertEquals("[ODataOfflineStoreOpening, ODataOfflineStoreInitializing, ODataOfflineStorePopulating, "
				+ "ODataOfflineStorePopulating, ODataOfflineStoreOpen, finished]", events.toString());
		// Cleared so that the list then holds only flush and refresh events.
		events.clear();
		store.executeCreateEntity(customer(store, 10, "John"), "Customers", null);
		final CountDownLatch flushed = new CountDownLatch(1);
		// The finished callbacks only count down their latches, so each sync shows just started
		// and succeeded. The refresh is scheduled only after the flush latch is released.
		store.scheduleFlushQueuedRequests(new ODataOfflineStoreFlushListener() {
			public void offlineStoreFlushStarted(ODataOfflineStore s) {
				events.add("flush started");
			}

			public void offlineStoreFlushSucceeded(ODataOfflineStore s) {
				events.add("flush succeeded");
			}

			public void offlineStoreFlushFailed(ODataOfflineStore s, ODataException e) {
				events.add("flush failed " + e);
			}

			public void offlineStoreFlushFinished(ODataOfflineStore s) {
				flushed.countDown();
			}
		});
		assertTrue(flushed.await(10, TimeUnit.SECONDS));
		final CountDownLatch refreshed = new CountDownLatch(1);
		store.scheduleRefresh(new ODataOfflineStoreRefreshListener() {
			public void offlineStoreRefreshStarted(ODataOfflineStore s) {
				events.add("refresh started");
			}

			public void offlineStoreRefreshSucceeded(ODataOfflineStore s) {
				events.add("refresh succeeded");
			}

			public void offlineStoreRefreshFailed(ODataOfflineStore s, ODataException e) {
				events.add("refresh failed " + e);
			}

			public void offlineStoreRefreshFinished(ODataOfflineStore s) {
				refreshed.countDown();
			}
		});
		assertTrue(refreshed.await(10, TimeUnit.SECONDS));
		assertEquals("[flush started, flush succeeded, refresh started, refresh succeeded]", events.toString());
		// The customer created before the scheduled flush is now on the back end.
		assertTrue(backEnd("GET", "Customers(10)").contains("\"John\""));
	}

	/** Open the store with the receipts' defining request too. */
	private void openWithReceipts(boolean retrieveStreams) throws Exception {
		ODataOfflineStoreOptions options = options();
		options.addDefiningRequest("receipts", "Receipts", retrieveStreams);
		store = new ODataOfflineStore(context);
		store.openStore(options);
	}

	/** The media of the entity at the given path, downloaded from the store, as "CONTENT-TYPE TEXT". */
	private String media(String path) throws Exception {
		final List<String> downloaded = new ArrayList<>();
		try {
			store.executeMediaDownload(new URL("http://localhost:" + server.getPort() + "/odata/" + path + "/$value"),
					result -> {
						try {
							downloaded.add(result.getContentType() + " " + new String(result.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
						} catch (java.io.IOException e) {
							throw new IllegalStateException(e);
						}
					});
		} catch (ODataException e) {
			// A download that fails with ODataException gives "no media", which the stream tests
			// expect when the store holds no media for the entity.
			return "no media";
		}
		return String.join("", downloaded);
	}

	@Test
	public void mediaIsDownloadedUploadedAndFlushed() throws Exception {
		openWithReceipts(true);
		assertEquals("text/plain Receipt R1: order 10, 12.50\n", media("Receipts('R1')"));
		ODataRequestParamSingleDefaultImpl upload = new ODataRequestParamSingleDefaultImpl();
		upload.setMode(ODataRequestParamSingle.Mode.Update);
		// An Update on the entity's $value path with an upload-media payload replaces the media
		// locally; the back end has it only after the flush.
		upload.setResourcePath("Receipts('R1')/$value");
		upload.setPayload(new ODataUploadMediaDefaultImpl("paid".getBytes(StandardCharsets.UTF_8), "text/plain"));
		store.executeRequest(upload);
		assertEquals("text/plain paid", media("Receipts('R1')"));
		store.flushQueuedRequests();
		assertEquals("200 paid", backEnd("GET", "Receipts('R1')/$value"));
	}

	@Test
	public void streamRequestsSendStoreAndCancels() throws Exception {
		openWithReceipts(false);
		assertEquals("no media", media("Receipts('R1')"));
		// A stream request named scans for the receipts defining request takes effect on the next
		// refresh; unregistering it and refreshing again removes the media.
		store.registerStreamRequest("scans", "receipts");
		store.refresh();
		assertEquals("text/plain Receipt R1: order 10, 12.50\n", media("Receipts('R1')"));
		store.unregisterStreamRequest("scans");
		store.refresh();
		assertEquals("no media", media("Receipts('R1')"));
		// The cancels run with no download or flush in progress. sendStore and sendEncryptedStore
		// then leave shop.udb and shop.udb.enc in the temporary folder's stores directory.
		store.cancelDownload();
		store.cancelFlush();
		store.sendStore();
		store.sendEncryptedStore("secret");
		assertTrue(new File(folder.getRoot(), "stores/shop.udb").exists());
		assertTrue(new File(folder.getRoot(), "stores/shop.udb.enc").exists());
	}
}
