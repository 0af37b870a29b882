/*
 * Draws, on an osmdroid map, the latest location received over the internet from each chat peer of
 * the signed-in account. refresh queries the newest incoming live or location message per
 * conversation and keeps those whose geo geometry is a GeoJSON Point or LineString. It rebuilds
 * the overlays through add only when a fingerprint of the results changes. Each entry becomes a
 * colored polyline when it has several points, plus a bitmap badge marker showing the peer name
 * and the status from label. Tapping either one opens the chat with that peer.
 */
package dev.tracker.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

final class SharedLocationLayer {
    private final Activity activity;
    private final MapView map;
    /**
     * These are the overlays this layer added, kept so a rebuild removes only its own items from
     * the map.
     */
    private final List<Overlay> overlays = new ArrayList<>();
    /**
     * Starts empty, so with no signed-in account the first refresh matches it and draws nothing.
     */
    private String fingerprint = "";

    SharedLocationLayer(Activity activity, MapView map) {
        this.activity = activity;
        this.map = map;
    }

    void refresh() {
        String owner = new CloudAccount(activity).user();
        List<JSONObject> entries = new ArrayList<>();
        // The owner is the first part of the fingerprint, so switching accounts forces a rebuild.
        StringBuilder nextFingerprint = new StringBuilder(owner);
        if (!owner.isEmpty()) {
            // For each conversation, the query returns the rows whose created_at_ms equals that
            // conversation's maximum. The name falls back to the first 12 characters of the
            // conversation id when there is no contact row.
            try (TrackerDatabase database = new TrackerDatabase(activity);
                 Cursor cursor = database.getReadableDatabase().rawQuery(
                         "select m.conversation_id,m.payload_json,coalesce(o.name,substr(m.conversation_id,1,12)) " +
                                 "from chat_messages m left join online_contacts o on o.owner=m.owner " +
                                 "and o.peer=m.conversation_id where m.owner=? and m.transport='internet' " +
                                 "and m.outgoing=0 and m.message_type in ('live','location') and " +
                                 "m.created_at_ms=(select max(n.created_at_ms) from chat_messages n where " +
                                 "n.owner=m.owner and n.conversation_id=m.conversation_id and n.transport='internet' " +
                                 "and n.outgoing=0 and n.message_type in ('live','location')) " +
                                 "order by m.created_at_ms desc", new String[]{owner})) {
                Set<String> seen = new HashSet<>();
                while (cursor.moveToNext()) {
                    String peer = cursor.getString(0);
                    // Equal timestamps can return several rows for one peer, and rows without
                    // usable geometry are skipped, so this keeps the first valid row per peer.
                    if (seen.contains(peer)) continue;
                    JSONObject signed = new JSONObject(cursor.getString(1));
                    JSONObject geo = signed.optJSONObject("geo");
                    if (geo == null) continue;
                    JSONObject geometry = geo.optJSONObject("geometry");
                    if (geometry == null) continue;
                    String type = geometry.optString("type");
                    if (!"Point".equals(type) && !"LineString".equals(type)) continue;
                    seen.add(peer);
                    // These two keys carry the peer id and the shown name through to add and
                    // label.
                    signed.put("_peer", peer).put("_name", cursor.getString(2));
                    entries.add(signed);
                    // The label text is part of the fingerprint, so a change in the age wording,
                    // such as 59 s turning into 1 min, also triggers a redraw.
                    nextFingerprint.append('|').append(cursor.getString(1))
                            .append(cursor.getString(2))
                            .append(label(signed, System.currentTimeMillis()));
                }
            } catch (Exception error) {
                Log.w("Vzagone", "Shared location refresh failed", error);
                return;
            }
        }
        if (nextFingerprint.toString().equals(fingerprint)) return;
        fingerprint = nextFingerprint.toString();
        map.getOverlays().removeAll(overlays);
        overlays.clear();
        for (JSONObject entry : entries) {
            // A bad entry, such as an unparsable color or invalid geometry, is logged and skipped
            // without dropping the others.
            try { add(entry); } catch (Exception error) { Log.w("Vzagone", "Invalid shared location", error); }
        }
        // Inserting at index 0 places these overlays before the map's other overlays in drawing
        // order.
        map.getOverlays().addAll(0, overlays);
        map.invalidate();
    }

    static String label(JSONObject entry, long now) {
        boolean live = "live".equals(entry.optString("kind"));
        // The nested calls pass each later timestamp as the fallback for the one before, so the
        // order of preference is recordedAt, then updatedAt, then createdAt, then 0.
        long moved = OnlineChatProtocol.time(entry.optString("recordedAt"),
                OnlineChatProtocol.time(entry.optString("updatedAt"),
                        OnlineChatProtocol.time(entry.optString("createdAt"), 0)));
        long age = Math.max(0, (now - moved) / 1000);
        boolean transmitting = live && entry.optBoolean("active")
                && OnlineChatProtocol.time(entry.optString("expiresAt"), 0) > now;
        // A sharing is live only if it is live, active and not yet expired, and only while the
        // last fix is under 65 seconds old. A live share at age 120 instead reads as the
        // no-recent-coordinates status followed by "2" and the minutes-ago suffix.
        if (transmitting && age < 65) return AppLanguage.tr(R.string.ui_live_location);
        // Ages are in whole seconds: 3700 gives 1 plus the hours suffix, and a zero timestamp
        // gives no age part.
        String ago = moved <= 0 ? "" : age < 60 ? age + AppLanguage.tr(R.string.ui_s_ago)
                : age < 3600 ? (age / 60) + AppLanguage.tr(R.string.ui_min_ago) : (age / 3600) + AppLanguage.tr(R.string.ui_h_ago);
        String status = live ? transmitting ? AppLanguage.tr(R.string.ui_no_recent_coordinates)
                : AppLanguage.tr(R.string.ui_sharing_stopped) : AppLanguage.tr(R.string.ui_location_2);
        return status + (ago.isEmpty() ? "" : " · " + ago);
    }

    private void add(JSONObject signed) throws Exception {
        JSONObject geo = signed.getJSONObject("geo");
        JSONObject geometry = geo.getJSONObject("geometry");
        GeoFormats.validateGeometry(geometry);
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        List<GeoPoint> points = new ArrayList<>();
        // A Point holds a single coordinate pair, while a LineString holds an array of pairs.
        if ("Point".equals(geometry.getString("type"))) points.add(point(coordinates));
        else for (int i = 0; i < coordinates.length(); i++) points.add(point(coordinates.getJSONArray(i)));
        if (points.isEmpty()) return;
        // Without a color the default is used, and an invalid value makes parseColor throw, which
        // refresh catches.
        int color = Color.parseColor(geo.optString("color", "#c92825"));
        String peer = signed.getString("_peer");
        if (points.size() > 1) {
            Polyline trail = new Polyline(map);
            trail.setPoints(points);
            trail.getOutlinePaint().setColor(color);
            trail.getOutlinePaint().setStrokeWidth(UiKit.dp(activity, 3));
            trail.setOnClickListener((line, view, touched) -> {
                open(peer);
                return true;
            });
            overlays.add(trail);
        }
        String primary = signed.optString("_name");
        String suffix = label(signed, System.currentTimeMillis());
        // Names are capped at 29 characters plus an ellipsis to bound the badge width.
        if (primary.length() > 30) primary = primary.substring(0, 29) + "…";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(UiKit.dp(activity, 12));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int height = UiKit.dp(activity, 48);
        // The extra 48dp covers the icon strip from 8 to 32dp, the text starting at 40dp, and 8dp
        // of right padding.
        int width = (int) Math.max(paint.measureText(primary), paint.measureText(suffix)) + UiKit.dp(activity, 48);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(0, 0, width, height, UiKit.dp(activity, 6), UiKit.dp(activity, 6), paint);
        // mutate keeps this tint from changing other users of the same drawable.
        Drawable badge = activity.getDrawable(R.drawable.ic_phone_24).mutate();
        badge.setTint(color);
        badge.setBounds(UiKit.dp(activity, 8), UiKit.dp(activity, 12),
                UiKit.dp(activity, 32), UiKit.dp(activity, 36));
        badge.draw(canvas);
        paint.setColor(color);
        canvas.drawText(primary, UiKit.dp(activity, 40), UiKit.dp(activity, 20), paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(UiKit.dp(activity, 11));
        paint.setColor(UiKit.MUTED);
        canvas.drawText(suffix, UiKit.dp(activity, 40), UiKit.dp(activity, 37), paint);
        Marker marker = new Marker(map);
        marker.setPosition(points.get(points.size() - 1));
        marker.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
        // The horizontal anchor is the icon's center (8 to 32dp, so 20dp), so the phone icon sits
        // on the location rather than the badge's left edge.
        marker.setAnchor(UiKit.dp(activity, 20) / (float) width, 0.5f);
        marker.setOnMarkerClickListener((clicked, view) -> { open(peer); return true; });
        overlays.add(marker);
    }

    private static GeoPoint point(JSONArray coordinate) throws Exception {
        // GeoJSON stores longitude first, while GeoPoint takes latitude first.
        return new GeoPoint(coordinate.getDouble(1), coordinate.getDouble(0));
    }

    private void open(String peer) {
        activity.startActivity(new Intent(activity, ChatActivity.class)
                .putExtra("open_chat_kind", "app").putExtra("open_chat_id", peer));
    }
}
