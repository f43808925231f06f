/*
 * Declares the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dravatec.autorotatelock;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dravatec.autorotatelock.permission.C2D_MESSAGE";
    }
}
