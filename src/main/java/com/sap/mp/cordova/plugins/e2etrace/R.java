package com.sap.mp.cordova.plugins.e2etrace;

public final class R {
    private R() {}
}
