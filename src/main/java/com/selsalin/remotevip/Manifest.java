/*
 * Names the app's C2D_MESSAGE permission as a compile-time string constant.
 */
package com.selsalin.remotevip;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.selsalin.remotevip.permission.C2D_MESSAGE";
    }
}
