package com.sysavia.channel_vision_nvr_2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
