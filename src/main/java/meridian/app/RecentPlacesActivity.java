/*
 * Keeps a most-recent-first history of opened place apps, at most twenty, and shows it as a list
 * with relative times. The history is stored as a JSON array string under "apps" in the
 * "RecentPlaces" shared preferences. addRecentPlace and clearRecentPlaces are static, so other
 * code can update the history. onResume rereads the history every time, turns each stored object
 * into an AppInfo through fromJSON and drops invalid ones, so changes made while the tab was
 * hidden appear on return.
 */
package meridian.app;

import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.ViewServer;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List view component for the recent places tab. This
 * activity uses an instance of RecentPlacesAdapter to populate the list.
 * 
 * @see RecentPlacesAdapter
 */
public class RecentPlacesActivity extends ListActivity {
    /** Number of recently used Apps to track. */
    private static final int MAX_RECENT_PLACES = 20;
    
    /** Name of the SharedPreferences where recently used Apps are stored */
    private static final String PREFS_NAME = "RecentPlaces";

    /** Reference of AppInfo objects. */
    private final List<AppInfo> recentObjects = new ArrayList<AppInfo>();
    
    
    /**
     * Converts a JSONObject into an AppInfo object, and
     * provides some sanity checks.
     * @param obj the stored JSON representation
     * @return an AppInfo object, or null if it is not valid
     */
    private static AppInfo fromJSON (JSONObject obj) {
        // Missing fields default to empty strings, standard UI defaults to true and version to -1.
        AppInfo info = new AppInfo();
        
        info.id = obj.optString("id");
        info.name = obj.optString("name");
        info.domain = obj.optString("domain");
        info.isStandardUI = obj.optBoolean("standard_ui", true);
        info.savedVersion = obj.optInt("version", -1);
        try {
            // A missing date becomes the current time; an unparseable date leaves savedDate as it
            // is instead of rejecting the entry.
            info.savedDate = DateUtils.parseDate(obj.optString("date", DateUtils.formatDate(new Date())));
        } catch (DateParseException e) {
            // Ignore
        }
        
        // Entries that fail isValid return null, and onResume skips them.
        return info.isValid() ? info : null;
    }

    /**
     * Converts an AppInfo object into a JSONObject.
     * @param info the app to convert
     * @return a JSONObject representing this object
     * @throws JSONException
     * @see JSONObject
     */
    private static JSONObject toJSON (AppInfo info) throws JSONException {
        JSONObject object = new JSONObject();
        
        object.put("id", info.id);
        object.put("name", info.name);
        object.put("domain", info.domain);
        object.put("standard_ui", info.isStandardUI);
        
        // The stored date is always the time of saving rather than a value from info, and the
        // version is always 1, so each add refreshes the entry's timestamp.
        object.put("date", DateUtils.formatDate(new Date()));
        object.put("version", 1);
        
        return object;
    }

    public static List<JSONObject> getRecentPlaces(Application app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        List<JSONObject> objects;
        
        try {
            // Malformed or missing data reads as an empty list, so the next add starts a fresh
            // history.
            objects =  Json.objects(new JSONArray(prefs.getString("apps", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            objects = new ArrayList<JSONObject>();
        }
        
        return objects;
    }
    
    public static void addRecentPlace (AppInfo info, Application app) {
        // Entries with an empty name or id are not recorded.
        if(info.name.length() == 0 || info.id.length() == 0) {
            return;
        }
        try {
            List<JSONObject> oldRecents = getRecentPlaces(app);
            
            JSONArray newRecents = new JSONArray();
            
            // The new entry goes first, followed by at most 19 older ones in their order, keeping
            // the total at 20; for example, adding B to [A, B, C] gives [B, A, C].
            newRecents.put(toJSON(info));

            // The loop counts every old entry it examines, so a removed duplicate is not replaced
            // by a twentieth older entry.
            for (int i = 0; i < (MAX_RECENT_PLACES - 1) && i < oldRecents.size(); i++) {
                JSONObject obj = oldRecents.get(i);
                
                // Filter out previous entry, we will add it again at the top.
                if (!obj.optString("id").equals(info.id)) {
                    newRecents.put(obj);
                }
            }
            
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
            SharedPreferences.Editor editor = prefs.edit();
            // The whole array is rewritten each time; commit writes synchronously.
            editor.putString("apps", newRecents.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public static void clearRecentPlaces(Application app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes getRecentPlaces fall back to "[]".
        editor.remove("apps");
        editor.commit();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }
        
        setListAdapter(new RecentPlacesAdapter(this));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (Dev.DEBUG) ViewServer.get(this).setFocusedWindow(this);
        
        // recentObjects backs the adapter, so it is refilled in place and then notified.
        recentObjects.clear();

        for (JSONObject o : getRecentPlaces(getApplication())) {
            AppInfo info = RecentPlacesActivity.fromJSON(o);
            
            if(info != null) {
                recentObjects.add(info);
            }
        }
     
        ((RecentPlacesAdapter)getListAdapter()).notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Dev.DEBUG) ViewServer.get(this).removeWindow(this);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions index recentObjects directly because the adapter shows that list; getParent()
        // is the hosting tab activity.
        AppInfo info = recentObjects.get(position);
        
        AnalyticsHelper.trackEvent("Application", "Recent Place Selected", info.trackingPrefix(), -1);
        
        ((MeridianApplication) getApplication()).loadApp(getParent(), info);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // The menu has one item, so onOptionsItemSelected treats any selection as clearing the
        // history.
        menu.add("Clear recents").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Clears both the stored history and the in-memory list, so the list empties at once.
        clearRecentPlaces(getApplication());
        recentObjects.clear();
        ((RecentPlacesAdapter)getListAdapter()).notifyDataSetChanged();
        
        return true;
    }
    
    private class RecentPlacesAdapter extends ArrayAdapter<AppInfo> {
        public RecentPlacesAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, recentObjects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            
            AppInfo info = recentObjects.get(position);
            if (info == null) {
                convertView = null;
            } else {
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

                text1.setText(info.name);
                
                // PrettyTime renders savedDate relative to the current time, for example as a few
                // minutes ago.
                PrettyTime prettyTime = new PrettyTime();
                
                text2.setText(prettyTime.format(info.savedDate));
            }
            
            return convertView;
        }
    }
}
