package meridian.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.net.Uri;
import android.os.Bundle;

import meridian.model.App;

/**
 * Lists the items of the current app that match a search query.
 */
public class SearchActivity extends ListViewActivity {

    /** True when there is a current app to search. */
    public static boolean handleSearchRequest(Activity activity) {
        // An empty current app id means there is no app to search.
        return App.getCurrent().info.id.length() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // The list URL must be on the intent before super.onCreate, which pushes that intent to
        // the fragment. A missing query searches for "".
        getIntent().putExtra("meridian.ListUrl", "search?id=" + App.getCurrent().info.id
                + "&q=" + Uri.encode(query == null ? "" : query));
        super.onCreate(savedInstanceState);
    }
}
