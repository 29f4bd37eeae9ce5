package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import apistub.ApiServer;
import meridian.app.AppActivity;
import meridian.app.AutoLaunchActivity;
import meridian.app.NearbyPlacesActivity;
import meridian.app.PlacesActivity;
import meridian.model.ListItemDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's Android host (a stand-in for a device): starts the API stand-in, gives the
 * app the location fix of -Dfix=LAT,LNG, launches AutoLaunchActivity and starts each activity it
 * asks for, printing every screen, until the venue's app or the places list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer.start();
        String[] fix = System.getProperty("fix", "41.98,-87.90").split(",");
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(fix[0]));
        location.setLongitude(Double.parseDouble(fix[1]));
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        Activity activity = Robolectric.buildActivity(AutoLaunchActivity.class).setup().get();
        print(activity);
        int ticksLeft = 150;
        while (ticksLeft-- > 0) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                if (activity instanceof PlacesActivity) {
                    // A device's tab host starts the selected tab's activity: Nearby.
                    print(activity);
                    ActivityController<NearbyPlacesActivity> nearby = Robolectric.buildActivity(NearbyPlacesActivity.class);
                    shadowOf(nearby.get()).setParent(activity);
                    activity = nearby.setup().get();
                }
                if (activity instanceof AppActivity || activity instanceof NearbyPlacesActivity) {
                    // Let the app's lists or the places search arrive, then show the last screen.
                    ticksLeft = Math.min(ticksLeft, 30);
                }
            }
        }
        print(activity);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                System.out.println("  - " + (item instanceof ListItemDataSource ? ((ListItemDataSource) item).getTitle() : item));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
