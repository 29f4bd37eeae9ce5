package meridian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import apistub.ApiServer;
import meridian.model.App;

/** The API stand-in shared by the tests, and waiting for background work. */
public final class TestSupport {
    private static ApiServer server;

    /**
     * The running API stand-in, answering normally, with no app current. Each Robolectric sandbox
     * has its own, so the app is pointed at this one.
     */
    public static ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start();
        }
        // System properties are shared across sandboxes, so each call points them back at this
        // sandbox's server.
        System.setProperty("meridian.server", "localhost:" + server.getPort());
        // Undoes captive mode and any current app left by an earlier test.
        server.setCaptive(false);
        App.setCurrent(null);
        return server;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
