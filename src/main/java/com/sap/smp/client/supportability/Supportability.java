package com.sap.smp.client.supportability;

import android.content.Context;

import com.sap.smp.client.supportability.e2e.E2ETraceManagerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the supportability features: client loggers and their manager, end-to-end traces.
 */
public class Supportability {

  private static final Supportability INSTANCE = new Supportability();

  private final Map<String, ClientLogger> loggers = new HashMap<String, ClientLogger>();
  private final ClientLogManager logManager = new ClientLogManager();
  private E2ETraceManager e2eTraceManager;

  public static Supportability getInstance() {
    return INSTANCE;
  }

  /**
   * Get the logger with the given id; the same id always gives the same logger.
   */
  public synchronized ClientLogger getClientLogger(Context context, String id) {
    ClientLogger logger = loggers.get(id);
    if (logger == null) {
      logger = new ClientLogger(id, ClientLogLevel.DEBUG);
      loggers.put(id, logger);
    }
    return logger;
  }

  /**
   * Get the one end-to-end trace manager, created and initialised with the given context on the
   * first call.
   */
  public synchronized E2ETraceManager getE2ETraceManager(Context context) {
    if (e2eTraceManager == null) {
      E2ETraceManagerImpl manager = new E2ETraceManagerImpl();
      manager.init(context);
      e2eTraceManager = manager;
    }
    return e2eTraceManager;
  }

  public ClientLogManager getClientLogManager(Context context) {
    return logManager;
  }
}
