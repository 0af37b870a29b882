package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OnlineBasemapTest {
  static final String PAGE = "https://appassets.androidplatform.net/online-map/index.html";

  // The map screen's basemap switch, online map and back, as a host activity drives OnlineBasemap
  // (to go through MainActivity once it lands).
  @Test public void switchesToTheOnlineMapAndBack() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    MapView map = new MapView(activity);
    root.addView(map, new FrameLayout.LayoutParams(-1, -1));
    TextView attribution = new TextView(activity);
    root.addView(attribution);
    activity.setContentView(root);
    OnlineBasemap basemap = new OnlineBasemap(activity, root, map);
    basemap.bindAttribution(attribution);
    ShadowWebView web = Shadows.shadowOf(basemap.web);
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);

    basemap.show(OnlineBasemap.HYBRID);
    assertEquals(PAGE, web.getLastLoadedUrl());
    assertEquals(OnlineBasemap.HYBRID, OnlineBasemap.selected(activity));
    assertFalse(map.getMapOverlay().isEnabled());
    // The map library that the build copies from npm is served to the page from the assets.
    WebResourceResponse library = web.getWebViewClient().shouldInterceptRequest(basemap.web,
        request("https://appassets.androidplatform.net/online-map/maplibre-gl.mjs"));
    assertEquals("application/javascript", library.getMimeType());
    assertTrue(library.getData().available() > 0);
    web.getWebViewClient().onPageFinished(basemap.web, PAGE);
    assertTrue(web.getLastEvaluatedJavascript().startsWith("window.trackerMap.initialize({"));
    Object bridge = web.getJavascriptInterface("AndroidMap");
    bridge.getClass().getMethod("initialized", String.class).invoke(bridge, "hybrid");
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue(basemap.initialized());
    assertTrue(web.getLastEvaluatedJavascript().startsWith("window.trackerMap.camera(["));
    assertEquals(View.VISIBLE, attribution.getVisibility());

    basemap.hide();
    assertEquals(View.GONE, basemap.web.getVisibility());
    assertTrue(map.getMapOverlay().isEnabled());
    assertEquals(View.GONE, attribution.getVisibility());
    assertFalse(attribution.hasOnClickListeners());

    basemap.show(OnlineBasemap.MAP);
    assertEquals("window.trackerMap.mode(\"map\")", web.getLastEvaluatedJavascript());
    assertEquals(View.VISIBLE, attribution.getVisibility());
    assertTrue(attribution.hasOnClickListeners());
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
