package meridian.app;

/**
 * Settings of a build made for one venue. An empty APP_ID is the generic app that finds the
 * venue you are at.
 */
public class whitelabel {
    public static String APP_ID = "";
    public static String ANALYTICS_ID = "";
    public static String BUNDLE_ID = "";
    /**
     * Off unless a venue build turns it on.
     */
    public static boolean UA_TRACK_LOCATION = false;
}
