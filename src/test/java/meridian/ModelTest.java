/*
 * Robolectric tests of model and utility code: Theme built from JSON or a legacy theme.xml,
 * PathGroup bounds, per-level paints and serialization, ImageCache and the URI image views loading
 * from the test server, and the MeridianUri builders. The field seen collects Paints from the
 * recording canvas rec and bitmaps or failed URIs from listener l, and the checks count and
 * inspect its entries. Rendered colours are sampled with px and compared per channel with near.
 */
package meridian;

import static java.util.Arrays.asList;
import static meridian.TestSupport.waitFor;
import static meridian.server.MeridianUri.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;

import java.io.*;
import java.util.*;

import meridian.model.*;
import meridian.model.Theme.Style;
import meridian.util.*;
import meridian.util.svgparse.*;
import meridian.view.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final List<Object> seen = new ArrayList<>();
    /**
     * Has no backing bitmap, and drawPath only records the paint, so PathGroup drawing is observed
     * without rendering.
     */
    private final Canvas rec = new Canvas() {
        @Override public void drawPath(Path p, Paint q) { seen.add(q); }
    };
    private final ImageCache.Listener l = new ImageCache.Listener() {
        @Override public void imageLoaded(Bitmap b) { seen.add(b); }
        @Override public void imageLoadFailed(Uri u) { seen.add(u); }
    };

    /**
     * extra is spliced in before the closing brace, so it must start with a comma, and it can add
     * keys or repeat primary_color.
     */
    private Theme json(String extra) throws Exception {
        return new Theme(c, new JSONObject("{\"primary_color\":\"blue\",\"secondary_color\":\"#F2A900\"" + extra + "}"));
    }

    /**
     * Rewrites theme.xml on each call, then loads the App for id 104 from that directory so its
     * theme is read from the file.
     */
    private Theme legacy(File dir, String body) throws Exception {
        java.nio.file.Files.write(new File(dir, "theme.xml").toPath(), ("<theme>" + body + "</theme>").getBytes());
        App.setCurrent(new App(new AppInfo("104", "H"), dir, c));
        return App.getCurrent().theme;
    }

    private void appContext() {
        App.setCurrent(null);
        App.getCurrent().context = c;
    }

    /**
     * A Paint is painted over the whole 8x8 bitmap and a Drawable is bounded to it; pixel (2,2) is
     * sampled away from the edges.
     */
    private static int px(Object o) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        if (o instanceof Paint) {
            new Canvas(b).drawPaint((Paint) o);
        } else {
            ((Drawable) o).setBounds(0, 0, 8, 8);
            ((Drawable) o).draw(new Canvas(b));
        }
        return b.getPixel(2, 2);
    }

    /**
     * Takes expected/actual pairs: i/8 picks the pair and i%4 the byte, so each pair gets eight
     * passes that check its four ARGB bytes twice, each allowed to differ by 1. For near(a, b), i
     * runs 0 to 7 and the shifts are 0, 8, 16, 24, 0, 8, 16, 24.
     */
    private static void near(int... p) {
        for (int i = 0; i < p.length * 4; i++) {
            assertEquals(p[i / 8 * 2] >>> i % 4 * 8 & 255, p[i / 8 * 2 + 1] >>> i % 4 * 8 & 255, 1);
        }
    }

    @Test
    public void themeFromJson() throws Exception {
        Theme t = json(""), d = json(",\"primary_color\":\"#F0F0F0\",\"title_color\":\"black\",\"inner_style\":\"dark\"");
        // -1 is opaque white. addColors(0x80ff0000, 0x800000ff) gives alpha 0xbf (128 + 128 *
        // 127/255) and red 0xaa over blue 0x54, so the first colour is laid over the second.
        // setAlpha with 0x1ff still yields alpha 0xff.
        assertEquals(asList(-1, Style.DARK, Style.LIGHT, Color.BLACK, Style.LIGHT, Style.DARK, 0xfff4e5c4, 0xffafafaf, 0xbfaa0054,
                0xff345678), asList(t.titleColor, t.outerStyle, t.innerStyle, d.titleColor, d.outerStyle, d.innerStyle,
                t.getSecondaryColorTinted(), d.getPrimaryColorTinted(), Theme.addColors(0x80ff0000, 0x800000ff), Theme.setAlpha(0x12345678, 0x1ff)));
        appContext();
        int n = 0xff2d1f00, s = 0xff795400;
        near(0xfffefbf2, px(t.listBackgroundPaint), 0xff614400, px(d.listBackgroundPaint), 0xfff0e1bc, px(t.getPageTexture()),
                0xff4c3c18, px(d.getPageTexture()), 0xfff2a900, px(t.listDisclosurePaint), -1, px(d.listDisclosurePaint),
                0xfff3aa01, t.listSelectedBackground.getPixel(2, 2), 0xfff5b92d, px(t.getListSectionHeaderImage()),
                n, px(t.getLeftSegment()), n, px(t.getRightSegment()), s, px(t.getCenterSegmentSelected()), s, px(t.getRightSegmentSelected()));
        assertEquals(t, json(""));
        assertNotEquals(t, d);
    }

    @Test
    public void themeFromXmlAndLegacyLogo() throws Exception {
        File dir = App.getAppPath("104", c);
        dir.mkdirs();
        // Only the @2x file exists on disk, and the expected logo depends on density: the @2x file
        // above density 1, otherwise the plain path.
        new File(dir, "logo@2x.png").createNewFile();
        Theme all = legacy(dir, "<image key='logo' path='logo.png'/><color key='header_background_tint' value='red'/><color key='primary' value='white'/>"
                + "<color key='secondary' value='blue'/><color key='header_title' value='red'/><color key='titles' value='black'/>");
        assertEquals(new File(dir, Dev.DENSITY > 1 ? "logo@2x.png" : "logo.png"), all.getLogo());
        Theme alt = legacy(dir, "<color key='header_background_tint' value='red'/><color key='header_title' value='blue'/>"), none = legacy(dir, "");
        // With header_background_tint and no primary or secondary, both fall back to the tint
        // (red) and the outer style is dark. With no keys at all they are gray and the title is
        // white.
        assertEquals(asList(-1, Color.BLUE, Color.BLACK, Style.LIGHT, Color.RED, Color.RED, Color.BLUE, Style.DARK, Color.GRAY, Color.GRAY, -1),
                asList(all.primaryColor, all.secondaryColor, all.titleColor, all.outerStyle, alt.primaryColor, alt.secondaryColor,
                        alt.titleColor, alt.outerStyle, none.primaryColor, none.secondaryColor, none.titleColor));
    }

    /**
     * Two closed quad-and-cubic paths, the second shifted 20 right and 5 up: the first spans x
     * 10..20, y 10..20 and the second x 30..40, y 5..15, giving bounds (10, 5, 40, 20).
     */
    private PathGroup group(String name) {
        PathGroup g = new PathGroup();
        g.basePaint.setColor(0x80112233);
        g.basePaint.setStrokeWidth(2);
        g.basePaint.bitmapShaderHack = "mr_page_texture_light";
        for (int i = 0; i < 2; i++) {
            SerializablePath p = new SerializablePath();
            p.moveTo(10 + 20 * i, 10 - 5 * i);
            p.quadTo(20 + 20 * i, 10 - 5 * i, 20 + 20 * i, 20 - 5 * i);
            p.cubicTo(10 + 20 * i, 20 - 5 * i, 15 + 20 * i, 15 - 5 * i, 10 + 20 * i, 10 - 5 * i);
            p.close();
            g.addPath(p);
        }
        g.setName(name);
        return g;
    }

    /**
     * Returns the number of drawPath calls, then the first paint's style, whether it has a shader,
     * its alpha and its stroke width; "0" means nothing was drawn.
     */
    private String drawn(PathGroup g, float r, int level, float scale) {
        seen.clear();
        g.drawRect(new RectF(r, r, r + 20, r + 20), level, scale, rec);
        Paint p = seen.isEmpty() ? null : (Paint) seen.get(0);
        return seen.size() + (p == null ? "" : " " + p.getStyle() + " " + (p.getShader() != null) + " " + p.getAlpha() + " " + p.getStrokeWidth());
    }

    private static byte[] bytes(Object o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new ObjectOutputStream(b).writeObject(o);
        return b.toByteArray();
    }

    @Test
    public void pathGroupBoundsPaintsAndSerialization() throws Exception {
        appContext();
        PathGroup g = group("streets");
        assertEquals("RectF(10.0, 5.0, 40.0, 20.0)", g.bounds.toString());
        // A rect at 12..32 overlaps the bounds and draws both paths; one at 50..70 misses them and
        // draws none.
        assertEquals(asList("2", "0"), asList(drawn(g, 12, 0, 1).substring(0, 1), drawn(g, 50, 0, 1)));
        // Each case is a name, a level or scale, then the expected paint. substring(1) drops the
        // leading count, so secondaryoutline_a 1 passes only when nothing is drawn ("0" leaves
        // ""). The fractional 0.5 means level 0 at scale 0.5, where exterior-walls strokes at 4.0,
        // twice the base width.
        String[] cases = {"floor 0 FILL true 255 2.0", "base_1 2 FILL false 255 2.0", "concessions 1 FILL false 255 2.0",
                "outline_a 6 STROKE false 255 2.0", "streets 0 FILL true 128 2.0", "interior-walls 0 STROKE true 128 2.0",
                "secondaryoutline_a 1", "exterior-walls 0.5 STROKE true 128 4.0"};
        for (String k : cases) {
            String[] p = k.split(" ", 3);
            float f = Float.parseFloat(p[1]);
            assertEquals(k, p[0] + " " + p[1] + drawn(group(p[0]), 0, (int) f, f == (int) f ? 1 : f).substring(1));
        }
        g = group("floor");
        g.hidden = true;
        g.parentIndex = 3;
        g.basePaint.setStyle(Paint.Style.STROKE);
        g.basePaint.shadowStore = new float[] {1, 2, 3};
        g.basePaint.shadowStoreColor = 0x123;
        // The round trip must give an identical byte stream, so the extra fields set above survive
        // serialization.
        PathGroup copy = (PathGroup) new ObjectInputStream(new ByteArrayInputStream(bytes(g))).readObject();
        assertArrayEquals(bytes(g), bytes(copy));
        assertArrayEquals(g.paths.get(1).approximate(1), copy.paths.get(1).approximate(1), 0);
        assertEquals("1 FILL true 255 2.0", drawn(copy, 0, 0, 1));
        g.setName("streets");
        g.basePaint.shadowStoreColor = 0x123456;
        // A shadow colour stored without alpha comes back opaque: 0x123456 becomes 0xff123456.
        assertEquals(0xff123456, g.getPaintLevelForLevel(0, 0.5f).getShadowLayerColor());
    }

    private Uri img(String name) throws Exception {
        return Uri.parse(TestSupport.server().getBaseUrl() + "/images/" + name);
    }

    /**
     * Waits for at least n callbacks, then sleeps so that any late extra callback can arrive, and
     * requires exactly n.
     */
    private void settle(int n) throws Exception {
        waitFor(() -> seen.size() >= n);
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(n, seen.size());
    }

    @Test
    public void imageCacheLoadsOnceKeepsFailsAndCancels() throws Exception {
        ImageCache cache = new ImageCache();
        Uri u = img("logo.png=s20-c"), bad = img("none.png"), v = img("logo.png");
        // Two requests for u give one callback, bad gives a failure, and the cancelled v gives
        // none, two in all; asking for v again adds the third.
        cache.loadImageForUri(u, l);
        cache.loadImageForUri(u, l);
        cache.loadImageForUri(bad, l);
        cache.loadImageForUri(v, l);
        cache.cancelLoadForUri(v);
        settle(2);
        assertTrue(seen.contains(bad) && seen.contains(cache.cachedImageForUri(u)));
        cache.loadImageForUri(v, l);
        settle(3);
    }

    @Test
    public void uriImageViewsLoadRetryAndIgnoreOtherSchemes() throws Exception {
        Uri u = img("logo.png"), bad = img("none.png"), res = Uri.parse("android.resource://org.melmetro.myguide/" + meridian.lib.R.drawable.splash);
        UriImageView v = new UriImageView(c);
        v.setImageURI(u);
        waitFor(() -> v.getDrawable() != null);
        Drawable d = v.getDrawable();
        v.setImageURI(u);
        assertSame(d, v.getDrawable());
        v.setImageURI(bad);
        waitFor(v::loadDidFail);
        v.setImageDrawable(d);
        // Once bad is known to fail, setting it again clears the drawable immediately, without
        // waiting.
        v.setImageURI(bad);
        assertNull(v.getDrawable());
        v.setImageURI(res);
        assertEquals(0xff28466e, px(v.getDrawable()));

        UriImageButton b = new UriImageButton(c, img("gallery.png"));
        waitFor(() -> b.getBackground() != null);
        for (UriImageButton x : new UriImageButton[] {b, new UriImageButton(c, img("gallery.png"))}) {
            x.getBackground().setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
            near(0xff75231a, px(x.getBackground().getCurrent()));
        }
        d = b.getBackground();
        b.setImageURI(res);
        b.setImageURI(img("gallery.png"));
        assertSame(d, b.getBackground());
        // The paused executor holds every image task until runAll, so each view gets two queued
        // loads, and the widths checked afterwards show which load each view kept.
        PausedExecutorService background = new PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background);
        v.setImageURI(img("sculpture.png=s7"));
        v.setImageURI(u);
        b.setImageURI(img("sculpture.png=s9"));
        b.setImageURI(img("gallery.png"));
        background.runAll();
        waitFor(() -> true);
        assertEquals(32, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) b.getBackground().getCurrent()).getBitmap().getWidth());
    }

    @Test
    public void meridianUris() {
        // The URIs are built first with no current App, and appContext() supplies one before
        // GAEImageUri("u", 0). create and createURL add app_level=6 after & or ?, a null image URL
        // stays "null", 1500 with the crop flag is capped to s1000-c, and size 0 becomes s470.
        App.setCurrent(null);
        String s = create("list?id=1") + " " + createURL("apps/all") + " " + templateURL("a.html") + " " + GAEImageUri(null, 5) + " "
                + GAEImageUri("u", 50) + " " + GAEImageUri("u", 1500, true);
        appContext();
        assertEquals(String.format("%1$s/api/list?id=1&app_level=6 %1$s/api/apps/all?app_level=6 %1$s/media/templates/a.html"
                + " null u=s50 u=s1000-c u=s470", "https://" + getMeridianServer()), s + " " + GAEImageUri("u", 0));
    }
}
