/*
 * Downloads bitmaps for URIs on background AsyncTasks and keeps the results in an in-memory LRU
 * cache limited by bitmap byte size. loadImageForUri starts at most one task per URI and records
 * it in tasks. When a task finishes, onPostExecute notifies the listener, caches a successful
 * bitmap and removes the task entry, so the same URI can be requested again. cachedImageForUri
 * only reads the cache and never starts a download.
 */
package meridian.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses an LRU cache to automatically cache images from the network
 */
public class ImageCache {

    public static interface Listener
    {
        public void imageLoaded(Bitmap b);
        public void imageLoadFailed(Uri uri);
    }

    /**
     * Cache capacity in bytes
     */
    private int cacheSize = 1024 * 1024 * 20;

    /**
     * Tasks in flight, keyed by URI; an entry blocks duplicate loads until the task completes,
     * fails or is canceled.
     */
    private Map<Uri,GetImageTask> tasks = new HashMap<Uri,GetImageTask>();

    public Bitmap cachedImageForUri(Uri u) {
        return memCache.get(u);
    }

    @SuppressLint("NewApi")
	public void loadImageForUri(Uri u, Listener l) {
        // make sure uri is non null and not already being downloaded
        if (u != null && tasks.get(u) == null) {
            GetImageTask task;
            // From API 11 execute runs tasks one at a time, so the thread pool executor is
            // requested to let downloads overlap.
            if (Build.VERSION.SDK_INT >= 11) {
                task = (GetImageTask)new GetImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, u, l);
            } else {
                task = (GetImageTask)new GetImageTask().execute(u, l);
            }

            tasks.put(u, task);
        }
    }

    public void cancelLoadForUri(Uri u) {
        GetImageTask t = tasks.remove(u);

        if (t != null) {
            // A canceled AsyncTask never reaches onPostExecute, so its listener gets neither
            // callback.
            t.cancel(true);
        }
    }

    private class GetImageTask extends AsyncTask<Object, Void, Bitmap> {

        private Uri uri;
        private Listener listener;

        @Override
        protected Bitmap doInBackground(Object... params) {
            // The URI and listener arrive untyped, in the order loadImageForUri passes them.
            uri = (Uri)params[0];
            listener = (Listener)params[1];
            return Net.getBitmap(uri);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                imageRequestComplete(result, uri, listener);
            } else {
                imageRequestFailed(uri, listener);
            }
        }

    }

    private void imageRequestComplete(Bitmap i, Uri u, Listener l) {
        if (l != null) {
            l.imageLoaded(i);
        }

        memCache.put(u, i);
        tasks.remove(u);
    }

    private void imageRequestFailed(Uri u, Listener l) {
        if (l != null) {
            l.imageLoadFailed(u);
        }
        
        tasks.remove(u);
    }

    private LruCache<Uri, Bitmap> memCache = new LruCache<Uri, Bitmap>(cacheSize) {
        @Override
        protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue,
                Bitmap newValue) {
            // Below API 16 the evicted or replaced bitmap is recycled right away to free its pixel
            // memory.
            if (Build.VERSION.SDK_INT < 16) {
                oldValue.recycle();
            }
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @SuppressLint("NewApi")
		@Override
        protected int sizeOf(Uri key, Bitmap value) {
            // Sizes are in bytes to match cacheSize; getByteCount needs API 12, so older versions
            // use row bytes times height.
            if (Build.VERSION.SDK_INT < 12) {
                return value.getRowBytes() * value.getHeight();
            } else {
                return value.getByteCount();
            }
        }
    };

}
