/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package com.beldevik.albainox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.beldevik.albainox.permission.C2D_MESSAGE";
    }
}
