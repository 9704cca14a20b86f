package com.sap.mp.cordova.plugins.appUpdate;

public final class R {
    public static final class string {
        public static final int password=2131492996;
        public static final int username=2131493118;
        public static final int log_in=2131492956;
        public static final int basic_auth_message=2131492871;
        public static final int authentication_required=2131492870;
        public static final int cancel=2131492896;
        private string() {}
    }
    private R() {}
}
