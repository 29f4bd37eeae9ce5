/*
 * Robolectric test that runs AutoLaunchActivity through setup() and checks that the view with id
 * select_location is a Button whose text reads exactly "Select location".
 */
package meridian;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import meridian.app.AutoLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melmetro.myguide.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLaunchStartTest {
    @Test
    public void showsSelectLocationButton() {
        AutoLaunchActivity activity = Robolectric.buildActivity(AutoLaunchActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.select_location);
        assertEquals("Select location", button.getText().toString());
    }
}
