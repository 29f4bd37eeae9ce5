package meridian.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.net.URL;
import java.util.Locale;

import meridian.layout.LayoutHelper;
import meridian.model.App;
import meridian.util.Dev;

public class MeridianUri {


    /**
     * Sent as the app_level parameter on every API request built by create.
     */
    public static final String MERIDIAN_APP_LEVEL = "6";


    /**
     * Get the host name of the server: the setting meridian.server, else the production host
     */
    public static String getMeridianServer() {
        return System.getProperty("meridian.server", "api.venue-maps.example");
    }

    public static String getMeridianAPI() {
        return getMeridianAPI(true);
    }
    public static String getMeridianAPI(boolean ssl) {
        return ssl
                ? "https://" + getMeridianServer() + "/api"
                : "http://" + getMeridianServer() + "/api";
    }

    public static String templateURL(String templatePath) {
        String templateURL = String.format("https://%s/media/templates/%s", MeridianUri.getMeridianServer(), templatePath);

        if (Dev.DEBUG) {
            // The development flag is joined with "&" if the template path already has a query,
            // otherwise with "?".
            templateURL = templateURL + (templateURL.indexOf("?") > -1 ? "&" : "?") + "development=true";
            System.out.println("templateURL: " + templateURL);
        }
        return templateURL;
    }


    public static Uri create(String path) {
        String absoluteUri = getMeridianAPI() + "/" + path;
        // app_level is always added, so the debug flag below can safely start with "&".
        absoluteUri = absoluteUri + (absoluteUri.indexOf("?") > -1 ? "&" : "?") + "app_level=" + MERIDIAN_APP_LEVEL;
        if (Dev.DEBUG) {
            absoluteUri = absoluteUri + "&development=true";
            System.out.println("API: " + absoluteUri);
        }

        return Uri.parse(absoluteUri);
    }

    /**
     * Returns null instead of throwing when the built string is not a valid URL.
     */
    public static URL createURL(String path) {
        URL url;
        try {
            url = new URL(create(path).toString());
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }


    // returns the URI to the image scaled to size
    // if size<=0, set size based on the screen size
    public static Uri GAEImageUri(String URLString, int size) {
        return GAEImageUri(URLString, size, false);
    }

    // returns the URI to the image scaled to size, at most 1000 pixels
    // if size<=0, set size based on the screen size
    // if crop is true, return a cropped image; otherwise, return a scaled image

    @SuppressLint("NewApi")
    public static Uri GAEImageUri(String URLString, int size, boolean crop) {
        if (URLString == null) {
            return null;
        }

        int targetSize;
        // A positive size is used as is; the screen size is used only when size is 0 or less and a
        // context is available.
        if (size > 0 || App.getCurrent().getContext() == null) {
            targetSize = size;
        } else {
            Display d = ((WindowManager) App.getCurrent().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Before API 13 getSize does not exist, so the deprecated width and height getters are
            // used.
            if (Build.VERSION.SDK_INT < 13) {
                targetSize = Math.max(d.getWidth(), d.getHeight());
            } else {
                Point p = new Point();
                d.getSize(p);
                targetSize = Math.max(p.x, p.y);
            }
        }
        // A given size is treated as dp and converted to pixels; the screen size is already in
        // pixels. Either is capped at 1000.
        int scaled = size > 0 ? LayoutHelper.convertDPToPix(App.getCurrent().getContext(), targetSize) : targetSize;
        if (scaled > 1000) {
            scaled = 1000;
        }
        // Locale.US keeps the digits ASCII, e.g. 1000 with crop gives "=s1000-c".
        String sizeSuffix = String.format(Locale.US, "=s%d%s", scaled, (crop ? "-c" : ""));

        return Uri.parse(URLString + sizeSuffix);
    }
}
