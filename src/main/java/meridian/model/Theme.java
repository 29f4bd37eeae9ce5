/*
 * Builds a theme's colors, light or dark styles and tinted drawables from either a JSON object or
 * an XML element, then hands them to list and segment views. Both constructors first settle
 * primaryColor, secondaryColor, titleColor and the styles, and only then call createListResources,
 * which reads innerStyle and secondaryColor. The segment and section-header getters build their
 * drawables on first call and cache them, decoding resources through the stored context, which
 * only the two parameterized constructors set. tintColor, addColors and setAlpha derive faded
 * variants of the primary and secondary colors.
 */
package meridian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import meridian.MeridianSDKTheme;
import meridian.lib.R;
import meridian.util.Dev;
import meridian.util.Fs;
import meridian.util.Json;
import meridian.util.Xml;
import meridian.view.Tinting;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Theme holds the colors, styles and images of an app theme.
 */
public class Theme implements MeridianSDKTheme {
    public enum Style {
        LIGHT,
        DARK
    }
    /**
     * Set only by the JSON constructor; equals compares themes through it.
     */
    public JSONObject themeJSON;
    public int primaryColor = 0;
    public int secondaryColor;
    /**
     * Filled from the XML form's color elements by key attribute; a repeated key keeps the last
     * value.
     */
    final Map<String, Integer> colors = new HashMap<String, Integer>();
    /**
     * Maps an image key to a resource path, resolved to a file by getImageFile.
     */
    final Map<String, String> images = new HashMap<String, String>();
    public Style outerStyle, innerStyle;
    private Context context;
    public String logoURLString;
    public int titleColor;

    public Theme() {
    }
    public Theme(Context context, JSONObject theme) throws JSONException {

        this.context = context;

        themeJSON = theme;

        // Both keys are parsed unconditionally, so the JSON must hold colors that Color.parseColor
        // accepts.
        primaryColor = Color.parseColor(theme.optString("primary_color"));
        secondaryColor = Color.parseColor(theme.optString("secondary_color"));
        String titleColorString = theme.optString("title_color");
        // optString gives an empty string when title_color is missing, which falls back to white.
        if (titleColorString.length()>0) {
            titleColor = Color.parseColor(theme.optString("title_color"));
        } else {
            titleColor = Color.WHITE;
        }

        // The integer sum is divided by 3 before the float division, so the mean is truncated. For
        // 0xFFC0C0C0 the mean is 192 and 192/255 is about 0.75, above 0.65, so LIGHT. Only a color
        // that parses to 0, transparent black, falls through to outer_style.
        if (primaryColor != 0) {
            // If a primary Color is defined, base it on the average of the red, green, and blue,
            // and if that exceeds 65%, we'll set outerStyle to LIGHT
            outerStyle = ((Color.red(primaryColor) + Color.green(primaryColor) + Color.blue(primaryColor)) / 3 / 255.0f > 0.65) ? Style.LIGHT : Style.DARK;
        } else {

            // A primary color is not defined...
            if (theme.optString("outer_style").equals("dark")) {
                outerStyle = Style.DARK;
            } else {
                outerStyle = Style.LIGHT;
            }

        }

        // Any value other than "dark", including a missing key, gives LIGHT.
        if (theme.optString("inner_style").equals("dark")) {
            innerStyle = Style.DARK;
        } else {
            innerStyle = Style.LIGHT;
        }

        logoURLString = theme.optString("logo_url");

        // Must run after innerStyle and secondaryColor are set, since it reads both.
        createListResources(context);

    }

    public Theme(Context context, Element structure) {

        this.context = context;

        // Only color and image children are used; elements with other names are skipped.
        for (Element prop : Xml.children(structure)) {
            if (prop.getNodeName().equals("color")) {
                colors.put(prop.getAttribute("key"), Color.parseColor(prop.getAttribute("value")));
            } else if (prop.getNodeName().equals("image")) {
                images.put(prop.getAttribute("key"), prop.getAttribute("path"));
            }
        }

        // Falls back from primary to header_background_tint to gray, so primaryColor is 0 here
        // only if a key parsed to transparent black; outerStyle then stays null.
        if (colors.containsKey("primary")) {
            primaryColor = colors.get("primary");
        } else if (colors.containsKey("header_background_tint")) {
            primaryColor = colors.get("header_background_tint");
        } else {
            primaryColor = Color.GRAY;
        }

        if (primaryColor != 0) {
            // If a primary Color is defined, base it on the average of the red, green, and blue,
            // and if that exceeds 65%, we'll set outerStyle to LIGHT
            outerStyle = ((Color.red(primaryColor) + Color.green(primaryColor) + Color.blue(primaryColor)) / 3 / 255.0f > 0.65) ? Style.LIGHT : Style.DARK;
        }


        // innerStyle is never set in this constructor, so it stays null and createListResources
        // and isDark treat the theme as light.
        if (colors.containsKey("secondary")) {
            secondaryColor = colors.get("secondary");
        } else {
            secondaryColor = primaryColor;
        }

        if (colors.containsKey("titles")) {
            titleColor = colors.get("titles");
        } else if (colors.containsKey("header_title")) {
            titleColor = colors.get("header_title");
        } else {
            titleColor = Color.WHITE;
        }

        createListResources(context);

    }

    /**
     * Builds the eager list resources, choosing each paint's setup by the dark or light inner
     * style.
     */
    private void createListResources(Context context) {
        boolean dark = innerStyle == Style.DARK;
        int overlay;
        listBackgroundPaint = new Paint();
        if (dark) {
            listBackgroundPaint.setColor(secondaryColor);
            // Dark lists paint in the secondary color under a black overlay at alpha 153, about 60
            // percent; light lists paint white under the secondary color at alpha 13, about 5
            // percent.
            overlay = Color.argb(153, 0, 0, 0);
            listBackgroundPaint.setColorFilter(new PorterDuffColorFilter(overlay, PorterDuff.Mode.SRC_ATOP));
        } else {
            listBackgroundPaint.setColor(Color.WHITE);
            overlay = Color.argb(13, Color.red(secondaryColor), Color.green(secondaryColor), Color.blue(secondaryColor));
            listBackgroundPaint.setColorFilter(new PorterDuffColorFilter(overlay, PorterDuff.Mode.SRC_ATOP));
        }
        // The selected-row bitmap is tinted once here and shared through listSelectedBackground.
        Bitmap selectedCell = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_list_item_selected);
        listSelectedBackground = Tinting.tint(selectedCell, secondaryColor);

        listDisclosurePaint = new Paint();
        listSelectedDisclosurePaint = new Paint();

        // Unselected disclosure marks are white on dark lists and the secondary color on light
        // ones; selected marks are always white.
        if (dark) {
            listDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        } else {
            listDisclosurePaint.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP));
        }
        listSelectedDisclosurePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));

    }

    /**
     * The nine-patch chunk is read from the decoded resource and passed with the tinted bitmap, so
     * the stretch regions carry over; padding is an empty Rect.
     */
    private Drawable tintedSegment(int res) {
        Bitmap untinted = BitmapFactory.decodeResource(context.getResources(), res);
        byte[] chunk = untinted.getNinePatchChunk();
        Bitmap tinted = Tinting.tint(untinted, secondaryColor);
        return new NinePatchDrawable(context.getResources(), tinted,
                chunk, new Rect(), null);
    }

    /**
     * Each stays null until its getter first runs, then the same instance is returned on later
     * calls.
     */
    private Drawable leftSegment, leftSegmentSelected, rightSegment, rightSegmentSelected, centerSegment,
            centerSegmentSelected;

    public Drawable getLeftSegment() {
        if (leftSegment == null) {
            leftSegment = tintedSegment(R.drawable.mr_segment_left);
        }
        return leftSegment;
    }

    public Drawable getLeftSegmentSelected() {
        if (leftSegmentSelected == null) {
            leftSegmentSelected = tintedSegment(R.drawable.mr_segment_left_selected);
        }
        return leftSegmentSelected;
    }

    public Drawable getRightSegment() {
        if (rightSegment == null) {
            rightSegment = tintedSegment(R.drawable.mr_segment_right);
        }
        return rightSegment;
    }

    public Drawable getRightSegmentSelected() {
        if (rightSegmentSelected == null) {
            rightSegmentSelected = tintedSegment(R.drawable.mr_segment_right_selected);
        }
        return rightSegmentSelected;
    }

    public Drawable getCenterSegment() {
        if (centerSegment == null) {
            centerSegment = tintedSegment(R.drawable.mr_segment_center);
        }
        return centerSegment;
    }

    public Drawable getCenterSegmentSelected() {
        if (centerSegmentSelected == null) {
            centerSegmentSelected = tintedSegment(R.drawable.mr_segment_center_selected);
        }
        return centerSegmentSelected;
    }

    private Drawable listSectionHeader;

    public Drawable getListSectionHeaderImage() {
        if (listSectionHeader == null) {
            // Tinted with the secondary color and tiled in both directions so it fills any header
            // size.
            Bitmap untinted = BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_list_header);
            Bitmap tinted = Tinting.tint(untinted, secondaryColor);
            listSectionHeader = new BitmapDrawable(context.getResources(), tinted);
            ((BitmapDrawable) listSectionHeader).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return listSectionHeader;
    }

    private Paint listSectionHeaderPaint;

    public Paint getListSectionHeaderPaint() {
        if (listSectionHeaderPaint == null) {
            listSectionHeaderPaint = new Paint();
            listSectionHeaderPaint.setStyle(Paint.Style.FILL);
            // 15 is scaled by Dev.DENSITY to get pixels.
            listSectionHeaderPaint.setTextSize(15 * Dev.DENSITY);
            listSectionHeaderPaint.setTypeface(Typeface.DEFAULT_BOLD);
            listSectionHeaderPaint.setColor(Color.WHITE);
            // A one-pixel blur shadow offset one pixel down, in black at alpha 127.
            listSectionHeaderPaint.setShadowLayer(1, 0, 1, Color.argb(127, 0, 0, 0));
        }
        return listSectionHeaderPaint;
    }

    public Paint listBackgroundPaint, listDisclosurePaint, listSelectedDisclosurePaint;

    public Bitmap listSelectedBackground;

    public boolean isDark() {
        return innerStyle == Style.DARK;
    }

    private File getImageFile(String key) {
        File file = null;
        String path = images.get(key);

        if (path != null) {
            App app = App.getCurrent();
            file = app.getResourceFile(path);

            if (Dev.DENSITY > 1.0f) {
                File dir = file.getParentFile();
                String name = Fs.getNameWithoutExtension(file);
                String ext = Fs.getExtension(file);
                File highDensityFile = new File(dir, name + "@2x" + ext);
                if (highDensityFile.exists()) {
                    file = highDensityFile;
                }
            }
        }

        return file;
    }

    public File getLogo() {
        return getImageFile("logo");
    }

    /**
     * Builds a new bitmap on each call with no cache: it fills with the secondary color, draws the
     * style's texture on top, and tiles the result.
     */
    public Drawable getPageTexture() {
        int textureId;
        if (innerStyle == Style.DARK) {
            textureId = R.drawable.mr_page_texture_dark;
        } else {
            textureId = R.drawable.mr_page_texture_light;
        }
        // Resources come from App.getCurrent().context here, not the stored context.
        BitmapDrawable texture = (BitmapDrawable) App.getCurrent().context.getResources().getDrawable(textureId);
        Bitmap b = Bitmap.createBitmap(
                texture.getIntrinsicWidth(),
                texture.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(secondaryColor);
        canvas.drawBitmap(texture.getBitmap(), 0, 0, null);
        BitmapDrawable blended = new BitmapDrawable(App.getCurrent().context.getResources(), b);
        blended.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return blended;
    }

    @Override
    public boolean equals(Object o) {
        // Only an exact Theme class is compared by JSON, not subclasses; other objects, or a
        // JSONException, fall back to identity.
        if (o != null && o.getClass().equals(Theme.class)) {
            try {
                return Json.equal(themeJSON, ((Theme) o).themeJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return super.equals(o);
    }

    @Override
    public int getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public int getPrimaryColorTinted() {
        return tintColor(primaryColor);
    }

    @Override
    public int getSecondaryColor() {
        return secondaryColor;
    }

    @Override
    public int getSecondaryColorTinted() {
        return tintColor(secondaryColor);
    }

    /**
     * Dark themes set the color's alpha to 178, about 70 percent, over 0xff1a1a1a. Light themes
     * use 255 * 1 / 5 = 51 over 0xfff5f5f5. For light red 0xFFFF0000 this gives red 51 + 196 =
     * 247, and 196 for green and blue, so 0xFFF7C4C4.
     */
    public int tintColor(int color) {
        // Dark themes blend the color over a near-black base, light themes over a near-white base
        return isDark() ?
                addColors(setAlpha(color, 178), 0xff1a1a1a) :
                addColors(setAlpha(color, 255 * 1 / 5), 0xfff5f5f5);
    }

    /**
     * Adds two colors. Used for tinting.
     *
     * @param dst dst is color to tint.
     * @param src src is tint color, including transparency.
     * @return Composite color.
     */
    public static int addColors(int dst, int src) {
        // composites dst over src, channel by channel

        float da = ((dst >>> 24) / 255.f), sa = ((src >>> 24) / 255.f);
        // Output alpha is the source-over formula. With an opaque src it is always 1, so channels
        // are a weighted mix.
        float oa = da + (1 - da) * sa;

        int[] out = new int[4];
        // Truncated to int. If both alphas are 0, oa is 0 and each channel divides 0 by 0, which
        // casts to 0.
        out[3] = (int) (oa * 255);
        // The shift is 16, 8 and 0 for i = 0, 1 and 2, taking red, green and blue into out[0..2];
        // alpha sits in out[3].
        for (int i = 0; i < 3; i++)
            out[i] = (int) (((((dst >> (16 - i * 8)) & 255) * da +
                    ((src >> (16 - i * 8)) & 255) * sa * (1 - da)) / oa));
        return Color.argb(out[3], out[0], out[1], out[2]);
    }

    /**
     * Keeps the RGB bits and puts only the low 8 bits of alpha8bit in the top byte, so 256 becomes
     * alpha 0.
     */
    public static int setAlpha(int color, int alpha8bit) {
        return ((color & 0x00FFFFFF) |
                ((alpha8bit << 24) & 0xFF000000));
    }
}
