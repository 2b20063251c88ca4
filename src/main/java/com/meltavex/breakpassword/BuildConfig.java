package com.meltavex.breakpassword;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
