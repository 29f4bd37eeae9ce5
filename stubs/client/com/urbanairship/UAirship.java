package com.urbanairship;

/**
 * Stand-in for Urban Airship's push service (a stub: the service can't be had here). Nothing in
 * the app takes off, so it is never flying.
 */
public class UAirship {
    private static final UAirship instance = new UAirship();
    private boolean flying = false;

    public static UAirship shared() {
        return instance;
    }

    public boolean isFlying() {
        return flying;
    }
}
