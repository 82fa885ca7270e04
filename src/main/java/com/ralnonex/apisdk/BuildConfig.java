package com.ralnonex.apisdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralnonex.apisdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "staging";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.0";
    public static final String TV_BASE_URL = "https://staging.example/api";
}
