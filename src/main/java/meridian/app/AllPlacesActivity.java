/*
 * Lists the apps that the apps/all call returns, name above domain, and opens the one tapped
 * through MeridianApplication. onCreate starts the call under a loading overlay.
 * processAPIResponse turns the JSON into AppInfo objects off the UI thread. apiResponse then swaps
 * them into the adapter's list, or shows an error overlay when loading failed.
 */
package meridian.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meridian.api.APIHelper;
import meridian.model.AppInfo;
import meridian.util.Json;
import meridian.view.InfoView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The debug builds' "All" tab: every place the server knows.
 */
public class AllPlacesActivity extends ListActivity implements APIHelper.APIResponseListener<List<AppInfo>> {
    /**
     * The adapter's backing list; it is refilled in place so the adapter keeps the same list.
     */
    private final List<AppInfo> infos = new ArrayList<AppInfo>();
    private APIHelper api;
    private FrameLayout frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mr_list_framed);
        frame = (FrameLayout) findViewById(R.id.mr_frame);
        // simple_list_item_2 with text1 as the field id lets the ArrayAdapter bind its rows;
        // getView then sets both lines itself.
        setListAdapter(new ArrayAdapter<AppInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, infos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills text1 from the AppInfo's toString; the next lines replace
                // that with the name and put the domain in text2.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(infos.get(position).name);
                ((TextView) view.findViewById(android.R.id.text2)).setText(infos.get(position).domain);
                return view;
            }
        });

        api = new APIHelper(this);
        LoadingView.showInView(frame, LoadingView.WHITE);
        try {
            // No cache key, so every visit fetches the list again.
            api.asyncCall("apps/all", this);
        } catch (APIHelper.APIDuplicateCallsError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a load still running, so apiResponse never reaches this destroyed activity.
        api.release();
    }

    @Override
    public List<AppInfo> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
        JSONObject json = response.toJSONObject();
        if (json == null) {
            throw new APIHelper.APIUnexpectedResultException();
        }
        List<AppInfo> apps = new ArrayList<AppInfo>();
        try {
            // One malformed entry fails the whole list, not just its row.
            for (JSONObject o : Json.objects(json.getJSONArray("apps"))) {
                apps.add(new AppInfo(o));
            }
        } catch (JSONException e) {
            throw new APIHelper.APIUnexpectedResultException();
        }
        return apps;
    }

    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, List<AppInfo> cache) {
        return false;
    }

    @Override
    public boolean apiResponse(APIHelper.APIResponse response, List<AppInfo> result) {
        LoadingView.hideInView(frame);
        if (result != null) {
            infos.clear();
            infos.addAll(result);
            ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
        } else {
            InfoView.showInView(frame, InfoView.WHITE, getString(R.string.nearby_places_could_not_load));
        }
        // False: the answer is never stored.
        return false;
    }

    /**
     * The app is started with the activity that getParent() returns as its context.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        ((MeridianApplication) getApplication()).loadApp(getParent(), infos.get(position));
    }
}
