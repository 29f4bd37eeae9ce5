/*
 * Shows one app as a tinted header above a TabHost whose pages each hold a ListViewFragment.
 * setApp clears the old tabs and fragments, makes the app current and picks the header title. It
 * then builds one page per tab entry: a frame with a generated id, a fragment given the intent for
 * the entry's link, and an indicator made by the header. The view's context must be a
 * FragmentActivity, since the fragments go through its support fragment manager.
 */
package meridian.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meridian.activity.IntentBuilder;
import meridian.activity.ListViewFragment;
import meridian.model.App;
import meridian.util.Json;
import meridian.view.HeaderView;

import org.json.JSONObject;

/**
 * The displayed app: its header above one tab per entry of the app's "tabs", each showing its
 * link's list page.
 */
public class AppTabView extends LinearLayout {
    private final HeaderView header;
    private final TabHost tabHost;
    private final List<ListViewFragment> fragments = new ArrayList<ListViewFragment>();
    private App app;

    public AppTabView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        header = new HeaderView(context);
        header.setHasTabs(true);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // TabHost needs children with the ids tabs and tabcontent before setup(), which looks them
        // up, so they are built and added first.
        tabHost = new TabHost(context, null);
        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(VERTICAL);
        TabWidget tabs = new TabWidget(context);
        tabs.setId(android.R.id.tabs);
        inner.addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.tabcontent);
        inner.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabHost.addView(inner);
        tabHost.setup();
        addView(tabHost, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TabHost getTabHost() {
        return tabHost;
    }

    /** Makes the app current and shows it; null empties the view. */
    public void setApp(App app) {
        // Old fragments are queued for removal in the same transaction that adds the new ones.
        FragmentTransaction transaction = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
        for (ListViewFragment fragment : fragments) {
            transaction.remove(fragment);
        }
        fragments.clear();
        tabHost.clearAllTabs();
        if (app == null) {
            // Clears the current app only if it is the one this view showed, so an app made
            // current elsewhere stays current.
            if (App.getCurrent() == this.app) {
                App.setCurrent(null);
            }
            this.app = null;
            return;
        }
        this.app = app;
        App.setCurrent(app);

        header.setTint(app.theme.primaryColor, app.theme.titleColor, true);
        File logo = app.theme.getLogo();
        // The title is chosen in this order: a logo file on disk, then the logo URL, then the
        // app's name.
        if (logo != null && logo.exists()) {
            header.setTitle(Drawable.createFromPath(logo.getPath()));
        } else if (!TextUtils.isEmpty(app.theme.logoURLString)) {
            header.setTitle(Uri.parse(app.theme.logoURLString));
        } else {
            header.setTitle(app.info.name);
        }

        for (JSONObject tab : Json.objects(app.tabs)) {
            FrameLayout page = new FrameLayout(getContext());
            // Each page needs a unique id so the transaction can place its fragment there.
            page.setId(View.generateViewId());
            tabHost.getTabContentView().addView(page);
            ListViewFragment fragment = new ListViewFragment();
            Intent intent = IntentBuilder.createIntent(getContext(), Uri.parse(tab.optString("link")));
            if (intent != null) {
                // The fragment has no view yet, so it keeps the intent and loads once created; a
                // link that yields no intent leaves its tab empty.
                fragment.pushIntent(intent);
            }
            transaction.add(page.getId(), fragment);
            fragments.add(fragment);
            // The entry's title serves as both the tab's tag and its label.
            tabHost.addTab(tabHost.newTabSpec(tab.optString("title"))
                    .setIndicator(header.newTabIndicator(getContext(), tab.optString("title"), null))
                    .setContent(page.getId()));
        }
        // Committed only after every tab is built; an app with no tabs still commits the removals.
        transaction.commit();
    }

    /** On a tab other than the first, goes to the first and returns true. */
    public boolean handleBackPress(Activity activity) {
        if (tabHost.getCurrentTab() > 0) {
            // Back on any later tab returns to the first, e.g. from tab 2 to tab 0, instead of
            // leaving.
            tabHost.setCurrentTab(0);
            return true;
        }
        return false;
    }

    /** Opens the page of the current app at uri; nothing for a null uri or no page. */
    public static void openUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = IntentBuilder.createIntent(context, uri);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
