/*
 * Finds coordinates to attach to chat messages when the feature preference is on, and builds
 * stable receipt keys for those messages. device reads a stored position from the active tracking
 * session. verifiedRadio, own and online use it, or other sources, for a radio author's tracker,
 * this phone, or the latest inbound internet location or live share. Every coordinate passes
 * through point for validation, and every timestamp through recent. bindings maps app
 * installations to device ids only when both are unique in the list.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resolves the waypoint coordinates attached to chat messages. */
final class ChatMessageWaypoints {
    /**
     * The recency window in milliseconds used by recent.
     */
    private static final long AGE = 120_000L;
    private static final String PREFIX = "chat-waypoint:";

    private ChatMessageWaypoints() {}

    /**
     * The setting is off unless the preference has been set to true.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences("iryum", 0)
                .getBoolean("chat_message_waypoints", false);
    }

    /** Space-free receipt key derived from owner, source and message id. */
    static String receipt(String owner, String sourceInstallation,
                          String messageId) {
        // Builds a name-based UUID from a JSON array of the three values, so the same triple
        // always gives the same key and commas inside a value cannot shift the parts.
        return PREFIX + UUID.nameUUIDFromBytes(new JSONArray().put(owner)
                .put(sourceInstallation).put(messageId).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Uses the installation and client id when valid, else source, boot and message id. */
    static String radioReceipt(String owner, JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        if (payload == null) return null;
        String source = payload.optString("source_installation_id");
        String stable = payload.optString("client_message_id");
        // The stable form needs a valid installation id and a non-empty client id. Otherwise the
        // key uses "source_id:boot_id" with message_id, or the event id when message_id is empty.
        // A missing payload gives null.
        if (OnlineChatProtocol.installation(source) && !stable.isEmpty())
            return receipt(owner, source, stable);
        String messageId = payload.optString("message_id");
        String fallback = event.optString("source_id")
                + ":" + event.optString("source_boot_id");
        return receipt(owner, fallback,
                messageId.isEmpty() ? event.optString("event_id") : messageId);
    }

    /**
     * Coordinates that FieldRouteNavigator rejects become null.
     */
    private static double[] point(double lat, double lon) {
        return FieldRouteNavigator.valid(lat, lon)
                ? new double[] {lat, lon} : null;
    }

    /** Returns a recent stored coordinate of a device in the active session. */
    static double[] device(SQLiteDatabase db, String session, String device,
                           String exactBoot, long now) {
        // The phone row is read by last_seen_ms and must have type phone. Other devices use
        // position_updated_ms, need position_fresh, and must match exactBoot when it is given.
        boolean phone = "phone".equals(device);
        String time = phone ? "d.last_seen_ms" : "d.position_updated_ms";
        // The timestamp may not be earlier than the session start, and the session must be active.
        // A phone or a null exactBoot binds two arguments, otherwise three.
        try (Cursor c = db.rawQuery(
                "select d.last_lat,d.last_lon," + time
                        + " from devices d join tracking_sessions s "
                        + "on s.id=d.current_session_id where s.active=1 "
                        + "and s.id=? and d.device_id=? and d.has_position=1 "
                        + "and d.last_lat is not null and d.last_lon is not null "
                        + "and " + time + ">=s.started_at_ms"
                        + (phone ? " and d.device_type='phone'"
                        : " and d.position_fresh=1"
                        + (exactBoot == null ? "" : " and d.boot_id=?")),
                phone || exactBoot == null
                        ? new String[] {session, device}
                        : new String[] {session, device, exactBoot})) {
            // Only the first row is used, and it must also pass recent against now.
            return c.moveToFirst() && recent(c.getLong(2), now)
                    ? point(c.getDouble(0), c.getDouble(1)) : null;
        }
    }

    /** Position of the announced author device, if it is a remote tracker. */
    static double[] verifiedRadio(TrackerDatabase db, String peer, long now) {
        // Returns null when no author device is announced, or when it is the phone or this
        // receiver. Otherwise it reads the device's position with any boot id.
        String device = ChatAvailability.current.authorDevice(db.receiverId(),
                peer, SystemClock.elapsedRealtime());
        return device == null || device.equals("phone")
                || device.equals(db.receiverId()) ? null
                : device(db.getReadableDatabase(), db.activeSessionId(),
                device, null, now);
    }

    /** Only one non-duplicate verified endpoint per app may identify a source. */
    static Map<String, String> bindings(JSONArray devices) {
        Map<String, String> result = new HashMap<>();
        Set<String> installations = new HashSet<>();
        Set<String> acceptedDevices = new HashSet<>();
        Set<String> ambiguousDevices = new HashSet<>();
        if (devices == null) return result;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) continue;
            String installation = device.optString("installation_id");
            String id = device.optString("device_id");
            // Every entry, including those with invalid installations, counts toward duplicate
            // device ids.
            if (!acceptedDevices.add(id)) ambiguousDevices.add(id);
            if (!OnlineChatProtocol.installation(installation)) continue;
            // A repeated installation is removed, and it stays out because the set already holds
            // it. For example, A→d1, A→d2, A→d3 leaves A unbound.
            if (!installations.add(installation)) {
                result.remove(installation);
            } else if (!id.isEmpty()
                    && device.optInt("app_transport_version") == 1
                    && Boolean.TRUE.equals(device.opt("phone_connected")))
                result.put(installation, id);
        }
        // Drops every installation whose device id appeared more than once. For example, A→d1 and
        // B→d1 both disappear.
        result.values().removeAll(ambiguousDevices);
        return result;
    }

    /** Own position from the session, else the best recent last known fix. */
    static double[] own(Context context, TrackerDatabase db, long now) {
        // The session's own phone position comes first, and its boot is not checked.
        double[] local = device(db.getReadableDatabase(), db.activeSessionId(),
                "phone", "", now);
        if (local != null) return local;
        LocationManager manager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Tries GPS and then network. A fix is taken only if its provider is enabled, it has
        // accuracy, it is recent, and LocationQuality accepts it over the current best. The first
        // candidate is compared with age 0 and the largest float accuracy.
        if (manager != null) for (String provider : new String[] {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate != null && candidate.hasAccuracy()
                        && recent(candidate.getTime(), now)
                        && LocationQuality.accept(SystemClock.elapsedRealtime(),
                        candidate.getElapsedRealtimeNanos() / 1_000_000L,
                        candidate.getAccuracy(),
                        best == null ? 0L
                                : best.getElapsedRealtimeNanos() / 1_000_000L,
                        best == null ? Float.MAX_VALUE : best.getAccuracy()))
                    best = candidate;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        return best == null ? null : point(best.getLatitude(), best.getLongitude());
    }

    /** Reads the latest stored inbound location or live share of a conversation. */
    static double[] online(SQLiteDatabase db, String owner, String conversation,
                           String sender, AccountIdentities identities, long now,
                           long messageMs) throws Exception {
        // Only the newest inbound internet location or live row is checked, ordered by
        // created_at_ms and then id. An older valid row is never used.
        try (Cursor c = db.rawQuery(
                "select payload_json from chat_messages where owner=? and "
                        + "conversation_id=? and outgoing=0 and "
                        + "transport='internet' and message_type in "
                        + "('location','live') order by created_at_ms desc,id "
                        + "desc limit 1", new String[] {owner, conversation})) {
            if (!c.moveToFirst()) return null;
            JSONObject p;
            try {
                p = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                return null;
            }
            // A missing or unparsable recordedAt becomes 0, which recent rejects.
            long recorded = OnlineChatProtocol.time(
                    p.optString("recordedAt"), 0L);
            // The row must come from sender, be addressed to an own identity, be recent against
            // both now and the message time, and not be revoked.
            if (!sender.equals(p.optString("from"))
                    || !identities.owns(p.optString("to"))
                    || !recent(recorded, now) || !recent(recorded, messageMs)
                    || !p.isNull("revokedAt")) return null;
            boolean live = "live".equals(p.optString("kind"));
            // A live share must be active and not stopped, and both expiresAt and idleUntil must
            // be later than now. A missing value parses to 0 and is rejected.
            if (live && (!p.optBoolean("active") || !p.isNull("stoppedAt")
                    || OnlineChatProtocol.time(p.optString("expiresAt"), 0L) <= now
                    || OnlineChatProtocol.time(p.optString("idleUntil"), 0L) <= now))
                return null;
            JSONArray coordinate = Optional.ofNullable(p.optJSONObject("geo"))
                    .map(g -> g.optJSONObject("geometry"))
                    .map(g -> g.optJSONArray("coordinates")).orElse(null);
            if (coordinate == null) return null;
            // A live LineString uses its last vertex. Otherwise only a Point is accepted.
            if (live && "LineString".equals(
                    p.optJSONObject("geo").optJSONObject("geometry")
                            .optString("type")))
                coordinate = coordinate.optJSONArray(coordinate.length() - 1);
            else if (!"Point".equals(p.optJSONObject("geo").optJSONObject("geometry")
                    .optString("type"))) return null;
            // Both values must be numbers. GeoJSON order is longitude then latitude, so [30.5,
            // 50.4] gives latitude 50.4 and longitude 30.5.
            return coordinate == null || !(coordinate.opt(0) instanceof Number)
                    || !(coordinate.opt(1) instanceof Number) ? null
                    : point(coordinate.getDouble(1), coordinate.getDouble(0));
        }
    }

    /**
     * With now = 1,000,000, an observation at 880,000 passes, while 879,999 and 1,005,001 fail.
     * Zero or negative values always fail.
     */
    static boolean recent(long observed, long now) {
        return observed > 0 && observed >= now - AGE
                && observed <= now + 5_000;
    }
}
