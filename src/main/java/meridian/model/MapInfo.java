package meridian.model;

import android.graphics.Bitmap;

/**
 * A map to show in a MapView; a map made from one image draws that image.
 */
public class MapInfo {
    private Bitmap bitmap;

    /**
     * A map made this way has no bitmap; getBitmap() returns null.
     */
    public MapInfo() {
    }

    public MapInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
