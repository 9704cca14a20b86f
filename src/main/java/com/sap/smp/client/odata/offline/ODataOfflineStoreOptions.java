package com.sap.smp.client.odata.offline;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.offline.common.DefiningRequest;
import com.sap.smp.client.odata.offline.common.ErrorCode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Represents the configuration parameters that can be passed to the offline store.
 *
 * @see com.sap.smp.client.odata.offline.ODataOfflineStore
 * @see ODataOfflineStoreOptions#addDefiningRequest(String, String, boolean)
 *
 */

public class ODataOfflineStoreOptions {

	/**
	 * The host of the endpoint.
	 */
	public String host;

	/**
	 * Assign the PORT to use to connect to the endpoint.
	 */
	public String port;

	/**
	 * A string that contains both the local store path and file name.
	 */
	public String storePath;

	/**
	 * A string that defines the name to identify the offline store.
	 */
	public String storeName;

	/**
	 * A string that defines the service root.
	 */
	public String serviceRoot;

	/**
	 * A string that specifies the encryption key to use for encrypting the offline store.
	 */
	public String storeEncryptionKey;

	/**
	 * A Map of request headers that should be added to the requests that go to the server.
	 */
	public final Map<String, String> customHeaders = new Hashtable<>();

	/**
	 * A Map of client cookies that should be added to the requests that go to server.
	 */
	public final Map<String, String> customCookies = new Hashtable<>();

	/**
	 * A set of defining requests.
	 * <p>
	 * Deprecated. Use {@link ODataOfflineStoreOptions#addDefiningRequest(String, String, boolean)} instead
	 *
	 * @see ODataOfflineStoreOptions#addDefiningRequest(String, String, boolean)
	 */
	@Deprecated
	public final Map<String, String> definingRequests = new Hashtable<>();

	/**
	 *  Determines if the HTTPS protocol has to be used with the offline store.
	 */
	public boolean enableHTTPS = false;

	/**
	 *  Determines if repeatability has to be enabled with the offline store.
	 */
	public boolean enableRepeatableRequests = true;

	/**
	 * Specifies the page size for the incoming responses.
	 */
	public int pageSize = -1;

	/**
	 * The conversation manager used for the HTTP communication.
	 */
	public HttpConversationManager conversationManager;

	/**
	 * Determines whether the server supports bind.
	 */
	public boolean serverSupportsBind = true;

	/**
	 * The name of the additional stream parameters if required
	 */
	public String extraStreamParms;

	/**
	 * A suffix for the URL.
	 */
	public String urlSuffix;
	/**
	 * Enables the deletion of individual ErrorArchive entries.
	 */
	public boolean enableIndividualErrorArchiveDeletion;

	/**
	 * A HashSet: iteration order is not insertion order, and duplicates are decided by
	 * DefiningRequest equality.
	 */
	private Set<DefiningRequest> defReqs = new HashSet<>();

	/**
	 * Initialize a new instance of ODataOfflineStoreOptions with default values
	 */
	public ODataOfflineStoreOptions() {

	}
	/* package private */ Set<DefiningRequest> getDefiningRequests() {
		// Returns the live set, not a copy, so changes made by the caller change these options.
		return defReqs;
	}

	/**
	 * Adds a defining request to the configuration options
	 * A defining request is used to populate the initial offline store
	 * @param name - Name of the defining request
	 * @param query - The http query to execute on defining.
	 * @param enabled - True if enabled and used to populate the initial store, false otherwise
	 * @throws ODataException if the name or the query is null or empty
	 */
	public void addDefiningRequest(String name, String query, boolean enabled) throws ODataException{
		// Only null and zero length are rejected. A whitespace-only name or query such as " " is
		// accepted.
		if (name == null || name.length() == 0 || query == null || query.length() == 0) {
			// A null argument appears in the error as the text "null".
			throw ODataOfflineException.createWithCode(ErrorCode.INVALID_DEFINING_QUERY, name == null ? "null" : name, query == null ? "null" : query);
		}
		// Disabled requests are stored too. The enabled flag travels with the request.
		defReqs.add(new DefiningRequest(name, query, enabled));
	}

}
