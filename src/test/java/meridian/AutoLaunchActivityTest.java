/*
 * Tests AutoLaunchActivity, which picks an app to open from the device's location, from links or
 * from the whitelabel app id. The tests feed network-provider fixes through the shadow
 * LocationManager and reset the static lastCheck and lastAccuracy, which carry over between tests.
 * They wait for the activity's APIHelper to have no calls pending, then check which activity was
 * started. getNextStartedActivity takes each intent off the queue, so a following null means
 * nothing more was started.
 */
package meridian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import meridian.activity.IntentBuilder;
import meridian.activity.ListViewActivity;
import meridian.app.*;
import meridian.model.App;
import meridian.model.AppInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melmetro.myguide.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoLaunchActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    private AutoLaunchActivity a;

    @Before
    public void reset() throws Exception {
        TestSupport.server();
        // lastCheck 0 keeps the first fix from being throttled, and Float.MAX_VALUE lets any fix
        // count as more accurate.
        ReflectionHelpers.setStaticField(AutoLaunchActivity.class, "lastCheck", 0L);
        ReflectionHelpers.setStaticField(AutoLaunchActivity.class, "lastAccuracy", Float.MAX_VALUE);
    }

    @After
    public void clearWhitelabel() {
        // whitelabel.APP_ID is static, so it is cleared after each test to avoid pinning later
        // tests to one app.
        whitelabel.APP_ID = "";
    }

    private Location fix(double lat, double lng, float acc, long age) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        // age back-dates the fix, for example 9 * 60 * 1000 gives a fix nine minutes old.
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }

    private AutoLaunchActivity start(Location last) {
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        return a = Robolectric.buildActivity(AutoLaunchActivity.class).setup().get();
    }

    private void settle() throws Exception {
        // Reads the private calls map of the activity's APIHelper by reflection and waits until no
        // call is pending.
        Map<?, ?> calls = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "api"), "calls");
        TestSupport.waitFor(calls::isEmpty);
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private String loadedId(Intent i) {
        assertEquals(AppActivity.class.getName(), i.getComponent().getClassName());
        return ((AppInfo) i.getSerializableExtra(AppActivity.APP_INFO)).id;
    }

    private float lastAccuracy() {
        return ReflectionHelpers.getStaticField(AutoLaunchActivity.class, "lastAccuracy");
    }

    private void live(float acc) throws Exception {
        // Marks a check as just made, so this fix arrives inside the throttle window, then waits
        // for any call it starts.
        ReflectionHelpers.setStaticField(AutoLaunchActivity.class, "lastCheck", System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix(41.98, -87.90, acc, 0));
        settle();
    }

    @Test
    public void autoLoadsDefaultVenueOnceAndThrottles() throws Exception {
        // A nine-minute-old fix is still used: the default venue 101 is opened and an AppClosed
        // broadcast is sent.
        start(fix(41.98, -87.90, 20, 9 * 60 * 1000));
        settle();
        assertEquals("101", loadedId(next()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "meridian.AppClosed".equals(i.getAction())));
        // A more accurate fix (10) is recorded without opening another app, and a less accurate
        // one (30) leaves lastAccuracy at 10.
        live(10);
        assertEquals(10f, lastAccuracy(), 0);
        assertNull(next());
        live(30);
        assertEquals(10f, lastAccuracy(), 0);
    }

    @Test
    public void staleFixStartsNoSearch() throws Exception {
        // At eleven minutes old the fix starts no search, so lastAccuracy keeps its reset value
        // and nothing is opened.
        start(fix(41.98, -87.90, 20, 11 * 60 * 1000));
        settle();
        assertEquals(Float.MAX_VALUE, lastAccuracy(), 0);
        assertNull(next());
    }

    @Test
    public void givesUpAfterTenSecondsWithoutDefaultVenue() throws Exception {
        // This fix finds no default venue. Nothing opens for nine seconds, and PlacesActivity
        // opens at the tenth; a later fix then opens nothing.
        start(fix(41.5, -87.6, 20, 0));
        settle();
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlacesActivity.class.getName(), next().getComponent().getClassName());
        live(10);
        assertNull(next());
    }

    @Test
    public void selectLocationButtonShowsPlacesAndDropsPendingResult() throws Exception {
        start(null);
        // The button is pressed while the search for this fix is pending. The fix's accuracy is
        // still recorded, but its result is dropped, and only PlacesActivity is started, once.
        a.onLocationChanged(fix(41.98, -87.90, 20, 0));
        a.findViewById(R.id.select_location).performClick();
        settle();
        assertEquals(20f, lastAccuracy(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(PlacesActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());
    }

    @Test
    public void opensLinksFromViewIntentAndBroadcast() throws Exception {
        String link = "myguide://airport.example/list/7";
        a = Robolectric.buildActivity(AutoLaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent i = next();
        // The domain is not yet mapped to an id, so AppActivity gets an empty id and the link as
        // its data.
        assertEquals("", loadedId(i));
        assertEquals(Uri.parse(link), i.getData());
        App.setAppIdForDomain("101", "airport.example", a);
        Intent broadcast = new Intent(IntentBuilder.getMeridianBroadcastLinkAction(a)).putExtra("meridian.Link", link);
        a.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("101", loadedId(next()));
        // Once app 101 is current, the same link broadcast opens the list page directly instead of
        // loading the app again.
        App.setCurrent(new App(new AppInfo("101", "Chicago Airport"), new JSONObject(
                "{\"theme\":{\"primary_color\":\"#336699\",\"secondary_color\":\"#224466\"},\"tabs\":[]}"), a));
        a.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        i = next();
        assertEquals(ListViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("list?id=101&page_id=7", i.getStringExtra("meridian.ListUrl"));
    }

    @Test
    public void captiveNetworkPromptsThenRefreshSearchesWithKeptFix() throws Exception {
        // Captive mode makes the search prompt. Cancelling the prompt shows PlacesActivity, and a
        // fix made then (10) leaves lastAccuracy at 20.
        TestSupport.server().setCaptive(true);
        start(fix(41.98, -87.90, 20, 0));
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlacesActivity.class.getName(), next().getComponent().getClassName());
        live(10);
        assertEquals(20f, lastAccuracy(), 0);
        TestSupport.server().setCaptive(false);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After a connected network is reported, the connectivity broadcast runs a search with the
        // fix kept from live(10), which records 10 and opens app 101.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(10f, lastAccuracy(), 0);
        assertEquals("101", loadedId(next()));
    }

    @Test
    public void whitelabelLoadsItsAppThenFinishesOnReturn() throws Exception {
        // With a whitelabel id set, that app opens straight away, and returning to the activity
        // finishes it without starting anything else.
        whitelabel.APP_ID = "101";
        ActivityController<AutoLaunchActivity> c = Robolectric.buildActivity(AutoLaunchActivity.class).setup();
        a = c.get();
        assertEquals("101", loadedId(next()));
        assertFalse(a.isFinishing());
        c.pause().resume();
        assertTrue(a.isFinishing());
        assertNull(next());
    }
}
