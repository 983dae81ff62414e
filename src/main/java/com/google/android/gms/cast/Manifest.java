/*
 * Holds this app's C2D_MESSAGE permission name as a constant for this package.
 */
package com.google.android.gms.cast;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanmerix.vindicator.ota.permission.C2D_MESSAGE";
    }
}
