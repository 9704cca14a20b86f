package com.sap.mobile.lib.request;

public final class R {
    public static final class string {
        public static final int library_android_database_sqlcipher_repositoryLink=2131492955;
        public static final int library_android_database_sqlcipher_isOpenSource=2131492949;
        public static final int library_android_database_sqlcipher_libraryName=2131492951;
        public static final int library_android_database_sqlcipher_licenseLink=2131492954;
        public static final int library_android_database_sqlcipher_author=2131492947;
        public static final int library_android_database_sqlcipher_authorWebsite=2131492948;
        public static final int library_android_database_sqlcipher_libraryDescription=2131492950;
        public static final int library_android_database_sqlcipher_libraryVersion=2131492952;
        public static final int library_android_database_sqlcipher_libraryWebsite=2131492953;
        private string() {}
    }
    private R() {}
}
