package com.lanmerix.vindicator.ota;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
