/*
 * Loads artwork bitmaps from URLs on one background thread and keeps up to 24 decoded bitmaps in a
 * memory cache keyed by the trimmed URL. requestBitmap answers from the cache when it can and
 * otherwise queues downloadBitmap. A successful result is cached before the callback runs.
 * Failures are not cached, so they are fetched again on the next request.
 */
package com.dalnelix.mymusik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ArtworkBitmapRepository {
    public interface ArtworkCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private static final int maxCacheEntries = 24;
    private static final Object synchronizationLock = new Object();
    /**
     * sizeOf is not overridden, so LruCache counts each entry as 1 and the limit is 24 bitmaps
     * whatever their byte size.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(maxCacheEntries);
    /**
     * A single worker thread runs downloads one at a time, in submission order.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private ArtworkBitmapRepository() {
    }

    /**
     * The callback runs at once on the calling thread for a null or blank URL (with null) or for a
     * cache hit, and on the executor thread after a download, so callers cannot assume the main
     * thread. The queued task does not check the cache again, so two requests for the same
     * uncached URL both download.
     */
    public static void requestBitmap(String url, ArtworkCallback callback) {
        if (callback == null) {
            return;
        }
        if (url == null) {
            callback.onBitmapReady(null);
            return;
        }

        String normalizedUrl = url.trim();
        if (normalizedUrl.isEmpty()) {
            callback.onBitmapReady(null);
            return;
        }

        Bitmap cachedBitmap;
        synchronized (synchronizationLock) {
            cachedBitmap = bitmapCache.get(normalizedUrl);
        }
        if (cachedBitmap != null) {
            callback.onBitmapReady(cachedBitmap);
            return;
        }

        executorService.submit(() -> {
            Bitmap downloadedBitmap = downloadBitmap(normalizedUrl);
            if (downloadedBitmap != null) {
                synchronized (synchronizationLock) {
                    bitmapCache.put(normalizedUrl, downloadedBitmap);
                }
            }
            callback.onBitmapReady(downloadedBitmap);
        });
    }

    /**
     * Returns null on any exception or OutOfMemoryError, on an HTTP error status (getInputStream
     * throws) or on data that cannot be decoded; both timeouts are 2.5 seconds. RGB_565 stores 2
     * bytes per pixel instead of 4 and has no alpha.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            inputStream = connection.getInputStream();

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = true;
            return BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        } catch (OutOfMemoryError ignored) {
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
