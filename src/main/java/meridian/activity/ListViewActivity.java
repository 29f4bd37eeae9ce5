/*
 * Hosts one ListViewFragment in a frame that fills the screen and passes it the launching intent,
 * whose list URL the fragment loads.
 */
package meridian.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/**
 * Shows the list page named by the intent's "meridian.ListUrl".
 */
public class ListViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.list);
        setContentView(content);

        ListViewFragment fragment = new ListViewFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.list, fragment).commit();
        // The commit runs later, so the fragment has no view yet and holds the intent until its
        // onCreateView.
        fragment.pushIntent(getIntent());
    }
}
