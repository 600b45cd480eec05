/*
 * Holds the custom message permission name as a compile-time constant.
 */
package jalsanor.conference.NUTC;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jalsanor.conference.NUTC.permission.C2D_MESSAGE";
    }
}
