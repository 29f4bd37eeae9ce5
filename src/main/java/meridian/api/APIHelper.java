/*
 * Runs API calls as AsyncTasks on the shared thread pool and tracks them in a map keyed by path,
 * so a second call on a path still in flight is refused. With a cache key, each call first offers
 * the stored answer; otherwise, or if that answer is declined, it fetches the path over HTTP and
 * parses the body in the background. It then delivers the result through apiResponse on the UI
 * thread. Errors travel inside APIResponse rather than being thrown, and the listener's reply
 * decides whether the body goes into a private SharedPreferences file.
 */
package meridian.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meridian.server.MeridianUri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the API off the UI thread and hands the answers back on it. One call per path is in
 * flight at a time; answers a listener accepts can be kept under a cache key and offered first
 * on the next call.
 */
public class APIHelper {
    /**
     * Name of the SharedPreferences file that holds accepted bodies, each under its cache key.
     */
    private static final String CACHE_PREFS = "APICache";

    public interface APIResponseListener<T> {
        /** Runs off the UI thread on a response that succeeded. */
        T processAPIResponse(APIResponse response) throws APIUnexpectedResultException;
        /** Runs off the UI thread with the stored answer; true ends the call without the network. */
        boolean useCacheResponse(APIResponse response, T cache);
        /** Runs on the UI thread; result is null on failure. True stores the body under the cache key. */
        boolean apiResponse(APIResponse response, T result);
    }

    public static class APIDuplicateCallsError extends Exception {
    }

    public static class APIUnexpectedResultException extends Exception {
    }

    /** An HTML page answered instead of the API: a captive network's login page. */
    public static class APICaptiveNetworkError extends Exception {
    }

    public static class APIResponse {
        byte[] data;
        private final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Set by fetch, by toJSONObject or by a failed parse; didSucceed and throwError read it.
         */
        private Exception error;

        APIResponse(byte[] data) {
            this.data = data;
        }

        /** The body as JSON; null, with an unexpected-result error set, when it is not JSON. */
        public JSONObject toJSONObject() {
            try {
                // An empty body, as after a network failure, gives the empty string and so fails
                // here too.
                return new JSONObject(toString());
            } catch (JSONException e) {
                error = new APIUnexpectedResultException();
                return null;
            }
        }

        public void clearError() {
            error = null;
        }

        /** Response headers, names in lower case. */
        public Map<String, String> getHeaders() {
            return headers;
        }

        public boolean didSucceed() {
            return error == null;
        }

        public void throwError() throws Exception {
            if (error != null) {
                throw error;
            }
        }

        @Override
        public String toString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Context context;
    /**
     * Calls in flight, keyed by path; an entry leaves in onPostExecute or clear.
     */
    private final Map<String, Call<?>> calls = new HashMap<String, Call<?>>();

    public APIHelper(Context context) {
        this.context = context;
    }

    public <T> void asyncCall(String path, APIResponseListener<T> listener) throws APIDuplicateCallsError {
        asyncCall(null, path, listener);
    }

    public <T> void asyncCall(String cacheKey, String path, APIResponseListener<T> listener) throws APIDuplicateCallsError {
        // The check is by path alone, so two calls on one path with different cache keys still
        // collide.
        if (isActive(path)) {
            throw new APIDuplicateCallsError();
        }
        Call<T> call = new Call<T>(cacheKey, path, listener);
        calls.put(path, call);
        call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isActive(String path) {
        return calls.containsKey(path);
    }

    /** Drops the pending calls; their listeners hear nothing more. */
    public void clear() {
        for (Call<?> call : calls.values()) {
            call.cancel(true);
        }
        calls.clear();
    }

    public void release() {
        clear();
        // cache() needs the context, so no call with a cache key may follow this.
        context = null;
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }

    private class Call<T> extends AsyncTask<Void, Void, APIResponse> {
        private final String cacheKey, path;
        private final APIResponseListener<T> listener;
        private final SharedPreferences cache;
        private T result;

        Call(String cacheKey, String path, APIResponseListener<T> listener) {
            this.cacheKey = cacheKey;
            this.path = path;
            this.listener = listener;
            // No cache key means no lookup and no storing.
            this.cache = cacheKey == null ? null : cache();
        }

        @Override
        protected APIResponse doInBackground(Void... params) {
            // contains decides, not the default value, so a stored empty string still counts as an
            // answer.
            if (cache != null && cache.contains(cacheKey)) {
                APIResponse cached = new APIResponse(cache.getString(cacheKey, "").getBytes(StandardCharsets.UTF_8));
                try {
                    // The stored body is parsed like a fresh one; if the listener accepts it,
                    // returning null skips the network and onPostExecute calls no listener.
                    if (listener.useCacheResponse(cached, listener.processAPIResponse(cached))) {
                        return null;
                    }
                } catch (APIUnexpectedResultException e) {
                    e.printStackTrace();
                }
            }
            APIResponse response = fetch();
            if (response.didSucceed()) {
                try {
                    // Parsed here, off the UI thread; AsyncTask makes the field visible to
                    // onPostExecute.
                    result = listener.processAPIResponse(response);
                } catch (APIUnexpectedResultException e) {
                    // A parse failure turns a good HTTP answer into a failed response.
                    response.error = e;
                }
            }
            return response;
        }

        private APIResponse fetch() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(MeridianUri.create(path).toString()).openConnection();
                int status = connection.getResponseCode();
                // Error bodies come from the error stream, which can be null; a null stream gives
                // an empty body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                APIResponse response = new APIResponse(in == null ? new byte[0] : readAll(in));
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line comes back under a null key and is skipped; only the first
                    // value of each header is kept.
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        // Lower-casing with Locale.US makes lookups such as content-type match
                        // whatever case the server sent.
                        response.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
                    }
                }
                String type = response.headers.get("content-type");
                // Example: a 404 keeps its body but fails with an IOException that names the
                // status and the path.
                if (status >= 400) {
                    response.error = new IOException("HTTP " + status + " for " + path);
                } else if (type != null && type.startsWith("text/html")) {
                    response.error = new APICaptiveNetworkError();
                }
                return response;
            } catch (IOException e) {
                APIResponse response = new APIResponse(new byte[0]);
                response.error = e;
                return response;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(APIResponse response) {
            // Removed before the listener runs, so apiResponse may start a new call on the same
            // path.
            calls.remove(path);
            // A null response means the stored answer was used. On failure the listener gets a
            // null result, and the body is stored only when the listener returns true, a cache key
            // was given and the call succeeded.
            if (response != null && listener.apiResponse(response, response.didSucceed() ? result : null)
                    && cache != null && response.didSucceed()) {
                cache.edit().putString(cacheKey, response.toString()).commit();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
