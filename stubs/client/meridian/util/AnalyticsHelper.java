package meridian.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service (a stub: the real tracker can't be had here). It logs what
 * it is given.
 */
public class AnalyticsHelper {
    private static final String TAG = "Analytics";

    public static void startSession(String accountId, int dispatchSeconds, Context context) {
        Log.i(TAG, "session " + accountId + " every " + dispatchSeconds + " s");
    }

    public static void setCustomVar(int index, String name, String value, int scope) {
        Log.i(TAG, "var " + index + " " + name + "=" + value + " scope " + scope);
    }

    public static void trackPage(String page) {
        Log.i(TAG, "page " + page);
    }

    public static void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
