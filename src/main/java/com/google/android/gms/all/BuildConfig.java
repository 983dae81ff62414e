package com.google.android.gms.all;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
