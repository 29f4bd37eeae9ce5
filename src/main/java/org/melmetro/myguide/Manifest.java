/*
 * Exposes one permission name as a compile-time string constant for referencing in code.
 */
package org.melmetro.myguide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="meridian.app.permission.C2D_MESSAGE";
    }
}
