/*
 * Manages end-to-end trace transactions and the upload of their business transaction (BTX) XML.
 * init must run first, because every file helper and the log root context need the Android
 * Context. startTransaction ends any unfinished transaction and clears the persisted BTX file. It
 * then creates a new transaction through the shared TraceController and publishes its GUID as the
 * client log root context id. uploadBTX writes the active transaction's BTX to a private file and
 * hands the Uploader a provider that reads that file; BTXUploaderListener passes the result to the
 * caller and clears manager state. A read-write lock guards activeTransaction, and an
 * AtomicBoolean allows only one upload at a time.
 */
package com.sap.smp.client.supportability.e2e;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.E2ETrace;
import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;
import com.sap.smp.client.supportability.Uploader;
import com.sap.smp.client.supportability.UploaderListener;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;
import com.sap.smp.client.version.e2etrace.ComponentVersion;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The E2ETraceManager implementation
 */
public class E2ETraceManagerImpl implements E2ETraceManager {

  /** The tag used for logging */
  private static final String LOG_TAG = "SAP-E2ETraceManager";

  /** Used for logging via Supportability */
  private static final String LOGGER_ID = "com.sap.smp.e2etrace";

  /**
   * Maps HTTP status codes from the upload to hints for the listener. It is filled once in the
   * static block, and onResponseReceived falls back to a generic hint for codes that are not
   * listed.
   */
  private static Map<Integer, String> errorMap = new HashMap<Integer, String>();

  /**
   * Assigned only while the write lock is held; it is volatile so that getBTX can read it without
   * taking the lock.
   */
  private volatile E2ETraceTransactionImpl activeTransaction;

  /**
   * Shared controller obtained through getInstance; it holds the trace flags and creates the
   * BusinessTransaction behind each transaction.
   */
  private final TraceController btxController;

  /**
   * Set by the compareAndSet in uploadBTX and cleared when the upload ends or fails early. It also
   * stops startTransaction from deleting the BTX file while an upload may be reading it.
   */
  private final AtomicBoolean uploadRunning = new AtomicBoolean();

  private final ReadWriteLock rwl = new ReentrantReadWriteLock();

  /**
   * Set by init; the persisted-BTX helpers throw IllegalStateException while it is still null.
   */
  private Context ctx;

  private static final String BTX_FILENAME = "BTX.xml";

  // Used if no uploadListener is passed to uploadBTX()
  private UploadListener defaultUploadListener = new UploadListener() {

    @Override
    public void onUploadSuccess() {
      Log.i(LOG_TAG, "No callback on successful upload.");
    }

    @Override
    public void onUploadFailure(UploadResult uploadResult) {
      Log.w(LOG_TAG, "No callback on failed upload");
    }
  };

  static {
    errorMap.put(400, "Wrong content type");
    errorMap.put(401, "Authentication failure");
    errorMap.put(403, "Registration failure");
    errorMap.put(404, "Missing or wrong registration ID");
    errorMap.put(405, "Only POST operation is allowed");
    // Writes component versions to the Android log once, when the class loads, whether or not init
    // is ever called.
    Log.i(LOG_TAG, ComponentVersion.getAllInfo()); // log by android log
  }

  /**
   * Constructor for manager
   */
  public E2ETraceManagerImpl() {
    btxController = TraceController.getInstance();
  }

  @Override
  public void init(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null");
    }
    this.ctx = context;

    // The finally block writes the version info to the Android log whenever the ClientLogger path
    // did not. That covers a logger whose level disables INFO and also a failure while obtaining
    // the logger.
    boolean logged = false;
    try {
      ClientLogger logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);

      // log to SMP ClientLogger when log level is enabled
      if (ClientLogLevel.INFO.isEnabled(logger.getLogLevel())) {
        logger.logInfo(ComponentVersion.getAllInfo());
        logged = true;
      }
    } finally {
      if (!logged) {
        Log.i(LOGGER_ID, ComponentVersion.getAllInfo());
      }
    }
  }

  @Override
  public E2ETraceLevel getE2ETraceLevel() {
    // Flags that match none of the known values come back as NONE, with a warning logged.
    return traceFlags2Level(btxController.getTraceFlags());
  }

  @Override
  public void setE2ETraceLevel(E2ETraceLevel traceLevel) {
    // A null level is treated as NONE, which maps to Integer.MIN_VALUE.
    int traceFlags = traceLevel2Flags((traceLevel != null) ? traceLevel : E2ETraceLevel.NONE);
    btxController.setTraceFlags(traceFlags);
  }

  @Override
  public E2ETrace getActiveTrace() {
    // Returns the active step of the active transaction, or null if either one is missing. The
    // transaction itself is never returned as the trace.
    final E2ETraceTransaction trx = getActiveTransaction();
    if (trx != null) {
      final E2ETraceStep step = trx.getActiveStep();
      if (step != null) {
        return step;
      }
    }
    return null;
  }

  @Override
  public E2ETraceTransaction getActiveTransaction() {
    rwl.readLock().lock();
    try {
      return activeTransaction;
    } finally {
      rwl.readLock().unlock();
    }
  }

  @Override
  public E2ETraceTransaction startTransaction(String trxName) {
    if (trxName == null) {
      throw new IllegalArgumentException("Transaction name must not be null");
    }

    rwl.writeLock().lock();
    try {

      // If there is an active transaction that wasn't ended yet
      if ((activeTransaction != null)
          && (activeTransaction.getStatus() != E2ETraceTransaction.TransactionStatus.Ended)) {
        // An unfinished transaction is ended before it is replaced, so only one open transaction
        // is tracked at a time.
        Log.w(LOG_TAG,
            "startTransaction() was called while the currently active is not yet ended. Ending the current and starting this new transaction.");

        activeTransaction.endTransaction();
      }

      // While an upload runs, the delete is skipped so the payload provider can still read the
      // file. The old file then stays until a later start that finds no upload running.
      if (!uploadRunning.get()) // Avoid concurrent file access
      {
        deletePersistedBTX();
      }

      BusinessTransaction btx = btxController.createTransaction(trxName, null);

      activeTransaction = new E2ETraceTransactionImpl(this, btx, ctx);

      // Set root context id in client logger
      String rootContextId = btx.getGuid().toHexBinary();
      // Gives the client log manager the new BTX GUID in hex as its root context id, so the log
      // and this transaction share one id.
      Supportability.getInstance().getClientLogManager(ctx).setRootContextId(rootContextId);

      return activeTransaction;

    } finally {
      rwl.writeLock().unlock();
    }

  }

  @Override
  public void endTransaction(E2ETraceTransaction trx) {
    // A null transaction is ignored. Otherwise the call goes to the transaction itself, and the
    // manager's activeTransaction reference is not cleared here.
    if (trx != null) {
      trx.endTransaction();
    }
  }

  @Override
  public String getBTX() throws E2ETraceException {
    String result = null;
    // Reads the volatile field once into a local, so the null check and the getBTX call act on the
    // same transaction.
    E2ETraceTransactionImpl trx = activeTransaction;
    if (trx != null) {
      result = trx.getBTX();
    }
    return result;
  }

  @Override
  public void uploadBTX(Uploader uploader, UploadListener uploadListener) throws E2ETraceException {

    if (uploader == null) {
      throw new IllegalArgumentException("Uploader must not be null");
    }

    // compareAndSet lets only one caller switch the flag from false to true. A second caller gets
    // an exception before any lock or file work, and the failure paths below reset the flag.
    if (!uploadRunning.compareAndSet(false, true)) {
      throw new E2ETraceException(
          "BTX upload rejected as a previous upload is still running. Make sure to track the state of the upload using the UploadListener to prevent this in the future.");
    }

    if (uploadListener == null) {
      uploadListener = defaultUploadListener;
    }

    // Get the active transaction or the persisted BTX if there is no active
    // one.
    E2ETraceTransactionImpl trx = null;
    UploadResult result = null;
    // Records whether the write lock is still held, so the finally block unlocks only when an
    // exception came before the early unlock.
    boolean locked = true;

    rwl.writeLock().lock();
    try {
      // With no active transaction, the upload goes ahead only if a BTX file from an earlier
      // transaction exists, and trx stays null.
      if (activeTransaction == null) {
        InputStream persistedBTX = getPersistedBTX();
        if (persistedBTX == null) {
          result = new UploadResultImpl(null, "uploadBTX() was called while having no active transaction!");
        } else {
          try {
            // The stream was opened only to test that the file exists, so it is closed at once;
            // the payload provider opens the file again at upload time.
            persistedBTX.close();
          } catch (IOException e) {
            // only opened to see that the file exists
          }
        }
      } else {
        // A transaction without requests produces a failure result instead of an upload. Otherwise
        // its BTX is written to the file before trx is set, so a failed write leaves trx null and
        // the exception propagates.
        if (activeTransaction.containsRequest()) {
          persistBTX(activeTransaction.getBTX());
          trx = activeTransaction;
        } else // prevent empty transaction end events
        {
          result = new UploadResultImpl(null, "Can’t upload BTX: missing requests.");
        }
      }

      // Both thread-switch (call uploader) and error-case should occur
      // outside the writer lock.
      rwl.writeLock().unlock();
      // Cleared right after the early unlock, so the finally block does not unlock a second time.
      locked = false;

      // A prepared result means nothing is sent. The listener is told of the failure and the flag
      // is reset here, because no onFinished callback will follow.
      if (result != null) {
        // Inform the caller; no upload is running anymore
        uploadListener.onUploadFailure(result);
        Log.w(LOG_TAG, result.getHint());
        uploadRunning.set(false);
      } else {
        // trx is null when re-sending a BTX persisted earlier; onFinished then leaves in place any
        // transaction started in the meantime.
        performUpload(uploader, uploadListener, trx);
      }
    } catch (RuntimeException | E2ETraceException e) {
      // Ensures a new upload can be started when failing before
      // onFinished() is delivered.
      uploadRunning.set(false);
      throw e;
    } catch (Error e) {
      uploadRunning.set(false);
      throw e;
    } finally {
      if (locked) {
        rwl.writeLock().unlock();
      }
    }
  }

  private void performUpload(Uploader uploader, UploadListener uploadListener, E2ETraceTransactionImpl trx) {
    // Set the content type, the uploader takes care of the rest
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "multipart/form-data");

    // Each call opens the persisted file again, so the uploader reads the BTX written in
    // uploadBTX. It gets null if the file has been removed.
    Uploader.PayloadProvider payloadProvider = new Uploader.PayloadProvider() {
      @Override
      public InputStream providePayload() throws IOException {
        // returned InputStream will be closed by uploader
        return getPersistedBTX();
      }
    };

    BTXUploaderListener btxUploadListener = new BTXUploaderListener(uploadListener, trx);

    // From here on, uploadRunning is reset by BTXUploaderListener.onFinished rather than by
    // uploadBTX, unless send itself throws.
    uploader.send(headers, payloadProvider, btxUploadListener);
  }

  /**
   * Decides whether a request may be traced by checking in order: no transaction, transaction
   * ended, no active step, step ended; only when all four pass is Allowed returned. The
   * transaction checks run under the read lock; the step is captured inside the lock and its
   * status is checked after the lock is released.
   */
  RequestTracingStatus getRequestTracingStatus() {
    final E2ETraceStep step;

    rwl.readLock().lock();
    try {
      if (activeTransaction == null) {
        return RequestTracingStatus.NoActiveTransaction;
      }

      if (activeTransaction.getStatus() == E2ETraceTransaction.TransactionStatus.Ended) {
        return RequestTracingStatus.ActiveTransactionEnded;
      }

      step = activeTransaction.getActiveStep();
    } finally {
      rwl.readLock().unlock();
    }

    if (step == null) {
      return RequestTracingStatus.NoActiveStep;
    }

    if (step.getStatus() == E2ETraceStep.StepStatus.Ended) {
      return RequestTracingStatus.ActiveStepEnded;
    }

    return RequestTracingStatus.Allowed;
  }

  /**
   * Translates a trace level to corresponding trace flags
   *
   * @param traceLevel
   *          the trace level specifying the trace flags
   * @return a representing trace flag specified by the trace level
   */
  private int traceLevel2Flags(E2ETraceLevel traceLevel) {
    int traceFlags;

    // These flag values must stay identical to the case labels in traceFlags2Level, or a level set
    // through setE2ETraceLevel would read back as NONE.
    switch (traceLevel) {
    case NONE:
      traceFlags = Integer.MIN_VALUE;
      break;
    case HIGH:
      traceFlags = 3487;
      break;
    case LOW:
      traceFlags = 0;
      break;
    case MEDIUM:
      traceFlags = 2697;
      break;
    default:
      Log.w(LOG_TAG, "No matching traceflag for level:" + traceLevel + ", setting NONE.");
      traceFlags = Integer.MIN_VALUE;
      break;
    }

    return traceFlags;
  }

  /**
   * Translates trace flags to corresponding trace level
   *
   * @param traceFlags
   *          a mask representing a combination of trace flags
   * @return a representing trace level specified by the flags
   */
  private E2ETraceLevel traceFlags2Level(int traceFlags) {
    E2ETraceLevel traceLevel;

    // Matches exact values only. For example, flags of 1 match no case and yield NONE with a
    // warning.
    switch (traceFlags) {
    case Integer.MIN_VALUE:
      traceLevel = E2ETraceLevel.NONE;
      break;
    case 3487:
      traceLevel = E2ETraceLevel.HIGH;
      break;
    case 0:
      traceLevel = E2ETraceLevel.LOW;
      break;
    case 2697:
      traceLevel = E2ETraceLevel.MEDIUM;
      break;
    default:
      Log.w(LOG_TAG, "No matching tracelevel for flag:" + traceFlags + ", setting NONE.");
      traceLevel = E2ETraceLevel.NONE;
      break;
    }

    return traceLevel;
  }

  private InputStream getPersistedBTX() {
    if (ctx == null) {
      throw new IllegalStateException("Context is not initialized.");
    }

    InputStream persistedBTX = null;
    try {
      // Opens the file from the app's private storage. A missing file is reported as null rather
      // than thrown, and uploadBTX relies on that null to test for a persisted BTX.
      persistedBTX = ctx.openFileInput(BTX_FILENAME);
    } catch (FileNotFoundException fnfe) {
      // no persisted BTX available
    }

    return persistedBTX;
  }

  private void persistBTX(String btx) throws E2ETraceException {
    if (ctx == null) {
      throw new IllegalStateException("Context is not initialized.");
    }

    FileOutputStream fos = null;
    try {
      // MODE_PRIVATE overwrites any existing file, so it holds only the most recently persisted
      // BTX, encoded as UTF-8.
      fos = ctx.openFileOutput(BTX_FILENAME, Context.MODE_PRIVATE);
      fos.write(btx.getBytes("UTF-8"));
    } catch (Exception e) {
      // Any failure, including the encoding step, is wrapped in E2ETraceException; the stream is
      // still closed in the finally block.
      throw new E2ETraceException("Failed to persist BTX", e);
    } finally {
      if (fos != null) {
        close(fos);
      }
    }
  }

  /**
   * Reports a failure to close as E2ETraceException, which reaches persistBTX's callers in the
   * same way as a failed write.
   */
  private static void close(OutputStream closable) throws E2ETraceException {
    try {
      closable.close();
    } catch (IOException e) {
      throw new E2ETraceException("Failed to close BTX output stream after persisting", e);
    }
  }

  private void deletePersistedBTX() {
    if (ctx == null) {
      throw new IllegalStateException("Context is not initialized.");
    }

    // deleteFile returns false when there is no file, and that result is ignored, so deleting with
    // nothing persisted has no effect.
    ctx.deleteFile(BTX_FILENAME);
  }

  /**
   * Carries a status code and a hint to the UploadListener. responseCode is null for failures that
   * uploadBTX decides locally, before anything is sent.
   */
  private static class UploadResultImpl implements UploadResult {
    private final Integer responseCode;
    private final String hint;

    private UploadResultImpl(Integer responseCode, String hint) {
      this.responseCode = responseCode;
      this.hint = hint;
    }

    @Override
    public Integer getResponseStatusCode() {
      return responseCode;
    }

    @Override
    public String getHint() {
      return hint;
    }

    @Override
    public String toString() {
      return "ResponseCode:" + responseCode + ", Hint:" + hint;
    }
  }

  /**
   * Adapts the Uploader's callback to the caller's UploadListener and resets manager state once
   * the upload has ended.
   */
  private class BTXUploaderListener implements UploaderListener {

    private UploadListener uploadListener;
    private final E2ETraceTransactionImpl transaction;

    private BTXUploaderListener(UploadListener uploadListener, E2ETraceTransactionImpl transaction) {
      this.uploadListener = uploadListener;
      this.transaction = transaction;
    }

    @Override
    public void onFinished(boolean processingError, UploadResult result) {
      // The finally block runs even if the listener callback throws, so the transaction reference
      // is released and uploadRunning is reset.
      try {
        if (processingError) {
          onProcessingError(result);
        } else {
          onResponseReceived(result);
        }
      } finally {
        rwl.writeLock().lock();
        try {
          // Clears activeTransaction only if it is still the uploaded one; a transaction started
          // during the upload stays active.
          if (activeTransaction == transaction) {
            // Remove reference to avoid leaking the previous transaction
            activeTransaction = null;
          }
        } finally {
          rwl.writeLock().unlock();
        }

        // Set to false as we've finished - after the lock to prevent
        // concurrency issues between uploadRunning and active transaction.
        uploadRunning.set(false);
      }
    }

    private void onResponseReceived(UploadResult result) {
      Integer responseStatusCode = result.getResponseStatusCode();

      // Status 201 counts as success, and the persisted file is deleted so a later uploadBTX with
      // no transaction finds nothing. Any other code goes through errorMap: for example, 401 gives
      // the authentication hint and 500 the generic one.
      if (responseStatusCode == 201) {
        deletePersistedBTX();
        Log.i(LOG_TAG, "Upload was successful.");
        uploadListener.onUploadSuccess();
      } else {
        String hint = errorMap.get(responseStatusCode);
        if (hint == null) {
          hint = "Unexpected server status received";
        }

        Log.e(LOG_TAG, "Upload failed. Result: " + result);

        // The caller gets a new result with the mapped hint in place of the uploader's result,
        // which is only logged.
        uploadListener.onUploadFailure(new UploadResultImpl(responseStatusCode, hint));
      }
    }

    private void onProcessingError(UploadResult result) {
      Log.e(LOG_TAG, "Upload failed with processing error. Result: " + result);
      // For a processing error, the uploader's own result is passed on unchanged and the BTX file
      // is kept.
      uploadListener.onUploadFailure(result);
    }
  }

}
