package meridian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Resources looked up by name.
 */
public class MeridianResources {
    public static String getString(Context context, String name) {
        // An unknown name gives identifier 0, and getString(0) throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The drawable of that name as a bitmap; null when there is none. */
    public static Bitmap getBitmapForTexture(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // Identifier 0 means no drawable of that name; each call decodes a new bitmap.
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }
}
