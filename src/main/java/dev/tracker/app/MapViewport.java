/*
 * Saves and restores the map's centre and zoom as a small JSON object in SharedPreferences, and
 * opens a map library group by picking a viewport for it. restore reads the shared "map-viewport"
 * entry. save writes that entry and, when the OPEN_MAP key belongs to the current user, also
 * writes a copy for that group under "library-view:" plus the key. open tries three sources in
 * order: the group's own saved view, the group's start view from the library, and finally the
 * extent of the group's item coordinates. open calls save before it overwrites OPEN_MAP, so the
 * view being left is stored under the group that was open before.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

final class MapViewport {
    /**
     * Preference key holding "user:groupId" for the group opened last; save checks its user prefix
     * before writing a view for that group.
     */
    static final String OPEN_MAP = "library-open-map";

    /**
     * Returns false and leaves the map unchanged when the entry is missing or cannot be parsed
     * (the empty default makes JSONObject throw), when the centre fails validCenter, or when zoom
     * is not finite or lies outside 0–29.
     */
    static boolean restore(MapView map, SharedPreferences preferences) {
        try {
            JSONObject view = new JSONObject(preferences.getString("map-viewport", ""));
            double lat = view.getDouble("lat");
            double lon = view.getDouble("lon");
            double zoom = view.getDouble("zoom");
            if (!CloudActivity.validCenter(lat, lon)
                    || !Double.isFinite(zoom) || zoom < 0.0 || zoom > 29.0) return false;
            map.getController().setZoom(zoom);
            map.getController().setCenter(new GeoPoint(lat, lon));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static void save(MapView map, SharedPreferences preferences) {
        // Skips saving while the view has zero width, meaning it has not been laid out yet.
        if (map == null || map.getWidth() == 0) return;
        try {
            String viewport = new JSONObject()
                    .put("lat", map.getMapCenter().getLatitude())
                    .put("lon", map.getMapCenter().getLongitude())
                    .put("zoom", map.getZoomLevelDouble())
                    .toString();
            SharedPreferences.Editor editor = preferences.edit()
                    .putString("map-viewport", viewport);
            String key = preferences.getString(OPEN_MAP, "");
            String user = new CloudAccount(map.getContext()).user();
            // The per-group copy is written only when the key starts with this user's id and a
            // colon. For example, with user "u1" and key "u1:trips" it goes to
            // "library-view:u1:trips".
            if (key.startsWith(user + ":"))
                editor.putString("library-view:" + key, viewport);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    static boolean open(Context context, MapView map, SharedPreferences preferences,
                        String groupId, boolean overview) throws Exception {
        String user = new CloudAccount(context).user();
        String key = user + ":" + groupId;
        JSONObject viewport = null;
        // Overview mode ignores the group's saved view. Saved JSON that cannot be parsed is
        // dropped, so the next source is tried.
        if (!overview) {
            String saved = preferences.getString("library-view:" + key, "");
            if (!saved.isEmpty()) {
                try {
                    viewport = new JSONObject(saved);
                } catch (Exception ignored) {
                }
            }
        }
        List<GeoPoint> bounds = new ArrayList<>();
        try (GeoLibrary library = new GeoLibrary(context)) {
            JSONObject group = null;
            // Every group is scanned, so if an id repeats, the last match wins.
            for (JSONObject item : library.groups(user))
                if (groupId.equals(item.getString("id"))) group = item;
            if (group == null)
                throw new Exception(AppLanguage.tr(R.string.geo_map_unavailable));
            if (viewport == null) {
                // The v2 view is used when it is ready; otherwise the group's "_startView" is
                // used. Its centre is stored as [lon, lat], and its zoom is converted through
                // nativeZoom.
                JSONObject view = library.v2(user).ready()
                        ? library.v2(user).view(groupId)
                        : group.optJSONObject("_startView");
                if (view != null) {
                    JSONArray center = view.getJSONArray("center");
                    viewport = new JSONObject()
                            .put("lon", center.getDouble(0))
                            .put("lat", center.getDouble(1))
                            .put("zoom", OnlineBasemap.nativeZoom(context,
                                    view.getDouble("zoom")));
                }
            }
            // This last fallback runs only outside overview mode. It gathers every coordinate of
            // the non-deleted items whose groupId matches; an item with no groupId counts as
            // "default".
            if (viewport == null && !overview) {
                for (JSONObject item : library.list(user, false)) {
                    if (item.optBoolean("deleted")
                            || !groupId.equals(item.optString("groupId", "default"))) continue;
                    collect(item.getJSONObject("geometry")
                            .getJSONArray("coordinates"), bounds);
                }
            }
        }
        if (viewport != null) {
            double lat = viewport.getDouble("lat");
            double lon = viewport.getDouble("lon");
            double zoom = viewport.getDouble("zoom");
            // The viewport may come from stored JSON, so it is checked here. Unlike restore, there
            // is no upper limit of 29; the zoom is clamped to the map's own min/max range instead.
            if (!CloudActivity.validCenter(lat, lon) || !Double.isFinite(zoom) || zoom < 0.0)
                throw new Exception(AppLanguage.tr(R.string.geo_invalid_map_view));
            if (!overview) save(map, preferences);
            preferences.edit().putString(OPEN_MAP, key).apply();
            map.getController().setZoom(Math.max(map.getMinZoomLevel(),
                    Math.min(map.getMaxZoomLevel(), zoom)));
            map.getController().setCenter(new GeoPoint(lat, lon));
            return true;
        }
        // In overview mode with no start view, nothing is saved or recorded and false is returned.
        if (overview) return false;
        save(map, preferences);
        preferences.edit().putString(OPEN_MAP, key).apply();
        // With no points, the group is still recorded as open but the map is not moved.
        if (bounds.isEmpty()) return false;
        // Runs later on the view's message queue. The zoom cap is the smaller of the map's maximum
        // and the basemap's maximum-detail zoom. A single point is centred at that zoom; several
        // points are fitted into a box with 48 dp of padding.
        map.post(() -> {
            double zoom = Math.min(map.getMaxZoomLevel(),
                    OnlineBasemap.maximumDetailZoom(context));
            if (bounds.size() == 1) {
                map.getController().setZoom(zoom);
                map.getController().setCenter((IGeoPoint) bounds.get(0));
            } else {
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(bounds), false,
                        UiKit.dp(context, 48), zoom, null);
            }
        });
        return true;
    }

    /**
     * Walks nested GeoJSON-style coordinate arrays recursively. An array with at least two entries
     * whose first entry is a number counts as one position [lon, lat, ...], and any extra entries
     * are ignored. For example, [[10,20],[11,21]] adds GeoPoint(20,10) and GeoPoint(21,11).
     */
    private static void collect(JSONArray coordinates, List<GeoPoint> points) throws Exception {
        if (coordinates.length() >= 2 && coordinates.opt(0) instanceof Number) {
            points.add(new GeoPoint(coordinates.getDouble(1), coordinates.getDouble(0)));
            return;
        }
        for (int index = 0; index < coordinates.length(); index++)
            collect(coordinates.getJSONArray(index), points);
    }
}
