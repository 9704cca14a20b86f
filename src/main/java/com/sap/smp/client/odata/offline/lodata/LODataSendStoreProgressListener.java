/*
 * Callback that Store.sendStore is given to report SendStoreProgressStatus updates.
 */
package com.sap.smp.client.odata.offline.lodata;

public interface LODataSendStoreProgressListener {
    void updateSendStoreProgress(
            SendStoreProgressStatus status
    );
}
