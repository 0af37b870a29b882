/*
 * Draws the current account's geodata objects as osmdroid overlays and opens an object when it is
 * tapped. refresh loads the objects on one background thread and posts them back to the UI thread.
 * There render removes the overlays it added last time and builds new polylines, polygons and one
 * labels overlay. A generation counter, raised by refresh and destroy, lets only the newest load
 * be drawn. Tapping a shape or label calls open, which gathers every displayed object with the
 * same geometry, lets the user pick one when there are several, and starts CloudActivity for it.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

final class GeoLibraryLayer {
  private final Activity activity;
  private final MapView map;
  /**
   * Only the overlays this layer added, so they can be removed again without touching other
   * overlays on the map.
   */
  private final List<Overlay> overlays = new ArrayList<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private LibraryLabelsOverlay labels;
  /**
   * Raised by every refresh and by destroy; a background result is drawn only while its captured
   * value still equals this field.
   */
  private long generation;
  private String displayedOwner = "";
  /**
   * Objects drawn by the last render; open searches this list for objects that share the tapped
   * geometry.
   */
  private List<JSONObject> displayed = new ArrayList<>();

  GeoLibraryLayer(Activity host, MapView view) {
    activity = host;
    map = view;
  }

  void refresh() {
    long request = ++generation;
    String owner = new CloudAccount(activity).user();
    // On an account switch the old account's shapes are removed at once instead of staying visible
    // until the background load finishes.
    if (!owner.equals(displayedOwner)) {
      map.getOverlays().removeAll(overlays);
      overlays.clear();
      displayed.clear();
      map.invalidate();
      displayedOwner = owner;
    }
    // After destroy the executor is shut down, and calling execute on it would throw
    // RejectedExecutionException.
    if (worker.isShutdown()) return;
    worker.execute(
        () -> {
          try (GeoLibrary library = new GeoLibrary(activity)) {
            List<JSONObject> objects = library.list(owner, false);
            activity.runOnUiThread(
                () -> {
                  // Drawn only if the activity still exists, no newer refresh or destroy has
                  // happened, and the account is still the one the load was made for.
                  if (!activity.isDestroyed()
                      && request == generation
                      && owner.equals(new CloudAccount(activity).user())) {
                    render(objects);
                  }
                });
          } catch (Exception error) {
            // Load failures are only logged, so the overlays already on the map stay as they were.
            Log.w("Vzagone", "Geodata layer could not refresh", error);
          }
        });
  }

  private void render(List<JSONObject> objects) {
    map.getOverlays().removeAll(overlays);
    overlays.clear();
    displayed = new ArrayList<>();
    // Every render makes a new labels overlay; marker adds to it, so marker may only be called
    // after this point.
    labels = new LibraryLabelsOverlay(activity, this::open);
    for (JSONObject item : objects) {
      try {
        // Deleted objects, objects with _visible set to false, and objects whose group is hidden
        // are skipped; a missing groupId counts as "default".
        if (item.optBoolean("deleted")
            || !item.optBoolean("_visible", true)
            || !GeoLibrary.groupVisible(activity, item.optString("groupId", "default"))) continue;
        JSONObject geometry = item.getJSONObject("geometry");
        // Each object has its own try block, so an object that fails here or further down is
        // logged and skipped while the rest still draw.
        GeoFormats.validateGeometry(geometry);
        String type = geometry.getString("type");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        int color = CloudActivity.safeColor(item);
        displayed.add(item);
        // Coordinates follow the GeoJSON order [longitude, latitude]; point swaps them for
        // GeoPoint.
        if ("Point".equals(type)) marker(item, point(coordinates), color);
        if ("LineString".equals(type)) {
          line(item, points(coordinates), color);
          // A LineString gets its label marker at its last vertex.
          if (coordinates.length() > 0) {
            marker(item, point(coordinates.getJSONArray(coordinates.length() - 1)), color);
          }
        }
        if ("MultiLineString".equals(type)) {
          for (int index = 0; index < coordinates.length(); index++) {
            line(item, points(coordinates.getJSONArray(index)), color);
          }
          // The marker goes on the last vertex of the last line; an empty coordinates array makes
          // getJSONArray(-1) throw, and the object is logged.
          JSONArray lastLine = coordinates.getJSONArray(coordinates.length() - 1);
          marker(item, point(lastLine.getJSONArray(lastLine.length() - 1)), color);
        }
        if ("Polygon".equals(type)) polygon(item, coordinates, color);
        if ("MultiPolygon".equals(type)) {
          for (int index = 0; index < coordinates.length(); index++) {
            polygon(item, coordinates.getJSONArray(index), color);
          }
        }
        // Polygons and MultiPolygons get a label only when label, or name if label is absent, is
        // non-empty; LibraryShapes.labelPoint picks its position.
        if (type.contains("Polygon") && !item.optString("label", item.optString("name")).isEmpty()) {
          marker(item, LibraryShapes.labelPoint(geometry), color);
        }
      } catch (Exception error) {
        Log.w("Vzagone", "Invalid geodata object: " + item.optString("id"), error);
      }
    }
    // Labels come last in this group, so they draw above this layer's shapes; addAll at index 0
    // places the whole group beneath overlays already on the map.
    overlays.add(labels);
    map.getOverlays().addAll(0, overlays);
    map.invalidate();
  }

  void destroy() {
    // Raising generation makes any UI callback still queued fail its check; shutdownNow interrupts
    // a load that is running.
    ++generation;
    worker.shutdownNow();
  }

  private GeoPoint point(JSONArray coordinate) throws Exception {
    return new GeoPoint(coordinate.getDouble(1), coordinate.getDouble(0));
  }

  private List<GeoPoint> points(JSONArray coordinates) throws Exception {
    List<GeoPoint> out = new ArrayList<>();
    for (int index = 0; index < coordinates.length(); index++) {
      out.add(point(coordinates.getJSONArray(index)));
    }
    return out;
  }

  /**
   * renderStyle wins over manualStyle; null when the item has neither.
   */
  private JSONObject style(JSONObject item) {
    JSONObject rendered = item.optJSONObject("renderStyle");
    return rendered != null ? rendered : item.optJSONObject("manualStyle");
  }

  /**
   * Stroke colour comes from the style's strokeColor when it parses, otherwise from the passed
   * colour. Opacity is clamped to [0, 1] and becomes the alpha, so 0.5 gives round(127.5) = 128.
   * Width is in dp, so 2 on a density of 3.0 becomes 6 px.
   */
  private void outline(Paint paint, JSONObject item, int color) {
    JSONObject style = style(item);
    try {
      if (style != null && !style.isNull("strokeColor")) color = Color.parseColor(style.getString("strokeColor"));
    } catch (Exception ignored) {}
    double opacity = style != null ? style.optDouble("strokeOpacity", 1) : 1;
    double width = style != null ? style.optDouble("strokeWidth", 2) : 2;
    int alpha = (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
    // The alpha byte of the chosen colour is replaced by the opacity value.
    paint.setColor((alpha << 24) | (color & 0x00ffffff));
    paint.setStrokeWidth((float) (width * activity.getResources().getDisplayMetrics().density));
  }

  private void line(JSONObject item, List<GeoPoint> points, int color) {
    Polyline shape = new Polyline(map);
    shape.setPoints(points);
    outline(shape.getOutlinePaint(), item, color);
    shape.setOnClickListener((overlay, view, point) -> { open(item); return true; });
    overlays.add(shape);
  }

  /**
   * The first ring is the outer edge and any later rings are holes. An empty ring array draws
   * nothing. Fill opacity defaults to 0.2, which gives alpha round(51.0) = 51.
   */
  private void polygon(JSONObject item, JSONArray rings, int color) throws Exception {
    if (rings.length() == 0) return;
    Polygon shape = new Polygon(map);
    shape.setPoints(points(rings.getJSONArray(0)));
    List<List<GeoPoint>> holes = new ArrayList<>();
    for (int index = 1; index < rings.length(); index++) holes.add(points(rings.getJSONArray(index)));
    shape.setHoles(holes);
    JSONObject style = style(item);
    double fillOpacity = style != null ? style.optDouble("fillOpacity", .2) : .2;
    int alpha = (int) Math.round(Math.max(0, Math.min(1, fillOpacity)) * 255);
    shape.getFillPaint().setColor((alpha << 24) | (color & 0x00ffffff));
    outline(shape.getOutlinePaint(), item, color);
    shape.setOnClickListener((overlay, view, point) -> { open(item); return true; });
    overlays.add(shape);
  }

  private void marker(JSONObject item, GeoPoint point, int color) {
    labels.add(item, point, color);
  }

  /**
   * Geometries are compared by their JSON text. Every displayed item passed
   * getJSONObject("geometry") in render, so toString is not called on null here. With fewer than
   * two matches the tapped item opens directly.
   */
  private void open(JSONObject item) {
    List<JSONObject> matches = new ArrayList<>();
    String shape = item.optJSONObject("geometry").toString();
    for (JSONObject candidate : displayed)
      if (shape.equals(candidate.optJSONObject("geometry").toString())) matches.add(candidate);
    if (matches.size() < 2) {
      openOne(item);
      return;
    }
    String[] labels = new String[matches.size()];
    // Each choice is labelled "name · group name". If reading the groups fails, the labels fall
    // back to the names alone.
    try (GeoLibrary library = new GeoLibrary(activity)) {
      Map<String, String> names = new HashMap<>();
      for (JSONObject group : library.groups(new CloudAccount(activity).user()))
        names.put(group.getString("id"), group.getString("name"));
      for (int index = 0; index < labels.length; index++)
        labels[index] =
            matches.get(index).optString("name")
                + " · "
                + names.get(matches.get(index).optString("groupId", "default"));
    } catch (Exception ignored) {
      for (int index = 0; index < labels.length; index++) labels[index] = matches.get(index).optString("name");
    }
    new AlertDialog.Builder(activity)
        .setTitle(AppLanguage.tr(R.string.geo_objects_at_this_location))
        .setItems(labels, (dialog, choice) -> openOne(matches.get(choice)))
        .setNegativeButton(AppLanguage.tr(R.string.ui_close), null)
        .show();
  }

  /**
   * The owner extra falls back to the current account when the object has no _owner.
   */
  private void openOne(JSONObject item) {
    activity.startActivity(
        new Intent(activity, CloudActivity.class)
            .putExtra("geo_id", item.optString("id"))
            .putExtra("geo_owner", item.optString("_owner", new CloudAccount(activity).user())));
  }
}
