package com.zenvevia.amp.lib;

/** Hand modified portions of Google C2DM flavored Manifest.
 * If R.java can be modified to handle this, Manifest can be removed*/

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2DM messages, in the package.permission.C2D_MESSAGE form.
         */
        public static final String C2D_MESSAGE=
                "com.zenvevia.amp.chicagoland_route66.permission.C2D_MESSAGE";
    }
}
