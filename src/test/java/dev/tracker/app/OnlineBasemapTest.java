/*
 * Drives the main activity under Robolectric to check its online basemap, a WebView page served
 * from the app's assets. The test loads the page, initialises it through a JavaScript bridge,
 * switches its mode from the map chooser, and finally hands over to an offline map file. The test
 * plays the page's side by hand: it calls the WebView client's callbacks itself and invokes the
 * bridge object's methods through reflection. It then idles the main looper so queued work runs
 * before each assertion.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlineBasemapTest {
  /**
   * The page the basemap must load; the same URL is handed back to onPageFinished below, so a
   * change to the page path in the app has to be mirrored here.
   */
  static final String PAGE = "https://appassets.androidplatform.net/online-map/index.html";

  // The map screen opens on the online map; its "Choose a map" tool switches its mode and back to a map file.
  @Test public void theMapScreenShowsTheOnlineMapAndSwitchesItsMode() throws Exception {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = screen.get();
    // basemap is read from a private field by reflection, so renaming that field in MainActivity
    // breaks this test at run time rather than at compile time.
    OnlineBasemap basemap = ReflectionHelpers.getField(activity, "basemap");
    ShadowWebView web = Shadows.shadowOf(basemap.web);
    MapView map = MainActivityTest.map(activity);
    assertEquals(PAGE, web.getLastLoadedUrl());
    // While the online map is showing, the osmdroid map overlay stays disabled; the last part of
    // the test expects it enabled again once a map file is chosen.
    assertFalse(map.getMapOverlay().isEnabled());
    // The map library that the build copies from npm is served to the page from the assets.
    WebResourceResponse library = web.getWebViewClient().shouldInterceptRequest(basemap.web,
        request("https://appassets.androidplatform.net/online-map/maplibre-gl.mjs"));
    assertEquals("application/javascript", library.getMimeType());
    // A non-empty stream shows the script asset is really packaged, not merely that the client
    // answered with a MIME type.
    assertTrue(library.getData().available() > 0);
    // The page finishing is what makes the basemap evaluate its initialize script; before this
    // call nothing has been evaluated.
    web.getWebViewClient().onPageFinished(basemap.web, PAGE);
    assertTrue(web.getLastEvaluatedJavascript().startsWith("window.trackerMap.initialize({"));
    Object bridge = web.getJavascriptInterface("AndroidMap");
    // The bridge's class is not visible to the test, so its initialized(String) method is looked
    // up by name and invoked as the page would, with "map" as the argument.
    bridge.getClass().getMethod("initialized", String.class).invoke(bridge, "map");
    // Runs whatever the bridge callback queued on the main thread, so that initialized() and the
    // camera script can be checked.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue(basemap.initialized());
    assertTrue(web.getLastEvaluatedJavascript().startsWith("window.trackerMap.camera(["));
    TextView attribution = MainActivityTest.text(activity, basemap.copyright());
    assertEquals(View.VISIBLE, attribution.getVisibility());

    MainActivityTest.tool(activity, "Choose a map");
    // Row 1 of the chooser is expected to be the hybrid mode, which the exact script string on the
    // next line confirms.
    Shadows.shadowOf(MainActivityTest.dialog()).clickOnItem(1);
    assertEquals("window.trackerMap.mode(\"hybrid\")", web.getLastEvaluatedJavascript());
    // A map file hides the online map in place, with its attribution.
    MainActivityTest.chooseMapFile(activity);
    assertEquals(View.GONE, basemap.web.getVisibility());
    assertTrue(map.getMapOverlay().isEnabled());
    assertEquals(View.GONE, attribution.getVisibility());
    // Besides being hidden, the attribution loses its click listener, so it cannot react while the
    // online map is gone.
    assertFalse(attribution.hasOnClickListeners());
    // Ends the activity's lifecycle so the screen and its WebView do not outlive the test.
    screen.pause().stop().destroy();
  }

  /**
   * A minimal request for shouldInterceptRequest: the URL carries the asset path, and the other
   * methods report a plain GET that is not for the main frame and has no headers.
   */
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
