package com.sap.mp.cordova.plugins.encryptedStorage;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int authentication_required = 2131492870;
        public static final int basic_auth_message = 2131492871;
        public static final int cancel = 2131492896;
        public static final int library_android_database_sqlcipher_author = 2131492947;
        public static final int library_android_database_sqlcipher_authorWebsite = 2131492948;
        public static final int library_android_database_sqlcipher_isOpenSource = 2131492949;
        public static final int library_android_database_sqlcipher_libraryDescription = 2131492950;
        public static final int library_android_database_sqlcipher_libraryName = 2131492951;
        public static final int library_android_database_sqlcipher_libraryVersion = 2131492952;
        public static final int library_android_database_sqlcipher_libraryWebsite = 2131492953;
        public static final int library_android_database_sqlcipher_licenseLink = 2131492954;
        public static final int library_android_database_sqlcipher_repositoryLink = 2131492955;
        public static final int log_in = 2131492956;
        public static final int logon_app_will_reload = 2131492957;
        public static final int logon_ok = 2131492958;
        public static final int logon_password_changed = 2131492959;
        public static final int password = 2131492996;
        public static final int username = 2131493118;
    }
}
