package com.sap.smp.client.supportability;

import android.content.Context;

/**
 * Records end-to-end traces, one active transaction at a time, and uploads them as BTX.
 */
public interface E2ETraceManager {

  void init(Context context);

  E2ETraceLevel getE2ETraceLevel();

  void setE2ETraceLevel(E2ETraceLevel traceLevel);

  /**
   * The active step of the active transaction, or null.
   */
  E2ETrace getActiveTrace();

  E2ETraceTransaction getActiveTransaction();

  /**
   * Start a transaction; one that is still running is ended first.
   */
  E2ETraceTransaction startTransaction(String trxName);

  void endTransaction(E2ETraceTransaction trx);

  /**
   * The active transaction as BTX (XML), or null.
   */
  String getBTX() throws E2ETraceException;

  /**
   * Upload the active transaction, or the one persisted by a failed upload.
   */
  void uploadBTX(Uploader uploader, UploadListener uploadListener) throws E2ETraceException;
}
