package meridian.view;

import android.content.Context;
import android.view.View;

/**
 * Label view shown over a map for a placemark.
 */
public class PlacemarkLabel extends View {

    /**
     * Has no drawing or state beyond what View itself provides.
     */
    public PlacemarkLabel(Context context) {
        super(context);
    }
}
