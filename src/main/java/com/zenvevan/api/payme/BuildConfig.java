package com.zenvevan.api.payme;

public final class BuildConfig {
    public static final boolean DEBUG = true;

    public static final String LIBRARY_PACKAGE_NAME = "com.zenvevan.api.payme";

    @Deprecated
    public static final String APPLICATION_ID = "com.zenvevan.api.payme";

    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "1.0.0";
    public static final String PaymeDomainApi = "null";

    public BuildConfig() {
    }
}
