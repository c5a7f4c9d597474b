package com.zennotec.yhy.ts;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zennotec.yhy.ts";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "3.6.1.4";
    public static final String FLAVOR = "bj";
}
