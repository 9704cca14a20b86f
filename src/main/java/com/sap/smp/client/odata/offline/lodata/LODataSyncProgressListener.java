/*
 * Callback that Store.flushQueuedRequests and Store.refresh accept to receive ProgressStatus
 * updates.
 */
package com.sap.smp.client.odata.offline.lodata;

public interface LODataSyncProgressListener {
    void updateSyncProgress(
            ProgressStatus status
    );
}
