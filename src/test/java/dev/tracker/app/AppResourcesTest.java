/*
 * Checks that generated R ids resolve under Robolectric: the app name through Resources and
 * through AppLanguage.tr, the device_v2 drawable, and windowIsFloating in AppTrackListTheme.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
  @Test public void readsResourcesByRJavaIds() {
    TrackerApplication app = (TrackerApplication) RuntimeEnvironment.getApplication();
    Resources res = app.getResources();
    assertEquals("Tracker", res.getString(R.string.app_name));
    assertEquals("Tracker", AppLanguage.tr(R.string.app_name));
    assertNotNull(res.getDrawable(R.drawable.device_v2, null));
    // The default passed to getBoolean is true, so the false result has to come from the theme
    // itself.
    TypedArray a = app.obtainStyledAttributes(R.style.AppTrackListTheme, new int[] {android.R.attr.windowIsFloating});
    assertEquals(false, a.getBoolean(0, true));
    a.recycle();
  }
}
