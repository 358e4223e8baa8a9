/*
 * Holds the app's C2D_MESSAGE permission name as a string constant nested under permission.
 */
package com.brarilor.mobile.mathforkids;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.brarilor.mobile.mathforkids.permission.C2D_MESSAGE";
    }
}
