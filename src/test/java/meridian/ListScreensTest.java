/*
 * Robolectric tests of the list screens against the test API server: the tabs and lists of
 * TabbedListActivity, flight status colours, the image rows and failure view of ListViewActivity,
 * and ListInfo parsing. app() installs a themed current App before each activity starts. Lists
 * load asynchronously, so tests poll with waitFor. Rows are drawn into rec, whose overrides fill
 * texts and drawn instead of rendering, and the assertions read those two fields.
 */
package meridian;

import static meridian.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;

import java.util.*;

import meridian.activity.*;
import meridian.layout.TabbedListLayout;
import meridian.model.*;
import meridian.view.InfoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {
    /**
     * Keyed by string, so a string drawn twice keeps only the colour of its last drawing.
     */
    private final Map<String, Integer> texts = new HashMap<>();
    /**
     * Holds, in call order, CharSequence text baselines, drawn bitmaps and clip heights; it is
     * read by index, so the image-row test clears it before each draw.
     */
    private final List<Object> drawn = new ArrayList<>();
    /**
     * The overrides don't call super, so these calls draw nothing; clipRect returns true so row
     * drawing carries on as if the clip were non-empty.
     */
    private final Canvas rec = new Canvas(Bitmap.createBitmap(320, 85, Bitmap.Config.ARGB_8888)) {
        @Override public void drawText(String s, float x, float y, Paint p) { texts.put(s, p.getColor()); }
        @Override public void drawText(CharSequence s, int st, int e, float x, float y, Paint p) { drawn.add(y); }
        @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { drawn.add(b); }
        @Override public boolean clipRect(RectF r) { drawn.add(r.height()); return true; }
    };
    private apistub.ApiServer server;

    /**
     * Keeps the server so a test can switch it to captive mode later; the App gets a theme with
     * primary and secondary colours and an empty tabs list.
     */
    private Context app(String id) throws Exception {
        server = TestSupport.server();
        Context c = RuntimeEnvironment.getApplication();
        App.setCurrent(new App(new AppInfo(id, "X"), new JSONObject(
                "{\"theme\":{\"primary_color\":\"#1F4E9C\",\"secondary_color\":\"#F2A900\"},\"tabs\":[]}"), c));
        return c;
    }

    private TabbedListActivity tabbed(String item) throws Exception {
        return Robolectric.buildActivity(TabbedListActivity.class,
                TabbedListActivity.createIntent(app("101"), new ListItem(new JSONObject(item)))).setup().get();
    }

    private ListViewActivity listPage(String page) throws Exception {
        app("102");
        return Robolectric.buildActivity(ListViewActivity.class,
                new Intent().putExtra("meridian.ListUrl", "list?id=102&page_id=" + page)).setup().get();
    }

    private static <T> T frag(FragmentActivity a, String field) {
        return ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(android.R.id.list), field);
    }

    private static ListView list(FragmentActivity a) { return frag(a, "listView"); }

    /**
     * Returns null rather than throwing while no adapter is set, so waitFor can keep polling
     * during loading.
     */
    private static String first(FragmentActivity a) {
        return list(a).getAdapter() == null ? null : ((ListItem) list(a).getAdapter().getItem(0)).name;
    }

    private static TabbedListLayout layout(TabbedListActivity a) {
        return ReflectionHelpers.getField(a, "layout");
    }

    /**
     * A fresh row (no convertView) is laid out 320 wide and h high before drawing, since a view
     * that was never laid out has zero size.
     */
    private void draw(FragmentActivity a, int i, int h) {
        View row = list(a).getAdapter().getView(i, null, list(a));
        row.layout(0, 0, 320, h);
        row.draw(rec);
    }

    /**
     * assertSame on the nine-patch inside the constant state checks that the tab's current
     * background shares the theme drawable's image rather than just looking alike.
     */
    private static void assertSeg(Drawable expected, View tab) {
        Drawable cur = ((StateListDrawable) tab.getBackground()).getCurrent();
        assertSame(ReflectionHelpers.getField(expected.getConstantState(), "mNinePatch"),
                ReflectionHelpers.getField(cur.getConstantState(), "mNinePatch"));
    }

    @Test
    public void tabsLoadTheirListsAndKeepThem() throws Exception {
        // Three tabs give left, centre and right segments, and the first starts selected.
        TabbedListActivity a = tabbed("{\"name\":\"Terminal 2\",\"tabs\":[{\"link\":\"list/5\"},{\"link\":\"gates\"},{\"link\":\"list/6\"}]}");
        Theme t = App.getCurrent().theme;
        ViewGroup bar = layout(a).getTabBar();
        assertEquals("Terminal 2", layout(a).getHeader().getTitleView().getText());
        assertSeg(t.getLeftSegmentSelected(), bar.getChildAt(0));
        assertSeg(t.getCenterSegment(), bar.getChildAt(1));
        assertSeg(t.getRightSegment(), bar.getChildAt(2));
        waitFor(() -> "News Stand".equals(first(a)));
        bar.getChildAt(2).performClick();
        assertSeg(t.getRightSegmentSelected(), bar.getChildAt(2));
        waitFor(() -> "Coffee Bar".equals(first(a)));
        // With the server captive, going back to tab 0 must show News Stand at once with no
        // waiting, so the first list has been kept, and the frame still has a single child.
        server.setCaptive(true);
        bar.getChildAt(0).performClick();
        assertEquals("News Stand", first(a));
        assertEquals(1, ((ViewGroup) frag(a, "frame")).getChildCount());
        // The middle tab's gates link leaves the list without an adapter.
        bar.getChildAt(1).performClick();
        assertNull(list(a).getAdapter());
    }

    @Test
    public void flightTabsColourStatuses() throws Exception {
        TabbedListActivity a = tabbed("{\"name\":\"Flights\",\"type\":\"flightstats\"}");
        waitFor(() -> "From Denver".equals(first(a)));
        layout(a).getTabBar().getChildAt(1).performClick();
        waitFor(() -> "To Los Angeles".equals(first(a)));
        for (int i = 0; i < 3; i++) {
            draw(a, i, 55);
        }
        // Each status string must be drawn in its own fixed colour: On Time, Delayed and Canceled,
        // in that order.
        assertEquals(Arrays.asList(0xff30963c, 0xffd99c1a, 0xffd94434),
                Arrays.asList(texts.get("On Time"), texts.get("Delayed"), texts.get("Canceled")));
        assertTrue(texts.containsKey("UA 321") && texts.containsKey("at Gate B6"));
    }

    @Test
    public void listActivityShowsFatListOrFailure() throws Exception {
        ListViewActivity a = listPage("1");
        waitFor(() -> "Gallery of Paintings".equals(first(a)));
        // Redraws row 1 until its first recorded call is a bitmap, meaning its image has arrived;
        // clearing first keeps the indexes tied to the latest draw.
        waitFor(() -> {
            drawn.clear();
            draw(a, 1, 85);
            return drawn.get(0) instanceof Bitmap;
        });
        // The image is 85 wide for an 85 high row.
        assertEquals(85, ((Bitmap) drawn.get(0)).getWidth());
        // The second recorded value must be three times the step between the fourth and third,
        // within one pixel.
        assertEquals(3 * ((Float) drawn.get(3) - (Float) drawn.get(2)), (Float) drawn.get(1), 1);
        View row = list(a).getAdapter().getView(1, null, list(a));
        row.layout(0, 0, 320, 85);
        // Reusing row 1 as convertView for item 0 must rebind its description layout to item 0's
        // text.
        list(a).getAdapter().getView(0, row, list(a));
        assertTrue(((android.text.Layout) ReflectionHelpers.getField(row, "descLayout")).getText().toString().contains("Oil paintings"));

        ListViewActivity b = listPage("9");
        ViewGroup f = frag(b, "frame");
        waitFor(() -> f.getChildAt(1) instanceof InfoView);
        TextView message = (TextView) ((ViewGroup) f.getChildAt(1)).getChildAt(0);
        assertEquals("The list could not be loaded.", message.getText());
        // The failure text's luminance must differ from the theme's window background by more than
        // 0.5.
        int window = b.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorBackground}).getColor(0, 0);
        assertTrue(Math.abs(Color.luminance(message.getCurrentTextColor()) - Color.luminance(window)) > 0.5);
    }

    @Test
    public void listInfoParsesStyles() throws Exception {
        // The bare 7 in items is skipped, so B is the second item; style matching ignores case
        // (Glass), an unknown style falls back to DEFAULT, and an item without image_url has a
        // null image URL.
        ListInfo l = new ListInfo(new JSONObject("{\"style\":\"Glass\",\"items\":[{\"name\":\"A\",\"image_url\":\"u\"},7,{\"name\":\"B\"}]}"));
        assertEquals(Arrays.asList(ListInfo.Style.GLASS, ListInfo.Style.DEFAULT, "u", "B", null), Arrays.asList(l.style,
                new ListInfo(new JSONObject("{\"style\":\"wavy\",\"items\":[]}")).style, l.items.get(0).getImageURL(),
                l.items.get(1).getTitle(), l.items.get(1).getImageURL()));
    }
}
