/*
 * Handles a tapped push notification for a place app. If the intent's "notification" flag is set,
 * it opens the content at once and finishes. Otherwise it shows a dialog with the alert text: the
 * positive button does the same, and the negative button logs the refusal and finishes.
 * loadNotificationContent reads the target app's id, name, domain and path from the extras and
 * either opens the path inside the current app or loads the target app.
 */
package meridian.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import meridian.activity.IntentBuilder;
import meridian.model.App;
import meridian.model.AppInfo;
import meridian.util.AnalyticsHelper;
import meridian.util.Dev;
import meridian.util.MeridianResources;
import meridian.util.ViewServer;

/**
 * This handles the UI flow for notifications:
 * <ul>
 * <li>ask the user if they want to visit the content
 * <li>if yes, go to the URL of the content
 * <li>if the app is not already displayed, launch the app first
 * </ul>
 */
public class NotificationActivity extends Activity {
    
    /**
     * The intent carries no extras; callers add "appid" and the other extras that
     * loadNotificationContent reads.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationActivity.class);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the notification flag is set,
        // visit the content and end the activity.
        if(getIntent().getBooleanExtra("notification", false)) {
            loadNotificationContent();
            finish();
        } 
        
        // otherwise, build a dialog asking the user if they would like to view the contents
        else {
            if(Dev.DEBUG){
                ViewServer.get(this).addWindow(this);
            }
            
            AnalyticsHelper.trackEvent("Application", "Requesting Notified App", App.getCurrent().info.trackingPrefix(), -1);
            
            // Uses the push alert extra when present and falls back to the "message" extra.
            String alert = getIntent().getStringExtra("com.urbanairship.push.ALERT");
            if (alert == null) {
                alert = getIntent().getStringExtra("message");
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(alert);
            builder.setPositiveButton(R.string.positive_notification, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    loadNotificationContent();
                    finish();
                }
            }).setNegativeButton(R.string.negative_notification, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AnalyticsHelper.trackEvent("Application", "Declined Notified App", App.getCurrent().info.trackingPrefix(), -1);
                    
                    dialog.cancel();
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(Dev.DEBUG) ViewServer.get(this).removeWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Dev.DEBUG) ViewServer.get(this).setFocusedWindow(this);
    }
    
    private void loadNotificationContent () {
        String appid = getIntent().getStringExtra("appid");
        String appname = getIntent().getStringExtra("appname");
        String appdomain = getIntent().getStringExtra("appdomain");
        String apppath = getIntent().getStringExtra("apppath");
        
        // equals returns false for a null appid, so a missing id never counts as running.
        boolean appIsRunning = App.getCurrent().info.id.equals(appid);
        
        // Nothing happens unless an id is given and there is something to do, either a path to
        // open or a different app to load; the same app as the current one with no path is a
        // no-op.
        if (appid != null && (apppath != null || !appIsRunning)) {
            AppInfo destInfo = new AppInfo();
            
            destInfo.id = appid;
            
            if (appname != null) {
                destInfo.name = appname;
            }
            
            if (appdomain != null) {
                destInfo.domain = appdomain;
            }
            
            destInfo.isStandardUI = true;
            
            // The leading slash is dropped, so "/maps/2" becomes "maps/2" and follows the host
            // segment of the built URI.
            if (apppath != null && apppath.startsWith("/")) {
                apppath = apppath.substring(1);
            }
            
            Uri appUri = null;
            
            if (apppath != null) {
                appUri = Uri.parse(MeridianResources.getString(this, "url_scheme") + "://fakedomain/" + apppath);
            }
            
            // A running target only opens the URI, and only if one was built; another app is
            // loaded with destInfo and the URI, which is null when no path was given.
            if (appIsRunning) {
                if(appUri != null) {            
                    AnalyticsHelper.trackEvent("Application", "Opening Notified URL in Current App", destInfo.trackingPrefix(), -1);
                    
                    startActivity(IntentBuilder.createIntent(this, appUri));
                }
            } else {
                AnalyticsHelper.trackEvent("Application", "Loading Notified App", destInfo.trackingPrefix(), -1);

                ((MeridianApplication) getApplicationContext()).loadApp(this, destInfo, appUri);
            }
        }
    }
}
