package com.meltavex.rmob.interstitial;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String PACKAGE_NAME = "com.meltavex.rmob.interstitial";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    // Fields from build type: debug
	public static final String BUILD_TYPE = "debug";
	// Fields from product flavor: 
	public static final String FLAVOR = "";
}
