package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.UUID;

/**
 * A concrete implementation for ODataRequestExecution. Its response and status
 * are updated by the offline store when it responds to a particular request.
 *
 */
class ODataOfflineRequestExecution implements ODataRequestExecution {
    private ODataRequestParam request;
    private ODataResponse     response;
    private ODataRequestExecution.Status     status;
    private String                      uniqueId;
    /**
     * Guards only response and status. request and uniqueId are set once in the constructor and
     * read without the lock.
     */
    private Object                      lock = new Object();

    /*
     * Concrete implementations of ODataRequestExecution specific methods...
     */

    /* (non-Javadoc)
     * @see com.sap.smp.client.odata.store.ODataRequestExecution#getUniqueId()
     */
    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    /* (non-Javadoc)
     * @see com.sap.smp.client.odata.store.ODataRequestExecution#getRequest()
     */
    @Override
    public ODataRequestParam getRequest() {
        return request;
    }

    public ODataOfflineRequestExecution(ODataRequestParam request) {
        this.request = request;
        this.response = null;
        this.status = ODataRequestExecution.Status.Initialized;
        // Each execution gets its own random id, so two executions of the same parameter never
        // share an id.
        this.uniqueId = UUID.randomUUID().toString();
    }

    void setResponse(ODataResponse response) {
        // Response and status are set under separate lock acquisitions, so a reader can see the
        // new status together with the old response.
        synchronized (lock) {
            this.response = response;
        }
    }

    /* (non-Javadoc)
     * @see com.sap.smp.client.odata.store.ODataRequestExecution#getResponse()
     */
    @Override
    public ODataResponse getResponse() {
        synchronized (lock) {
            return response;
        }
    }

    void setStatus(ODataRequestExecution.Status status) {
        synchronized (lock) {
            this.status = status;
        }
    }

    /* (non-Javadoc)
     * @see com.sap.smp.client.odata.store.ODataRequestExecution#getStatus()
     */
    @Override
    public ODataRequestExecution.Status getStatus() {
        ODataRequestExecution.Status retStatus = ODataRequestExecution.Status.Error;

        synchronized(lock) {
            retStatus = this.status;
        }
        return retStatus;
    }

	/* (non-Javadoc)
	 * @see com.sap.smp.client.odata.store.ODataRequestExecution#cancelExecution()
	 */
	@Override
	public void cancelExecution() {
		// Nothing to do and no-op in offline store.
	}

	/* (non-Javadoc)
	 * @see com.sap.smp.client.odata.store.ODataRequestExecution#isUpdated()
	 */
	@Override
	public boolean isUpdated(){
		// Not implemented offline store.
		return true;
	}

}
