/*
 * Launch screen that decides which place app to open. A whitelabel build loads its fixed app on
 * the first resume and finishes on the next one. Otherwise it listens to GPS and network location
 * and sends a throttled apps/search request for each usable fix. Every default app in the results
 * whose id differs from the last one launched is loaded. A ten-second timer falls back to the
 * places list, and deep links from the launch intent or a link broadcast go to openUri.
 */
package meridian.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import meridian.activity.IntentBuilder;
import meridian.api.APIHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Json;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLaunchActivity extends Activity implements APIHelper.APIResponseListener<List<AppInfo>>, LocationListener {
    /**
     * Delay after onResume before giveupRunnable opens the places list; an auto-load,
     * selectLocation or onPause cancels it.
     */
    private static final long GIVEUP_MILLIS = 10 * 1000l;
    /**
     * searchForApps sends a new request only when more than this time has passed since the last
     * one, or when the fix is more accurate.
     */
    private static final long checkInterval = 5 * 1000l;

    private APIHelper api;
    private LocationManager locationManager;
    private Handler giveupHandler;
    private Runnable giveupRunnable;
    /**
     * Static, so the throttle state outlives this activity instance. Example: a 30 m fix is sent
     * at t=0; a 50 m fix at t=2s is skipped; a 20 m fix at t=3s is sent.
     */
    private static float lastAccuracy = Float.MAX_VALUE;
    private static long lastCheck = 0;
    /**
     * Stops repeated search results from loading the same default app again.
     */
    private String lastAutoLaunchedAppId = "";
    /**
     * Set in onPause; in a whitelabel build the next onResume finishes the activity instead of
     * loading the app again.
     */
    private boolean secondAccess = false;

    /**
     * Holds the latest fix seen while updates are blocked, so the captive-network refresh can
     * search with it.
     */
    private Location currentLocation;

    public static AutoLaunchActivity instance = null;
    private BroadcastReceiver connectivityReciever;
    /**
     * True after onPause or selectLocation; fixes are then only stored and search results are
     * ignored, until onResume or a captive refresh clears it.
     */
    private boolean blockUpdates = false;

   public static AutoLaunchActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }
        instance = this;
        setContentView(R.layout.auto_launch);

        api = new APIHelper(this);

        // The whitelabel analytics id is used only when both it and the app id are set; otherwise
        // the built-in default id is used.
        if (whitelabel.APP_ID.length() > 0 && whitelabel.ANALYTICS_ID.length() > 0) {
            AnalyticsHelper.startSession(whitelabel.ANALYTICS_ID, 30, this);
        }
        else {
            //NOTE: default analytics id
            AnalyticsHelper.startSession("UA-XXXXXX-X", 30, this);
        }


        // Stays empty if the package lookup fails, and is still sent as a custom variable.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String osPlatform = "Android " + Build.VERSION.RELEASE;
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        String appIdentifier = (whitelabel.APP_ID.length() > 0 && whitelabel.BUNDLE_ID.length() > 0) ? whitelabel.BUNDLE_ID : "com.meridian.app";

        AnalyticsHelper.setCustomVar(1, "App Version", appVersion, 1);
        AnalyticsHelper.setCustomVar(2, "OS Version", osPlatform, 1);
        AnalyticsHelper.setCustomVar(3, "Device Model", deviceModel, 1);
        AnalyticsHelper.setCustomVar(4, "App Identifier", appIdentifier, 1);

        AnalyticsHelper.trackPage("/");
        AnalyticsHelper.trackEvent("Application", "Launched", null, -1);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Resets the API helper before showing the places list, so the fallback and an auto-load
        // are not both started.
        giveupRunnable = new Runnable() {
            @Override
            public void run() {
                api.clear();
                AnalyticsHelper.trackEvent("Application", "Gave up Auto Load", null, -1);
                selectLocation(null);
            }
        };
        giveupHandler = new Handler();

        // A deep link in the launch intent is handled right away, before any location search
        // starts.
        Uri openUri = getIntent().getData();
        if (openUri != null) {
            openUri(openUri);
        }

        IntentFilter openLinkFilter = new IntentFilter();
        openLinkFilter.addAction(IntentBuilder.getMeridianBroadcastLinkAction(this));

        // Each link broadcast is routed through openUri, the same as a launch Uri.
        urlStringReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)  {
                Uri openUri = IntentBuilder.getMeridianBroadcastLinkExtra(intent);
                openUri(openUri);
            }
        };
        registerReceiver(urlStringReciever, openLinkFilter);

    }

    private BroadcastReceiver urlStringReciever;

    @Override
    protected void onDestroy() {
        unregisterReceiver(urlStringReciever);
        try {
            if(connectivityReciever != null){
                unregisterReceiver(connectivityReciever);
            }
        }

        catch (IllegalArgumentException e) {
            connectivityReciever = null;
        }
        api.release();
        super.onDestroy();
        if (Dev.DEBUG) {
            ViewServer.get(this).removeWindow(this);
        }
    }

    /**
     * Builds an AppInfo from the Uri's host, which is standard UI unless the standard_ui query
     * value is exactly "false".
     */
    public void openUri(Uri openUri) {
        AnalyticsHelper.trackEvent("Application", "Open URL", openUri.toString(), -1);

        AppInfo info = new AppInfo();
        info.name = "Location";
        info.domain = openUri.getHost();
        info.isStandardUI = true;

        String standardUIFlag = openUri.getQueryParameter("standard_ui");
        if(standardUIFlag != null && standardUIFlag.equals("false")) {
            info.isStandardUI = false;
        }

        // Looks up the id that AppActivity recorded for this domain.
        info.id = App.getAppIdForDomain(info.domain, this);

        // If the current app has a non-empty id equal to this one, the link opens in the tab view
        // already showing it; otherwise MeridianApplication loads the app.
        if (App.getCurrent().info.id.length() > 0 && App.getCurrent().info.id.equals(info.id)) {
            AppTabView.openUri(this, openUri);
        }
        else {
            ((MeridianApplication) getApplication()).loadApp(this, info, openUri);
        }
    }

    /**
     * Used as a click handler and also called with null; it blocks further searches, cancels the
     * give-up timer and opens the places list.
     */
    public void selectLocation(View v) {
        blockUpdates = true;
        giveupHandler.removeCallbacks(giveupRunnable);
        AnalyticsHelper.trackEvent("Application", "Show Places", null, -1);
        startActivity(PlacesActivity.createIntent(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        blockUpdates = false;
        if (Dev.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }
        if (whitelabel.APP_ID.length() > 0) {
            if (secondAccess) {
                finish();
            }
            else {
                AppInfo info = new AppInfo();
                info.id = whitelabel.APP_ID;
                info.isStandardUI = true;
                info.isSDK = false;
                ((MeridianApplication) getApplication()).loadApp(this, info);

            }
        }
        else {
            Location l = null, nl = null;
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                // A minimum time and distance of zero asks for every update from each provider
                // that exists.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
                nl = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // Chooses the better last-known fix. When the two times differ by five minutes or
            // more, the newer wins; otherwise the smaller accuracy radius wins.
            if (l == null) {
                l = nl;
            }
            else if (nl != null) {
                // Example: GPS 6 minutes old and network 1 minute old gives the network fix; GPS
                // 10 m and network 40 m, two minutes apart, gives GPS.
                if (Math.abs(nl.getTime() - l.getTime()) >= 1000 * 60 * 5) {
                    l = nl.getTime() >= l.getTime() ? nl : l;
                }
                else {
                    l = nl.getAccuracy() < l.getAccuracy() ? nl : l;
                }
            }

            // The chosen fix is searched with only if it is at most ten minutes old; fresher fixes
            // arrive through onLocationChanged.
            if (l != null && System.currentTimeMillis() - l.getTime() <= 1000 * 60 * 10) {
                searchForApps(l);
            }
            // Posted on every resume in this branch; onPause removes it.
            giveupHandler.postDelayed(giveupRunnable, GIVEUP_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocking updates and clearing the API helper keep results that arrive after leaving the
        // screen from launching an app.
        blockUpdates = true;
        api.clear();
        secondAccess = true;
        locationManager.removeUpdates(this);
        giveupHandler.removeCallbacks(giveupRunnable);
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onLocationChanged(Location location) {
        searchForApps(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    private void searchForApps(Location l) {
        if(!blockUpdates){
            if (System.currentTimeMillis()- lastCheck > checkInterval || l.getAccuracy() < lastAccuracy) {

                // The accuracy is sent twice, comma-separated, and the device id is appended.
                String call = "apps/search?" +
                        "lll=" + l.getLatitude() + "," + l.getLongitude() +
                        "&lalt=" + l.getAltitude() +
                        "&lacc=" + l.getAccuracy() + "," + l.getAccuracy() +
                        "&my_udid=" + Dev.getDeviceID(this);

                if (!api.isActive(call)) {
                    try {
                        api.asyncCall(call, this);
                    } catch (APIHelper.APIDuplicateCallsError apiDuplicateCallsError) {
                        //ignore
                    }
                }
                // The throttle state is updated even when a matching call was already in flight
                // and none was sent.
                lastAccuracy = l.getAccuracy();
                lastCheck = System.currentTimeMillis();
            }
        }
        else{
            currentLocation = l;
        }
    }

    private void appSearchComplete(List<AppInfo> locations) {
        if (!blockUpdates) {
            // Every default entry is checked, and lastAutoLaunchedAppId changes inside the loop; a
            // successful load also cancels the give-up timer.
            for (AppInfo l : locations) {
                if (l.isDefault) {

                    AnalyticsHelper.trackEvent("Application", "Auto Load", l.trackingPrefix(), -1);
                    System.out.println("Server wants " + l);
                    if(!l.id.equals(lastAutoLaunchedAppId)) {
                        giveupHandler.removeCallbacks(giveupRunnable);
                        ((MeridianApplication)getApplication()).loadApp(this, l);
                        lastAutoLaunchedAppId = l.id;
                    }
                }
            }
        }
    }

    private void runTests() {
        giveupHandler.removeCallbacks(giveupRunnable);
        AppInfo info = new AppInfo("331004", "Sample Venue");
        if (App.getAppPath(info.id, this).exists()) {
            App app = new App(info, App.getAppPath(info.id, this), this);
            App.setCurrent(app);
        }
    }

    @Override
    public List<AppInfo> processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        JSONObject json = response.toJSONObject();
        if (json == null) {
            throw new APIHelper.APIUnexpectedResultException();
        }
        else {
            try {
                for (JSONObject o : Json.objects(json.getJSONArray("apps"))) {
                    apps.add(new AppInfo(o));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                throw new APIHelper.APIUnexpectedResultException();
            }
        }
        return apps;
    }

    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, List<AppInfo> cache) {
        return false;
    }

    @Override
    public boolean apiResponse(APIHelper.APIResponse response, List<AppInfo> result) {
        if (response.didSucceed()) {
            appSearchComplete(result);
        }
        else {
            try{
                response.throwError();
            }

            catch(APIHelper.APICaptiveNetworkError e){
                // Cancelling the captive prompt falls back to the places list, and refresh
                // unblocks updates and searches again with the stored fix if there is one.
                connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(this, new SettingsPromptHandler.SettingsPromptRefreshListener() {
                    @Override
                    public void canceled() {
                        selectLocation(null);
                    }

                    @Override
                    public void refresh() {
                        blockUpdates = false;
                        if(currentLocation != null) {
                            searchForApps(currentLocation);
                        }
                    }
                });
            }

            catch(Exception e){
                // Other failures are only logged; later fixes or the give-up timer carry on from
                // here.
                e.printStackTrace();
            }
        }
        return false;
    }
}
