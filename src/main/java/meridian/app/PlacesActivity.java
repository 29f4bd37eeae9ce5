/*
 * Hosts the place lists as tabs under a header. onCreate adds a featured tab only if that class
 * can be loaded by name, then the nearby and recent tabs, plus an all-places tab in debug builds.
 * It then restores the tab index that onPause last saved. Each instance takes a number from a
 * static counter when it is constructed and listens for the "meridian.AppClosed" broadcast,
 * finishing itself if a newer instance has been constructed since.
 */
package meridian.app;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;

import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.ViewServer;
import meridian.view.HeaderView;

/**
 * The main container for meridian. Hosts a tab for each of the place lists
 * (featured, {@link NearbyPlacesActivity}, {@link RecentPlacesActivity}).
 */
public class PlacesActivity extends TabActivity {
    /** Global instance number used to manage multiple PlacesActivity instances. */
    private static int globalInstanceNumber = 0;

    /** This instance's number. */
    private int instanceNumber;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private BroadcastReceiver appClosedReceiver;

    public HeaderView header;

    public static Intent createIntent(Context context) {
        return new Intent(context, PlacesActivity.class);
    }
    
    public PlacesActivity() {
    	// Numbers count up from 1, one per constructed instance: with instances 1 and 2 alive, the
    	// broadcast finishes 1 and leaves 2 running.
    	instanceNumber = ++globalInstanceNumber;
        
        // Finishes this instance once a newer one exists
        appClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(instanceNumber < globalInstanceNumber) {
                    finish();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }
        
        setContentView(R.layout.places);
        
        // Initialize default Meridian header
        header = (HeaderView) findViewById(R.id.header);
        header.setHasTabs(true);
        header.setSearchButtonVisible(false);
        header.setMeridianButtonVisible(false);
        header.setTint(Color.rgb(126, 156, 177), Color.WHITE, true);
        header.setTitle(getResources().getDrawable(R.drawable.meridian_title));
        
        // Create Tabs
        TabHost tabHost = getTabHost();
        
        // Tab for Featured
        try {
            // The class is looked up by name so the tab can be absent; on ClassNotFoundException
            // the featured tab is skipped and every later tab moves down one index.
            Intent intent = new Intent().setClass(this, Class.forName("meridian.app.FeaturedPlacesActivity"));
            TabHost.TabSpec spec = tabHost
                .newTabSpec("featured")
                .setIndicator(header.newTabIndicator(this, getString(R.string.header_featured), null))
                .setContent(intent);
            tabHost.addTab(spec);
        } catch (ClassNotFoundException e) {
            // Show no featured tab
            e.printStackTrace();
        }
        
        // Tab for Nearby
        Intent intent = new Intent().setClass(this, NearbyPlacesActivity.class);
        TabHost.TabSpec spec = tabHost
            .newTabSpec("nearby")
            .setIndicator(header.newTabIndicator(this, getString(R.string.header_nearby), null))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for Recents
        intent = new Intent().setClass(this, RecentPlacesActivity.class);
        spec = tabHost
            .newTabSpec("recent")
            .setIndicator(header.newTabIndicator(this, getString(R.string.header_recent), null))
            .setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for "All" if dev
        if (Dev.DEBUG) {
            intent = new Intent().setClass(this, AllPlacesActivity.class);
            spec = tabHost
                .newTabSpec("all")
                .setIndicator(header.newTabIndicator(this, getString(R.string.header_all), null))
                .setContent(intent);
            tabHost.addTab(spec);
        }
        
        // Load saved tab
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The saved value is a plain index, so it selects whichever tab now sits at that position;
        // with no saved value the first tab is selected.
        int selectedTab = prefs.getInt("selectedTab", 0);
        
        tabHost.setCurrentTab(selectedTab);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppClosed");

        registerReceiver(appClosedReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        AnalyticsHelper.trackEvent("Application", "Entered Background", null,  -1);
        
        // Save Current Pane
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Saved on every pause so the next onCreate reopens the same tab; commit writes
        // synchronously.
        editor.putInt("selectedTab", getTabHost().getCurrentTab());

        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Dev.DEBUG) ViewServer.get(this).setFocusedWindow(this);
        
        AnalyticsHelper.trackEvent("Application", "Entering Foreground", null, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Dev.DEBUG) ViewServer.get(this).removeWindow(this);
        
        unregisterReceiver(appClosedReceiver);
    }

    /**
     * Forces Meridian to use portrait mode. This is run whenever the device's
     * configuration changes.
     * 
     * @param newConfig new Configuration object
     * @see Configuration
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is forced back to portrait after every configuration change reported to this
        // activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    }
}
