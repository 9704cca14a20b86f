/*
 * Tracks one media download on the offline store. The unique id and URL are fixed at creation, and
 * the status starts as InProgress. Status is read and written under a private lock, so a value set
 * on one thread is seen by getStatus on another.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;

import java.net.URL;
import java.util.UUID;

/**
 * Implementation for an operation on the OfflineStore.
 */
class ODataOfflineDownloadMediaExecution implements ODataDownloadMediaExecution {
	private Object lock = new Object();
	private Status status = Status.InProgress;
	private String uniqueId = UUID.randomUUID().toString();
	private URL url;

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	public ODataOfflineDownloadMediaExecution(URL url) {
	  super();
	  this.url = url;
	}

	@Override
	public URL getURL() {
		return url;
	}
	
	/**
	 * Package-private, so only offline-package code can change the status.
	 */
	void setStatus(Status status) {
		synchronized(lock) {
			this.status = status;
		}
	}

	@Override
	public Status getStatus() {
		synchronized(lock) {
			return status;
		}
	}

	@Override
	public void cancelExecution() {

	}
}
