/*
 * Drives MainActivity under Robolectric through each map-screen job and checks what each job
 * leaves behind: toasts, dialogs, started intents, preferences, database rows and drawn text.
 * Static helpers find views by text or content description, send taps and drags to the MapView,
 * and record the text an offscreen draw produces. Each test seeds preferences, files or databases
 * first, then starts the screen (usually after granting location and injecting a position), and
 * works it through tool(). Controllers in `started` and the lazily created `monitoring` service
 * are the shared state that end() tears down after every test. Waits either advance the paused
 * main-looper clock (idle) or sleep in real time so worker threads can finish (await, monitor).
 */
package dev.tracker.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The map screen's jobs, each through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Tests use the application to grant permissions, read preferences and drain started services,
   * and its LocationManager shadow to switch the GPS provider and inject positions.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);

  /**
   * end() pauses, stops and destroys every controller in this list, so a test that destroys a
   * screen itself must remove it first or it would be destroyed twice.
   */
  private final List<ActivityController<MainActivity>> started = new ArrayList<>();

  private ActivityController<MainActivity> start(Intent intent) {
    // setup() takes the activity through create, start, resume and visible, so the returned screen
    // is already laid out and its map has a size that drawn() and the projection can use.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    started.add(controller);
    return controller;
  }

  /** Screens, guidance and monitoring outlive a test in static state unless they are ended. */
  @After public void end() {
    // Screens go first, then guidance and the monitoring service, and a final looper idle runs the
    // callbacks their teardown posts so none of them land in the next test.
    for (ActivityController<MainActivity> controller : started) controller.pause().stop().destroy();
    RadioGuidanceService.end(app);
    if (monitoring != null) monitoring.destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<TextView> texts(View view, String text, List<TextView> found) {
    // contentEquals compares characters, so a label whose text is a Spannable still matches a
    // plain String; only exact, whole-text matches count.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
      found.add((TextView) view);
    // Children are visited in index order after their parent, so `found` is in tree pre-order and
    // find() returns the first such view in layout order.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text, found);
    return found;
  }

  static TextView text(MainActivity activity, String text) {
    // Only the activity's own window is searched; dialogs have separate windows and are searched
    // through window(dialog) instead.
    return find(activity.getWindow().getDecorView(), text);
  }

  /** Opens the tools panel and taps the tool with this label. */
  static void tool(MainActivity activity, String label) {
    ArrayList<View> glyphs = new ArrayList<>();
    // The panel toggle is located by its content description; get(0) throws if the screen shows no
    // such view.
    activity.getWindow().getDecorView().findViewsWithText(glyphs, "Map tools", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    glyphs.get(0).performClick();
    // Idling after each click runs the handlers the panel posts, so the tool labels exist before
    // text() looks for them; a missing label makes text() return null and the click throw.
    shadowOf(Looper.getMainLooper()).idle();
    text(activity, label).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static TextView find(View view, String text) {
    List<TextView> found = texts(view, text, new ArrayList<>());
    return found.isEmpty() ? null : found.get(0);
  }

  static View described(View root, String description) {
    ArrayList<View> found = new ArrayList<>();
    // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION Android matches any view whose description contains
    // the text, ignoring case, and the first match in tree order is returned.
    root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.isEmpty() ? null : found.get(0);
  }

  static TrackListDialog.Row row(View list, String name) {
    // The cast assumes the name label sits exactly three levels below its TrackListDialog.Row;
    // changing that nesting breaks every test that uses row().
    return (TrackListDialog.Row) find(list, name).getParent().getParent().getParent();
  }

  static View window(Dialog dialog) {
    return dialog.getWindow().getDecorView();
  }

  static MapView map(MainActivity activity) {
    // The screen's map is looked up by its "main-map" tag rather than by an id.
    return activity.getWindow().getDecorView().findViewWithTag("main-map");
  }

  static void idle(long millis) {
    // idleFor advances the paused main-looper clock by this much and runs every task that falls
    // due on the way, delayed ones included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A single tap, confirmed once the double-tap timeout has passed. */
  static GeoPoint tap(MapView map, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // Down and up come 50 ms apart at the same pixel, so the gesture reads as a tap and not as a
    // drag or a long press.
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(500);
    // The projection is read after the 500 ms idle, so the point reflects the map as it stands
    // once the tap's handlers have run.
    return (GeoPoint) map.getProjection().fromPixels(x, y);
  }

  static void drag(MapView map, int x, int y, int toX, int toY) {
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // A single MOVE jumps straight to the target, so a handler sees one large step rather than a
    // smooth path; the timestamps are 0, 50 and 100 ms after the down event.
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    idle(500);
  }

  /**
   * Built from the first MonitoringService start the app requests and reused afterwards, so later
   * starts reach the same instance's onStartCommand; end() destroys it.
   */
  private ServiceController<MonitoringService> monitoring;

  /**
   * Runs the clock on, hands the app's MonitoringService starts to the service and gives worker
   * threads real time, until done.
   */
  private void monitor(BooleanSupplier done) throws InterruptedException {
    // At most 600 rounds of 20 ms looper time and 20 ms of real sleep, about 12 s of each, before
    // the final assertion fails.
    for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
      // The clock runs no faster than the service's ticks, so radio fixes stay fresh.
      idle(20);
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // Starts aimed at other services are taken off the queue and dropped, so they are never
        // run here.
        if (!MonitoringService.class.getName().equals(intent.getComponent().getClassName())) continue;
        if (monitoring == null) monitoring = Robolectric.buildService(MonitoringService.class, intent).create();
        // Every delivery passes flags 0 and start id 1, whatever the number of earlier starts.
        monitoring.withIntent(intent).startCommand(0, 1);
      }
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  /** Chooses the tracker with that name in the open guidance settings. */
  private void pick(String name) {
    Spinner trackers = (Spinner) described(window(dialog()), "Tracker");
    // The loop does not stop at a match, so with duplicate names the last matching entry is
    // selected; the assertion fails if no entry has this name.
    for (int i = 0; i < trackers.getCount(); i++)
      if (name.equals(trackers.getItemAtPosition(i))) trackers.setSelection(i);
    assertEquals(name, trackers.getSelectedItem());
  }

  /** Lets worker threads finish and their results reach the main thread. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // About 5 s of real time in 20 ms steps; idle() runs only tasks already due and never moves
    // the clock on, so delayed posts stay pending here.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The texts the map and its overlays draw. */
  static List<String> drawn(MapView map) {
    List<String> texts = new ArrayList<>();
    // The bitmap takes the map's current size, so the map must already be laid out with a non-zero
    // width and height or createBitmap throws.
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
      // Only this drawText overload is recorded, and it does not call super, so nothing is
      // painted; text drawn through other overloads is missed.
      @Override public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
      }
    });
    return texts;
  }

  /** Answers the screen's ACTION_CREATE_DOCUMENT with a document whose bytes are returned. */
  static ByteArrayOutputStream saveTo(MainActivity activity) {
    Uri document = Uri.parse("content://documents/saved");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The document URI is fixed; whatever the screen writes to it accumulates in `bytes`, possibly
    // after this method returns, which is why some tests await its contents.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, bytes);
    // This consumes the next activity started for a result, so the screen must already have sent
    // its ACTION_CREATE_DOCUMENT request before this is called.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(document));
    return bytes;
  }

  static void confirm() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A zero-length idle runs the work the click posted without moving the clock.
    idle(0);
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private Location fix(double lat, double lon) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // An accuracy of 5 m and timestamps taken now, on both the wall and the elapsed-realtime
    // clocks, make the position read as current and precise.
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  private MainActivity locatedAt(double lat, double lon) {
    // Permissions are granted and GPS enabled before the screen starts, so it skips the permission
    // prompt and the "Location is off" notice and goes straight to waiting for a position.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    MainActivity activity = start(null).get();
    shadowOf(locations).simulateLocation(fix(lat, lon));
    // Idling delivers the simulated position, so the map is centred on it before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test public void theLauncherStartsTheMapWhoseToolsOpenEveryScreen() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = start(launch).get();
    // Each pair is a tool label and the activity class it must start; "Geodata" and "Create a
    // polygon" both lead to CloudActivity.
    String[][] screens = {{"Device settings", "DeviceSettingsActivity"}, {"Connect the receiver", "ReceiverPickerActivity"},
        {"Phone settings", "PhoneSettingsActivity"}, {"Geodata", "CloudActivity"}, {"Chats", "ChatActivity"},
        {"Create a polygon", "CloudActivity"}};
    for (String[] screen : screens) {
      tool(activity, screen[0]);
      // getNextStartedActivity removes the intent it returns, so each round checks only the screen
      // its own tool opened.
      assertEquals("dev.tracker.app." + screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test public void startAsksForLocationWarmsUpAndOpensTheMapAtTheFirstFixThenRestoresTheView() {
    ActivityController<MainActivity> controller = start(null);
    MainActivity activity = controller.get();
    assertNotNull(text(activity, "Location permission required"));
    // Before any grant the screen offers the prompt; tapping it must request fine and coarse
    // location, in that order.
    text(activity, "Allow location").performClick();
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Pausing and resuming makes the screen re-check permission and provider state, first with GPS
    // off and then with it on.
    controller.pause().resume();
    assertNotNull(text(activity, "Location is off"));
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    controller.pause().resume();
    assertNotNull(text(activity, "Warming up…"));
    shadowOf(locations).simulateLocation(fix(56.731, 64.666));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(text(activity, "Warming up…"));
    assertEquals(56.731, map(activity).getMapCenter().getLatitude(), 1e-4);
    // The first position also starts monitoring by an explicit AUTO_START_MONITORING service
    // action.
    assertEquals("dev.tracker.app.AUTO_START_MONITORING", shadowOf(app).getNextStartedService().getAction());
    map(activity).getController().setCenter(new GeoPoint(50.0, 40.0));
    controller.pause().stop().destroy();
    // The controller is dropped from `started` because it has just been destroyed here, so end()
    // does not destroy it again.
    started.remove(controller);
    MainActivity again = start(null).get();
    // The fresh screen opens at the centre set before destroy, 50,40, not at the earlier position,
    // so the last view is saved on teardown and restored on start.
    assertEquals(50.0, map(again).getMapCenter().getLatitude(), 1e-4);
    assertEquals(40.0, map(again).getMapCenter().getLongitude(), 1e-4);
  }

  @Test public void toolsCentreOnTheFixAndSwitchToHybridAndToAnOfflineMapFile() throws Exception {
    MainActivity activity = locatedAt(56.731, 64.666);
    // The map is moved away first so that the Location tool has something to undo; idle(2000) lets
    // its animated move finish.
    map(activity).getController().setCenter(new GeoPoint(50.0, 40.0));
    tool(activity, "Location");
    idle(2000);
    assertEquals(56.731, map(activity).getMapCenter().getLatitude(), 1e-4);
    tool(activity, "Choose a map");
    // Item 1 of the map list is expected to select the hybrid online basemap.
    shadowOf(dialog()).clickOnItem(1);
    assertEquals(OnlineBasemap.HYBRID, OnlineBasemap.selected(app));
    chooseMapFile(activity);
    // The chosen file name is kept under "selected_map", and a screen started afterwards reads it
    // back and again builds an OfflineTileProvider.
    assertEquals("forest.zip", app.getSharedPreferences("iryum", 0).getString("selected_map", ""));
    assertTrue(map(activity).getTileProvider() instanceof OfflineTileProvider);
    MainActivity offline = start(null).get();
    assertTrue(map(offline).getTileProvider() instanceof OfflineTileProvider);
  }

  @Test public void switchingFromAVectorMapToAFileThatFailsKeepsNoDisposedSource() throws Exception {
    File maps = new File(app.getExternalFilesDir(null), "maps");
    maps.mkdirs();
    // The smallest mapsforge file: its header and the index of one empty tile at zoom 0.
    java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
    // DataOutputStream writes big-endian, so every int, long and short below lands in the file in
    // network byte order.
    java.io.DataOutputStream fields = new java.io.DataOutputStream(header);
    fields.writeInt(3);
    fields.writeLong(101);
    fields.writeLong(1_700_000_000_000L);
    for (int microdegrees : new int[]{56_000_000, 64_000_000, 57_000_000, 65_000_000}) fields.writeInt(microdegrees);
    fields.writeShort(256);
    fields.writeByte(8);
    fields.writeBytes("Mercator");
    fields.write(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 22});
    fields.writeLong(96);
    fields.writeLong(5);
    java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(file);
    out.writeBytes("mapsforge binary OSM");
    // The file is the magic string, then the header's byte count as an int, then the header
    // itself, then the tile index.
    out.writeInt(header.size());
    header.writeTo(out);
    out.write(new byte[]{0, 0, 0, 0, 5});
    java.nio.file.Files.write(new File(maps, "north.map").toPath(), file.toByteArray());
    // Three bytes are not a valid zip, so choosing this file must fail to load.
    java.nio.file.Files.write(new File(maps, "broken.zip").toPath(), new byte[]{1, 2, 3});
    // Preselecting the vector file makes the screen open on a MapsForgeTileProvider, so the failed
    // switch starts from a vector source.
    app.getSharedPreferences("iryum", 0).edit().putString("selected_map", "north.map").commit();
    ActivityController<MainActivity> controller = start(null);
    assertTrue(map(controller.get()).getTileProvider() instanceof org.osmdroid.mapsforge.MapsForgeTileProvider);
    tool(controller.get(), "Choose a map");
    // Index 2 is expected to be the broken file; its load fails and the screen reports it with a
    // toast.
    shadowOf(dialog()).clickOnItem(2);
    assertEquals("Couldn't load the map", ShadowToast.getTextOfLatestToast());
    // Destroying after the failed switch is the point of the test: teardown must not touch a
    // source already disposed of, and the controller leaves `started` so end() does not repeat it.
    started.remove(controller);
    controller.pause().stop().destroy();
  }

  /** Puts a raster map file into the maps folder and chooses it with the "Choose a map" tool. */
  static void chooseMapFile(MainActivity activity) throws Exception {
    File maps = new File(activity.getExternalFilesDir(null), "maps");
    maps.mkdirs();
    // The archive holds one entry at zoom 10 under a "Forest" folder with three bytes of content,
    // enough for the file to be listed as a raster map.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(maps, "forest.zip")))) {
      zip.putNextEntry(new ZipEntry("Forest/10/1/1.png"));
      zip.write(new byte[]{1, 2, 3});
    }
    tool(activity, "Choose a map");
    // The label is checked before clicking, so a change in listing order or label format fails
    // here rather than by choosing the wrong item.
    assertEquals("forest.zip · Raster", shadowOf(dialog()).getItems()[2].toString());
    shadowOf(dialog()).clickOnItem(2);
  }

  @Test public void compassRefusesWithoutSensorAndTheRulerMeasuresBetweenTwoTaps() {
    MainActivity activity = locatedAt(56.731, 64.666);
    tool(activity, "Compass");
    // Without a rotation-vector sensor the compass tool only shows a toast; once one is added the
    // same tool is left activated.
    assertEquals("Compass sensor unavailable", ShadowToast.getTextOfLatestToast());
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    tool(activity, "Compass");
    assertTrue(text(activity, "Compass").isActivated());
    tool(activity, "Ruler");
    assertEquals("Tap the map: point A", ShadowToast.getTextOfLatestToast());
    MapView map = map(activity);
    GeoPoint a = tap(map, 100, 200);
    assertEquals("Point A selected; choose point B", ShadowToast.getTextOfLatestToast());
    GeoPoint b = tap(map, 200, 200);
    // The expected label is built with the same formatting and distance code the ruler uses, from
    // the two tapped points, so the drawn text must match it exactly.
    String distance = FieldRouteNavigator.distanceText(
        GeoDistance.meters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()));
    assertTrue(drawn(map).contains(distance));
    tool(activity, "Exit ruler");
    assertEquals("Ruler is off", ShadowToast.getTextOfLatestToast());
    // Leaving the ruler removes the measured label from what the map draws.
    assertFalse(drawn(map).contains(distance));
  }

  @Test public void aLibraryMapOrANoticesDeviceIsWhereTheMapOpens() throws Exception {
    try (GeoLibrary library = new GeoLibrary(app)) {
      // The start-view centre is given as longitude then latitude, which is why the map later
      // opens at latitude 56.8.
      library.group(new JSONObject().put("id", "forest").put("name", "Forest")
          .put("_startView", new JSONObject().put("center", new JSONArray().put(64.7).put(56.8)).put("zoom", 12)), "", false);
      // Objects with no groupId lie on the default map.
      library.save(library.point(57.0, 65.0, "North", "#ff0000"), "");
      // The default map holds these two points at latitudes 57.0 and 57.02, and opening it centres
      // between them at 57.01.
      library.save(library.point(57.02, 65.02, "Far north", "#ff0000"), "");
    }
    MainActivity activity = locatedAt(56.731, 64.666);
    activity.onNewIntent(new Intent(app, MainActivity.class).putExtra(MapViewport.OPEN_MAP, "default"));
    idle(0);
    assertEquals(57.01, map(activity).getMapCenter().getLatitude(), 1e-3);
    activity.onNewIntent(new Intent(app, MainActivity.class).putExtra(MapViewport.OPEN_MAP, "forest"));
    assertEquals(56.8, map(activity).getMapCenter().getLatitude(), 1e-4);
    // Opening a library map stores its id behind a leading colon under the OPEN_MAP key.
    assertEquals(":forest", app.getSharedPreferences("iryum", 0).getString(MapViewport.OPEN_MAP, ""));
    activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("focus_device_id", "TRACKER-09")
        .putExtra("focus_lat", 56.9).putExtra("focus_lon", 64.9));
    assertEquals(56.9, map(activity).getMapCenter().getLatitude(), 1e-4);
    // A device focus request without coordinates cannot be centred on and only shows a toast.
    activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("focus_device_id", "TRACKER-09"));
    assertEquals("The device is no longer available to center on", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Native graphics give real canvas transforms, which the out-of-view indicator check reads
   * through getMatrix().
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void devicesShowSignalBatteryAndMotionAndTheListSetsVisibilityColourAndCentre() throws Exception {
    // The demo receiver preference makes monitoring produce tracker and motion-sensor data without
    // a real radio.
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    MainActivity activity = locatedAt(56.74, 64.68);
    MapView map = map(activity);
    map.getController().setZoom(14d);
    // The demo receiver's trackers carry its names, signal and pack voltage; its sensor triggers.
    monitor(() -> drawn(map).containsAll(List.of("Загонщик 1", "7.88 V", "Северная просека"))
        && drawn(map).stream().anyMatch(text -> text.matches("\\d+%")));
    TrackerDatabase db = new TrackerDatabase(app);
    tool(activity, "Devices");
    View list = window(ShadowDialog.getLatestDialog());
    // Control 0 of a device row hides its track: the visibility preference turns false and the
    // name is no longer drawn.
    row(list, "Загонщик 2").controls.getChildAt(0).performClick();
    assertFalse(app.getSharedPreferences("iryum", 0).getBoolean("track_visible_TRACKER-02", true));
    assertFalse(drawn(map).contains("Загонщик 2"));
    described(list, "Choose a color for Загонщик 1").performClick();
    // Item 5 of the colour list must be stored as the device's track colour, here 0xff0891b2.
    shadowOf(dialog()).clickOnItem(5);
    assertEquals(0xff0891b2, app.getSharedPreferences("iryum", 0).getInt("track_color_TRACKER-01", 0));
    GeoPoint sensor;
    // The sensor's last position is read from the devices table, so the centring and the tap below
    // use the point the screen itself stored.
    try (Cursor c = db.getReadableDatabase().rawQuery(
        "select last_lat,last_lon from devices where device_id=?", new String[]{DemoReceiver.MOTION_SENSOR})) {
      c.moveToFirst();
      sensor = new GeoPoint(c.getDouble(0), c.getDouble(1));
    }
    described(list, "Center the map on Северная просека").performClick();
    // The centre request animates; two seconds of looper time let it settle before the centre is
    // compared.
    idle(2000);
    assertEquals(sensor.getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
    Point pixel = map.getProjection().toPixels(sensor, null);
    tap(map, pixel.x, pixel.y);
    MotionHistoryDialog history = (MotionHistoryDialog) ShadowDialog.getLatestDialog();
    assertNotNull(find(window(history), "Северная просека"));
    // Clearing asks for confirmation first; after confirm() no motion events remain for the
    // sensor.
    window(history).findViewWithTag("clear-motion-history").performClick();
    confirm();
    assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "motion_events",
        "device_id='" + DemoReceiver.MOTION_SENSOR + "'"));
    db.close();
    // Turned and zoomed in, the map shows trackers out of view at its edge; a tap on one of those
    // indicators zooms out toward its tracker.
    map.setMapOrientation(90);
    map.getController().setZoom(18d);
    List<float[]> distances = new ArrayList<>();
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override public void drawText(String text, float x, float y, Paint paint) {
        float[] at = {x, y};
        // drawText receives coordinates in the overlay's own canvas space; mapping them through
        // the current matrix gives bitmap pixels, which stay correct under the 90-degree rotation.
        getMatrix().mapPoints(at);
        // Only distance labels such as "350 m" or "1.2 km" are kept; these are the edge indicators
        // for trackers out of view.
        if (text.matches("[\\d.]+ k?m")) distances.add(at);
      }
    });
    float[] edge = distances.stream().max(Comparator.comparingDouble(
        at -> Math.hypot(at[0] - map.getWidth() / 2f, at[1] - map.getHeight() / 2f))).get();
    // drawText places text with its baseline at y, starting at x, so moving 2 px right and 2 px up
    // puts the tap on the label itself.
    tap(map, (int) edge[0] + 2, (int) edge[1] - 2);
    assertTrue(map.getZoomLevelDouble() < 18);
  }

  @Test public void tracksRecordAndListAndExportGpxAndClear() throws Exception {
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    MainActivity activity = locatedAt(56.744, 64.681);
    tool(activity, "Tracker demo");
    TrackerDatabase db = new TrackerDatabase(app);
    tool(activity, "Devices");
    // Control 1 of a device row switches track recording on for that device.
    row(window(ShadowDialog.getLatestDialog()), "Загонщик 1").controls.getChildAt(1).performClick();
    assertTrue(db.recordingEnabled("TRACKER-01"));
    JSONArray fixes = new JSONArray();
    // Two location events with sequences 100 and 101 lie at latitudes 56.75 and 56.751; the export
    // later looks for the second, i=1.
    for (int i = 0; i < 2; i++) fixes.put(new JSONObject().put("event_id", "T" + i).put("type", "location")
        .put("source_id", "TRACKER-01").put("source_boot_id", "D0000000").put("sequence", 100 + i)
        .put("payload", new JSONObject().put("position_present", true).put("fix_fresh", true)
            .put("lat", 56.75 + i * 0.001).put("lon", 64.69)));
    db.storeEvents(db.activeSessionId(), "VZ-BASE", fixes, System.currentTimeMillis());
    // Closing the session makes the recorded points a saved track that the list can show.
    db.closeActiveSession("test");
    tool(activity, "Saved tracks");
    TrackListDialog saved = (TrackListDialog) ShadowDialog.getLatestDialog();
    // The saved-track rows share a parent with the empty-list label, and the first row is that
    // parent's child 1.
    TrackListDialog.Row track = (TrackListDialog.Row) ((ViewGroup) window(saved).findViewWithTag("track-list-empty").getParent()).getChildAt(1);
    assertTrue(track.name.getText().toString().startsWith("Загонщик 1"));
    track.controls.getChildAt(0).performClick();
    saved.dismiss();
    tool(activity, "Export GPX");
    // peekNextStartedActivityForResult leaves the request queued, so saveTo() can still consume
    // and answer it.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
    String written = saveTo(activity).toString("UTF-8");
    assertEquals("GPX saved", ShadowToast.getTextOfLatestToast());
    assertTrue(written, written.contains("<trkpt lat=\"56.751\" lon=\"64.69\">"));
    tool(activity, "Clear tracks");
    confirm();
    assertEquals("Tracks cleared", ShadowToast.getTextOfLatestToast());
    tool(activity, "Export GPX");
    // With every track cleared, export has nothing to write and only shows a toast.
    assertEquals("No visible tracks with points", ShadowToast.getTextOfLatestToast());
    db.close();
  }

  @Test public void walkingRouteTakesAndMovesWaypointsStartsGuidanceWithCuesAndPauses() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = locatedAt(56.731, 64.666);
    MapView map = map(activity);
    tool(activity, "Navigation");
    // Item 0 of the navigation menu starts placing walking-route waypoints; each map tap adds one.
    shadowOf(dialog()).clickOnItem(0);
    assertEquals("Tap the map to add a waypoint", ShadowToast.getTextOfLatestToast());
    GeoPoint first = tap(map, 150, 150);
    tap(map, 250, 150);
    drag(map, 250, 150, 250, 250);
    GeoPoint moved = (GeoPoint) map.getProjection().fromPixels(250, 250);
    // A new navigator reads the saved route, so the moved waypoint must already be persisted; only
    // two points exist, so the drag moved rather than added one.
    List<FieldRouteNavigator.Pin> points = new FieldRouteNavigator(app).snapshot().points;
    assertEquals(2, points.size());
    assertEquals(moved.getLatitude(), points.get(1).lat, 1e-9);
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(0);
    // With a route in place, item 0 of the same menu turns into the start action.
    assertEquals("Start the route", shadowOf(dialog()).getItems()[0].toString());
    shadowOf(dialog()).clickOnItem(0);
    assertTrue(FieldRouteNavigator.playing(app));
    Intent started;
    // Other services started earlier are skipped; if no FieldNavigationService start was queued,
    // `started` becomes null and the loop throws.
    do started = shadowOf(app).getNextStartedService();
    while (!FieldNavigationService.class.getName().equals(started.getComponent().getClassName()));
    Robolectric.buildService(FieldNavigationService.class, started).create().startCommand(0, 1);
    // Walking away from the first waypoint gives an off-course cue.
    Location away = fix(first.getLatitude(), first.getLongitude() + 0.001);
    away.setBearing(90);
    away.setSpeed(1.5f);
    shadowOf(locations).simulateLocation(away);
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(FieldRouteNavigator.CHANNEL, 1));
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(0);
    assertEquals("Pause", shadowOf(dialog()).getItems()[0].toString());
    shadowOf(dialog()).clickOnItem(0);
    assertFalse(FieldRouteNavigator.playing(app));
    // With navigation turned off the hidden waypoints can't be dragged.
    tool(activity, "Navigation");
    // Item 3 followed by confirm turns navigation off, which hides the waypoints.
    shadowOf(dialog()).clickOnItem(3);
    confirm();
    Point hidden = map.getProjection().toPixels(new GeoPoint(points.get(1).lat, points.get(1).lon), null);
    drag(map, hidden.x, hidden.y, hidden.x + 80, hidden.y + 80);
    // The stored second waypoint still has the latitude it was dragged to, so the drag on its
    // hidden position changed nothing; `points` is the earlier snapshot and is not reread.
    assertEquals(moved.getLatitude(), new FieldRouteNavigator(app).snapshot().points.get(1).lat, 1e-9);
  }

  @Test public void geodataLibraryIsDrawnAndATapOpensTheObject() throws Exception {
    JSONObject camp;
    try (GeoLibrary library = new GeoLibrary(app)) {
      camp = library.point(56.74, 64.68, "Camp", "#c92825").put("groupId", "default");
      library.save(camp, "");
    }
    MainActivity activity = locatedAt(56.7405, 64.6805);
    MapView map = map(activity);
    // The library is drawn asynchronously, so the test waits in real time until the point's name
    // appears.
    await(() -> drawn(map).contains("Camp"));
    Point pixel = map.getProjection().toPixels(new GeoPoint(56.74, 64.68), null);
    tap(map, pixel.x, pixel.y);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(CloudActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(camp.getString("id"), opened.getStringExtra("geo_id"));
  }

  @Test public void sharedInternetLocationsAreDrawnAndOpenTheirChat() throws Exception {
    TestKeyStore.install();
    // The account's userId, u1, matches the message row's owner, so the stored location belongs to
    // the signed-in user's chats.
    new CloudAccount(app).write(new JSONObject().put("userId", "u1").put("token", "t"));
    ContentValues row = new ContentValues();
    row.put("owner", "u1");
    row.put("transport", "internet");
    row.put("conversation_kind", "app");
    row.put("conversation_id", "peer-1");
    row.put("source_id", "peer-1");
    row.put("outgoing", 0);
    row.put("text", "");
    row.put("status", "delivered");
    row.put("message_type", "location");
    row.put("created_at_ms", System.currentTimeMillis());
    // The geometry follows GeoJSON order, longitude then latitude, so the marker lands at latitude
    // 56.74.
    row.put("payload_json", new JSONObject().put("kind", "location").put("createdAt", "2026-01-01T00:00:00Z")
        .put("geo", new JSONObject().put("geometry", new JSONObject().put("type", "Point")
            .put("coordinates", new JSONArray().put(64.68).put(56.74)))).toString());
    try (TrackerDatabase db = new TrackerDatabase(app)) {
      db.getWritableDatabase().insert("chat_messages", null, row);
    }
    MainActivity activity = locatedAt(56.7405, 64.6805);
    MapView map = map(activity);
    Marker shared = null;
    // The last Marker among the overlays is taken as the shared location; the assertion fails with
    // a null pointer if none exists.
    for (Overlay overlay : map.getOverlays()) if (overlay instanceof Marker) shared = (Marker) overlay;
    assertEquals(56.74, shared.getPosition().getLatitude(), 1e-9);
    // A marker takes taps where it was last drawn.
    drawn(map);
    Point pixel = map.getProjection().toPixels(shared.getPosition(), null);
    tap(map, pixel.x, pixel.y);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    // The tap opens the conversation named by the message's conversation_id.
    assertEquals("peer-1", opened.getStringExtra("open_chat_id"));
  }

  @Test public void quickChatPreviewsMessagesTakesDictationAndSendsByRadio() throws Exception {
    FieldMapChat.settings(app).edit().putBoolean("open", true).apply();
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    ContentValues row = new ContentValues();
    row.put("client_message_id", "m-1");
    row.put("conversation_kind", "broadcast");
    row.put("source_id", "TRACKER-02");
    row.put("outgoing", 0);
    row.put("text", "At the clearing");
    row.put("status", "received");
    row.put("created_at_ms", System.currentTimeMillis());
    try (TrackerDatabase db = new TrackerDatabase(app)) {
      db.getWritableDatabase().insert("chat_messages", null, row);
    }
    MainActivity activity = locatedAt(56.74, 64.68);
    // The incoming broadcast is shown in the open quick chat as "source: text".
    await(() -> text(activity, "TRACKER-02: At the clearing") != null);
    assertTrue(VisibleChat.current.previewVisible(""));
    // Both callbacks fail the test, so the call must post nothing for a message the preview
    // already shows.
    VisibleChat.current.postUnlessDrawn("", "m-1", delay -> fail(), () -> fail());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    View mic = described(activity.getWindow().getDecorView(), "Hold to dictate a message");
    mic.performClick();
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("on my way")));
    // Recognition results arrive while the mic is held; the composer then asks for release before
    // showing the text.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    assertNotNull(text(activity, "Release to review the text"));
    mic.performClick();
    assertNotNull(find(window(dialog()), "on my way"));
    // The radio send's result (CHAT_SEND_RESULT) releases the composer's pending lock.
    monitor(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    confirm();
    // Confirming sends by radio and leaves a key ending in ":pending" in the chat settings until
    // the send result arrives.
    assertTrue(FieldMapChat.settings(app).getAll().keySet().stream().anyMatch(key -> key.endsWith(":pending")));
    monitor(() -> text(activity, "You: on my way") != null
        && FieldMapChat.settings(app).getAll().keySet().stream().noneMatch(key -> key.endsWith(":pending")));
  }

  @Test public void notificationJournalListsExportsCsvAndClears() throws Exception {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
    NotificationJournal.clear(app);
    NotificationJournal.post(app, notifications, null, 1, new Notification.Builder(app, "alerts")
        .setSmallIcon(R.drawable.ic_motion_sensor_24).setContentTitle("Motion").setContentText("North clearing").build());
    MainActivity activity = locatedAt(56.74, 64.68);
    tool(activity, "Notification journal");
    TextView list = (TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    // The journal fills its text in the background, newest last here, so the wait ends when the
    // single entry's title and text close it.
    await(() -> list.getText().toString().endsWith("Motion\nNorth clearing"));
    confirm();
    // The positive button exports CSV through a create-document request that saveTo() answers;
    // quoted title and text fields must appear in the written rows.
    ByteArrayOutputStream csv = saveTo(activity);
    await(() -> csv.toString().contains(",\"Motion\",\"North clearing\","));
    tool(activity, "Notification journal");
    // The neutral button asks to clear the journal, and confirm() accepts.
    dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle(0);
    confirm();
    await(() -> NotificationJournal.list(app, 10, 0).isEmpty());
    tool(activity, "Notification journal");
    TextView empty = (TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    await(() -> empty.getText().toString().equals("No notifications in the journal yet"));
  }

  @Test public void notificationJournalReachesItsOldestEntryByScrolling() throws Exception {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
    NotificationJournal.clear(app);
    // 212 entries, numbered 0 to 211, are posted before the screen starts.
    for (int i = 0; i < 212; i++) NotificationJournal.post(app, notifications, null, i, new Notification.Builder(app, "alerts")
        .setSmallIcon(R.drawable.ic_motion_sensor_24).setContentTitle("Entry " + i).setContentText("body").build());
    await(() -> NotificationJournal.list(app, 300, 0).size() == 212);
    MainActivity activity = locatedAt(56.74, 64.68);
    tool(activity, "Notification journal");
    android.widget.ScrollView scroll = (android.widget.ScrollView) shadowOf(dialog()).getView();
    TextView list = (TextView) scroll.getChildAt(0);
    // The first page ends at Entry 12 with the oldest last, so it shows entries 211 down to 12 and
    // leaves 12 for scrolling.
    await(() -> list.getText().toString().endsWith("Entry 12\nbody"));
    scroll.scrollTo(0, list.getHeight());
    await(() -> list.getText().toString().endsWith("Entry 0\nbody"));
    // Entries are separated by blank lines, so splitting on them counts 212 entries, every one
    // after scrolling.
    assertEquals(212, list.getText().toString().split("\n\n").length);
  }

  @Test public void followGuidanceStartsToATrackerOfTheDemoReceiver() throws Exception {
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = locatedAt(56.74, 64.68);
    // Robolectric never reports the window as visible to the app, as the window manager would.
    Object window = activity.getWindow().getDecorView().getViewRootImpl();
    Method visible = window.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
    visible.setAccessible(true);
    visible.invoke(window, true);
    // Guidance needs tracker peers from the demo receiver and a connected guidance service;
    // monitoring runs until both are present.
    monitor(() -> !RadioNavigationPeers.forMode(app, false).isEmpty() && RadioGuidanceService.connected(app));
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(1);
    monitor(() -> "Follow settings".contentEquals(shadowOf(dialog()).getTitle()));
    pick("Загонщик 1");
    confirm();
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(1);
    // After the follow settings are confirmed, the same menu item offers to start navigation.
    monitor(() -> "Start navigation".contentEquals(shadowOf(dialog()).getItems()[0]));
    shadowOf(dialog()).clickOnItem(0);
    monitor(() -> RadioGuidanceService.current() != null);
    // Follow guidance runs with `parallel` false; the offset mode started at the end runs with it
    // true.
    assertFalse(RadioGuidanceService.current().parallel);
    // Leaving running guidance asks first; offset guidance then takes a point on the map.
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(2);
    assertEquals("Switch navigation mode?", shadowOf(dialog()).getTitle().toString());
    confirm();
    // Confirming the mode switch ends the running guidance before the offset settings open.
    assertNull(RadioGuidanceService.current());
    monitor(() -> "Offset guidance settings".contentEquals(shadowOf(dialog()).getTitle())
        && ((Spinner) described(window(dialog()), "Tracker")).getCount() > 1);
    pick("Загонщик 1");
    confirm();
    monitor(() -> "Choose a target point on the map".equals(ShadowToast.getTextOfLatestToast()));
    tap(map(activity), 200, 300);
    tool(activity, "Navigation");
    shadowOf(dialog()).clickOnItem(2);
    shadowOf(dialog()).clickOnItem(0);
    monitor(() -> RadioGuidanceService.current() != null);
    assertTrue(RadioGuidanceService.current().parallel);
  }
}
