package meridian.api;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import meridian.model.App;
import meridian.model.AppInfo;

/**
 * Fetches apps from the server and keeps their files on disk.
 */
public class AppDownloader {

    /**
     * The API path that fetches the app by id, or by domain when the id is empty, with the time of
     * the cached copy so the server can answer "no change".
     */
    public static String getQuery(Context context, AppInfo info) {
        // With no id there is no cached copy to date, so since is 0.
        if (info.id.length() == 0) {
            return "apps/get?domain=" + Uri.encode(info.domain) + "&since=0";
        }
        // Standard-UI apps keep app.json and legacy apps appdata.json. A missing file gives a
        // lastModified of 0.
        File cached = new File(App.getAppPath(info.id, context), info.isStandardUI ? "app.json" : "appdata.json");
        return "apps/get?id=" + Uri.encode(info.id) + "&since=" + cached.lastModified();
    }

    public static void populateAppInfoFromHeaders(AppInfo info, Map<String, String> headers) {
        // Names are the lower-cased ones APIHelper stores. An absent header leaves its field as it
        // was.
        if (headers.containsKey("x-app-id")) {
            info.id = headers.get("x-app-id");
        }
        if (headers.containsKey("x-app-name")) {
            info.name = headers.get("x-app-name");
        }
    }

    /** Writes the app's JSON to app.json in its folder. */
    public static void writeStubToDisk(Context context, AppInfo info, String json) {
        File folder = App.getAppPath(info.id, context);
        // The folder may not exist yet for an app first found by domain.
        folder.mkdirs();
        try {
            write(new File(folder, "app.json"), json.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks a legacy app's zip into its staging folder. An empty body means no change: null
     * when that app is the one on screen, an error otherwise.
     */
    public static App proccessLegacyApp(Context context, AppInfo info, String currentAppId, APIHelper.APIResponse response) throws IOException {
        // The headers fill in the id first, so an app asked for by domain can be compared with the
        // current app and given a folder.
        populateAppInfoFromHeaders(info, response.getHeaders());
        if (response.data.length == 0) {
            if (info.id.equals(currentAppId)) {
                return null;
            }
            throw new IOException("empty package for " + info);
        }
        info.isStandardUI = false;
        // Records which id this domain resolved to.
        App.setAppIdForDomain(info.id, info.domain, context);

        File staging = getStagingPath(info.id, context);
        // Staging is emptied first so files from an earlier unpack do not linger.
        delete(staging);
        staging.mkdirs();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.data));
        try {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(staging, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Zip entries need not list their directories, so each file's parents are
                    // created.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = zip.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
        // The app is built from staging; moveIntoPlace later moves the files into its folder.
        return new App(info, staging, context);
    }

    /** Moves the app's staging folder into its folder, replacing what was there. */
    public static void moveIntoPlace(App app) {
        File folder = App.getAppPath(app.info.id, app.context);
        // The old folder goes first, so the rename has no existing target.
        delete(folder);
        folder.getParentFile().mkdirs();
        // A failed rename is only logged.
        if (!getStagingPath(app.info.id, app.context).renameTo(folder)) {
            System.out.println("Could not move " + app.info + " into place");
        }
    }

    private static File getStagingPath(String id, Context context) {
        // Staging lives under the cache dir, one folder per app id.
        return new File(new File(context.getCacheDir(), "staging"), id);
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void delete(File file) {
        // Depth-first: children go before their folder, since a non-empty directory cannot be
        // deleted. listFiles gives null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
