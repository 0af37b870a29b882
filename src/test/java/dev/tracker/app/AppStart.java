package dev.tracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as the launcher does: the activity that the
 * manifest names for the launcher runs a few seconds of looper time with the receiver's simulation
 * selected, then its window is written to target/app-start/ as a PNG and a view tree dump.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    View window = activity.getWindow().getDecorView();
    File folder = new File("target/app-start");
    folder.mkdirs();
    Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screenshot));
    try (FileOutputStream out = new FileOutputStream(new File(folder, "screenshot.png"))) {
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    try (FileWriter out = new FileWriter(new File(folder, "views.txt"))) {
      dump(window, "", out);
    }
  }

  private static void dump(View view, String indent, FileWriter out) throws Exception {
    if (view.getVisibility() != View.VISIBLE) return;
    out.write(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop() + " "
        + view.getWidth() + "x" + view.getHeight()
        + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
        + (view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "") + "\n");
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
  }
}
