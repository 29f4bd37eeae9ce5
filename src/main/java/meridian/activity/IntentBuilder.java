package meridian.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import meridian.model.App;

/**
 * Turns app links into the intents that show them.
 */
public class IntentBuilder {
    /**
     * Extra name under which the link broadcast carries its uri string; senders must use the same
     * key.
     */
    private static final String LINK_EXTRA = "meridian.Link";

    /** The action of the broadcast that asks the launcher to open a link. */
    public static String getMeridianBroadcastLinkAction(Context context) {
        // Prefixed with the package name, so each build that shares this code gets its own action.
        return context.getPackageName() + ".OPEN_LINK";
    }

    /** The link that a link broadcast carries. */
    public static Uri getMeridianBroadcastLinkExtra(Intent intent) {
        return Uri.parse(intent.getStringExtra(LINK_EXTRA));
    }

    /**
     * The page of the current app at the uri's path, with or without a host: "list/N" shows list
     * N; other paths give null.
     */
    public static Intent createIntent(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("list")) {
            // The page is looked up in the current app, so App's current app must be set before
            // this runs.
            return new Intent(context, ListViewActivity.class).putExtra("meridian.ListUrl",
                    "list?id=" + App.getCurrent().info.id + "&page_id=" + segments.get(1));
        }
        return null;
    }
}
