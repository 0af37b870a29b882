/*
 * Loads a tile from the network first, falling back to an OkHttp disk-cache entry received within
 * the last 30 days. The caller owns any Response returned and must close it.
 */
package dev.tracker.app;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class MapTileCache {
    static final int OFFLINE_DAYS = 30;
    static final long MAX_OFFLINE_AGE_MS = TimeUnit.DAYS.toMillis(OFFLINE_DAYS);

    interface OnlineClient {
        OkHttpClient get() throws Exception;
    }

    /**
     * If getting the client or making the call throws, the cache is tried instead. A 429, or any
     * code of 500 and up, also tries the cache, and the error response is kept when no cached
     * entry qualifies.
     */
    static Response load(OkHttpClient base, Request request, OnlineClient online) throws IOException {
        Response network;
        try {
            network = online.get().newCall(request).execute();
        } catch (Exception error) {
            return offline(base, request);
        }
        if (network.code() != 429 && network.code() < 500) return network;
        try {
            Response fallback = offline(base, request);
            if (fallback == null) return network;
            network.close();
            return fallback;
        } catch (IOException error) {
            return network;
        }
    }

    /**
     * onlyIfCached blocks network use, and a cache miss comes back as an unsuccessful 504, which
     * yields null. maxStale measures staleness rather than time since receipt, so age is checked
     * again. A tile received 31 days ago exceeds 2,592,000,000 ms and is rejected, as is one whose
     * receipt time is later than the current clock.
     */
    static Response offline(OkHttpClient base, Request request) throws IOException {
        Response response = base.newCall(request.newBuilder()
                .cacheControl(new CacheControl.Builder()
                        .onlyIfCached()
                        .maxAge(0, TimeUnit.SECONDS)
                        .maxStale(OFFLINE_DAYS, TimeUnit.DAYS)
                        .build())
                .build())
                .execute();
        long cachedAt = response.receivedResponseAtMillis();
        long now = System.currentTimeMillis();
        if (!response.isSuccessful() || response.body() == null || response.cacheResponse() == null
                || cachedAt <= 0 || cachedAt > now || now - cachedAt >= MAX_OFFLINE_AGE_MS) {
            response.close();
            return null;
        }
        return response;
    }

    private MapTileCache() {}
}
