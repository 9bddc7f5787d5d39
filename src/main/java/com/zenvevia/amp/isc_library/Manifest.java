/*
 * Gives the library package the same C2D_MESSAGE permission string as the app package's Manifest.
 */
package com.zenvevia.amp.isc_library;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.zenvevia.amp.chicagoland_route66.permission.C2D_MESSAGE";
    }
}
