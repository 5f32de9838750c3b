package com.open.openteach;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
