/*
 * An example of the offline store API (ODataOfflineStore) that the host runs: an app's use of the
 * SDK, against the server stand-in's shop service.
 */
package example;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.offline.ODataOfflineStore;
import com.sap.smp.client.odata.offline.ODataOfflineStoreOptions;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;

import java.util.List;

/**
 * Opens a store, creates a customer, reads the customers, flushes, refreshes and closes, adding a
 * line for each step to the output.
 */
public class OfflineStoreExample {

	public static void run(Context context, String host, int port, List<String> out) throws ODataException {
		ODataOfflineStoreOptions options = new ODataOfflineStoreOptions();
		options.host = host;
		options.port = Integer.toString(port);
		options.serviceRoot = "odata";
		options.storeName = "example";
		options.conversationManager = new HttpConversationManager(context);
		options.addDefiningRequest("customers", "Customers", false);

		ODataOfflineStore store = new ODataOfflineStore(context);
		store.openStoreSync(options);
		out.add("example opened the store of " + store.getMetadata().getMetaEntityContainerNames());

		ODataEntity customer = store.allocateProperties(new ODataEntityDefaultImpl("Shop.Customer"), ODataStore.PropMode.Keys);
		customer.getProperties().get("ID").setValue(7);
		customer = store.allocateProperties(customer, ODataStore.PropMode.Optional);
		customer.getProperties().get("Name").setValue("Niklaus");
		ODataResponseSingle created = store.executeCreateEntity(customer, "Customers", null);
		out.add("example created a customer: " + created.getHeaders().get(ODataResponse.Headers.Code));

		ODataEntitySet customers = (ODataEntitySet) store.executeReadEntitySet("Customers", null).getPayload();
		for (ODataEntity entity : customers.getEntities()) {
			out.add("example read customer " + entity.getProperties().get("ID").getValue() + " "
					+ entity.getProperties().get("Name").getValue());
		}

		store.flushQueuedRequests();
		out.add("example flushed, the request queue is empty: " + store.getRequestQueueIsEmpty());
		store.refresh();
		out.add("example refreshed");
		store.closeStore();
		out.add("example closed the store");
	}
}
