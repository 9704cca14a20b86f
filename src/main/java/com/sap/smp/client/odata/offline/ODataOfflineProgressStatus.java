package com.sap.smp.client.odata.offline;

/**
 * The Offline Store progress status class.
 *
 */
public final class ODataOfflineProgressStatus
{

    /**
     * All fields are set once in the package-private constructor and there are no setters, so each
     * instance is a fixed snapshot.
     */
    private ProgressState progressState;
    private long bytesSent;
    private long bytesRecv;
    /**
     * The store file size. Nothing here relates it to bytesSent or bytesRecv, or checks that any
     * count is non-negative.
     */
    private long fileSize;

    ODataOfflineProgressStatus(ProgressState state, long bytesSent, long bytesRecv, long fileSize)
    {
        this.progressState = state;
        this.bytesSent = bytesSent;
        this.bytesRecv = bytesRecv;
        this.fileSize = fileSize;
    }

    /**
     * Returns a number of bytes sent to the backend component.
     *
     * @return a number of bytes sent to the backend component, formed as long
     */
    public long getBytesSent()
    {
        return bytesSent;
    }

    /**
     * Returns a number of bytes received from the backend component.
     *
     * @return a number of bytes received from the backend component, formed as
     *         long
     */
    public long getBytesRecv()
    {
        return bytesRecv;
    }

    /**
     * Returns the offline store file size.
     *
     * @return the store file size, formed as long
     */
    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Returns the progress state of the offline store operation.
     *
     * @return the progress state, formed as a ProgressState enum
     */
    public ProgressState getProgressState()
    {
        return progressState;
    }

    /**
     * Specifies the possible progress states of a synchronization operation.
     */
    public enum ProgressState
    {
        /**
         * The store is being downloaded.
         */
        STORE_DOWNLOADING,
        /**
         * A refresh operation is being executed.
         */
        REFRESH,
        /**
         * The database schema is being upgraded.
         */
        UPGRADE_SCHEMA,
        /**
         * The request queue is being flushed.
         */
        FLUSH_REQUEST_QUEUE,
        /**
         * The synchronization operation is completed.
         */
        DONE
    }
}
