package meridian.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hierarchy Viewer's window server (debug builds only; a stub, as the viewer
 * can't be had here). It keeps the list of windows and the focused one.
 */
public class ViewServer {
    private static ViewServer server;

    private final List<Activity> windows = new ArrayList<Activity>();
    private Activity focused;

    /**
     * Starts no socket server, unlike the real get.
     */
    public static synchronized ViewServer get(Context context) {
        if (server == null) {
            server = new ViewServer();
        }
        return server;
    }

    public synchronized void addWindow(Activity activity) {
        windows.add(activity);
    }

    public synchronized void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focused == activity) {
            focused = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        focused = activity;
    }
}
