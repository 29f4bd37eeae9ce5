/*
 * Robolectric tests of how NotificationActivity handles a push intent. Without the notification
 * flag it asks in a dialog and acts on the button pressed; with the flag it acts at once. setUp
 * starts the test server and makes app 101 current, so the tests can tell the current app apart
 * from another one.
 */
package meridian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import meridian.activity.ListViewActivity;
import meridian.app.AppActivity;
import meridian.app.NotificationActivity;
import meridian.model.App;
import meridian.model.AppInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        App.setCurrent(new App(new AppInfo("101", "Chicago Airport"), new JSONObject(
                "{\"theme\":{\"primary_color\":\"#336699\",\"secondary_color\":\"#224466\"},\"tabs\":[]}"),
                RuntimeEnvironment.getApplication()));
    }

    /**
     * Extras come as key, value pairs; an odd count throws on the missing value.
     */
    private Activity start(boolean flag, String... extras) {
        Intent i = NotificationActivity.createIntent(RuntimeEnvironment.getApplication());
        if (flag) i.putExtra("notification", true);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(NotificationActivity.class, i).setup().get();
    }

    /**
     * Checks the dialog text and that nothing has started before the click. Idling the main looper
     * lets the work posted by the click run before the checks that follow.
     */
    private Activity answer(Activity a, int button, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void yesLoadsTheNotifiedAppWithTheLink() {
        // The push ALERT text is shown, not the message extra.
        Activity a = answer(start(false, "appid", "102", "appname", "City Art Museum", "appdomain", "museum.example",
                "apppath", "/list/1", "com.urbanairship.push.ALERT", "New exhibit", "message", "other"),
                AlertDialog.BUTTON_POSITIVE, "New exhibit");
        // Yes starts AppActivity for the notified app, built from appid, appname and appdomain,
        // with apppath appended to the fixed myguide data URI.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), i.getComponent().getClassName());
        AppInfo info = (AppInfo) i.getSerializableExtra("meridian.AppInfo");
        assertEquals("102 City Art Museum museum.example", info.id + " " + info.name + " " + info.domain);
        assertEquals("myguide://fakedomain/list/1", i.getDataString());
    }

    @Test
    public void noOpensNothing() {
        Activity a = answer(start(false, "appid", "101", "apppath", "list/5", "message", "Gate change"),
                AlertDialog.BUTTON_NEGATIVE, "Gate change");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void flagOpensThePageInTheCurrentAppAtOnce() {
        // With the flag and the current app's id, no dialog appears, and page 5 from /list/5 opens
        // in ListViewActivity.
        Activity a = start(true, "appid", "101", "apppath", "/list/5");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ListViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("list?id=101&page_id=5", i.getStringExtra("meridian.ListUrl"));
    }

    @Test
    public void opensNothingWithoutAppIdOrWithCurrentAppAndNoPath() {
        // A path without appid, or the current appid without a path, opens nothing; another app's
        // id alone opens that app with no data URI.
        for (String[] e : new String[][] {{"apppath", "/list/5"}, {"appid", "101"}}) {
            Activity a = start(true, e[0], e[1]);
            assertTrue(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        Intent i = shadowOf(start(true, "appid", "103")).getNextStartedActivity();
        assertEquals("103", ((AppInfo) i.getSerializableExtra("meridian.AppInfo")).id);
        assertNull(i.getData());
    }
}
