package com.caldavo.MatchGraph;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.caldavo.MatchGraph";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 222000;
    public static final String VERSION_NAME = "2.2.2.0";
}
