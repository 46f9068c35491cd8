package com.gardevik.im.view;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
