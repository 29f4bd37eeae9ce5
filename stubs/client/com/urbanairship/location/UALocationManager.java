package com.urbanairship.location;

/**
 * Stand-in for Urban Airship's location reporting (a stub: the service can't be had here). It
 * records whether location is enabled.
 */
public class UALocationManager {
    private static boolean enabled = false;

    public static void enableLocation() {
        enabled = true;
    }

    public static void disableLocation() {
        enabled = false;
    }
}
