package meridian.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import meridian.model.AppInfo;

/**
 * The application: opens venue apps.
 */
public class MeridianApplication extends Application {

    public void loadApp(Context context, AppInfo info) {
        loadApp(context, info, null);
    }

    /**
     * Closes the app on screen (and older places lists), then opens info's app, which opens uri
     * once shown.
     */
    public void loadApp(Context context, AppInfo info, Uri uri) {
        // Sent before the new app's activity starts. Receivers of meridian.AppClosed close the
        // screens on show.
        sendBroadcast(new Intent("meridian.AppClosed"));
        // The uri travels in the intent and is opened once the app is shown.
        context.startActivity(AppActivity.createIntent(context, info, uri));
    }
}
