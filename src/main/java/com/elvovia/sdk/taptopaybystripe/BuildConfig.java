package com.elvovia.sdk.taptopaybystripe;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.elvovia.sdk.taptopaybystripe";
    public static final String BUILD_TYPE = "release";
}
