/*
 * Drives the geodata screen (CloudActivity) and the geometry editor (GeoEditorActivity) under
 * Robolectric the way a person would: views are found by text, hint or content description,
 * dialogs through ShadowDialog, and results of started activities are handed back by hand. After
 * each action the saved objects are read from GeoLibrary to check what the screen stored. settle
 * polls the main looper while background loading and saving go on, and each test opens the screen
 * through open, which waits until the loading label is gone.
 */
package dev.tracker.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeodataScreenTest {
  /** FileProvider keeps its roots in a static cache, while each test gets a new data directory. */
  @Before public void forgetFileProviderRoots() throws Exception {
    // The field is private, so reflection is needed; once it is cleared, the next getUriForFile
    // rebuilds the roots from this test's directories.
    java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
  }

  /** Opens the geodata screen as the map screen's tools do, centred on the map. */
  static CloudActivity open(Intent extras) {
    // The caller's extras are added last, so a geo_id opens that object's editor on start.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)
        .putExtra("lat", 55.75).putExtra("lon", 37.61).putExtra("zoom", 14.0).putExtras(extras);
    // setup runs create, start and resume before the wait for the loading label to go.
    CloudActivity activity = Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
    settle(() -> find(activity, AppLanguage.tr(R.string.geo_loading_geodata)) == null);
    return activity;
  }

  /**
   * Up to 300 rounds, each running the main looper's pending tasks and then checking, with 10 ms
   * sleeps so background work can finish; on timeout the latest toast is in the failure message.
   */
  static void settle(BooleanSupplier done) {
    for (int i = 0; i < 300; i++) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    fail("timed out: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }

  static View find(Object where, String label) { return find(where, label, View.class); }

  static <T extends View> T find(Object where, String label, Class<T> type) {
    // A null window owner gives null, so settle can call find(dialog(), …) before any dialog is
    // showing.
    if (where == null) return null;
    View root = where instanceof Activity a ? a.getWindow().getDecorView()
        : ((android.app.Dialog) where).getWindow().getDecorView();
    return find(root, label, type);
  }

  /**
   * Depth-first search returning the first view of the type whose content description, text or
   * hint equals label; matching the hint finds empty edit fields by their prompt.
   */
  static <T extends View> T find(View root, String label, Class<T> type) {
    if (type.isInstance(root) && (label.equals(String.valueOf(root.getContentDescription()))
        || root instanceof TextView text && (label.contentEquals(text.getText())
        || label.equals(String.valueOf(text.getHint()))))) return type.cast(root);
    if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
      T found = find(group.getChildAt(i), label, type);
      if (found != null) return found;
    }
    return null;
  }

  static void tap(Object where, String label) {
    View view = find(where, label);
    // Fails with the label when no view matches, then clicks and runs the tasks the click posted.
    assertNotNull(label, view);
    view.performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  static void tap(Object where, int text) { tap(where, AppLanguage.tr(text)); }

  /** The topmost dialog still on screen. */
  static AlertDialog dialog() {
    List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
    return null;
  }

  static void item(int index) {
    Shadows.shadowOf(dialog()).clickOnItem(index);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  static void button(int which) {
    // Idles first so a dialog posted to the main looper is showing before its button is looked up.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    dialog().getButton(which).performClick();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  static List<JSONObject> objects() throws Exception {
    // Lists every object of the library for user "" and closes it again, so each call sees what
    // the screen has saved so far; deleted objects are included.
    try (GeoLibrary library = new GeoLibrary(RuntimeEnvironment.getApplication())) { return library.list("", false); }
  }

  static JSONObject object(String name) throws Exception {
    // First object with that name, or null.
    for (JSONObject object : objects()) if (name.equals(object.optString("name"))) return object;
    return null;
  }

  /** Names the object in the open editor and saves it. */
  static void save(CloudActivity activity, String name) {
    // The name field is found by its hint; the wait ends when the name shows on the screen.
    find(dialog(), AppLanguage.tr(R.string.geo_name), EditText.class).setText(name);
    button(AlertDialog.BUTTON_POSITIVE);
    settle(() -> find(activity, name) != null);
  }

  static void choose(CloudActivity activity, int map) {
    // Selecting a map by position reloads the list, hence the wait for the loading label to go.
    find(activity, AppLanguage.tr(R.string.geo_active_map), Spinner.class).setSelection(map);
    settle(() -> find(activity, AppLanguage.tr(R.string.geo_loading_geodata)) == null);
  }

  @Test public void mapsAreCreatedRenamedChosenAndDeleted() throws Exception {
    // Creates a second map, renames it from its default name, adds a point to it, and switches
    // maps to check only the chosen map's objects are shown.
    CloudActivity activity = open(new Intent());
    tap(activity, R.string.geo_create_map);
    tap(activity, R.string.geo_rename_map);
    find(dialog(), "Новая карта 1", EditText.class).setText("Lake");
    button(AlertDialog.BUTTON_POSITIVE);
    tap(activity, R.string.geo_create);
    // The first create choice makes a point.
    item(0);
    save(activity, "Spring");
    choose(activity, 0);
    // Position 0 is the default map; Spring, saved to the new map, is not listed there.
    assertEquals("default", GeoLibrary.active(activity));
    assertNull(find(activity, "Spring"));
    choose(activity, 1);
    assertEquals("Lake", find(activity, AppLanguage.tr(R.string.geo_active_map), Spinner.class).getSelectedItem());
    tap(activity, R.string.geo_delete_map);
    // The first delete option keeps the map's objects: Spring is shown again and now belongs to
    // the default map.
    item(0);
    settle(() -> find(activity, "Spring") != null);
    assertEquals("default", GeoLibrary.active(activity));
    assertEquals("default", object("Spring").getString("groupId"));
  }

  /**
   * Saves Camp through the screen and Old cairn straight into the library at the same place, then
   * taps that spot on a map layer hosted in a bare activity and follows the chooser into the
   * editor.
   */
  @Test public void objectTappedOnTheMapIsEditedLockedHiddenAndDeleted() throws Exception {
    CloudActivity list = open(new Intent());
    tap(list, R.string.geo_create);
    item(0);
    save(list, "Camp");
    try (GeoLibrary library = new GeoLibrary(list)) {
      library.save(library.point(55.75, 37.61, "Old cairn", "#373d46"), "");
    }
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    MapView map = new MapView(host);
    host.setContentView(map);
    GeoLibraryLayer layer = new GeoLibraryLayer(host, map);
    layer.refresh();
    // Waits for layout and for the layer to add overlays before the map is positioned.
    settle(() -> map.getWidth() > 0 && !map.getOverlays().isEmpty());
    map.getController().setZoom(16.0);
    map.getController().setCenter(new GeoPoint(55.75, 37.61));
    // One draw pass gives the map a projection, so toPixels and the tap hit the point's pixel.
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    android.graphics.Point at = map.getProjection().toPixels(new GeoPoint(55.75, 37.61), null);
    // The tap goes to the topmost overlay, created by the layer.
    map.getOverlays().get(map.getOverlays().size() - 1).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0), map);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    // Both objects sit under the tap, so the chooser lists them, Old cairn first with its map's
    // name.
    assertEquals("Old cairn · Мои геоданные", dialog().getListView().getAdapter().getItem(0).toString());
    item(1);
    // Item 1 starts the geodata screen for Camp; that intent is built into a new activity whose
    // editor dialog shows Camp.
    CloudActivity activity = Robolectric.buildActivity(CloudActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
    find(dialog(), "Camp", EditText.class).setText("Base camp");
    find(dialog(), AppLanguage.tr(R.string.geo_lock_geometry_to_prevent_accidental_edits), CheckBox.class).setChecked(true);
    // With the geometry locked the map edit button is disabled.
    assertFalse(find(dialog(), AppLanguage.tr(R.string.geo_edit_on_map)).isEnabled());
    button(AlertDialog.BUTTON_POSITIVE);
    settle(() -> find(activity, "Base camp") != null);
    assertTrue(GeoLibrary.geometryLocked(activity, object("Base camp")));
    // Unticking on-map hides the object at once; the stored flag is checked right after.
    find(activity, AppLanguage.tr(R.string.ui_on_map), CheckBox.class).setChecked(false);
    assertFalse(object("Base camp").getBoolean("_visible"));
    // The delete button's content description is the delete label followed by the object's name.
    tap(activity, AppLanguage.tr(R.string.geo_delete) + "Base camp");
    button(AlertDialog.BUTTON_POSITIVE);
    settle(() -> find(activity, "Base camp") == null);
    // Deletion keeps the object, flagged deleted.
    assertTrue(object("Base camp").getBoolean("deleted"));
    layer.destroy();
  }

  /**
   * Native graphics so compress writes a real JPEG that ExifInterface can tag.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void photoPinKeepsTheCameraPhotoWithoutItsLocation() throws Exception {
    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    CloudActivity activity = open(new Intent());
    tap(activity, R.string.geo_create);
    // The second create choice makes a photo pin and starts the camera with an output URI.
    item(1);
    Intent camera = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera is to write through the app's own FileProvider authority.
    assertEquals("dev.tracker.app.files", output.getAuthority());
    File shot = new File(activity.getCacheDir(), "shot.jpg");
    try (FileOutputStream out = new FileOutputStream(shot)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(shot.getPath());
    // GPS tags 55°45' N, 37°36' E are written into the shot before it is copied to the camera's
    // output.
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "55/1,45/1,0/1");
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "37/1,36/1,0/1");
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
    exif.saveAttributes();
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(Files.readAllBytes(shot.toPath()));
    }
    Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    // The photo is accepted once the editor offers to replace it.
    settle(() -> find(dialog(), AppLanguage.tr(R.string.geo_replace_photo)) != null);
    save(activity, "Bridge");
    JSONObject pin = object("Bridge");
    assertEquals("photo", pin.getString("kind"));
    File photo = new File(activity.getFilesDir(), "geo-photos/" + pin.getString("localPhoto"));
    // The source still has its location while the stored copy under geo-photos has none.
    assertTrue(new ExifInterface(shot.getPath()).getLatLong(new float[2]));
    assertFalse(new ExifInterface(photo.getPath()).getLatLong(new float[2]));
  }

  /** Starts the geometry editor the screen asked for, as the system would. */
  static GeoEditorActivity geometryEditor(Intent request) {
    // Builds the editor from the request intent and runs it to resumed.
    return Robolectric.buildActivity(GeoEditorActivity.class, request).setup().get();
  }

  static void vertexAt(GeoEditorActivity editor, double lat, double lon) {
    // Centres the editor's map on the point and adds a vertex there.
    find(editor, AppLanguage.tr(R.string.geo_geodata_map), MapView.class).getController().setCenter(new GeoPoint(lat, lon));
    tap(editor, R.string.geo_add_vertex_at_map_center);
  }

  /** Saves the geometry and hands the editor's result back to the geodata screen. */
  static void saveGeometry(CloudActivity activity, Intent request, GeoEditorActivity editor) {
    tap(editor, R.string.geo_save_geometry);
    ShadowActivity result = Shadows.shadowOf(editor);
    // The editor's result code and intent are delivered to the screen as the result of its own
    // request.
    Shadows.shadowOf(activity).receiveResult(request, result.getResultCode(), result.getResultIntent());
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void trackAndPolygonAreDrawnInTheGeometryEditor() throws Exception {
    CloudActivity activity = open(new Intent());
    for (String name : new String[] {"Trail", "Field"}) {
      tap(activity, R.string.geo_create);
      // Choice 2 draws a track and choice 3 a polygon; both open the editor in drawing mode.
      item(name.equals("Trail") ? 2 : 3);
      Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
      assertTrue(request.getBooleanExtra("drawing", false));
      GeoEditorActivity editor = geometryEditor(request);
      vertexAt(editor, 55.75, 37.61);
      vertexAt(editor, 55.76, 37.62);
      vertexAt(editor, 55.75, 37.63);
      if (name.equals("Trail")) {
        tap(editor, R.string.geo_segments_and_rings);
        // The first segments option starts a new part, so the next two vertices form a second
        // line.
        item(0);
        vertexAt(editor, 55.70, 37.60);
        vertexAt(editor, 55.71, 37.60);
      }
      saveGeometry(activity, request, editor);
      save(activity, name);
    }
    assertEquals("MultiLineString", object("Trail").getJSONObject("geometry").getString("type"));
    // The second line holds the two vertices added after the new part.
    assertEquals(2, object("Trail").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(1).length());
    assertEquals("track", object("Trail").getString("kind"));
    // Three vertices plus the closing copy of the first make 4 positions.
    assertEquals(4, object("Field").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).length());
  }

  @Test public void shapeIsBuiltFromItsParameters() throws Exception {
    CloudActivity activity = open(new Intent());
    tap(activity, R.string.geo_create);
    // Choice 4 builds a shape, circle by default, from a parameter dialog.
    item(4);
    find(dialog(), AppLanguage.tr(R.string.geo_radius_m), EditText.class).setText("250");
    button(AlertDialog.BUTTON_POSITIVE);
    save(activity, "Pond");
    JSONObject pond = object("Pond");
    assertEquals("circle", pond.getJSONObject("primitive").getString("type"));
    assertEquals(250, pond.getJSONObject("primitive").getDouble("radius"), 0);
    // The stored geometry equals the one LibraryShapes derives from the saved primitive.
    assertEquals(LibraryShapes.geometry(pond.getJSONObject("primitive")).toString(), pond.getJSONObject("geometry").toString());
  }

  @Test public void markerAndOutlineAreChosenForAPoint() throws Exception {
    CloudActivity activity = open(new Intent());
    tap(activity, R.string.geo_create);
    item(0);
    tap(dialog(), R.string.geo_point_marker);
    // Typing ten filters the icon list: Flag is hidden and Tent can be tapped.
    find(dialog(), AppLanguage.tr(R.string.geo_find_icon), EditText.class).setText("ten");
    assertNull(find(dialog(), "Flag"));
    tap(dialog(), "Tent");
    // With match fill off, the outline gets its own colour.
    find(dialog(), AppLanguage.tr(R.string.geo_match_fill), Switch.class).setChecked(false);
    tap(dialog(), R.string.geo_choose_outline_color);
    find(dialog(), AppLanguage.tr(R.string.color_rgb), EditText.class).setText("#00AA00");
    button(AlertDialog.BUTTON_POSITIVE);
    save(activity, "Tent site");
    JSONObject site = object("Tent site");
    assertEquals("tent", site.getJSONObject("marker").getString("id"));
    // The colour typed as #00AA00 is stored in lower case.
    assertEquals("#00aa00", site.getJSONObject("manualStyle").getString("strokeColor"));
  }

  @Test public void unsavedEditIsResumedFromDrafts() throws Exception {
    CloudActivity first = open(new Intent());
    tap(first, R.string.geo_create);
    item(0);
    find(dialog(), AppLanguage.tr(R.string.geo_name), EditText.class).setText("Cairn");
    // Runs tasks delayed up to 300 ms, which lets the typed name reach the drafts before the
    // screen is opened again.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    CloudActivity activity = open(new Intent());
    // The drafts button label ends with the draft count, here 1.
    tap(activity, AppLanguage.tr(R.string.geo_unsaved_drafts) + 1);
    item(0);
    item(0);
    assertEquals("Cairn", find(dialog(), AppLanguage.tr(R.string.geo_name), EditText.class).getText().toString());
    save(activity, "Cairn");
    // Saving the resumed draft removes it.
    assertTrue(LibraryDrafts.list(activity, "").isEmpty());
  }

  /**
   * Fixed phone screen size for the editor's map.
   */
  @Config(qualifiers = "w411dp-h891dp")
  @Test public void geometryEditorReshapesAPolygon() throws Exception {
    JSONObject field;
    try (GeoLibrary library = new GeoLibrary(RuntimeEnvironment.getApplication())) {
      // A square ring over 37.6..37.7 east and 55.7..55.8 north, closed on its first corner.
      field = library.point(0, 0, "Meadow", "#26734d").put("kind", "polygon").put("groupId", "default")
          .put("geometry", new JSONObject("{\"type\":\"Polygon\",\"coordinates\":[[[37.6,55.7],[37.7,55.7],"
              + "[37.7,55.8],[37.6,55.8],[37.6,55.7]]]}"));
      library.save(field, "");
    }
    CloudActivity activity = open(new Intent().putExtra("geo_id", field.getString("id")));
    tap(dialog(), R.string.geo_edit_on_map);
    Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    GeoEditorActivity editor = geometryEditor(request);
    // Selects the second of the four vertices, whose label reads 2 / 4.
    tap(editor, R.string.geo_next_vertex);
    tap(editor, AppLanguage.tr(R.string.geo_vertex) + "2 / 4");
    // The longitude field shows 37.7; 37,72 with a decimal comma moves the vertex east.
    find(dialog(), String.valueOf(37.7), EditText.class).setText("37,72");
    button(AlertDialog.BUTTON_POSITIVE);
    MapView map = find(editor, AppLanguage.tr(R.string.geo_geodata_map), MapView.class);
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    Marker handle = null;
    // Takes the last Marker overlay; the checks below show the drag moved the selected vertex past
    // 37.72.
    for (Object overlay : map.getOverlays()) if (overlay instanceof Marker marker) handle = marker;
    android.graphics.Point at = map.getProjection().toPixels(handle.getPosition(), null);
    handle.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0), map);
    handle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at.x + 5, at.y, 0), map);
    handle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + 5, at.y, 0), map);
    // The vertex added at 37.75 goes in after the selected one, at index 2.
    vertexAt(editor, 55.75, 37.75);
    // Delete, two undos and a redo leave the added vertex in place, as the six-position ring
    // checked below shows.
    tap(editor, R.string.geo_delete_selected_vertex);
    tap(editor, R.string.geo_undo_geometry_edit);
    tap(editor, R.string.geo_undo_geometry_edit);
    tap(editor, R.string.geo_redo_geometry_edit);
    tap(editor, R.string.geo_segments_and_rings);
    // The first segments option starts a new ring, so the next three vertices form a hole of 4
    // positions.
    item(0);
    vertexAt(editor, 55.74, 37.64);
    vertexAt(editor, 55.76, 37.64);
    vertexAt(editor, 55.75, 37.66);
    saveGeometry(activity, request, editor);
    // Saves the object in the editor dialog that received the geometry.
    button(AlertDialog.BUTTON_POSITIVE);
    JSONArray rings = object("Meadow").getJSONObject("geometry").getJSONArray("coordinates");
    assertEquals(2, rings.length());
    // Five vertices plus the closing copy.
    assertEquals(6, rings.getJSONArray(0).length());
    assertTrue(rings.getJSONArray(0).getJSONArray(1).getDouble(0) > 37.72);
    assertEquals(37.75, rings.getJSONArray(0).getJSONArray(2).getDouble(0), 1e-3);
    assertEquals(4, rings.getJSONArray(1).length());
  }

  @Config(qualifiers = "w411dp-h891dp")
  @Test public void geometryEditorLeftUneditedKeepsNoDraftAndARefusedDeleteNoUndoStep() throws Exception {
    JSONObject ridge;
    try (GeoLibrary library = new GeoLibrary(RuntimeEnvironment.getApplication())) {
      // A two-vertex track.
      ridge = library.point(0, 0, "Ridge", "#26734d").put("kind", "track").put("groupId", "default")
          .put("geometry", new JSONObject("{\"type\":\"LineString\",\"coordinates\":[[37.6,55.7],[37.7,55.8]]}"));
      library.save(ridge, "");
    }
    CloudActivity activity = open(new Intent().putExtra("geo_id", ridge.getString("id")));
    tap(dialog(), R.string.geo_edit_on_map);
    Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    // Drafts before the editor opens, to compare after it pauses.
    String drafts = LibraryDrafts.list(activity, "").toString();
    org.robolectric.android.controller.ActivityController<GeoEditorActivity> editor =
        Robolectric.buildActivity(GeoEditorActivity.class, request).setup();
    tap(editor.get(), R.string.geo_segments_and_rings);
    // The second segments option asks to delete the part; confirming is refused for this line.
    item(1);
    button(AlertDialog.BUTTON_POSITIVE);
    tap(editor.get(), R.string.geo_next_vertex);
    // The refused delete left nothing to undo.
    assertFalse(find(editor.get(), AppLanguage.tr(R.string.geo_undo_geometry_edit)).isEnabled());
    editor.pause();
    // Pausing an editor that changed nothing writes no draft.
    assertEquals(drafts, LibraryDrafts.list(activity, "").toString());
  }

  /** A document the system picker hands back: a content URI that names the file. */
  static Uri document(String name, String text) throws Exception {
    // Files go under the cache's camera folder and are handed out as FileProvider content URIs,
    // like a picker's result.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "dev.tracker.app.files", file);
  }

  /** Answers the screen's pending document request with the given file. */
  static void pick(CloudActivity activity, Uri file) {
    // Answers the screen's pending request with RESULT_OK and the document as data.
    Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
    Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  static String read(Uri file) throws Exception {
    try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test public void gpxKmlAndGeoJsonFilesAreImportedAndExported() throws Exception {
    CloudActivity activity = open(new Intent());
    String[][] files = {
        {"ridge.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><name>Ridge</name>"
            + "<trkseg><trkpt lat=\"55.7\" lon=\"37.6\"/><trkpt lat=\"55.8\" lon=\"37.7\"/></trkseg></trk></gpx>"},
        {"summit.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>Summit</name>"
            + "<Point><coordinates>37.6,55.7,310</coordinates></Point></Placemark></kml>"},
        {"ford.geojson", "{\"type\":\"Feature\",\"properties\":{\"name\":\"Ford\"},"
            + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[37.61,55.71]}}"}};
    for (String[] file : files) {
      // Each file is imported in turn; the toast reports one imported object each time.
      tap(activity, R.string.geo_import_gpx_kml_geojson_or_zip);
      pick(activity, document(file[0], file[1]));
      settle(() -> find(activity, AppLanguage.tr(R.string.geo_objects_imported) + 1) != null);
    }
    settle(() -> find(activity, "Ridge") != null && find(activity, "Summit") != null && find(activity, "Ford") != null);
    // Choices 0 to 2 are the three file formats; each export is written to the same document and
    // read back as three objects.
    for (int format = 0; format < 3; format++) {
      tap(activity, R.string.geo_export_active_map);
      item(format);
      // Waits until the screen asks for a place to save.
      settle(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
      Uri saved = document("export", "");
      pick(activity, saved);
      settle(() -> find(activity, AppLanguage.tr(R.string.ui_file_saved)) != null);
      List<JSONObject> back = GeoFormats.importData(read(saved), null);
      assertEquals(3, back.size());
    }
  }

  /**
   * Native graphics so the stored photo is a real JPEG.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void mapArchiveIsExportedAndImportedAgainAfterAPause() throws Exception {
    android.content.Context app = RuntimeEnvironment.getApplication();
    File photos = new File(app.getFilesDir(), "geo-photos");
    photos.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(photos, "well.jpg"))) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    try (GeoLibrary library = new GeoLibrary(app)) {
      library.save(library.point(55.7, 37.6, "Well", "#286bb5").put("groupId", "default").put("localPhoto", "well.jpg"), "");
      // Old cairn is saved without a groupId, yet the summary counts two objects for the default
      // map.
      library.save(library.point(55.8, 37.7, "Old cairn", "#373d46"), "");
    }
    CloudActivity activity = open(new Intent());
    tap(activity, R.string.geo_export_active_map);
    // Choice 3 exports the map as an archive; the next choice answers its options dialog.
    item(3);
    item(0);
    settle(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
    Uri archive = document("map.zip", "");
    pick(activity, archive);
    settle(() -> find(activity, AppLanguage.tr(R.string.ui_file_saved)) != null);
    tap(activity, R.string.geo_import_gpx_kml_geojson_or_zip);
    pick(activity, archive);
    settle(() -> dialog() != null);
    // The summary counts two independent objects and one photo.
    assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().startsWith(
        AppLanguage.tr(R.string.geo_independent_map_objects) + 2 + AppLanguage.tr(R.string.geo_photos) + 1));
    // Cancelling leaves the import unfinished, to be resumed from its button.
    button(AlertDialog.BUTTON_NEGATIVE);
    tap(activity, R.string.geo_unfinished_map_import);
    item(0);
    settle(() -> dialog() != null);
    button(AlertDialog.BUTTON_POSITIVE);
    settle(() -> find(activity, AppLanguage.tr(R.string.geo_map_imported_to_phone)) != null);
    // Applying the import makes the new map active.
    String imported = GeoLibrary.active(activity);
    assertNotEquals("default", imported);
    settle(() -> find(activity, "Well") != null && find(activity, "Old cairn") != null);
    JSONObject well = null;
    for (JSONObject object : objects()) if (imported.equals(object.optString("groupId")) && "Well".equals(object.getString("name"))) well = object;
    // The photo was copied under the name the imported object now refers to.
    assertTrue(new File(photos, well.getString("localPhoto")).isFile());
  }
}
