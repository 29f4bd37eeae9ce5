/*
 * Tests APIHelper's asynchronous calls against the stub server from TestSupport. Each test gives
 * asyncCall a recording listener L, then polls isActive until the call for that path is gone, so
 * the assertions run only after the callbacks are done. L logs which of its callbacks ran, in
 * order ("cache", "api"), and on which thread. Its two flags set what useCacheResponse and
 * apiResponse return, and so decide whether a stored answer is accepted and whether a fresh one is
 * kept.
 */
package meridian;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import meridian.api.APIHelper;
import meridian.api.APIHelper.APIResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {
    static final String LIST = "list?id=101&page_id=1";
    APIHelper api;

    /**
     * Vector and volatile fields are used because processAPIResponse runs on a background thread
     * while the test thread reads these fields.
     */
    static class L implements APIHelper.APIResponseListener<JSONObject> {
        final List<String> log = new Vector<>();
        boolean useCache, store;
        volatile Thread processThread, responseThread;
        volatile APIResponse response, cached;
        volatile JSONObject result, cacheResult;

        L(boolean useCache, boolean store) {
            this.useCache = useCache;
            this.store = store;
        }

        /**
         * The parsed body becomes the res that apiResponse receives. processThread is set before
         * parsing, so a null processThread in the failure tests shows that processing was never
         * entered.
         */
        public JSONObject processAPIResponse(APIResponse r) throws APIHelper.APIUnexpectedResultException {
            processThread = Thread.currentThread();
            JSONObject o = r.toJSONObject();
            if (o == null) throw new APIHelper.APIUnexpectedResultException();
            return o;
        }

        /**
         * Returning true accepts the stored answer, and the call ends with only "cache" logged.
         * Returning false lets the call go on to the network, which logs "cache, api".
         */
        public boolean useCacheResponse(APIResponse r, JSONObject c) {
            log.add("cache");
            cached = r;
            cacheResult = c;
            return useCache;
        }

        /**
         * A true return keeps this response under the call's key; storedAnswerIsOfferedFirst
         * stores under "k" this way.
         */
        public boolean apiResponse(APIResponse r, JSONObject res) {
            log.add("api");
            responseThread = Thread.currentThread();
            response = r;
            result = res;
            return store;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        api = new APIHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Passes the cache key (null means no key) and waits until the path is no longer active,
     * whether the call finished or was dropped. It returns the same listener so the caller can
     * chain assertions.
     */
    private L call(String key, String path, L l) throws Exception {
        api.asyncCall(key, path, l);
        TestSupport.waitFor(() -> !api.isActive(path));
        return l;
    }

    @Test
    public void successRunsOffThenOnUiThread() throws Exception {
        L l = new L(false, false);
        api.asyncCall(LIST, l);
        // isActive is already true right after asyncCall returns, so the call is registered before
        // any network work.
        assertTrue(api.isActive(LIST));
        TestSupport.waitFor(() -> !l.log.isEmpty());
        // Processing happens off the test thread, while the response is delivered on it;
        // Robolectric treats the test thread as the UI thread.
        assertNotSame(Thread.currentThread(), l.processThread);
        assertSame(Thread.currentThread(), l.responseThread);
        assertTrue(l.response.didSucceed());
        assertEquals("Flights", l.result.getJSONArray("items").getJSONObject(0).getString("name"));
        assertFalse(api.isActive(LIST));
    }

    @Test
    public void duplicateThrowsAndClearDropsCall() throws Exception {
        L a = new L(false, false);
        api.asyncCall(LIST, a);
        try {
            api.asyncCall(LIST, new L(false, false));
            fail("duplicate accepted");
        } catch (APIHelper.APIDuplicateCallsError expected) {
        }
        api.clear();
        assertFalse(api.isActive(LIST));
        L b = call(null, LIST, new L(false, false));
        // The sleep and one more waitFor pass give any late delivery from the dropped call time to
        // arrive before a's empty log is checked.
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        assertEquals("[api]", b.log.toString());
        assertTrue(a.log.isEmpty());
    }

    @Test
    public void storedAnswerIsOfferedFirst() throws Exception {
        // a stores the answer under "k". The "k2" call stores nothing. Captive mode then makes any
        // network answer fail, so b can only succeed from the stored answer.
        L a = call("k", LIST, new L(true, true));
        assertEquals("[api]", a.log.toString());
        call("k2", LIST, new L(false, false));
        TestSupport.server().setCaptive(true);
        L b = call("k", LIST, new L(true, false));
        assertEquals("[cache]", b.log.toString());
        assertEquals(a.response.toString(), b.cached.toString());
        assertEquals("Flights", b.cacheResult.getJSONArray("items").getJSONObject(0).getString("name"));
        // c turns down the stored answer and goes to the captive network, so apiResponse runs with
        // a null result. d finds nothing under "k2" and is never offered a cached answer.
        L c = call("k", LIST, new L(false, true));
        assertEquals("[cache, api]", c.log.toString());
        assertNull(c.result);
        L d = call("k2", LIST, new L(true, false));
        assertEquals("[api]", d.log.toString());
    }

    @Test
    public void captiveHtmlFails() throws Exception {
        // A captive-portal HTML answer fails without processing, and throwError reports it as
        // APICaptiveNetworkError.
        TestSupport.server().setCaptive(true);
        L l = call(null, LIST, new L(false, true));
        assertFalse(l.response.didSucceed());
        assertNull(l.result);
        assertNull(l.processThread);
        assertThrows(APIHelper.APICaptiveNetworkError.class, l.response::throwError);
    }

    @Test
    public void httpErrorAndUnreachableServerFail() throws Exception {
        // page_id=99 gets an error answer from the stub. Pointing meridian.server at port 1 makes
        // the server unreachable, and the finally block restores the old value so later tests
        // reach the stub again.
        L missing = call(null, "list?id=101&page_id=99", new L(false, true));
        String server = System.getProperty("meridian.server");
        System.setProperty("meridian.server", "localhost:1");
        L down;
        try {
            down = call(null, LIST, new L(false, true));
        } finally {
            System.setProperty("meridian.server", server);
        }
        for (L l : new L[] {missing, down}) {
            assertFalse(l.response.didSucceed());
            assertNull(l.result);
            assertNull(l.processThread);
        }
    }
}
