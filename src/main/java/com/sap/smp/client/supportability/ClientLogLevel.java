package com.sap.smp.client.supportability;

/**
 * The levels of client log messages, from the most to the least verbose.
 */
public enum ClientLogLevel {
  ALL, DEBUG, INFO, WARNING, ERROR, FATAL, NONE;

  /**
   * Whether a message of this level passes a logger set to the given level.
   */
  public boolean isEnabled(ClientLogLevel loggerLevel) {
    return loggerLevel != NONE && loggerLevel.ordinal() <= ordinal();
  }
}
