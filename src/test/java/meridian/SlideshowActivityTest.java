/*
 * Robolectric tests of SlideshowActivity that start it over images served by the local API server,
 * wait for each download, and check image fit, captions, arrow buttons, loading and error
 * overlays, tap-toggled controls and zoom buttons. Each test calls start first, which stores the
 * activity and its MapView in the fields the helpers read. bitmap reads the map's private image by
 * reflection, so null means nothing is shown yet, and shown and fitted build on that.
 */
package meridian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.activity.SlideshowActivity;
import meridian.lib.R;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.Image;
import meridian.model.MapInfo;
import meridian.util.Dev;
import meridian.view.InfoView;
import meridian.view.LoadingView;
import meridian.view.MapView;
import meridian.view.MapViewListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
    private SlideshowActivity a;
    private MapView map;

    /**
     * urlCaption alternates file name and caption, so an odd count makes urlCaption[k + 1] throw;
     * at is the index of the first image shown, passed to createIntent.
     */
    private void start(int at, String... urlCaption) throws Exception {
        // server() also points the app at this server's port and clears the current App, so it
        // must run before App.setCurrent below.
        String base = TestSupport.server().getBaseUrl() + "/images/";
        App app = new App(new AppInfo("102", "City Art Museum"), new JSONObject(
                "{\"theme\":{\"primary_color\":\"#336699\",\"secondary_color\":\"#224466\"},\"tabs\":[]}"),
                RuntimeEnvironment.getApplication());
        App.setCurrent(app);
        ArrayList<Image> images = new ArrayList<>();
        for (int k = 0; k < urlCaption.length; k += 2) images.add(new Image(base + urlCaption[k], urlCaption[k + 1]));
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the helpers look them up.
        a = Robolectric.buildActivity(SlideshowActivity.class, SlideshowActivity.createIntent(app, images, at)).setup().get();
        map = (MapView) a.findViewById(R.id.mr_mapView);
    }

    private Bitmap bitmap() {
        // Null while an image loads and after a failed download; the tests use null as the sign
        // that no image is on the map.
        return ((MapInfo) ReflectionHelpers.getField(map, "map")).getBitmap();
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    /**
     * Matches on the exact class, so subclasses of c are not found; null means that overlay is not
     * a direct child of mr_layout.
     */
    private <T> T child(Class<T> c) {
        ViewGroup g = (ViewGroup) v(R.id.mr_layout);
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getClass() == c) return c.cast(g.getChildAt(i));
        return null;
    }

    private void shown() throws Exception {
        // waitFor idles the main looper until the bitmap arrives; by then the loading overlay must
        // be gone.
        TestSupport.waitFor(() -> bitmap() != null);
        assertNull(child(LoadingView.class));
    }

    /**
     * Checks the image is scaled to fit and centred. Example: a 400x200 bitmap in a 480x800 map
     * gives scale min(1.2, 4) = 1.2, so the mapped rect is 480x240 centred at (240, 400).
     */
    private RectF fitted() {
        Bitmap b = bitmap();
        RectF r = new RectF(0, 0, b.getWidth(), b.getHeight());
        // mapRect turns the bitmap bounds into view coordinates through the map's current matrix.
        map.getMapMatrix().mapRect(r);
        float w = map.getWidth(), h = map.getHeight();
        assertEquals(Math.min(w / b.getWidth(), h / b.getHeight()), r.width() / b.getWidth(), 1e-3);
        assertEquals(w / 2, r.centerX(), 0.5);
        assertEquals(h / 2, r.centerY(), 0.5);
        return r;
    }

    private void see(int id, int visibility) {
        assertEquals(visibility, v(id).getVisibility());
    }

    private void caption(String text) {
        // An empty caption must hide the view with GONE, not show blank text.
        see(R.id.mr_caption, text.isEmpty() ? View.GONE : View.VISIBLE);
        assertEquals(text, ((TextView) v(R.id.mr_caption)).getText().toString());
    }

    @Test
    public void showsFittedImagesAndMovesBetweenThem() throws Exception {
        // Three images starting at index 0: a wide one captioned Hall, the tall sculpture with no
        // caption, and the wide file again as Hall 2.
        start(0, "gallery.png", "Hall", "sculpture.png", "", "gallery.png", "Hall 2");
        shown();
        assertTrue(bitmap().getWidth() > bitmap().getHeight());
        fitted();
        caption("Hall");
        see(R.id.mr_leftButton, View.GONE);
        List<Bitmap> got = new ArrayList<>();
        // The proxy takes the activity's place as map listener: it records each non-null bitmap
        // passed to onMapChanged and forwards every call to the activity, which must therefore
        // implement MapViewListener.
        map.setMapViewListener((MapViewListener) Proxy.newProxyInstance(MapViewListener.class.getClassLoader(),
                new Class<?>[] {MapViewListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onMapChanged") && ((MapInfo) args[0]).getBitmap() != null) got.add(((MapInfo) args[0]).getBitmap());
                    return m.invoke(a, args);
                }));
        // Moving right drops the current bitmap at once and shows the loading overlay with its
        // large progress bar.
        v(R.id.mr_rightButton).performClick();
        assertNull(bitmap());
        assertEquals(View.VISIBLE, child(LoadingView.class).findViewById(R.id.mr_progressLarge).getVisibility());
        caption("");
        see(R.id.mr_leftButton, View.VISIBLE);
        see(R.id.mr_rightButton, View.VISIBLE);
        // Clicks again while the second image is still loading.
        v(R.id.mr_rightButton).performClick();
        caption("Hall 2");
        see(R.id.mr_rightButton, View.GONE);
        shown();
        assertTrue(bitmap().getWidth() > bitmap().getHeight());
        // Exactly one non-null bitmap reached onMapChanged after the listener was set, the third
        // image's, so the skipped second download was never shown.
        assertEquals(Arrays.asList(bitmap()), got);
        v(R.id.mr_leftButton).performClick();
        shown();
        assertTrue(bitmap().getWidth() < bitmap().getHeight());
        fitted();
        caption("");
    }

    /**
     * Sends a down and an up at the centre of mr_layout with zero event times, which the test
     * expects to act as one tap.
     */
    private void tap() {
        View l = v(R.id.mr_layout);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            l.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, l.getWidth() / 2f, l.getHeight() / 2f, 0));
    }

    @Test
    @Config(fontScale = 2)
    public void tapTogglesControlsAndZoomButtonsZoom() throws Exception {
        start(0, "gallery.png", "Hall");
        shown();
        RectF fit = fitted();
        ViewGroup zoom = (ViewGroup) map.getMapButtonsController().getZoomControls();
        // The first child of the buttons controller's container is an extra row that starts
        // hidden.
        ViewGroup extra = (ViewGroup) map.getMapButtonsController().getContainer().getChildAt(0);
        assertEquals(View.GONE, extra.getVisibility());
        assertEquals(Dev.sp(9), ((TextView) extra.getChildAt(2)).getTextSize(), 0.01);
        // Controls and zoom buttons start visible and each tap flips both: visible, gone, visible;
        // the third tap leaves them hidden.
        for (int vis : new int[] {View.VISIBLE, View.GONE, View.VISIBLE}) {
            see(R.id.mr_controls, vis);
            assertEquals(vis, zoom.getVisibility());
            tap();
        }
        // Child 3 of the zoom controls zooms in by 1.5 about the centre, and child 2 below zooms
        // back out to the fitted state.
        zoom.getChildAt(3).performClick();
        RectF r = new RectF(0, 0, bitmap().getWidth(), bitmap().getHeight());
        map.getMapMatrix().mapRect(r);
        // Example: a fitted width of 480 becomes 720 after one zoom-in, with centreX unchanged.
        assertEquals(fit.width() * 1.5f, r.width(), 0.01);
        assertEquals(fit.centerX(), r.centerX(), 0.01);
        zoom.getChildAt(2).performClick();
        fitted();
    }

    @Test
    public void failedDownloadLeavesMapBlankWithMessage() throws Exception {
        start(0, "missing.png", "Lost");
        // The server has no such image, so the wait is for the error InfoView rather than a
        // bitmap.
        TestSupport.waitFor(() -> child(InfoView.class) != null);
        assertNull(bitmap());
        assertNull(child(LoadingView.class));
        assertEquals(a.getString(R.string.mr_slide_show_not_loaded),
                ((TextView) child(InfoView.class).getChildAt(0)).getText().toString());
    }

    @Test
    public void emptyListShowsNothing() throws Exception {
        start(0);
        // There is nothing to wait for, so one idle of the main looper suffices before checking
        // that no image, overlay, caption or arrow appears.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.mr_leftButton, R.id.mr_rightButton, R.id.mr_caption}) see(id, View.GONE);
        assertNull(bitmap());
        assertNull(child(LoadingView.class));
        assertNull(child(InfoView.class));
    }
}
