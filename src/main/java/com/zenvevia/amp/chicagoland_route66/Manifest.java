/*
 * Holds this app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.zenvevia.amp.chicagoland_route66;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.zenvevia.amp.chicagoland_route66.permission.C2D_MESSAGE";
    }
}
