/*
 * Shows a list page in a ListView inside a frame and loads it through an APIHelper that lives from
 * onCreateView to onDestroyView. pushIntent reads the list URL, shows a loading overlay and starts
 * the call. processAPIResponse parses the JSON into a ListInfo off the UI thread. apiResponse
 * then, on the UI thread, hands that list to setList and the delegate, or shows an error overlay.
 * Intents pushed before the view exists wait in pendingIntent, and scrollPosition carries a
 * position across view rebuilds.
 */
package meridian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import meridian.api.APIHelper;
import meridian.lib.R;
import meridian.model.ListInfo;
import meridian.view.InfoView;
import meridian.view.ListItemView;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a list page from the API and shows it as ListItemView rows. Calls made before its view
 * exists take effect when it is created.
 */
public class ListViewFragment extends Fragment implements APIHelper.APIResponseListener<ListInfo> {
    public interface ListViewDelegate {
        void listLoaded(ListInfo list, String listURL);
    }

    /**
     * Told of each list that loads from the API; setList alone does not call it.
     */
    private ListViewDelegate delegate;
    private APIHelper api;
    private FrameLayout frame;
    private ListView listView;
    private ListInfo list;
    private String listURL;
    /**
     * An intent received while frame is null, replayed by onCreateView.
     */
    private Intent pendingIntent;
    /**
     * The position last given to setScrollPosition; showList applies it whenever it sets an
     * adapter.
     */
    private int scrollPosition;

    public void setDelegate(ListViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(getActivity());
        listView = new ListView(getActivity());
        frame.addView(listView);
        api = new APIHelper(getActivity());
        // Redisplays a list that was set while no view existed.
        showList();
        if (pendingIntent != null) {
            // pushIntent reaches cancelLoading, which nulls pendingIntent, so the stored intent is
            // replayed only once.
            pushIntent(pendingIntent);
        }
        return frame;
    }

    @Override
    public void onDestroyView() {
        // Cancels any load in flight, so apiResponse never runs against the frame nulled below.
        api.release();
        frame = null;
        listView = null;
        super.onDestroyView();
    }

    /** Loads the list of the intent's "meridian.ListUrl". */
    public void pushIntent(Intent intent) {
        if (frame == null) {
            pendingIntent = intent;
            return;
        }
        // Drops any earlier call, so only the newest URL's answer reaches apiResponse and
        // repeating the same URL is not refused as a duplicate.
        cancelLoading();
        listURL = intent.getStringExtra("meridian.ListUrl");
        LoadingView.showInView(frame, LoadingView.GRAY);
        try {
            api.asyncCall(listURL, this);
        } catch (APIHelper.APIDuplicateCallsError e) {
            e.printStackTrace();
        }
    }

    /** Shows a list without loading it. */
    public void setList(ListInfo list, String listURL) {
        this.list = list;
        this.listURL = listURL;
        showList();
    }

    public void clearList() {
        setList(null, null);
    }

    public void cancelLoading() {
        pendingIntent = null;
        if (frame != null) {
            api.clear();
            LoadingView.hideInView(frame);
        }
    }

    public int getScrollPosition() {
        // With a view, the live first visible row; without one, the last stored position.
        return listView == null ? scrollPosition : listView.getFirstVisiblePosition();
    }

    public void setScrollPosition(int position) {
        scrollPosition = position;
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    private void showList() {
        if (listView != null) {
            InfoView.hideInView(frame);
            // A null list removes the adapter, which leaves the list empty.
            listView.setAdapter(list == null ? null : new ListItemAdapter(list));
            listView.setSelection(scrollPosition);
        }
    }

    @Override
    public ListInfo processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
        JSONObject json = response.toJSONObject();
        if (json == null) {
            // Thrown for a body that is not JSON, so apiResponse gets a null result and shows the
            // error overlay.
            throw new APIHelper.APIUnexpectedResultException();
        }
        try {
            return new ListInfo(json);
        } catch (JSONException e) {
            throw new APIHelper.APIUnexpectedResultException();
        }
    }

    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, ListInfo cache) {
        // Never takes a stored answer; no cache key is passed, so none is looked up anyway.
        return false;
    }

    @Override
    public boolean apiResponse(APIHelper.APIResponse response, ListInfo result) {
        LoadingView.hideInView(frame);
        if (result != null) {
            setList(result, listURL);
            if (delegate != null) {
                delegate.listLoaded(result, listURL);
            }
        } else {
            InfoView.showInView(frame, InfoView.WHITE, getString(R.string.mr_list_not_loaded));
        }
        // False keeps APIHelper from storing the body.
        return false;
    }

    private class ListItemAdapter extends BaseAdapter {
        private final ListInfo list;

        ListItemAdapter(ListInfo list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.items.size();
        }

        @Override
        public Object getItem(int position) {
            return list.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView row;
            // Only rows of this type are reused, and prepareForReuse runs before such a row is
            // filled again.
            if (convertView instanceof ListItemView) {
                row = (ListItemView) convertView;
                row.prepareForReuse();
            } else {
                row = new ListItemView(getActivity());
            }
            row.setStyle(list.style);
            row.setItem(list.items.get(position));
            row.disclosureStyle = ListInfo.DisclosureStyle.NONE;
            row.drawThumb = list.style == ListInfo.Style.FAT;
            // Marks the final row, e.g. position 4 when there are 5 items.
            row.isLast = position == list.items.size() - 1;
            return row;
        }
    }
}
