/*
 * Edits the geometry of one library object held as a JSON draft file in the cache directory,
 * showing it on an osmdroid map with a draggable handle on the selected vertex. onCreate reads the
 * draft and stages a second copy as the original, which discarding restores. Each edit pushes a
 * full JSON snapshot onto the undo stack, changes the in-memory object through
 * GeoFormats.editVertex, and calls refresh to redraw the map, status and buttons and to save a
 * library draft. The selected part is picked by pathIndex within paths, and the selected position
 * by vertex. Measurement and snapping run as scripts in the basemap, and their replies are dropped
 * through counters when they are stale. Saving validates the object, writes it back to the same
 * draft file and returns the file name as the result.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public final class GeoEditorActivity extends LocalizedActivity {
  /**
   * Intent extra key that names the draft file. It is also the key of the result extra.
   */
  static final String DRAFT = "geo_draft";
  /**
   * Both stacks hold complete object.toString() snapshots, newest last; history moves one snapshot
   * between them.
   */
  private final ArrayDeque<String> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
  /**
   * draft is the file being edited. originalDraft is a separate staged copy made on first launch,
   * so discarding still works after the activity is recreated. onDestroy deletes it once the
   * activity finishes.
   */
  private String draft, originalDraft;
  /**
   * object is the working copy that every edit mutates; original replaces it when edits are
   * discarded.
   */
  private JSONObject object, original;
  /**
   * Each int[] addresses one ring or segment inside geometry.coordinates. pathIndex selects one
   * entry and vertex a position within it; refresh clamps vertex to the selected path.
   */
  private List<int[]> paths;
  private int pathIndex, vertex;
  private MapView map;
  private OnlineBasemap basemap;
  private Marker selectedMarker;
  private TextView vertexStatus, metrics;
  private Spinner pathPicker;
  private ImageButton undoButton, redoButton, removeButton;
  /**
   * Incremented per measure call and in onPause, so only the reply to the latest request is shown.
   */
  private long metricRequest;
  /**
   * changed gates draft saving and the discard prompt. choosing silences the spinner listener
   * while its adapter is replaced. dragging makes move skip checkpoints, because drag start
   * already recorded one.
   */
  private boolean changed, choosing, drawing, snapping = true, dragging;
  /**
   * snapEpoch is bumped by the snap switch and by onPause; a snap reply captured under an older
   * epoch is ignored.
   */
  private long snapEpoch, snapRequest;
  /**
   * Single background thread for reading neighbouring objects from the library; onDestroy stops
   * it.
   */
  private final ExecutorService geometryWorker = Executors.newSingleThreadExecutor();

  /**
   * createTempFile puts random characters between prefix and suffix, giving a name such as
   * geo-draft-123.json that passes the draftFile pattern. Only the bare name is returned, and
   * callers pass it back to read and write.
   */
  static String stage(Context context, JSONObject object) throws Exception {
    File file = File.createTempFile("geo-draft-", ".json", context.getCacheDir());
    write(context, file.getName(), object); return file.getName();
  }

  /**
   * The parsed value is cast to JSONObject, so a draft whose top level is not an object fails
   * here.
   */
  static JSONObject read(Context context, String name) throws Exception {
    try (FileInputStream input = new FileInputStream(draftFile(context, name))) {
      return (JSONObject) GeoFormats.json(new String(GeoFormats.read(input), StandardCharsets.UTF_8));
    }
  }

  /**
   * Only names of the form geo-draft-, then letters, digits or hyphens, then .json are accepted. A
   * slash or an extra dot is rejected, so the file always resolves directly inside the cache
   * directory. A null or non-matching name throws with a localized message.
   */
  static File draftFile(Context context, String name) throws Exception {
    if (name == null || !name.matches("geo-draft-[a-zA-Z0-9-]+\\.json")) {
      throw new IllegalArgumentException(tr(R.string.geo_draft_not_found));
    }
    return new File(context.getCacheDir(), name);
  }

  /**
   * The size limit of 10485760 bytes is checked on the UTF-8 encoding before anything is opened,
   * so an oversized object leaves the file as it was. AtomicFile commits only in finishWrite; on
   * failure failWrite rolls back, and the exception is rethrown to the caller.
   */
  static void write(Context context, String name, JSONObject object) throws Exception {
    byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
    if (bytes.length > 10485760) throw new IllegalArgumentException(tr(R.string.geo_draft_exceeds_10_mb));
    AtomicFile file = new AtomicFile(draftFile(context, name));
    FileOutputStream output = null;
    try { output = file.startWrite(); output.write(bytes); file.finishWrite(output); }
    catch (Exception exception) { if (output != null) file.failWrite(output); throw exception; }
  }

  /**
   * Steps run in order: read the draft, refuse locked geometry, pick or stage the original,
   * restore selection state, build the UI, then place the map. Any exception shows its message as
   * a toast and closes the activity.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    UiKit.configureSystemBars(this);
    try {
      draft = getIntent().getStringExtra(DRAFT);
      object = read(this, draft);
      if (GeoLibrary.geometryLocked(this, object)) {
        throw new Exception(tr(R.string.geo_geometry_is_locked_unlock_it_in_object_properties));
      }
      // Shared objects carry _library metadata, and sourceEditable set to false blocks editing. A
      // missing flag counts as editable.
      JSONObject library = object.optJSONObject("_library");
      if (library != null && !library.optBoolean("sourceEditable", true)) {
        throw new Exception(tr(R.string.geo_the_map_owner_locked_the_shared_geometry));
      }
      // A fresh start stages a new original copy. After recreation the saved name is reused, so
      // the original stays the pre-edit state and not the autosaved draft.
      originalDraft = state == null ? stage(this, object) : state.getString("originalDraft");
      // A saved state without an original name falls back to an in-memory deep copy of the current
      // object.
      original = originalDraft == null ? new JSONObject(object.toString()) : read(this, originalDraft);
      drawing = state == null ? getIntent().getBooleanExtra("drawing", false) : state.getBoolean("drawing");
      // These must be restored before build, because build calls rebuildPaths and refresh, which
      // clamp pathIndex and vertex.
      if (state != null) {
        pathIndex = state.getInt("path"); vertex = state.getInt("vertex");
        changed = state.getBoolean("changed");
      }
      build();
      // Saved camera state wins. Otherwise the intent centre is applied at zoom 16 when valid, and
      // fit is still queued for the first layout, so the view is then re-fitted to the object
      // itself.
      if (state != null) {
        map.getController().setCenter(new GeoPoint(state.getDouble("lat"), state.getDouble("lon")));
        map.getController().setZoom(state.getDouble("zoom", 14));
      } else {
        double lat = getIntent().getDoubleExtra("lat", Double.NaN);
        double lon = getIntent().getDoubleExtra("lon", Double.NaN);
        if (CloudActivity.validCenter(lat, lon)) {
          map.getController().setCenter(new GeoPoint(lat, lon)); map.getController().setZoom(16);
        }
        map.addOnFirstLayoutListener((view, left, top, right, bottom) -> fit());
      }
    } catch (Exception exception) {
      Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show(); finish();
    }
  }

  /**
   * Creates every view and the map overlays. It also sets map, pathPicker and the buttons, which
   * refresh needs before it can run.
   */
  private void build() throws Exception {
    LinearLayout root = column(); root.setBackgroundColor(Color.WHITE);
    root.addView(UiKit.topBar(this, CloudActivity.kind(object), v -> onBackPressed()));
    Switch snap = new Switch(this); snap.setText(tr(R.string.geo_snap_to_nearby_objects));
    snap.setMinHeight(dp(48)); snap.setPadding(dp(16), 0, dp(16), 0);
    // The snap preference persists across sessions under geometry-snap and defaults to on.
    snap.setChecked(snapping = getSharedPreferences("cloud", MODE_PRIVATE).getBoolean("geometry-snap", true));
    snap.setOnCheckedChangeListener((button, checked) -> {
      // Bumping the epoch makes any snap reply already in flight be discarded after the toggle.
      snapping = checked; snapEpoch += 1;
      getSharedPreferences("cloud", MODE_PRIVATE).edit()
          .putBoolean("geometry-snap", checked)
          .apply();
    });
    root.addView(snap);
    // The tap-to-add switch appears only for non-point geometry, matching the drawing check in
    // onSingleTapConfirmed.
    if (!point()) {
      Switch draw = new Switch(this); draw.setText(tr(R.string.geo_tap_to_add_vertices));
      draw.setChecked(drawing); draw.setMinHeight(dp(48));
      draw.setPadding(dp(16), 0, dp(16), 0);
      draw.setOnCheckedChangeListener((button, checked) -> drawing = checked);
      root.addView(draw);
    }
    pathPicker = new Spinner(this);
    pathPicker.setContentDescription(tr(R.string.geo_ring_or_segment));
    root.addView(pathPicker, new LinearLayout.LayoutParams(-1, dp(48)));
    pathPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips programmatic selections during rebuildPaths and repeated taps on the current part.
        // Choosing another part starts at its first vertex.
        if (choosing || pathIndex == position) return;
        pathIndex = position; vertex = 0; refresh();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });

    // Tiles are cached under the app's external files directory. The cache is capped at 2 GiB
    // (2147483648 bytes) and trimmed back to 1792 MiB.
    File base = new File(getExternalFilesDir(null), "osmdroid");
    File cache = new File(base, "tiles"); cache.mkdirs();
    Configuration.getInstance().setUserAgentValue("Tracker-Android (+https://tracker.example)");
    Configuration.getInstance().setOsmdroidBasePath(base);
    Configuration.getInstance().setOsmdroidTileCache(cache);
    Configuration.getInstance().setTileFileSystemCacheMaxBytes(2L * 1024L * 1024L * 1024L);
    Configuration.getInstance().setTileFileSystemCacheTrimBytes(1_792L * 1024L * 1024L);
    map = new MapView(this); map.setTileSource(TileSourceFactory.MAPNIK);
    map.setMultiTouchControls(true); map.setTilesScaledToDpi(true);
    map.setMinZoomLevel(0d); map.setMaxZoomLevel(29d);
    // Placeholder camera, overridden in onCreate by saved state, the intent centre or fit.
    map.getController().setZoom(4d); map.getController().setCenter(new GeoPoint(61d, 100d));
    map.setContentDescription(tr(R.string.geo_geodata_map));
    FrameLayout mapStack = new FrameLayout(this);
    mapStack.addView(map, new FrameLayout.LayoutParams(-1, -1));
    basemap = new OnlineBasemap(this, mapStack, map);
    basemap.show(OnlineBasemap.selected(this));
    ImageButton layer = icon(R.drawable.ic_map_24,
        tr(R.string.geo_map_or_hybrid),
        () -> new AlertDialog.Builder(this).setTitle(tr(R.string.geo_basemap))
            .setSingleChoiceItems(new String[] { tr(R.string.ui_map), tr(R.string.ui_hybrid) },
                "hybrid".equals(basemap.mode()) ? 1 : 0, (dialog, which) -> {
                  basemap.show(which == 1 ? "hybrid" : "map"); dialog.dismiss();
                }).show());
    layer.setBackground(UiKit.background(Color.WHITE, 8, this));
    FrameLayout.LayoutParams basemapParams = new FrameLayout.LayoutParams(
        dp(48), dp(48), Gravity.TOP | Gravity.END);
    basemapParams.setMargins(dp(12), dp(12), dp(12), dp(12));
    mapStack.addView(layer, basemapParams);
    // Marks the map centre, the point used by add-at-centre and move-to-centre. A thicker white
    // cross is drawn first, then a thinner ink cross on top, so the mark stays visible on both
    // light and dark tiles.
    View crosshair = new View(this) {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, y = getHeight() / 2f;
        paint.setColor(Color.WHITE); paint.setStrokeWidth(dp(4)); cross(canvas, x, y);
        paint.setColor(UiKit.INK); paint.setStrokeWidth(dp(2)); cross(canvas, x, y);
      }
      private void cross(Canvas canvas, float x, float y) {
        canvas.drawLine(x - dp(7), y, x + dp(7), y, paint);
        canvas.drawLine(x, y - dp(7), x, y + dp(7), paint);
      }
    };
    crosshair.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    mapStack.addView(crosshair, new FrameLayout.LayoutParams(
        dp(24), dp(24), Gravity.CENTER));
    TextView attribution = UiKit.text(this, "© OpenStreetMap contributors",
        11f, UiKit.INK, false);
    attribution.setBackgroundColor(0xe6ffffff);
    attribution.setPadding(dp(4), dp(2), dp(4), dp(2));
    mapStack.addView(attribution, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END));
    // The basemap takes over this label, so its text can follow the chosen basemap.
    basemap.bindAttribution(attribution);
    root.addView(mapStack, new LinearLayout.LayoutParams(-1, 0, 1f));
    // The geometry overlay is added before the marker, so the selected-vertex handle is drawn
    // above the lines.
    map.getOverlays().add(new GeometryOverlay());
    selectedMarker = new Marker(map);
    selectedMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
    selectedMarker.setDraggable(true);
    android.graphics.drawable.GradientDrawable handle = new android.graphics.drawable.GradientDrawable();
    handle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
    handle.setColor(UiKit.ACCENT_DEEP); handle.setStroke(dp(3), Color.WHITE);
    handle.setSize(dp(28), dp(28));
    selectedMarker.setIcon(handle);
    selectedMarker.setOnMarkerClickListener((marker, mapView) -> { coordinatesDialog(); return true; });
    selectedMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
      // One checkpoint covers the whole drag. Setting dragging stops the intermediate and final
      // moves from adding more undo entries.
      @Override public void onMarkerDragStart(Marker marker) {
        checkpoint(); dragging = true;
      }
      @Override public void onMarkerDrag(Marker marker) {
        // During the drag only the map is invalidated. Refresh, draft saving, measuring and
        // snapping wait for the drag to end.
        move(marker.getPosition(), false);
      }
      @Override public void onMarkerDragEnd(Marker marker) {
        // move runs while dragging is still true, so no second checkpoint is pushed. dragging is
        // cleared only afterwards.
        move(marker.getPosition(), true); dragging = false;
      }
    });
    map.getOverlays().add(selectedMarker);

    LinearLayout status = new LinearLayout(this); status.setGravity(Gravity.CENTER_VERTICAL);
    ImageButton previous = icon(R.drawable.ic_chevron_right_24,
        tr(R.string.geo_previous_vertex), () -> select(-1));
    previous.setRotation(180); status.addView(previous, square());
    vertexStatus = UiKit.text(this, "", 14f, UiKit.INK, false);
    vertexStatus.setGravity(Gravity.CENTER); vertexStatus.setMinHeight(dp(48));
    vertexStatus.setOnClickListener(v -> coordinatesDialog());
    status.addView(vertexStatus, new LinearLayout.LayoutParams(0, -2, 1));
    status.addView(icon(R.drawable.ic_chevron_right_24,
        tr(R.string.geo_next_vertex), () -> select(1)), square());
    root.addView(status);
    metrics = UiKit.text(this, "", 12f, UiKit.MUTED, false);
    metrics.setPadding(dp(16), 0, dp(16), dp(4)); metrics.setVisibility(View.GONE);
    root.addView(metrics);

    LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER);
    undoButton = icon(R.drawable.ic_library_undo_24,
        tr(R.string.geo_undo_geometry_edit),
        () -> history(undo, redo)); tools.addView(undoButton, square());
    redoButton = icon(R.drawable.ic_library_redo_24,
        tr(R.string.geo_redo_geometry_edit),
        () -> history(redo, undo)); tools.addView(redoButton, square());
    tools.addView(icon(R.drawable.ic_add_24, tr(R.string.geo_add_vertex_at_map_center),
        this::addCenter), square());
    tools.addView(icon(R.drawable.ic_my_location_24,
        tr(R.string.geo_move_vertex_to_map_center),
        () -> move(map.getMapCenter(), true)), square());
    removeButton = icon(R.drawable.ic_delete_24, tr(R.string.geo_delete_selected_vertex),
        this::deleteVertex); tools.addView(removeButton, square());
    tools.addView(icon(R.drawable.ic_map_24, tr(R.string.geo_fit_whole_object), this::fit),
        square());
    tools.addView(icon(R.drawable.ic_settings_24, tr(R.string.geo_segments_and_rings),
        this::parts), square());
    android.widget.HorizontalScrollView toolScroller = new android.widget.HorizontalScrollView(this);
    toolScroller.addView(tools); root.addView(toolScroller);
    Button done = new Button(this); done.setText(tr(R.string.geo_save_geometry)); done.setAllCaps(false);
    done.setTextColor(Color.WHITE); done.setBackground(UiKit.background(UiKit.ACCENT_DEEP, 8, this));
    done.setMinHeight(dp(52));
    // Validation failure keeps the editor open with a toast. On success the _drawingIncomplete
    // marker is removed, the object overwrites the same draft file, and that file's name goes back
    // to the caller.
    done.setOnClickListener(v -> {
      try {
        GeoFormats.validate(object); object.remove("_drawingIncomplete");
        write(this, draft, object); LibraryDrafts.save(this, object);
        setResult(RESULT_OK, new Intent().putExtra(DRAFT, draft)); finish();
      } catch (Exception exception) { error(exception); }
    });
    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(-1, -2);
    doneParams.setMargins(dp(16), dp(8), dp(16), dp(12)); root.addView(done, doneParams);
    // Paths and the first refresh need the views built above. Measuring and loading snap
    // neighbours wait until the basemap has initialised its script context.
    setContentView(root); rebuildPaths(); refresh();
    basemap.whenInitialized(() -> { measure(); loadNeighbours(); });
  }

  /**
   * Sends the current geometry to the basemap's measure function. The reply is applied only if no
   * newer request, and no onPause, has advanced metricRequest meanwhile.
   */
  private void measure() {
    if (metrics == null || !basemap.initialized()) return;
    long request = ++metricRequest;
    try {
      basemap.evaluate("JSON.stringify(window.trackerMap.measure("
          + geometry() + "))", encoded -> {
            if (isDestroyed() || request != metricRequest) return;
            try {
              // The reply is a JSON string literal holding JSON text. Wrapping it in brackets and
              // reading element 0 decodes the literal, for example "{\"label\":\"1 km\"}" becomes
              // {"label":"1 km"}, which is then parsed.
              JSONObject result = new JSONObject(new JSONArray("[" + encoded + "]").getString(0));
              String label = result.optString("label");
              metrics.setText(label);
              // An empty label hides the metrics row, as does any parse or evaluation failure.
              metrics.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
            } catch (Exception ignored) { metrics.setVisibility(View.GONE); }
          });
    } catch (Exception ignored) { metrics.setVisibility(View.GONE); }
  }

  /**
   * User and id are read on the UI thread before the background task starts. The worker collects
   * the geometries of the user's other objects that are not deleted, not hidden and in a visible
   * group, and the result becomes the basemap's snap index.
   */
  private void loadNeighbours() {
    String user = new CloudAccount(this).user();
    String id = object.optString("id");
    geometryWorker.execute(() -> {
      // try-with-resources closes the library handle even when listing throws; failures are only
      // logged, so editing continues without snapping.
      try (GeoLibrary library = new GeoLibrary(this)) {
        JSONArray neighbours = new JSONArray();
        for (JSONObject item : library.list(user, false)) {
          if (!id.equals(item.optString("id")) && !item.optBoolean("deleted")
              && item.optBoolean("_visible", true) && GeoLibrary.groupVisible(
                  this, item.optString("groupId", "default"))) {
            neighbours.put(item.getJSONObject("geometry"));
          }
        }
        String script = "window.trackerMap.snapIndex(" + neighbours + ")";
        runOnUiThread(() -> {
          // The index is applied only while the activity is alive and the same account is still
          // signed in, so another user's geometries are not loaded after an account switch.
          if (!isDestroyed() && user.equals(new CloudAccount(this).user())) {
            basemap.evaluate(script, null);
          }
        });
      } catch (Exception exception) {
        Log.w("Vzagone", "Snap neighbours unavailable", exception);
      }
    });
  }

  /**
   * Asks the basemap for a snapped position for the current vertex and writes it back
   * asynchronously. It captures the geometry, the owning array, the vertex array and a copy of the
   * path, and compares them by identity when the reply arrives.
   */
  private void refineVertex() {
    if (!snapping || !basemap.initialized()) return;
    try {
      JSONObject target = geometry();
      JSONArray current = position(), owner = coordinates();
      // Cloned because paths is replaced by rebuildPaths, and the reply must target the path as it
      // was when snapping was requested.
      int[] path = paths.get(pathIndex).clone();
      long request = snapEpoch; boolean point = point();
      basemap.evaluate("JSON.stringify(window.trackerMap.snap("
          + current.getDouble(0) + "," + current.getDouble(1) + "))", encoded -> {
        try {
          // Drop the snap result if the geometry or the edited vertex changed meanwhile.
          if (isDestroyed() || isFinishing() || request != snapEpoch
              || geometry() != target || GeoFormats.atPath(
              geometry().getJSONArray("coordinates"), path) != owner) return;
          // Edits place new position arrays, so the identity checks detect any move, undo or part
          // change made while the request was pending.
          int index;
          if (point) {
            if (position() != current) return;
            index = 0;
          } else {
            // The vertex's index is found again by identity, because an insert or delete meanwhile
            // may have shifted it.
            for (index = 0; index < owner.length() && owner.opt(index) != current; index++);
            if (index == owner.length()) return;
          }
          JSONArray result = new JSONArray(new JSONArray("[" + encoded + "]").getString(0));
          // A third coordinate value on the original position is carried over, since the snap
          // reply has only two.
          if (current.length() == 3) result.put(current.get(2));
          // Last argument 0 is what this class passes to replace a position in place, as
          // moveSnapped does.
          GeoFormats.editVertex(object, path, index, result, 0);
          refresh();
        } catch (Exception ignored) {}
      });
    } catch (Exception ignored) {}
  }

  private JSONObject geometry() throws Exception { return object.getJSONObject("geometry"); }
  /**
   * For Point geometry, the coordinates array at the single path is the position itself.
   */
  private boolean point() { return "Point".equals(object.optJSONObject("geometry").optString("type")); }
  /**
   * Matches both Polygon and MultiPolygon.
   */
  private boolean polygon() { return object.optJSONObject("geometry").optString("type").contains("Polygon"); }
  private JSONArray coordinates() throws Exception {
    return GeoFormats.atPath(geometry().getJSONArray("coordinates"), paths.get(pathIndex));
  }
  /**
   * Counts editable positions in the selected part. A polygon ring whose last position repeats its
   * first loses one, so a closed ring of 5 entries reports 4 vertices. A point always reports 1.
   */
  private int size() throws Exception {
    if (point()) return 1;
    JSONArray coordinates = coordinates();
    return coordinates.length() - (polygon() && coordinates.length() > 1
        && GeoFormats.samePosition(coordinates.getJSONArray(0), coordinates.getJSONArray(coordinates.length() - 1)) ? 1 : 0);
  }
  private JSONArray position() throws Exception {
    return point() ? coordinates() : coordinates().getJSONArray(vertex);
  }
  /**
   * GeoJSON order is longitude then latitude, while GeoPoint takes latitude first.
   */
  private GeoPoint geo(JSONArray position) throws Exception {
    return new GeoPoint(position.getDouble(1), position.getDouble(0));
  }

  /**
   * Regenerates paths from the geometry after structural changes and rebuilds the spinner labels.
   * It throws if the geometry has no parts, and clamps pathIndex to the new count.
   */
  private void rebuildPaths() throws Exception {
    paths = GeoFormats.paths(geometry());
    if (paths.isEmpty()) throw new IllegalArgumentException(tr(R.string.geo_object_has_no_rings));
    pathIndex = Math.min(pathIndex, paths.size() - 1);
    List<String> names = new ArrayList<>();
    for (int index = 0; index < paths.size(); index++) {
      int[] path = paths.get(index);
      // Polygon labels use the path's last index: 0 is the outer ring, anything else a hole
      // number. A two-element path belongs to a MultiPolygon and adds the polygon number, so {1,2}
      // reads as hole 2 of polygon 2. Segments are numbered from 1 in list order.
      names.add(point() ? tr(R.string.ui_point) : polygon()
          ? (path[path.length - 1] == 0 ? tr(R.string.geo_outer_ring)
          : tr(R.string.geo_hole) + path[path.length - 1])
          + (path.length == 2 ? tr(R.string.geo_polygon) + (path[0] + 1) : "")
          : tr(R.string.geo_segment) + (index + 1));
    }
    // Guarded so the selection events fired by setAdapter and setSelection do not reset vertex in
    // the listener.
    choosing = true;
    pathPicker.setAdapter(new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, names));
    pathPicker.setSelection(pathIndex); choosing = false;
  }

  /**
   * Central redraw after every edit or selection. It clamps vertex, moves or hides the handle,
   * updates the counter and button states, autosaves when changed, and starts a new measurement.
   */
  private void refresh() {
    if (map == null || paths == null) return;
    try {
      int size = size();
      // With size 0, min gives -1 and max lifts it to 0, so vertex never goes negative.
      vertex = Math.max(0, Math.min(vertex, size - 1));
      selectedMarker.setVisible(size > 0);
      if (size > 0) selectedMarker.setPosition(geo(position()));
      vertexStatus.setText(size == 0 ? tr(R.string.geo_vertices_0)
          : tr(R.string.geo_vertex) + (vertex + 1) + " / " + size);
      // Points cannot lose their only position, and empty parts have nothing to delete.
      removeButton.setEnabled(!point() && size > 0);
      removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0.35f);
      map.invalidate();
      undoButton.setEnabled(!undo.isEmpty()); redoButton.setEnabled(!redo.isEmpty());
      if (changed) LibraryDrafts.save(this, object);
      measure();
    } catch (Exception exception) { error(exception); }
  }

  private void select(int step) {
    ++snapRequest;
    try {
      int size = size();
      if (size <= 0) return;
      // Adding size before the modulo keeps it non-negative: vertex 0, step -1, size 4 gives 3.
      vertex = (vertex + step + size) % size; refresh();
      map.getController().animateTo(geo(position()));
    } catch (Exception exception) { error(exception); }
  }

  private void addCenter() { addPosition(map.getMapCenter()); }

  /**
   * Points are moved instead of extended. For other types the new position goes after the selected
   * vertex, or at index 0 in an empty part, then becomes selected and is offered for snapping.
   */
  private void addPosition(IGeoPoint position) {
    try {
      if (point()) { move(position, true); return; }
      checkpoint();
      int next = size() == 0 ? 0 : vertex + 1;
      GeoFormats.editVertex(object, paths.get(pathIndex), next,
          new JSONArray().put(position.getLongitude()).put(position.getLatitude()), point() ? 0 : 1);
      vertex = next; changed = true; refresh(); refineVertex();
    } catch (Exception exception) { error(exception); }
  }

  private void move(IGeoPoint position, boolean finished) {
    moveSnapped(position, finished, !dragging);
    if (finished) refineVertex();
  }

  /**
   * Replaces the selected position, keeping any third coordinate value. A finished move runs a
   * full refresh; an intermediate one only invalidates the map, which keeps dragging light.
   */
  private void moveSnapped(IGeoPoint position, boolean finished, boolean recordUndo) {
    try {
      // Nothing to move in an empty part; no checkpoint is recorded in that case.
      if (size() == 0) return;
      if (recordUndo) checkpoint();
      JSONArray old = position();
      JSONArray next = new JSONArray().put(position.getLongitude()).put(position.getLatitude());
      if (old.length() == 3) next.put(old.get(2));
      GeoFormats.editVertex(object, paths.get(pathIndex), vertex, next, 0);
      changed = true;
      if (finished) refresh(); else map.invalidate();
    } catch (Exception exception) { error(exception); }
  }

  private void deleteVertex() {
    try {
      // Removal uses mode 2 with no position. The following refresh clamps vertex when the last
      // position was removed.
      checkpoint(); GeoFormats.editVertex(object, paths.get(pathIndex), vertex, null, 2);
      changed = true; refresh();
    } catch (Exception exception) { error(exception); }
  }

  private void checkpoint() { checkpoint(object.toString()); }

  /**
   * Any new edit clears redo, so redo only replays a sequence of undos.
   */
  private void checkpoint(String snapshot) {
    ++snapRequest;
    push(undo, snapshot); redo.clear();
  }

  // Keeps at most 40 snapshots and about 10 MB of history, always retaining the newest one.
  private static void push(ArrayDeque<String> stack, String snapshot) {
    // Skips a snapshot equal to the newest one, so an edit that changed nothing does not add an
    // empty undo step.
    if (snapshot.equals(stack.peekLast())) return;
    stack.addLast(snapshot);
    long bytes = 0;
    // Sizes are measured in string characters. The loop then drops the oldest entries until both
    // limits hold, for example trimming 41 entries back to 40.
    for (String item : stack) bytes += item.length();
    while (stack.size() > 1 && (stack.size() > 40 || bytes > 10485760L)) {
      bytes -= stack.removeFirst().length();
    }
  }

  /**
   * Serves both undo (undo to redo) and redo (redo to undo). The current state is saved onto the
   * destination before the popped snapshot replaces object.
   */
  private void history(ArrayDeque<String> source, ArrayDeque<String> destination) {
    try {
      ++snapRequest;
      if (source.isEmpty()) return; push(destination, object.toString());
      object = new JSONObject(source.removeLast()); changed = true;
      // Paths are rebuilt because the restored snapshot may have a different set of rings or
      // segments.
      rebuildPaths(); refresh();
    } catch (Exception exception) { error(exception); }
  }

  /**
   * Edits the selected vertex by typed coordinates. The save handler is installed in onShow,
   * replacing the default that would dismiss the dialog, so an invalid entry keeps the dialog open
   * with an error.
   */
  private void coordinatesDialog() {
    try {
      if (size() == 0) return;
      JSONArray position = position();
      LinearLayout column = column(); column.setPadding(dp(20), dp(8), dp(20), 0);
      EditText latitude = number(column, tr(R.string.geo_latitude), position.getDouble(1));
      EditText longitude = number(column, tr(R.string.geo_longitude), position.getDouble(0));
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(tr(R.string.geo_vertex) + (vertex + 1)).setView(column)
          .setNegativeButton(tr(R.string.ui_cancel), null)
          .setPositiveButton(tr(R.string.ui_save), null).create();
      dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
          .setOnClickListener(view -> {
            try {
              // Commas are accepted as decimal separators, so 55,75 parses as 55.75.
              double lat = Double.parseDouble(latitude.getText().toString().replace(',', '.'));
              double lon = Double.parseDouble(longitude.getText().toString().replace(',', '.'));
              JSONArray result = new JSONArray().put(lon).put(lat);
              if (position.length() == 3) result.put(position.get(2));
              // The checkpoint comes after both values parse, so a rejected entry adds no undo
              // step.
              checkpoint();
              GeoFormats.editVertex(object, paths.get(pathIndex), vertex, result, 0);
              changed = true; refresh(); dialog.dismiss();
            } catch (Exception exception) {
              // Any failure, in parsing or in the edit itself, is flagged on the latitude field.
              latitude.setError(tr(R.string.geo_check_wgs84_coordinates));
            }
          }));
      dialog.show();
    } catch (Exception exception) { error(exception); }
  }

  private EditText number(LinearLayout column, String label, double value) {
    column.addView(UiKit.text(this, label, 13f, UiKit.MUTED, false));
    // Signed decimal keyboard, so negative coordinates can be typed.
    EditText input = new EditText(this); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
    input.setText(Double.toString(value)); input.setMinHeight(dp(48)); column.addView(input);
    return input;
  }

  /**
   * Offers adding a hole or segment and deleting the selected one. Deletion needs a second
   * confirmation.
   */
  private void parts() {
    if (point()) return;
    String add = tr(polygon() ? R.string.geo_add_hole : R.string.geo_add_segment);
    new AlertDialog.Builder(this).setItems(new String[] { add,
        tr(R.string.geo_delete_selected) + tr(polygon() ? R.string.geo_ring : R.string.geo_segment_2) },
        (d, choice) -> {
          if (choice == 1) {
            new AlertDialog.Builder(this).setTitle(tr(R.string.geo_delete)
                + tr(polygon() ? R.string.geo_ring_2 : R.string.geo_segment_3))
                .setPositiveButton(tr(R.string.ui_delete_2), (dialog, which) -> changePart(false))
                .setNegativeButton(tr(R.string.ui_cancel), null).show();
          } else changePart(true);
        }).show();
  }

  /**
   * Adds an empty ring or segment, or removes the selected one, keeping any parallel times array
   * in the same shape. The snapshot is taken before mutation but pushed only once the change
   * succeeds.
   */
  private void changePart(boolean add) {
    try {
      String before = object.toString();
      JSONObject geometry = geometry();
      String type = geometry.getString("type");
      JSONArray coordinates = geometry.getJSONArray("coordinates");
      JSONArray times = object.optJSONArray("times");
      // A single LineString is wrapped into a MultiLineString, and times likewise, so a second
      // segment can exist. Deleting from it is refused before anything changes.
      if ("LineString".equals(type)) {
        if (!add) throw new IllegalArgumentException(
            tr(R.string.geo_cant_delete_the_only_segment));
        coordinates = new JSONArray().put(coordinates);
        geometry.put("type", "MultiLineString").put("coordinates", coordinates);
        if (times != null) object.put("times", times = new JSONArray().put(times));
      }
      // For MultiPolygon the edit targets the ring list of the polygon that holds the selected
      // path.
      if ("MultiPolygon".equals(type)) {
        int polygonIndex = paths.get(pathIndex)[0];
        coordinates = coordinates.getJSONArray(polygonIndex);
        if (times != null) times = times.getJSONArray(polygonIndex);
      }
      if (add) {
        coordinates.put(new JSONArray());
        if (times != null) times.put(new JSONArray());
      } else {
        int[] path = paths.get(pathIndex);
        int index = path[path.length - 1];
        // Refuses to remove the last remaining element or a polygon's outer ring at index 0.
        if (coordinates.length() == 1 || (polygon() && index == 0)) {
          throw new IllegalArgumentException(
              tr(R.string.geo_cant_delete_the_outer_ring_or_the_only_segment));
        }
        coordinates.remove(index);
        if (times != null) times.remove(index);
      }
      checkpoint(before);
      // Example for the selection below: with polygons of 2 and 3 rings, selecting {1,1} at index
      // 3 and adding gives 4 rings, so 3 + 4 - 1 - 1 = 5, which is {1,3}.
      changed = true; vertex = 0; rebuildPaths();
      // Select the newly added part: the last ring of the current polygon, or the last segment.
      if (add) pathPicker.setSelection(pathIndex = ("MultiPolygon".equals(type)
          ? pathIndex + coordinates.length() - paths.get(pathIndex)[paths.get(pathIndex).length - 1]
          : paths.size()) - 1);
      refresh();
    } catch (Exception exception) { error(exception); }
  }

  /**
   * Frames every position of every part. A single position is centred at zoom 16; more are fitted
   * with 48 dp padding and zoom capped at 18. An empty geometry leaves the view unchanged.
   */
  private void fit() {
    try {
      ArrayList<GeoPoint> bounds = new ArrayList<>();
      for (int[] path : paths) {
        JSONArray coordinates = GeoFormats.atPath(geometry().getJSONArray("coordinates"), path);
        if (point()) bounds.add(geo(coordinates));
        else for (int index = 0; index < coordinates.length(); index++) {
          bounds.add(geo(coordinates.getJSONArray(index)));
        }
      }
      if (bounds.size() == 1) { map.getController().setCenter(bounds.get(0)); map.getController().setZoom(16d); }
      else if (!bounds.isEmpty()) {
        map.zoomToBoundingBox(org.osmdroid.util.BoundingBox.fromGeoPoints(bounds),
            false, dp(48), 18d, null);
      }
    } catch (Exception exception) { error(exception); }
  }

  private ImageButton icon(int drawable, String description, Runnable action) {
    ImageButton button = UiKit.iconButton(this, drawable, UiKit.INK, UiKit.RIPPLE, false);
    button.setContentDescription(description);
    // Tooltips need API level 26, so older devices get only the content description.
    if (Build.VERSION.SDK_INT >= 26) button.setTooltipText(description);
    button.setOnClickListener(view -> action.run()); return button;
  }

  private LinearLayout column() {
    LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }
  private LinearLayout.LayoutParams square() { return new LinearLayout.LayoutParams(dp(48), dp(48)); }
  private int dp(int value) { return UiKit.dp(this, value); }
  private void error(Exception exception) { Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show(); }

  /**
   * The object is written back to the draft file, because the bundle keeps only the selection, the
   * flags and the camera, and onCreate reloads the object from that file. drawing and
   * originalDraft are stored even if the UI was never built.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("drawing", drawing);
    state.putString("originalDraft", originalDraft);
    if (object == null || map == null) return;
    try {
      write(this, draft, object); state.putInt("path", pathIndex);
      state.putInt("vertex", vertex); state.putBoolean("changed", changed);
      state.putDouble("lat", map.getMapCenter().getLatitude());
      state.putDouble("lon", map.getMapCenter().getLongitude());
      state.putDouble("zoom", map.getZoomLevelDouble());
    } catch (Exception exception) { error(exception); }
  }

  @Override public void onBackPressed() {
    // Without edits the screen closes at once. Otherwise discarding restores original and saves it
    // as the library draft before finishing.
    if (!changed) { finish(); return; }
    new AlertDialog.Builder(this)
        .setTitle(tr(R.string.geo_discard_geometry_edits))
        .setPositiveButton(tr(R.string.geo_discard_changes), (dialog, which) -> {
          try { object = original; LibraryDrafts.save(this, object); finish(); }
          catch (Exception exception) { error(exception); }
        }).setNegativeButton(tr(R.string.ui_continue), null).show();
  }

  @Override protected void onResume() {
    super.onResume();
    if (map != null) map.onResume();
    if (basemap != null) basemap.resume();
  }
  @Override protected void onPause() {
    // Advancing both counters makes replies that arrive while paused be dropped. Pending edits are
    // then saved as a library draft.
    ++snapEpoch; ++metricRequest;
    if (object != null && changed) {
      try { LibraryDrafts.save(this, object); }
      catch (Exception exception) { error(exception); }
    }
    if (basemap != null) basemap.pause();
    if (map != null) map.onPause(); super.onPause();
  }
  @Override protected void onDestroy() {
    // shutdownNow interrupts a running neighbour load. The staged original is deleted only when
    // finishing, so a configuration change keeps it for the recreated activity.
    geometryWorker.shutdownNow();
    if (basemap != null) basemap.destroy();
    if (map != null) map.onDetach();
    if (isFinishing() && originalDraft != null) {
      try { draftFile(this, originalDraft).delete(); }
      catch (Exception ignored) {}
    }
    super.onDestroy();
  }

  /**
   * Draws every part as a polyline in the object's color, or the default red when none is set,
   * with the selected part thicker and its vertices as white-ringed dots. Taps select the nearest
   * vertex or, in drawing mode, add one.
   */
  private final class GeometryOverlay extends Overlay {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Point point = new Point();
    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      if (shadow || object == null || paths == null) return;
      try {
        int color = Color.parseColor(object.optString("color", "#c92825"));
        for (int ringIndex = 0; ringIndex < paths.size(); ringIndex++) {
          JSONArray ring = GeoFormats.atPath(geometry().getJSONArray("coordinates"),
              paths.get(ringIndex));
          // A point's coordinates are a single position, so it is wrapped to be iterated like a
          // ring.
          if (point()) ring = new JSONArray().put(ring);
          Path route = new Path();
          for (int index = 0; index < ring.length(); index++) {
            mapView.getProjection().toPixels(geo(ring.getJSONArray(index)), point);
            if (index == 0) route.moveTo(point.x, point.y); else route.lineTo(point.x, point.y);
          }
          paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
          paint.setStrokeWidth(dp(ringIndex == pathIndex ? 3 : 2));
          canvas.drawPath(route, paint);
          if (ringIndex == pathIndex) {
            paint.setStyle(Paint.Style.FILL);
            for (int index = 0; index < ring.length(); index++) {
              mapView.getProjection().toPixels(geo(ring.getJSONArray(index)), point);
              // Dots more than 20 px outside the view are skipped, but the polyline still uses
              // every position.
              if (point.x < -20 || point.y < -20 || point.x > mapView.getWidth() + 20
                  || point.y > mapView.getHeight() + 20) continue;
              paint.setColor(Color.WHITE); canvas.drawCircle(point.x, point.y, dp(6), paint);
              paint.setColor(color); canvas.drawCircle(point.x, point.y, dp(4), paint);
            }
          }
        }
      } catch (Exception exception) { Log.w("Vzagone", "Geometry preview", exception); }
    }
    @Override public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
      try {
        // Compares squared pixel distances against a 24 dp radius. Using <= means a later vertex
        // at equal distance wins.
        int nearest = -1; double distance = dp(24) * (double) dp(24);
        for (int index = 0; index < size(); index++) {
          mapView.getProjection().toPixels(geo(point()
              ? coordinates() : coordinates().getJSONArray(index)), point);
          double delta = Math.pow(point.x - event.getX(), 2) + Math.pow(point.y - event.getY(), 2);
          if (delta <= distance) { distance = delta; nearest = index; }
        }
        if (nearest >= 0) { vertex = nearest; refresh(); return true; }
        // A tap away from every vertex adds one at the tapped position only in drawing mode;
        // otherwise the tap is passed on to the map.
        if (drawing && !point()) { addPosition(mapView.getProjection().fromPixels(
            (int) event.getX(), (int) event.getY())); return true; }
      } catch (Exception exception) { error(exception); }
      return false;
    }
  }
}
