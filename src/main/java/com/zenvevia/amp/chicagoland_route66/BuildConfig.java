package com.zenvevia.amp.chicagoland_route66;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
