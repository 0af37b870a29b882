/*
 * Shows an online vector basemap in a WebView placed beneath an osmdroid MapView, and keeps its
 * camera matched to the map. The WebView loads a bundled page from app assets. Requests are
 * filtered so that only those assets and GET calls to the map API host are answered, and
 * everything else gets an empty response. Startup happens in order: show loads the page,
 * onPageFinished marks it ready, initialize sends options to the page's script, and the page
 * reports back through Bridge.initialized. After that, every pre-draw of the map pushes a camera
 * update, skipping updates that have not changed.
 */
package dev.tracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

final class OnlineBasemap {
    static final String PREF = "maptiler_basemap";
    static final String MAP = "map";
    static final String HYBRID = "hybrid";
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    private final Context context;
    private final MapView map;
    /**
     * The boolean fields below record where startup has reached. pageReady means the index page
     * has finished loading. initialized means the page script confirmed its setup. active means
     * show was called more recently than hide.
     */
    final WebView web;
    private TextView attribution;
    private String mode;
    private boolean active;
    private boolean pageReady;
    private boolean initialized;
    private boolean destroyed;
    private boolean paused;
    /**
     * The last camera string sent, including the map size. Clearing it forces the next sync to
     * send again.
     */
    private String lastCamera = "";
    private String copyright = "© Mapbox · © OpenStreetMap";
    private Runnable onInitialized;
    /**
     * Returns true so the map's draw is never cancelled; it only piggybacks camera syncing on each
     * frame.
     */
    private final ViewTreeObserver.OnPreDrawListener cameraListener =
            () -> { syncCamera(); return true; };

    /**
     * Any stored value other than HYBRID, including one that is missing, resolves to MAP.
     */
    static String selected(Context context) {
        return context.getSharedPreferences("maptiler", Context.MODE_PRIVATE)
                .getString(PREF, MAP).equals(HYBRID) ? HYBRID : MAP;
    }

    String mode() { return mode; }
    String copyright() { return copyright; }
    boolean initialized() { return initialized; }

    /**
     * Keeps a single action, replacing any earlier one. If setup has already finished, the action
     * also runs at once; later confirmations from the page run it again.
     */
    void whenInitialized(Runnable action) {
        onInitialized = action;
        if (initialized) action.run();
    }

    void bindAttribution(TextView view) {
        attribution = view;
        updateAttribution();
    }

    OnlineBasemap(Context context, FrameLayout parent, MapView map) {
        this.context = context;
        this.map = map;
        mode = selected(context);
        web = new WebView(context);
        web.setBackgroundColor(Color.rgb(240, 241, 243));
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // The page calls back into the Bridge methods under the name AndroidMap.
        web.addJavascriptInterface(new Bridge(), "AndroidMap");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme())
                        && "appassets.androidplatform.net".equals(url.getHost())) {
                    String path = url.getPath();
                    // Only single-segment file names under /online-map/ are served from assets.
                    // Anything deeper, or with other characters, gets the empty response.
                    if (path == null || !path.matches("/online-map/[A-Za-z0-9._-]+"))
                        return blocked();
                    // The MIME type is chosen by extension, and any name without a listed
                    // extension is served as text/html.
                    String type = path.endsWith(".js") || path.endsWith(".mjs")
                            ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".svg") ? "image/svg+xml" : "text/html";
                    try {
                        return new WebResourceResponse(type, "UTF-8",
                                context.getAssets().open(path.substring(1)));
                    } catch (Exception ignored) {
                        return blocked();
                    }
                }
                // Map API GETs go through MapResourceCache, which returns the response to hand to
                // the page.
                if ("GET".equals(request.getMethod()) && "https".equals(url.getScheme())
                        && "api.mapbox.com".equals(url.getHost())) {
                    return MapResourceCache.get(context).load(
                            url.toString(), request.getRequestHeaders());
                }
                return blocked();
            }

            @Override public void onPageFinished(WebView view, String loaded) {
                // Only the bundled index page starts setup, and nothing happens once the view is
                // destroyed.
                if (destroyed || !loaded.equals(
                        ORIGIN + "/online-map/index.html")) return;
                pageReady = true;
                initialize();
            }

            // Returning true keeps the WebView from navigating away from the map page.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return true;
            }
        });
        web.setVisibility(View.GONE);
        // Index 0 places the WebView behind the map view, whose background show makes transparent
        // so the web map shows through.
        parent.addView(web, 0,
                new FrameLayout.LayoutParams(-1, -1));
        map.getViewTreeObserver().addOnPreDrawListener(cameraListener);
    }

    /**
     * Saves the mode, stops osmdroid from fetching tiles, and hides its tile overlay. It then
     * either loads the page on first use, finishes initialization, or switches the live page's
     * style.
     */
    void show(String requested) {
        mode = HYBRID.equals(requested) ? HYBRID : MAP;
        context.getSharedPreferences("maptiler", Context.MODE_PRIVATE)
                .edit().putString(PREF, mode).apply();
        active = true;
        map.setUseDataConnection(false);
        map.getMapOverlay().setEnabled(false);
        map.setBackgroundColor(Color.TRANSPARENT);
        web.setVisibility(View.VISIBLE);
        lastCamera = "";
        if (!pageReady) {
            if (web.getUrl() == null)
                web.loadUrl(ORIGIN + "/online-map/index.html");
        } else if (!initialized) initialize();
        else evaluate("window.trackerMap.mode(" + JSONObject.quote(mode) + ")", null);
        updateAttribution();
        map.invalidate();
    }

    void hide() {
        active = false;
        web.setVisibility(View.GONE);
        if (attribution != null) {
            attribution.setVisibility(View.GONE);
            attribution.setOnClickListener(null);
        }
        map.getMapOverlay().setEnabled(true);
        map.invalidate();
    }

    private void initialize() {
        // Setup waits until the page has loaded, the basemap is shown, and the map has been laid
        // out with a non-zero width. Any condition not yet met leaves it to a later syncCamera or
        // onPageFinished to try again.
        if (!pageReady || initialized || !active || destroyed || map.getWidth() == 0) return;
        try {
            IGeoPoint center = map.getMapCenter();
            String options = new JSONObject()
                    .put("key", "YOUR_MAPBOX_ACCESS_TOKEN")
                    .put("mode", mode)
                    .put("language", AppLanguage.locale().getLanguage())
                    .put("strings", new JSONObject()
                            .put("loading", AppLanguage.tr(R.string.ui_loading_map))
                            .put("denied", AppLanguage.tr(R.string.map_access_denied))
                            .put("failed", AppLanguage.tr(R.string.map_load_failed))
                            .put("offline", AppLanguage.tr(R.string.map_cache_only)))
                    .put("center", new JSONArray().put(center.getLongitude())
                            .put(center.getLatitude()))
                    .put("zoom", sdkZoom())
                    .put("bearing", -map.getMapOrientation()).toString();
            evaluate("window.trackerMap.initialize(" + options + ")", null);
        } catch (Exception ignored) { }
    }

    /**
     * Shifts zoom by log2(tileSize / (density × 512)). With 256-pixel tiles at density 2 this is
     * log2(0.25) = −2, so view zoom 15 becomes 13.
     */
    static double sdkZoom(double viewZoom, int tileSize, float density) {
        return viewZoom + Math.log(tileSize / (density * 512.0)) / Math.log(2.0);
    }

    static double sharedZoom(Context context, double viewZoom) {
        int tileSize = TileSystem.getTileSize();
        return sdkZoom(viewZoom, tileSize,
                context.getResources().getDisplayMetrics().density);
    }

    /** Converts a zoom in the 512dp tile scale back into the map view's zoom. */
    static double nativeZoom(Context context, double viewZoom) {
        // Subtracts the same offset in reverse. In the example above, sharedZoom at 0 is −2, so 13
        // maps back to 15.
        return viewZoom - sharedZoom(context, 0.0);
    }

    /** Map view zoom that corresponds to zoom 22 in the 512dp tile scale. */
    static double maximumDetailZoom(Context context) {
        // With the same tile size and density, this gives 22 − (−2) = 24.
        return 22.0 - sdkZoom(0.0, TileSystem.getTileSize(),
                context.getResources().getDisplayMetrics().density);
    }

    double maximumDetailZoom() { return maximumDetailZoom(context); }

    private double sdkZoom() {
        return sdkZoom(map.getZoomLevelDouble(), TileSystem.getTileSize(),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Starts initialization if needed. Otherwise it sends the camera only when the center, zoom,
     * bearing or map size has changed since the last send.
     */
    private void syncCamera() {
        if (!active || paused || destroyed || map.getWidth() == 0) return;
        if (!initialized) {
            initialize();
            return;
        }
        IGeoPoint center = map.getMapCenter();
        // Locale.US keeps the decimal point a dot, so the string is valid script. An example
        // result is "[10.0000000000,50.0000000000],13.000000000,-45.000".
        String camera = String.format(Locale.US,
                "[%.10f,%.10f],%.9f,%.3f", center.getLongitude(),
                center.getLatitude(), sdkZoom(), -map.getMapOrientation());
        // The size is part of the comparison only, so a resize forces a resend even when the
        // camera itself has not moved.
        String cameraWithSize = camera + ":" + map.getWidth() + ":" + map.getHeight();
        if (cameraWithSize.equals(lastCamera)) return;
        lastCamera = cameraWithSize;
        evaluate("window.trackerMap.camera(" + camera + ")", null);
    }

    void evaluate(String script, ValueCallback<String> callback) {
        if (!destroyed) web.evaluateJavascript(script, callback);
    }

    /**
     * Once set up, the page retries its own loading. Otherwise the page reloads from scratch, and
     * onPageFinished then runs initialize again.
     */
    void retry() {
        if (pageReady && initialized)
            evaluate("window.trackerMap.retry()", null);
        else {
            pageReady = false;
            initialized = false;
            web.reload();
        }
    }

    void resume() {
        paused = false;
        web.onResume();
        // If the saved mode changed while the view was paused, show applies the new one.
        if (active && !mode.equals(selected(context))) show(selected(context));
        lastCamera = "";
        map.invalidate();
    }

    void pause() {
        paused = true;
        web.onPause();
    }

    /**
     * destroyed is set first, so Bridge callbacks that are already queued, and any later evaluate
     * calls, do nothing.
     */
    void destroy() {
        destroyed = true;
        if (map.getViewTreeObserver().isAlive())
            map.getViewTreeObserver().removeOnPreDrawListener(cameraListener);
        web.removeJavascriptInterface("AndroidMap");
        web.stopLoading();
        ((FrameLayout) web.getParent()).removeView(web);
        web.destroy();
    }

    private void updateAttribution() {
        // Does nothing while the basemap is hidden. The click dialog's links add a third credit in
        // hybrid mode, and its neutral button calls retry.
        if (attribution == null || !active) return;
        attribution.setText(copyright);
        attribution.setVisibility(View.VISIBLE);
        attribution.setOnClickListener(view -> {
            TextView text = new TextView(context);
            int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            text.setText(Html.fromHtml(
                    "<a href='https://www.mapbox.com/about/maps/'>© Mapbox</a> · "
                            + "<a href='https://www.openstreetmap.org/copyright'>"
                            + "© OpenStreetMap</a>"
                            + (HYBRID.equals(mode)
                            ? " · <a href='https://www.maxar.com/'>© Maxar</a>" : "")
                            + "<br><br><a href='https://apps.mapbox.com/feedback/'>"
                            + "Improve this map</a>"));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            new AlertDialog.Builder(context)
                    .setTitle(AppLanguage.tr(R.string.ui_map_data))
                    .setView(text)
                    .setNeutralButton(AppLanguage.tr(R.string.ui_refresh_map),
                            (dialog, which) -> retry())
                    .setNegativeButton(AppLanguage.tr(R.string.ui_close), null).show();
        });
    }

    /**
     * An empty body is the response for any request that is not allowed.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Bridge methods are called off the UI thread, so each one posts its work to the WebView
     * before touching any state.
     */
    private final class Bridge {
        @JavascriptInterface public void initialized(String value) {
            web.post(() -> {
                if (destroyed) return;
                initialized = true;
                lastCamera = "";
                syncCamera();
                if (onInitialized != null) onInitialized.run();
            });
        }

        @JavascriptInterface public void ready(String value) {
            web.post(() -> {
                if (!destroyed) map.invalidate();
            });
        }

        /**
         * A finished style change clears lastCamera, so the current camera is sent again.
         */
        @JavascriptInterface public void styleReady(String value) {
            web.post(() -> {
                if (destroyed) return;
                lastCamera = "";
                syncCamera();
            });
        }

        @JavascriptInterface public void attribution(String value) {
            // Rejects null or over-long text before anything is posted, so the label holds at most
            // 4096 characters.
            if (value == null || value.length() > 4096) return;
            web.post(() -> {
                if (destroyed) return;
                copyright = value;
                updateAttribution();
            });
        }
    }
}
