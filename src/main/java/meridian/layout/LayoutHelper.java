package meridian.layout;

import android.content.Context;

/**
 * Converts layout sizes in dp to pixels for a context's display.
 */
public class LayoutHelper {
    private final Context context;

    public LayoutHelper(Context context) {
        this.context = context;
    }

    public int convertDPToPix(int dp) {
        return convertDPToPix(context, dp);
    }

    /**
     * Rounds dp times the display density; without a context the density is taken as 1.
     */
    public static int convertDPToPix(Context c, int dp) {
        // A null context treats 1 dp as 1 px, so no display is needed.
        float density = (c == null) ? 1f : c.getResources().getDisplayMetrics().density;
        // Rounded to nearest: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 px (4.5 rounds
        // up).
        return Math.round(dp * density);
    }
}
