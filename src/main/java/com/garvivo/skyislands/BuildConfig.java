package com.garvivo.skyislands;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
