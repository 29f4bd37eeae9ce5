/*
 * Drives AppActivity through Robolectric against the stub ApiServer. The app is loaded by domain,
 * by id from the on-disk cache, or as a legacy package, and the tests then check tabs, header,
 * tint, deep links, error dialogs, back and search. Loading is asynchronous, so most steps poll
 * private state read by reflection: the appTabView field and the activity's APIHelper. shown()
 * waits until the tab view exists with the expected number of pages. The helpers at the end search
 * the view tree and collect visible text, reading list rows from the adapter as "-" plus the item
 * title.
 */
package meridian;

import static meridian.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import meridian.activity.SearchActivity;
import meridian.api.APIHelper;
import meridian.api.AppDownloader;
import meridian.app.AppActivity;
import meridian.app.AppTabView;
import meridian.app.RecentPlacesActivity;
import meridian.app.whitelabel;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.ListItem;
import meridian.view.HeaderView;
import meridian.view.ListItemView;
import meridian.view.UriImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melmetro.myguide.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * A minimal app JSON with one tab, written to the cache so the activity has something to show.
     * The tests expect the server's copy of app 101 to have two tabs, so the page count tells
     * which copy is on screen.
     */
    private static final String ONE_TAB = "{\"theme\":{\"primary_color\":\"#000000\",\"secondary_color\":\"#000000\"},\"tabs\":[{\"title\":\"Old\",\"link\":\"list/2\"}]}";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void reset() throws Exception {
        server = TestSupport.server();
        // APP_ID is static and would carry over between tests, so it is emptied before each test
        // to stop a whitelabel id from pinning the app.
        ReflectionHelpers.setStaticField(whitelabel.class, "APP_ID", "");
    }

    @Test
    public void loadsAppByDomainFromServer() throws Exception {
        // The id is empty and only the domain is set, so the activity has to learn the id ("101")
        // from the server. Afterwards the test checks that the domain mapping, the saved app.json
        // and the recent-places entry all record that id.
        AppInfo info = new AppInfo("", "Chicago Airport");
        info.domain = "airport.example";
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(ctx, info, null)).create();
        // Only create() has run at this point, so the loading text with the app's name is showing.
        assertTrue(texts(c.get().getWindow().getDecorView()).contains("Loading Chicago Airport…"));
        AppTabView v = shown(c.start().postCreate(null).resume().visible().get(), 2);
        assertEquals("101", App.getCurrent().info.id);
        assertEquals("101", App.getAppIdForDomain("airport.example", ctx));
        assertTrue(new File(App.getAppPath("101", ctx), "app.json").exists());
        HeaderView header = (HeaderView) v.getChildAt(0);
        // The header hides its title view and shows a logo image instead.
        assertEquals(View.GONE, header.getTitleView().getVisibility());
        UriImageView logo = find(header, UriImageView.class);
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        // Compares the second colour of the header's gradient with the value the server theme
        // should give.
        assertEquals(0xFF1F4E9C, tint(v));
        View page = v.getTabHost().getTabContentView().getChildAt(0);
        waitFor(() -> texts(page).contains("-Flights"));
        ListView list = find(page, ListView.class);
        assertTrue(list.getAdapter().getView(0, null, list) instanceof ListItemView);
        assertEquals("101", RecentPlacesActivity.getRecentPlaces(ctx).get(0).optString("id"));
        // Location updates are requested while the activity is resumed and removed once it is
        // paused and stopped.
        LocationManager lm = (LocationManager) ctx.getSystemService(Application.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        c.pause().stop();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void showsCachedAppThenRefreshesOnlyWhenChanged() throws Exception {
        // The cache holds one tab. answered() waits for the server check, and the page count stays
        // 1, so an unchanged app is not swapped in and no dialog appears.
        cache("101", ONE_TAB);
        AppActivity a = start(new AppInfo("101", "Old Name"), null);
        answered(a, 1);
        assertEquals("Old Name", title(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Setting the cached file's modification time far into the past makes the server copy
        // count as changed. The next start swaps in its two tabs and its name, then opens the link
        // exactly once.
        cache("101", ONE_TAB).setLastModified(1000);
        a = start(new AppInfo("101", "Old Name"), "myguide://fakedomain/list/5");
        shown(a, 2);
        assertEquals("Chicago Airport", App.getCurrent().info.name);
        assertEquals("list?id=101&page_id=5", shadowOf(a).getNextStartedActivity().getStringExtra("meridian.ListUrl"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // "{" cannot be parsed as JSON, so app 102 is shown only from the server's three-tab copy.
        cache("102", "{");
        shown(start(new AppInfo("102", "City Art Museum"), null), 3);
    }

    @Test
    public void loadsLegacyPackageThenFromDisk() throws Exception {
        // Legacy apps have isStandardUI false. The first run downloads the package, giving two
        // tabs and the same hidden title.
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(ctx, legacy(), null)).setup();
        AppTabView v = shown(c.get(), 2);
        assertEquals(0xFF006D77, tint(v));
        assertEquals(View.GONE, ((HeaderView) v.getChildAt(0)).getTitleView().getVisibility());
        c.pause().stop().destroy();
        // An appdata.json with one tab is written into the package directory, and the next start
        // shows it from disk without an error dialog.
        Files.writeString(new File(App.getAppPath("104", ctx), "appdata.json").toPath(), "{\"tabs\":[{\"title\":\"Old\",\"link\":\"list/2\"}]}");
        answered(start(legacy(), null), 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The AsyncTask executor is paused so the activity can be created and destroyed before its
        // background load runs. The view must stay null after the load finishes.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        c = Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(ctx, legacy(), null)).setup().pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view(c.get()));
    }

    @Test
    public void downloadErrorClosesOnlyWhenNothingShown() throws Exception {
        // Id 999 is unknown to the server. With nothing shown, the error dialog's positive button
        // finishes the activity.
        AppActivity a = start(new AppInfo("999", "Nowhere"), null);
        AlertDialog d = dialog(null);
        assertEquals(a.getString(R.string.app_download_error), shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // With an old cached copy on screen, the same error leaves the activity open showing that
        // copy's one page.
        cache("999", ONE_TAB).setLastModified(1000);
        a = start(new AppInfo("999", "Nowhere"), null);
        click(dialog(d), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, pages(view(a)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void captiveNetworkRetriesOnConnectAndCancelClosesOnlyWhenNothingShown() throws Exception {
        // The first load meets a captive portal. A connectivity broadcast sent after captive mode
        // is off makes the activity retry, and it shows the app.
        server.setCaptive(true);
        AppActivity a = start(new AppInfo("101", "Chicago Airport"), null);
        AlertDialog d = dialog(null);
        assertEquals(a.getString(R.string.captive_network_message), shadowOf(d).getMessage().toString());
        server.setCaptive(false);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shown(a, 2);
        server.setCaptive(true);
        // App 101 is now on disk, so cancelling the captive dialog keeps the activity open. App
        // 102 has not been loaded in this test, so cancelling there finishes it.
        a = start(new AppInfo("101", "Chicago Airport"), null);
        click(d = dialog(d), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a = start(new AppInfo("102", "City Art Museum"), null);
        click(dialog(d), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensLinkAfterFirstDisplay() throws Exception {
        // Each case is a link and the page id it should open. A link under fakedomain or under the
        // app's own domain opens that list page; a link with no path opens nothing.
        String[][] cases = {{"myguide://fakedomain/list/5", "5"}, {"myguide://airport.example/list/6", "6"}, {"myguide://fakedomain", null}};
        for (String[] k : cases) {
            AppActivity a = start(new AppInfo("101", "Chicago Airport"), k[0]);
            shown(a, 2);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(k[1] == null ? null : "list?id=101&page_id=" + k[1], i == null ? null : i.getStringExtra("meridian.ListUrl"));
        }
    }

    @Test
    public void backGoesToFirstTabThenLeaves() throws Exception {
        AppActivity a = start(new AppInfo("101", "Chicago Airport"), null);
        AppTabView v = shown(a, 2);
        v.getTabHost().setCurrentTab(1);
        // The first back moves to tab 0 and keeps the activity; the second back finishes it.
        a.onBackPressed();
        assertEquals(0, v.getTabHost().getCurrentTab());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchesCurrentApp() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(ctx, new AppInfo("101", "Chicago Airport"), null)).create();
        // Search is refused until the app is shown. Afterwards, a query for "terminal" lists a
        // Terminal 2 row and an empty query gives an empty adapter.
        assertFalse(c.get().onSearchRequested());
        shown(c.start().resume().get(), 2);
        assertTrue(c.get().onSearchRequested());
        for (String q : new String[] {"terminal", ""}) {
            SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q)).setup().get();
            ListView list = find(s.getWindow().getDecorView(), ListView.class);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(q.isEmpty(), !texts(list).contains("-Terminal 2"));
            assertEquals(q.isEmpty(), list.getAdapter().isEmpty());
        }
    }

    private static AppInfo legacy() {
        AppInfo info = new AppInfo("104", "Harbor Aquarium");
        info.isStandardUI = false;
        return info;
    }

    /**
     * Writes app.json under the app's directory, creating directories as needed. It returns the
     * file so the caller can back-date it.
     */
    private File cache(String id, String json) throws Exception {
        File stub = new File(App.getAppPath(id, ctx), "app.json");
        stub.getParentFile().mkdirs();
        Files.writeString(stub.toPath(), json);
        return stub;
    }

    /** Waits until the app shows and its server check has been answered. */
    private void answered(AppActivity a, int tabs) throws Exception {
        APIHelper api = ReflectionHelpers.getField(a, "api");
        // Waits for the view and for the app's server check, found by AppDownloader's query path,
        // to be no longer active, then checks the tab count.
        waitFor(() -> view(a) != null && !api.isActive(AppDownloader.getQuery(ctx, App.getCurrent().info)));
        assertEquals(tabs, pages(view(a)));
    }

    private AppActivity start(AppInfo info, String uri) {
        return Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(ctx, info, uri == null ? null : Uri.parse(uri))).setup().get();
    }

    private static AlertDialog dialog(AlertDialog old) throws Exception {
        // Waits for a dialog other than old (null the first time), so a dialog left from an
        // earlier step is not taken for the new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AppActivity a) {
        return ((HeaderView) view(a).getChildAt(0)).getTitleView().getText().toString();
    }

    private static int tint(AppTabView v) {
        // The header is child 0 of the tab view, and its gradient background's second colour is
        // the theme tint.
        return ((GradientDrawable) v.getChildAt(0).getBackground()).getColors()[1];
    }

    private static int pages(AppTabView v) {
        return v.getTabHost().getTabContentView().getChildCount();
    }

    private static AppTabView shown(AppActivity a, int tabs) throws Exception {
        waitFor(() -> view(a) != null && pages(view(a)) == tabs);
        return view(a);
    }

    private static AppTabView view(AppActivity a) {
        return ReflectionHelpers.getField(a, "appTabView");
    }

    /**
     * Depth-first search that includes v itself and returns the first view of the given type, or
     * null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden subtrees add nothing. A ListView with an adapter is read through the adapter, so
        // its rows count whether or not they exist as child views, and the "-" prefix tells rows
        // apart from plain labels.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++) out.add("-" + ((ListItem) ((ListView) v).getAdapter().getItem(i)).getTitle());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
