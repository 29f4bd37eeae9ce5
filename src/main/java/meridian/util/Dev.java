/*
 * Build and screen constants, plus dp/sp to pixel conversion.
 */
package meridian.util;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import org.melmetro.myguide.BuildConfig;

/**
 * Build and device facts.
 */
public class Dev {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Read once, when the class loads, from the system display metrics.
     */
    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /** dp in pixels. */
    public static int dp(int dp) {
        // Rounded to the nearest pixel: dp(16) at density 1.5 gives 24.
        return Math.round(dp * DENSITY);
    }

    /** sp in pixels. */
    public static int sp(int sp) {
        // scaledDensity is read on every call, so font-scale changes apply.
        return Math.round(sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
