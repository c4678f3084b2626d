package com.taldario.parkapp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
