/*
 * Shows one place's app inside a tab view, reading a cached copy from disk first and then asking
 * the server for a newer one. onCreate starts a background task that parses either the cached
 * app.json stub (standard UI) or the unpacked app data (other apps). Its result goes through
 * cachedAppLoadComplete, which displays it and then calls checkForNewApp. onResume sends the
 * server check only when no cache task is pending, so the cache read always comes before the
 * download. The reply is parsed in processAPIResponse and handed to apiResponse, which refreshes
 * or displays the app, updates its info in place, or shows a captive-network prompt or an error
 * dialog.
 */
package meridian.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;

import java.io.File;

import meridian.activity.SearchActivity;
import meridian.activity.WantsBackButton;
import meridian.api.APIHelper;
import meridian.api.AppDownloader;
import meridian.location.LocationHelper;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.Fs;
import meridian.util.SettingsPromptHandler;
import meridian.util.ViewServer;
import meridian.view.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends FragmentActivity implements WantsBackButton, APIHelper.APIResponseListener<App> {
    /**
     * Intent extra key under which createIntent stores the serializable AppInfo; onCreate casts it
     * back and uses it with no null check, so every launch must supply it.
     */
    public static final String APP_INFO = "meridian.AppInfo";
    public static final String ACTION_PUSH_ALERT = "meridian.PushAlert";

    private APIHelper api;
    /**
     * processAPIResponse fills in fields from response headers, and this is the fallback passed to
     * checkForNewApp when the cache yields nothing.
     */
    private AppInfo targetInfo;
    private FrameLayout frame;
    /**
     * Created by the first displayApp; while it is null nothing has been shown, so error dialogs
     * and a cancelled captive prompt finish the activity and back presses skip the tabs.
     */
    private AppTabView appTabView;
    /**
     * Non-null only while the cache read is pending; onResume checks this and the zip task field
     * to hold back the server check until cachedAppLoadComplete runs it.
     */
    private CachedAppLoadTask cachedAppLoadTask;
    private CachedAppZipLoadTask cachedAppZipLoadTask;
    private LocationHelper locationHelper;
    /**
     * Keeps acquire and release on locationHelper paired, so repeated start or stop calls act only
     * once.
     */
    private boolean isLocationListening = false;
    private BroadcastReceiver connectivityReciever;
    /**
     * Finishes this activity when a "meridian.AppClosed" broadcast arrives; onCreate registers it
     * and onDestroy unregisters it.
     */
    private BroadcastReceiver appClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The optional Uri becomes the intent data, which displayApp opens in the tab view the first
     * time an app is shown.
     */
    public static Intent createIntent(Context packageContext, AppInfo appInfo, Uri openUri) {
        return new Intent(packageContext, AppActivity.class).putExtra(APP_INFO, appInfo).setData(openUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("APP ACTIVITY CREATE!!!");
        super.onCreate(savedInstanceState);
        if (Dev.DEBUG) {
            ViewServer.get(this).addWindow(this);
        }
        setContentView(R.layout.app);
        api = new APIHelper(this);

        frame = (FrameLayout) findViewById(R.id.frame);
        // The splash background is only set for a whitelabel build; displayApp removes it when the
        // tab view is first added.
        if (whitelabel.APP_ID.length() > 0) {
            frame.setBackgroundResource(R.drawable.splash);
        }

        targetInfo = (AppInfo) getIntent().getSerializableExtra(APP_INFO);


        AnalyticsHelper.trackEvent("Application", "Place Selected", targetInfo.trackingPrefix(), -1);

        LoadingView loading = LoadingView.showInView(frame, LoadingView.WHITE_LOW);
        loading.getLabel().setText(getString(R.string.loading_prefix) + targetInfo.name + getString(R.string.loading_sufix));

        // An empty id skips the cache, so the server check in onResume is the only load.
        if (targetInfo.id.length() > 0) {
            File appPath = App.getAppPath(targetInfo.id, this);
            File appStub = new File(appPath, "app.json");
            // A standard-UI app without a cached stub starts no task here, and onResume then asks
            // the server right away.
            if (appStub.exists() && targetInfo.isStandardUI) {
                System.out.println("loading app stub from cache");
                // Parameters are positional (info, app directory, context) and the task casts them
                // in that order.
                cachedAppLoadTask = (CachedAppLoadTask) new CachedAppLoadTask().execute(targetInfo, appPath, this);
            }
            else if (!targetInfo.isStandardUI) {
                File appData = new File(appPath, "appdata.json");
                if (appData.exists()) {
                    System.out.println("loading appdata from cache");
                    cachedAppZipLoadTask = (CachedAppZipLoadTask) new CachedAppZipLoadTask().execute(targetInfo, appPath, this);
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("meridian.AppClosed");
        registerReceiver(appClosedReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Dev.DEBUG) {
            ViewServer.get(this).removeWindow(this);
        }
        api.release();
        unregisterReceiver(appClosedReceiver);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the field is then just cleared.
        try {
            if(connectivityReciever != null){
                unregisterReceiver(connectivityReciever);
            }
        }
        catch (IllegalArgumentException e) {
            connectivityReciever = null;
        }

        // Cancelling stops onPostExecute from calling back into a destroyed activity.
        if (cachedAppLoadTask != null) {
            cachedAppLoadTask.cancel(true);
        }
        if (cachedAppZipLoadTask != null) {
            cachedAppZipLoadTask.cancel(true);
        }

        // Detaches the app from the tab view as the activity goes away.
        if (appTabView != null) {
            appTabView.setApp(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        // The orientation is forced back to portrait on every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Both task fields are cleared so that onResume's null check lets later server checks run.
     * Cached content is shown first, then a newer version is requested. A task that failed to
     * parse hands in null, and the whole app is then requested.
     */
    private void cachedAppLoadComplete(App app) {
        if (app != null) {
            AnalyticsHelper.trackEvent("Application", "Cached App Loaded From Disk", app.info.trackingPrefix(), -1);
            displayApp(app, false);
        }
        cachedAppLoadTask = null;
        cachedAppZipLoadTask = null;
        // Example: the cached app.json fails to parse, the task hands in null, and targetInfo is
        // used to build the query instead of the cached app's info.
        checkForNewApp(app == null ? targetInfo : app.info);
    }


    /**
     * The query is built from info by AppDownloader; if a call for the same URL is already in
     * flight nothing is sent, and a duplicate-call error is only logged.
     */
    private void checkForNewApp(AppInfo info) {
        String urlString = AppDownloader.getQuery(this, info);

        if (!api.isActive(urlString)) {
            try {
                api.asyncCall(urlString, this);
            } catch (APIHelper.APIDuplicateCallsError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * apiResponse always passes targetInfo as info, so a successful response with a null app takes
     * the middle branch and only the current app's info is replaced.
     */
    private void appDownloadComplete(App app, AppInfo info) {
        if (app != null) {
            AnalyticsHelper.trackEvent("Application", "Finished App Loading", app.info.trackingPrefix(), -1);
            // Apps without the standard UI have their downloaded content moved into place before
            // they are shown.
            if (!app.info.isStandardUI) { AppDownloader.moveIntoPlace(app); }

            // An update to the app already on screen goes through refreshApp, which passes
            // refresh=true so the intent Uri is not opened a second time.
            if (App.getCurrent().info.id.equals(app.info.id)) {
                refreshApp(app);
            }
            else {
                displayApp(app, false);
            }
        }
        else if (info != null) {
            System.out.println("Current app up to date. Updating app info in-place.");
            App.getCurrent().info = info;
        }
        else {
            System.out.println("APP DOWNLOAD FAILED.");
        }
    }

    /**
     * The dialog cannot be cancelled; pressing OK finishes the activity only when no app is
     * displayed, so a failed update leaves the cached app on screen.
     */
    private void appDownloadError(String message) {
        System.out.println("APP DOWNLOAD ERROR");
        AnalyticsHelper.trackEvent("Application", "Failed App Loading", null, -1);

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.positive_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    if (appTabView == null) {
                        finish();
                    }
                }
            })
            .create()
            .show();
    }

    private void refreshApp(App app) {
        System.out.println("REFRESHING APP");
        AnalyticsHelper.trackEvent("Application", "Refresh App", app.info.trackingPrefix(), -1);
        displayApp(app, true);

    }

    /**
     * Records the place as recent, adds the tab view on the first call, then gives it the app.
     */
    private void displayApp(App app, boolean refresh) {
        AnalyticsHelper.trackEvent("Application", "Display App", app.info.trackingPrefix(), -1);

        RecentPlacesActivity.addRecentPlace(app.info, getApplication());

        if (appTabView == null) {
            //Remove loading image
            frame.setBackgroundResource(0);
            frame.setBackgroundColor(Color.TRANSPARENT);

            appTabView = new AppTabView(this);
            frame.addView(appTabView);
        }

        appTabView.setApp(app);
        // Stopping before starting makes the location helper release and acquire again for the
        // newly set app even when it was already listening.
        stopLocationListening();
        startLocationListening();

        LoadingView.hideInView(frame);

        if (!refresh)  {
            String host = getIntent().getData() == null ? null : getIntent().getData().getHost();

            if (host != null && host.length() > 0 && host.equalsIgnoreCase("fakedomain")) {
                if (getIntent().getData().getPathSegments().size() > 0) {
                    Uri.Builder b = new Uri.Builder();
                    b.path(getIntent().getData().getPath());
                    b.query(getIntent().getData().getQuery());
                    AppTabView.openUri(this, b.build());
                }
            }
            else {
                // Any other data, null included, is handed to the tab view unchanged.
                AppTabView.openUri(this, getIntent().getData());
            }
        }
    }

    @Override
    protected void onStart() {
        // Listening starts before super.onStart and stops in onStop, so it spans the visible
        // lifetime; displayApp restarts it in between.
        startLocationListening();
        super.onStart();

    }

    @Override
    protected void onStop() {
        stopLocationListening();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.trackEvent("Application", "Entered Background", null, -1);
        // The push library's location tracking follows pause and resume, but only when the library
        // is running and the whitelabel flag asks for it.
        if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION) {
            UALocationManager.disableLocation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Dev.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }
        AnalyticsHelper.trackEvent("Application", "Entering Foreground", null, -1);
        if (UAirship.shared().isFlying() && whitelabel.UA_TRACK_LOCATION) {
            UALocationManager.enableLocation();
        }
        // Every resume triggers a fresh server check once the cache read has finished;
        // checkForNewApp drops it if the same query is still in flight.
        if (cachedAppLoadTask == null && cachedAppZipLoadTask == null) {
            checkForNewApp(targetInfo);
        }
    }

    private void stopLocationListening() {
        if (isLocationListening) {
            locationHelper.release();
            isLocationListening = false;
        }
    }
    private void startLocationListening() {
        if (!isLocationListening) {
            if (locationHelper == null) {
                locationHelper = new LocationHelper(this);
            }

            locationHelper.acquire(this);
            isLocationListening = true;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // handleSearchRequest decides whether the default search UI is shown; when it returns
        // false the request is consumed.
        if(SearchActivity.handleSearchRequest(this)){
            return super.onSearchRequested();
        }
        return false;
    }

    public void searchClick(View v) {
        onSearchRequested();
    }

    @Override
    public void onBackPressed(){
        // The tab view gets the back press first and the activity only handles it when the tab
        // view does not.
        if(appTabView == null || !appTabView.handleBackPress(this)){
            super.onBackPressed();
        }
    }

    @Override
    public void backButtonPressedInChild() {
        // Jumps to the first tab; this uses appTabView without a null check, so it needs an app to
        // be displayed.
        appTabView.getTabHost().setCurrentTab(0);
    }

    /**
     * A response that is not a JSON object is treated as a legacy app download, using the current
     * app's id or null; any failure there becomes APIUnexpectedResultException.
     */
    @Override
    public App processAPIResponse(APIHelper.APIResponse response) throws APIHelper.APIUnexpectedResultException {
        JSONObject json = response.toJSONObject();
        response.clearError();

        App app;
        if (json == null) {
            //downloading a legacy app
            try {
                app = AppDownloader.proccessLegacyApp(this, targetInfo, App.getCurrent() == null ? null : App.getCurrent().info.id, response);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new APIHelper.APIUnexpectedResultException();
            }
        }
        else {
            //downloading app json
            AppDownloader.populateAppInfoFromHeaders(targetInfo, response.getHeaders());
            targetInfo.isStandardUI = true;
            // The domain-to-id mapping stored here is what AutoLaunchActivity.openUri later reads
            // back with getAppIdForDomain.
            App.setAppIdForDomain(targetInfo.id, targetInfo.domain, this);
            // The raw body is written as the stub before parsing; if it later fails to parse,
            // CachedAppLoadTask deletes it on the next launch.
            AppDownloader.writeStubToDisk(this, targetInfo, response.toString());

            try {
                app = new App(targetInfo, json, this);
            }
            catch (JSONException e) {
                e.printStackTrace();
                throw new APIHelper.APIUnexpectedResultException();
            }
        }

        return app;
    }

    @Override
    public boolean useCacheResponse(APIHelper.APIResponse response, App cache) {
        return false;
    }

    @Override
    public boolean apiResponse(APIHelper.APIResponse response, App result) {
        if (response.didSucceed()) {
            appDownloadComplete(result, targetInfo);
        }
        else {
            try {
                // The stored error is rethrown so the catch blocks can tell a captive network from
                // any other failure.
                response.throwError();
            }

            catch (APIHelper.APICaptiveNetworkError e) {
                //Prompt for captive network settings
                e.printStackTrace();
                connectivityReciever = SettingsPromptHandler.promptForCaptiveNetwork(this, new SettingsPromptHandler.SettingsPromptRefreshListener() {
                    @Override
                    public void canceled() {
                        // Cancelling closes the activity only when nothing is displayed; refresh
                        // repeats the server check.
                        if (appTabView == null) {
                            finish();
                        }
                    }

                    @Override
                    public void refresh() {
                        checkForNewApp(targetInfo);
                    }
                });
            }

            catch (Exception e) {
                // Any other failure shows the download error dialog.
                appDownloadError(getString(R.string.app_download_error));
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Reads app.json from the app directory and builds the App on a background thread; it returns
     * null when the JSON cannot be parsed.
     */
    private class CachedAppLoadTask extends AsyncTask<Object, Void, App> {
        @Override
        protected App doInBackground(Object... params) {
            AppInfo info = (AppInfo) params[0];
            File appPath = (File) params[1];
            Context context = (Context) params[2];
            App app = null;
            File appJSON = new File(appPath, "app.json");
            try {
                JSONObject json = new JSONObject(Fs.read(appJSON));
                app = new App(info, json, context);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // Without the unreadable copy, the server check asks for the whole app.
                appJSON.delete();
            }

            return app;
        }

        @Override
        protected void onPostExecute(App result) {
            cachedAppLoadComplete(result);
        }
    }

    /**
     * Builds the App straight from the unpacked app directory; its result goes to the same
     * completion method as the stub loader.
     */
    private class CachedAppZipLoadTask extends AsyncTask<Object, Void, App> {
        @Override
        protected App doInBackground(Object... params) {
            AppInfo info = (AppInfo) params[0];
            File appPath = (File) params[1];
            Context context = (Context) params[2];
            return new App(info, appPath, context);
        }

        @Override
        protected void onPostExecute(App result) {
            cachedAppLoadComplete(result);
        }
    }
}
