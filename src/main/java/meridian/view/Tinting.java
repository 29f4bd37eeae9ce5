package meridian.view;

import android.graphics.Bitmap;

import meridian.util.ColorTools;

/**
 * Tints bitmaps with a theme colour.
 */
public class Tinting {

    /**
     * Returns a mutable ARGB_8888 copy of src with every pixel overlay-blended with colour
     * (ColorTools.overlayColorwithColor). Each pixel keeps its own alpha, so transparent areas
     * stay transparent.
     */
    public static Bitmap tint(Bitmap src, int colour) {
        int w = src.getWidth(), h = src.getHeight();
        // Works on a mutable copy, so src is never changed and setPixels is allowed.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Only the blended RGB is kept. The alpha byte comes from the source pixel, so 0x00
            // alpha stays fully transparent.
            pixels[i] = (ColorTools.overlayColorwithColor(p, colour) & 0x00FFFFFF) | (p & 0xFF000000);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
