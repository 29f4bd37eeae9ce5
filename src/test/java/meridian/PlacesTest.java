/*
 * Robolectric tests of PlacesActivity and its tab activities for nearby, recent and all places,
 * run against the test API server with simulated GPS locations. Each tab activity is built on its
 * own with places as its parent, so the activities it starts are recorded on places and read by
 * clickLoads. Loading and failure states are read from the LoadingView or InfoView in mr_frame,
 * and rows are read as text1|text2.
 */
package meridian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import meridian.app.*;
import meridian.model.AppInfo;
import meridian.view.InfoView;
import meridian.view.LoadingView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melmetro.myguide.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private ActivityController<PlacesActivity> pc;
    private PlacesActivity places;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Sets the static last check time to none and the accuracy to the worst value, so
        // locations from earlier tests don't carry over through these statics.
        ReflectionHelpers.setStaticField(NearbyPlacesActivity.class, "lastCheck", 0L);
        ReflectionHelpers.setStaticField(NearbyPlacesActivity.class, "lastAccuracy", Float.MAX_VALUE);
        pc = Robolectric.buildActivity(PlacesActivity.class).setup();
        places = pc.get();
    }

    private <T extends ListActivity> T tab(Class<T> c) {
        T a = Robolectric.buildActivity(c).setup().get();
        shadowOf(a).setParent(places);
        return a;
    }

    private static String row(ListActivity a, int i) {
        View v = a.getListAdapter().getView(i, null, a.getListView());
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /**
     * Reports the first loading label or info message in the frame, or "" when neither is showing.
     */
    private static String shown(Activity a) {
        FrameLayout f = a.findViewById(R.id.mr_frame);
        for (int i = 0; i < f.getChildCount(); i++) {
            View v = f.getChildAt(i);
            if (v instanceof LoadingView) return ((LoadingView) v).getLabel().getText().toString();
            if (v instanceof InfoView) return ((TextView) ((InfoView) v).getChildAt(0)).getText().toString();
        }
        return "";
    }

    /**
     * The location carries the current time, and the main looper is idled afterwards, so location
     * listeners have run when this returns.
     */
    private static void fix(Activity a, double lat, double lng, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performItemClick passes position and id i with no view; the started intent must target
     * AppActivity, and its AppInfo id is returned.
     */
    private String clickLoads(ListActivity a, int i) {
        a.getListView().performItemClick(null, i, i);
        Intent started = shadowOf(places).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        return ((AppInfo) started.getSerializableExtra(AppActivity.APP_INFO)).id;
    }

    @Test
    public void placesShowsHeaderAndTabsAndKeepsTab() throws Exception {
        assertEquals(View.GONE, places.header.getSearchButton().getVisibility());
        assertEquals(View.GONE, places.header.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, places.header.getChildAt(1).getVisibility());
        TabHost host = places.getTabHost();
        // Exactly two tab specs are read from the shadow's private list.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(shadowOf(host), "tabSpecs")).size());
        String[] tags = {"nearby", "recent"}, titles = {"Nearby", "Recent"};
        Class<?>[] classes = {NearbyPlacesActivity.class, RecentPlacesActivity.class};
        for (int i = 0; i < 2; i++) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tags[i]);
            assertEquals(classes[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
            TextView indicator = (TextView) shadowOf(spec).getIndicatorAsView();
            assertEquals(titles[i], indicator.getText().toString());
            assertEquals(0xff7e9cb1, ((ColorDrawable) indicator.getBackground()).getColor());
        }
        // The selected tab outlives the activity: after pausing on tab 1, a new PlacesActivity
        // opens on tab 1. The AppClosed broadcast must then finish the first instance but not the
        // newer one.
        host.setCurrentTab(1);
        pc.pause();
        PlacesActivity newer = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        assertEquals(1, newer.getTabHost().getCurrentTab());
        places.sendBroadcast(new Intent("meridian.AppClosed"));
        TestSupport.waitFor(() -> places.isFinishing());
        assertFalse(newer.isFinishing());
    }

    @Test
    public void nearbyListsVenuesNearFixAndLoadsClicked() throws Exception {
        NearbyPlacesActivity a = tab(NearbyPlacesActivity.class);
        assertEquals("Searching for places…", shown(a));
        // 0.01447 degrees of latitude is about 1.609 km, one mile north of 41.9786, -87.9048,
        // where the venue later shows 0 mi, so the row reads 1 mi.
        fix(a, 41.9786 + 0.01447, -87.9048, 50);
        TestSupport.waitFor(() -> a.getListAdapter().getCount() == 1);
        assertEquals("Chicago Airport|1 mi", row(a, 0));
        assertEquals("", shown(a));
        assertEquals("101", clickLoads(a, 0));
    }

    @Test
    public void nearbyShowsEmptyAndFailedSearches() throws Exception {
        NearbyPlacesActivity a = tab(NearbyPlacesActivity.class);
        // Pointing meridian.server elsewhere makes the search fail, and the finally block restores
        // the property even if waitFor throws. The next location has better accuracy (50 against
        // 100) and gets a new search, which finds nothing near 0, 0.
        String server = System.getProperty("meridian.server");
        System.setProperty("meridian.server", "localhost:1");
        try {
            fix(a, 0, 0, 100);
            TestSupport.waitFor(() -> shown(a).equals("Places could not be loaded."));
        } finally {
            System.setProperty("meridian.server", server);
        }
        fix(a, 0, 0, 50);
        TestSupport.waitFor(() -> shown(a).equals("No places found near you."));
    }

    @Test
    public void nearbyShowsStoredAnswerAndPromptsOnCaptiveNetwork() throws Exception {
        // Seeds a stored answer under the nearby cache key; 3218 m is about 2 miles, so the row
        // shows 2 mi.
        places.getSharedPreferences("APICache", Context.MODE_PRIVATE).edit().putString("nearby_places_api_cache_key",
                "{\"apps\":[{\"id\":\"9\",\"name\":\"Old Place\",\"distance\":3218}]}").commit();
        // With the server captive, the stored rows show and a sign-in prompt appears.
        TestSupport.server().setCaptive(true);
        NearbyPlacesActivity a = tab(NearbyPlacesActivity.class);
        fix(a, 41.9786, -87.9048, 50);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Old Place|2 mi", row(a, 0));
        assertEquals("This network needs you to sign in before the guide can load.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.server();
        // A more accurate location (40) while the prompt is up must leave the api's call map empty
        // and the stored row in place.
        fix(a, 41.9786, -87.9048, 40);
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(a, "api"), "calls")).isEmpty());
        assertEquals("Old Place|2 mi", row(a, 0));
        // A connectivity broadcast dismisses the prompt, and the next location loads the live
        // answer with the venue at 0 mi.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        fix(a, 41.9786, -87.9048, 30);
        TestSupport.waitFor(() -> row(a, 0).equals("Chicago Airport|0 mi"));
    }

    @Test
    public void recentListsDisplayedAppsClearsAndLoads() throws Exception {
        AppInfo airport = new AppInfo("101", "Chicago Airport");
        // Starting AppActivity for the airport is what adds it to recents; the test waits until
        // the stored list holds it.
        Robolectric.buildActivity(AppActivity.class, AppActivity.createIntent(places, airport, null)).setup();
        TestSupport.waitFor(() -> RecentPlacesActivity.getRecentPlaces(places.getApplication()).size() == 1);
        RecentPlacesActivity a = tab(RecentPlacesActivity.class);
        assertEquals("Chicago Airport|moments ago", row(a, 0));
        assertEquals("101", clickLoads(a, 0));
        // The first item of the options menu clears recents from both the adapter and storage.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        android.view.MenuItem clear = menu.getItem(0);
        assertEquals("Clear recents", clear.getTitle().toString());
        a.onOptionsItemSelected(clear);
        assertEquals(0, a.getListAdapter().getCount());
        assertTrue(RecentPlacesActivity.getRecentPlaces(places.getApplication()).isEmpty());
    }

    private String recentIds() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (JSONObject o : RecentPlacesActivity.getRecentPlaces(places.getApplication())) ids.append(o.getString("id")).append(',');
        return ids.toString();
    }

    @Test
    public void recentPlacesKeepNewestFirstAtMostTwentyNoDuplicates() throws Exception {
        // Of 25 adds, only the newest 20 (25 down to 6) are kept, newest first.
        for (int i = 1; i <= 25; i++) RecentPlacesActivity.addRecentPlace(new AppInfo("" + i, "P" + i), places.getApplication());
        assertEquals("25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,", recentIds());
        // Re-adding 10 moves it to the front without a duplicate. Places with an empty id or an
        // empty name never appear; the check accepts the list with or without the oldest id 6, so
        // those adds may still drop it.
        RecentPlacesActivity.addRecentPlace(new AppInfo("10", "P10"), places.getApplication());
        RecentPlacesActivity.addRecentPlace(new AppInfo("", "Nameless"), places.getApplication());
        RecentPlacesActivity.addRecentPlace(new AppInfo("30", ""), places.getApplication());
        String kept = "10,25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,9,8,7,", ids = recentIds();
        assertTrue(ids, ids.equals(kept) || ids.equals(kept + "6,"));
    }

    @Test
    public void allListsEveryVenueAndLoadsClicked() throws Exception {
        AllPlacesActivity a = tab(AllPlacesActivity.class);
        // The all-places list holds four venues shown as name|domain, and clicking the fourth
        // loads app 104.
        TestSupport.waitFor(() -> a.getListAdapter().getCount() == 4);
        assertEquals("Chicago Airport|airport.example", row(a, 0));
        assertEquals("104", clickLoads(a, 3));
    }
}
