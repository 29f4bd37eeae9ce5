package meridian.model;

import android.content.Context;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import meridian.util.Fs;
import meridian.util.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A loaded venue app: its info, theme and tabs. One app is current at a time.
 */
public class App {
    /**
     * SharedPreferences file mapping each domain to an app id.
     */
    private static final String DOMAINS_PREFS = "AppDomains";
    private static final ImageCache imageCache = new ImageCache();
    /**
     * current is never null: it starts as the empty app, and setCurrent turns null into one.
     */
    private static App current = new App();

    public AppInfo info;
    public Theme theme;
    public Context context;
    /** The app's tabs, each {"title", "link"}. */
    public JSONArray tabs = new JSONArray();
    private boolean supportsLocation;

    /**
     * The empty app has no context, no theme and no tabs.
     */
    private App() {
        info = new AppInfo();
    }

    /** A standard-UI app from its JSON: {"theme": {...}, "tabs": [...], "supports_location": bool}. */
    public App(AppInfo info, JSONObject json, Context context) throws JSONException {
        this.info = info;
        this.context = context;
        // Throws JSONException when "theme" or "tabs" is missing; supports_location defaults to
        // false.
        theme = new Theme(context, json.getJSONObject("theme"));
        tabs = json.getJSONArray("tabs");
        supportsLocation = json.optBoolean("supports_location");
    }

    /** A legacy app unpacked in folder: appdata.json and theme.xml. */
    public App(AppInfo info, File folder, Context context) {
        this.info = info;
        this.context = context;
        JSONObject data;
        try {
            // Fs.read gives "" for a missing file, and parsing "" throws JSONException, so a
            // missing appdata.json falls through to an empty object.
            data = new JSONObject(Fs.read(new File(folder, "appdata.json")));
        } catch (JSONException e) {
            e.printStackTrace();
            data = new JSONObject();
        }
        // A missing or non-array "tabs" gives no tabs.
        tabs = data.optJSONArray("tabs") == null ? new JSONArray() : data.optJSONArray("tabs");
        supportsLocation = data.optBoolean("supports_location");
        // An unreadable theme.xml yields an empty theme element.
        theme = new Theme(context, readXml(new File(folder, "theme.xml")));
    }

    /** The root element of an XML file; an empty theme element when the file can't be read. */
    private static Element readXml(File file) {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Only a broken parser setup lands here, which no app file can recover from.
            throw new IllegalStateException(e);
        }
        try {
            return builder.parse(file).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or I/O failure gives a bare theme element, so Theme always gets an
            // element.
            return builder.newDocument().createElement("theme");
        }
    }

    public static App getCurrent() {
        return current;
    }

    /** null makes an empty app current. */
    public static void setCurrent(App app) {
        current = app == null ? new App() : app;
    }

    public static ImageCache getImageCache() {
        return imageCache;
    }

    /** The folder of the app's cached files. */
    public static File getAppPath(String id, Context context) {
        // e.g. id "42" gives <filesDir>/apps/42.
        return new File(new File(context.getFilesDir(), "apps"), id);
    }

    public static void setAppIdForDomain(String id, String domain, Context context) {
        // A null or empty domain stores nothing. commit() writes before returning.
        if (domain != null && domain.length() > 0) {
            context.getSharedPreferences(DOMAINS_PREFS, Context.MODE_PRIVATE).edit().putString(domain, id).commit();
        }
    }

    /** The id stored for the domain; "" when unknown. */
    public static String getAppIdForDomain(String domain, Context context) {
        if (domain == null) {
            return "";
        }
        return context.getSharedPreferences(DOMAINS_PREFS, Context.MODE_PRIVATE).getString(domain, "");
    }

    public Context getContext() {
        return context;
    }

    /** A file in the app's folder. */
    public File getResourceFile(String path) {
        // path is relative to the folder of info.id and needs a context.
        return new File(getAppPath(info.id, context), path);
    }

    public boolean supportsLocation() {
        return supportsLocation;
    }
}
