/*
 * Watches the devices in one session and reports when a tracker comes within a configured radius
 * of an origin fix, or moves out past a second, farther range. Each call to check reads both
 * distances from preferences and passes them to a ProximityRule that keeps per-tracker state from
 * one call to the next. It then reads the session's devices from the database and drops rows that
 * are hidden, stale or without valid coordinates. For each remaining row it measures the distance
 * to the origin and gives it to the rule. Because the rule remembers past crossings, repeated
 * checks with the same settings raise one event per crossing rather than one per call.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

final class ProximityMonitor {

    interface Listener {
        void onEntry(
            String trackerId,
            String name,
            boolean speaker,
            double latitude,
            double longitude,
            float distanceMeters);
    }

    private final SharedPreferences preferences;
    private final TrackerDatabase database;
    private final Listener listener;
    private final Listener outOfRange;
    private final ProximityRule rule = new ProximityRule();

    ProximityMonitor(Context context, TrackerDatabase database, Listener listener) {
        this(context, database, listener, null);
    }

    ProximityMonitor(Context context, TrackerDatabase database, Listener listener, Listener outOfRange) {
        // Both distance settings and the per-tracker visibility flags are read from this private
        // preference file on every check, so changes take effect on the next call.
        preferences = context.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        this.database = database;
        this.listener = listener;
        this.outOfRange = outOfRange;
    }

    void check(String sessionId, Location origin) {
        int radiusMeters = preferences.getInt("proximity_meters", 0);
        // With no far listener the far range is forced to zero, so the rule never reports a far
        // event and outOfRange is never called while it is null.
        int outOfMeters = outOfRange == null
            ? 0 : preferences.getInt(PREF_RANGE_METERS, 0);
        // Configuring the rule with zero radius and range clears its per-tracker sets when those
        // values change, so turning the feature back on starts without old entries.
        if (radiusMeters <= 0 && outOfMeters <= 0) {
            rule.configure("", 0, 0);
            return;
        }
        // Returning here skips configure, so the rule keeps its current state.
        if (sessionId == null || sessionId.isEmpty()) return;
        String receiverId = database.receiverId();
        // The rule is configured before the origin is checked, so a changed receiver or distance
        // resets its state even when this fix is not used.
        rule.configure(receiverId, radiusMeters, outOfMeters);
        if (!usableOrigin(origin)) return;
        long now = System.currentTimeMillis();
        float[] distance = new float[1];
        SQLiteDatabase reader = database.getReadableDatabase();
        // Keeps only visible, positioned devices of the three listed types in this session, and
        // leaves out the "phone" row and the receiver itself.
        try (Cursor cursor = reader.rawQuery("select "
                + "d.device_id,d.display_name,d.device_type,d.last_seen_ms,"
                + "d.heartbeat_interval_sec,d.last_lat,d.last_lon,"
                + "d.position_updated_ms,d.position_fresh from devices d "
                + "where d.current_session_id=? and d.device_id<>? "
                + "and d.device_id<>? and d.has_position=1 and d.visible=1 "
                + "and d.device_type in ('tracker','motion_sensor','unknown')",
            new String[] {sessionId, "phone", receiverId})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Each tracker is shown unless its own preference has been set to false.
                if (!preferences.getBoolean("track_visible_" + id, true)) continue;
                // The allowed age is twice the heartbeat plus 10 s, with a floor of 2 min: a 30 s
                // heartbeat gives 70,000 ms, raised to 120,000; a 90 s heartbeat gives 190,000 ms.
                long interval = Math.max(120_000L, cursor.getLong(4) * 2_000L + 10_000L);
                if (!fresh(now, cursor.getLong(3), interval)) continue;
                // The position must be recent by the same limit, flagged fresh and have both
                // coordinates, otherwise there is nothing to measure.
                if (!fresh(now, cursor.getLong(7), interval)
                        || cursor.getInt(8) == 0
                        || cursor.isNull(5) || cursor.isNull(6)) continue;
                double latitude = cursor.getDouble(5);
                double longitude = cursor.getDouble(6);
                if (!coordinatesValid(latitude, longitude)) continue;
                Location.distanceBetween(
                    origin.getLatitude(), origin.getLongitude(),
                    latitude, longitude, distance);
                boolean isSpeaker = "motion_sensor".equals(cursor.getString(2));
                // update returns true only on the check where the tracker first comes inside the
                // radius.
                if (rule.update(id, distance[0])) {
                    listener.onEntry(id, cursor.getString(1), isSpeaker, latitude, longitude,
                        distance[0]);
                }
                if (rule.updateFar(id, distance[0])) {
                    outOfRange.onEntry(id, cursor.getString(1), isSpeaker, latitude, longitude,
                        distance[0]);
                }
            }
        }
    }

    private static boolean coordinatesValid(double latitude, double longitude) {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    private static boolean usableOrigin(Location origin) {
        if (origin == null || !coordinatesValid(
                origin.getLatitude(), origin.getLongitude())) return false;
        long nowRtMs = SystemClock.elapsedRealtime();
        // Both the fix time and now are on the elapsed-realtime clock, which wall-clock changes do
        // not affect.
        long fixRtMs = origin.getElapsedRealtimeNanos() / 1_000_000L;
        // Receiver GPS fixes must be at most 10 s old; a fix of that kind without accuracy is
        // still accepted, while a fix from any other provider must carry an accuracy value.
        if ("receiver-gps".equals(origin.getProvider())) {
            if (!fresh(nowRtMs, fixRtMs, 10_000L)) return false;
            if (!origin.hasAccuracy()) return true;
        }
        return origin.hasAccuracy() && LocationQuality.accept(
            nowRtMs, fixRtMs, origin.getAccuracy(), 0L, Float.MAX_VALUE);
    }

    /**
     * Zero or negative times and times later than now count as not fresh.
     */
    private static boolean fresh(long nowMs, long positionMs, long maxAgeMs) {
        return positionMs > 0 && positionMs <= nowMs
            && nowMs - positionMs <= maxAgeMs;
    }

    /**
     * Key for the far range; it is read only when an outOfRange listener was given.
     */
    static final String PREF_RANGE_METERS = "proximity_far_meters";
}
