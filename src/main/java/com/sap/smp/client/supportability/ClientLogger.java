/*
 * Filters each message against the logger's fixed level with ClientLogLevel.isEnabled before
 * handing it to android.util.Log, using the logger's id as the tag. DEBUG, ERROR and FATAL
 * messages can carry a Throwable; INFO and WARNING cannot.
 */
package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * A logger that writes the messages of its level and above through android.util.Log, tagged with
 * the logger's id.
 */
public class ClientLogger {

  private final String id;
  private final ClientLogLevel logLevel;

  /**
   * Package-private: loggers are made through Supportability.getClientLogger, which creates them
   * at DEBUG.
   */
  ClientLogger(String id, ClientLogLevel logLevel) {
    this.id = id;
    this.logLevel = logLevel;
  }

  public ClientLogLevel getLogLevel() {
    return logLevel;
  }

  public void logDebug(String message) {
    logDebug(message, null);
  }

  public void logDebug(String message, Throwable t) {
    // A logger at INFO (ordinal 2) drops this DEBUG message (ordinal 1), since 2 <= 1 fails; a
    // logger at ALL passes every level and one at NONE passes none.
    if (ClientLogLevel.DEBUG.isEnabled(logLevel)) {
      Log.d(id, message, t);
    }
  }

  public void logInfo(String message) {
    if (ClientLogLevel.INFO.isEnabled(logLevel)) {
      Log.i(id, message);
    }
  }

  public void logWarning(String message) {
    if (ClientLogLevel.WARNING.isEnabled(logLevel)) {
      Log.w(id, message);
    }
  }

  public void logError(String message) {
    logError(message, null);
  }

  public void logError(String message, Throwable t) {
    if (ClientLogLevel.ERROR.isEnabled(logLevel)) {
      Log.e(id, message, t);
    }
  }

  public void logFatal(String message, Throwable t) {
    if (ClientLogLevel.FATAL.isEnabled(logLevel)) {
      // FATAL goes to Log.wtf, Android's level for conditions that should never happen.
      Log.wtf(id, message, t);
    }
  }
}
