/*
 * Serves map tile requests from a WebView out of an OkHttp disk cache, and every call returns a
 * WebResourceResponse. load accepts only HTTPS tile URLs of two Mapbox styles, copies a few
 * browser headers onto the request and passes it to MapTileCache.load. That method tries the
 * network through networkClient first and falls back to the cache. The process-wide instance holds
 * one cache directory and one network-bound client, which is rebuilt whenever the chosen network
 * changes. A rejected URL or any failure becomes an empty 503 response.
 */
package dev.tracker.app;

import android.content.Context;
import android.net.Network;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Offline cache for the Mapbox raster tiles requested by the WebView. */
final class MapResourceCache {
    static final long MAX_BYTES = 200L * 1024 * 1024;
    static final String USER_AGENT = "Tracker-Android (+https://tracker.example)";

    private static MapResourceCache instance;

    private final Context context;
    private final OkHttpClient base;
    private OkHttpClient online;
    private Network selectedNetwork;

    /**
     * The instance is built from the application context, so it holds no activity. The method is
     * synchronized so that concurrent first calls create one instance and start one cleanup
     * thread.
     */
    static synchronized MapResourceCache get(Context context) {
        if (instance == null) instance = new MapResourceCache(context.getApplicationContext());
        return instance;
    }

    private MapResourceCache(Context context) {
        this.context = context;
        new Thread(() -> removeRetiredCache(new File(context.getFilesDir(), "maptiler-cache")),
                "retired-map-cache").start();
        base = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getFilesDir(), "mapbox-cache"), MAX_BYTES))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Deletes children depth first, since File.delete fails on a non-empty directory. A missing
     * directory lists as null and is skipped.
     */
    private static void removeRetiredCache(File directory) {
        File[] entries = directory.listFiles();
        if (entries != null) for (File entry : entries) removeRetiredCache(entry);
        if (directory.exists()) directory.delete();
    }

    /**
     * Only these URLs ever reach the network or cache. For example,
     * /styles/v1/mapbox/outdoors-v12/tiles/512/10/511/340@2x passes, while 256-pixel tiles or
     * other styles get a 503. The query string is not part of the encoded path, so its parameters
     * never affect the match.
     */
    static boolean cacheable(HttpUrl url) {
        String path = url.encodedPath();
        return url.isHttps()
                && "api.mapbox.com".equals(url.host())
                && path.matches("/styles/v1/mapbox/(outdoors-v12|satellite-streets-v12)/tiles/512/[0-9]+/[0-9]+/[0-9]+(@2x)?");
    }

    /**
     * Derives from base, so the disk cache and timeouts are shared, and binds sockets and DNS
     * lookups to the chosen network. A fresh connection pool keeps connections opened on an
     * earlier network from being reused. Exceptions propagate to MapTileCache.load, which then
     * tries the cache alone.
     */
    private synchronized OkHttpClient networkClient() throws Exception {
        Network network = CloudClient.internetNetwork(context);
        if (!network.equals(selectedNetwork)) {
            selectedNetwork = network;
            online = base.newBuilder()
                    .socketFactory(network.getSocketFactory())
                    .dns(host -> Arrays.asList(network.getAllByName(host)))
                    .connectionPool(new ConnectionPool())
                    .build();
        }
        return online;
    }

    WebResourceResponse load(String url) {
        return load(url, Collections.emptyMap());
    }

    WebResourceResponse load(String url, Map<String, String> requestHeaders) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null || !cacheable(parsed)) return unavailable();
        Request.Builder request = new Request.Builder()
                .url(cacheUrl(parsed))
                .header("User-Agent", USER_AGENT);
        // Only these four headers are forwarded. header() replaces any earlier value, so a
        // User-Agent from the WebView overrides the default set above.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            String name = header.getKey();
            if (name.equalsIgnoreCase("Accept") || name.equalsIgnoreCase("Origin")
                    || name.equalsIgnoreCase("Referer") || name.equalsIgnoreCase("User-Agent")) {
                request.header(name, header.getValue());
            }
        }
        try {
            Response owned = MapTileCache.load(base, request.build(), this::networkClient);
            if (owned == null) return unavailable();
            if (owned.body() == null) {
                owned.close();
                return unavailable();
            }
            // Keeps the media type before any parameters; for example, image/png; charset=x gives
            // image/png.
            String[] contentType = owned.header("Content-Type", "application/octet-stream").split(";");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : owned.headers().names()) headers.put(name, owned.header(name));
            // Lets page scripts read tile pixels across origins. no-store leaves the OkHttp disk
            // cache as the only stored copy.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            headers.remove("Content-Encoding");
            headers.remove("content-encoding");
            // WebResourceResponse rejects an empty reason phrase, and HTTP/2 responses carry none,
            // so a placeholder is used.
            return new WebResourceResponse(
                    contentType[0], "UTF-8", owned.code(),
                    owned.message().isEmpty() ? "Response" : owned.message(), headers,
                    new FilterInputStream(owned.body().byteStream()) {
                        // Closing the stream the WebView reads also closes the Response that holds
                        // the connection or cache entry. From here on, the stream owns it.
                        @Override public void close() throws IOException {
                            try { super.close(); } finally { owned.close(); }
                        }
                    });
        } catch (Exception error) {
            return unavailable();
        }
    }

    /**
     * An empty 503 with the same cross-origin and no-store headers, so the page can see the
     * failure and the WebView keeps no copy of it.
     */
    private static WebResourceResponse unavailable() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(
                "text/plain", "UTF-8", 503, "Unavailable", headers, new ByteArrayInputStream(new byte[0]));
    }

    static HttpUrl cacheUrl(HttpUrl url) {
        return url;
    }
}
