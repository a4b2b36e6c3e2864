package com.quatetix.zhjy.android.v2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
