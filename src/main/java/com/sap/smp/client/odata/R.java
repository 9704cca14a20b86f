package com.sap.smp.client.odata;

public final class R {
  private R() {}
}
