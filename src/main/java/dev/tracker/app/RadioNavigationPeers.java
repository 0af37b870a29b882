/*
 * Builds the list of other tracked devices shown for radio navigation, either live from radio
 * telemetry or from stored pursuit positions. The shared Live cache receives event pages through
 * page(). page() keeps telemetry from other sources that was stored in the inbox at this receive
 * time, groups it by source and passes it to current(). current() reads the fresh device rows of
 * the active session and keeps a row only when observed() can reproduce its stored fix from
 * replayed events or from the remembered peer. forMode opens the database read-only and picks live
 * or pursuit mode. remember() and pursuit() write and read the table made by createPursuitSchema.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadioNavigationPeers {
  /**
   * Immutable snapshot of one peer; course is NaN when no heading is known, and markerCourse stays
   * NaN unless the full constructor sets it.
   */
  public static final class Peer {
    public final String id;
    public final String deviceId;
    public final String name;
    public final double lat;
    public final double lon;
    public final float course;
    public final long observedAt;
    public final boolean lastKnown;
    /**
     * Set only by current(): NaN for motion_sensor devices, otherwise the stored last_course, or 0
     * when that column is null.
     */
    final float markerCourse;
    private Peer(String id, String deviceId, String name, double lat, double lon, float course, long observedAt) {
      this(id, deviceId, name, lat, lon, course, observedAt, false);
    }
    private Peer(String id, String deviceId, String name, double lat, double lon, float course, long observedAt,
        boolean lastKnown) {
      this(id, deviceId, name, lat, lon, course, observedAt, lastKnown, Float.NaN);
    }
    private Peer(String id, String deviceId, String name, double lat, double lon, float course, long observedAt,
        boolean lastKnown, float markerCourse) {
      this.id = id;
      this.deviceId = deviceId;
      this.name = name;
      this.lat = lat;
      this.lon = lon;
      this.course = course;
      this.observedAt = observedAt;
      this.lastKnown = lastKnown;
      this.markerCourse = markerCourse;
    }
  }

  /**
   * A fix counts as fresh for 65 s, while its heading is shown only while the fix is under 15 s
   * old.
   */
  private static final long FIX_MS = 65_000L;
  private static final long COURSE_MS = 15_000L;
  /**
   * One shared instance; forMode also locks on it around pursuit(), so live reads, pages and
   * pursuit reads do not interleave.
   */
  static final Live live = new Live();
  static final class Live {
    /**
     * Peers from the last page that produced events, keyed by device id; session, receiver and
     * boot identify the stream that cache belongs to.
     */
    private final Map<String, Peer> last = new HashMap<>();
    private String session = "";
    private String receiver = "";
    private String boot = "";
    synchronized void clear() {
      last.clear();
      session = "";
      receiver = "";
      boot = "";
    }
    synchronized List<Peer> read(SQLiteDatabase database, long now) {
      // Without a processed page this returns empty without touching the database. Otherwise
      // current() runs with no events and elapsed -1, so a row survives only if its stored fix
      // equals the remembered peer, and the cache is left unchanged.
      if (last.isEmpty()) return Collections.emptyList();
      return current(database, now, -1L, Collections.<String, List<JSONObject>>emptyMap());
    }
    synchronized List<Peer> readCurrent(SQLiteDatabase database) {
      return read(database, System.currentTimeMillis());
    }
    synchronized void page(SQLiteDatabase database, String currentSession, String currentReceiver, String currentBoot,
        JSONArray events, long now, long receiverElapsedRealtime) {
      // A change of session, receiver or receiver boot drops the cached peers before the new
      // identity is stored.
      if (!session.equals(currentSession) || !receiver.equals(currentReceiver) || !boot.equals(currentBoot)) clear();
      session = currentSession;
      receiver = currentReceiver;
      boot = currentBoot;
      // An empty session or receiver clears everything, including the identity just stored.
      if (currentSession.isEmpty() || currentReceiver.isEmpty()) {
        clear();
        return;
      }
      // An empty batch keeps the previous peers.
      if (events.length() == 0) return;
      Map<String, List<JSONObject>> sources = new HashMap<>();
      for (int position = 0; position < events.length(); position++) {
        JSONObject event = events.optJSONObject(position);
        if (event == null || !MotionEventPolicy.telemetry(event.optString("type"))) continue;
        // Events recorded under another receiver boot are skipped.
        if (!MotionEventPolicy.sameReceiverBoot(event, currentBoot)) continue;
        String source = event.optString("source_id").trim();
        // Skip events from the receiver itself and from the phone tracker.
        if (source.isEmpty() || source.equals(currentReceiver) || source.equals("phone")) continue;
        // Only events stored in the inbox at this page's receive time are used.
        try (android.database.Cursor identity = database.rawQuery(
            "select 1 from inbox_events where receiver_id=? and event_id=? and received_at_ms=?",
            new String[] { currentReceiver, event.optString("event_id"), Long.toString(now) })) {
          // No matching inbox row means the event was not stored with this page's receive time, so
          // it is ignored.
          if (!identity.moveToFirst()) continue;
        }
        List<JSONObject> group = sources.get(source);
        if (group == null) {
          group = new ArrayList<>();
          sources.put(source, group);
        }
        group.add(event);
      }
      // A page with no usable events leaves the remembered peers untouched.
      if (sources.isEmpty()) return;
      // The returned list is not needed here; current() stores the result in last because pages is
      // non-empty.
      current(database, now, receiverElapsedRealtime, sources);
    }
    private List<Peer> current(SQLiteDatabase database, long now, long elapsed, Map<String, List<JSONObject>> pages) {
      Map<String, Peer> result = new HashMap<>();
      // Rows must belong to the app_state active session, match the cached session, receiver and
      // boot, exclude the receiver and phone, and have a fresh position updated in (now - 65 s,
      // now].
      String sql = "select d.device_id,d.display_name,d.boot_id,d.track_generation,d.last_lat,d.last_lon,"
          + "d.position_updated_ms,d.last_course,d.device_type from tracking_sessions s "
          + "join devices d on d.current_session_id=s.id "
          + "where s.id=(select value from app_state where key='active_session_id') and s.id=? and s.active=1 "
          + "and s.receiver_id=? and s.receiver_boot_id=? and d.device_id not in (?,?) and d.has_position=1 "
          + "and d.position_fresh=1 and d.position_updated_ms>? and d.position_updated_ms<=?";
      // For example, now = 1,000,000 gives a lower bound of 935,000, which the query compares with
      // a strict greater-than.
      String minimumObservedAt = Long.toString(now - FIX_MS);
      try (Cursor cursor = database.rawQuery(sql,
          new String[] {session, receiver, boot, receiver, "phone", minimumObservedAt,
              Long.toString(now) })) {
        while (cursor.moveToNext()) {
          String device = cursor.getString(0);
          String name = cursor.getString(1);
          String peerBoot = cursor.getString(2);
          // The id covers session, receiver boot, device, device boot and track generation.
          String id = UUID.nameUUIDFromBytes(new JSONArray().put(session).put(boot).put(device).put(peerBoot)
              .put(cursor.getLong(3)).toString().getBytes(StandardCharsets.UTF_8)).toString();
          long observed = cursor.getLong(6);
          double storedLat = cursor.getDouble(4);
          double storedLon = cursor.getDouble(5);
          // Rows with null or invalid stored coordinates are dropped before any replay.
          if (cursor.isNull(4) || cursor.isNull(5) || !FieldRouteNavigator.valid(storedLat, storedLon)) continue;
          // The remembered peer for this device and this page's events decide whether the stored
          // fix is confirmed and which course it gets.
          Peer peer = observed(id, device, name, peerBoot, storedLat, storedLon,
              observed, now, elapsed, last.get(device), pages.get(device));
          if (peer == null) continue;
          String storedType = cursor.getString(8);
          // Motion sensors get no marker course.
          float rowMarkerCourse = "motion_sensor".equals(storedType)
              ? Float.NaN : (cursor.isNull(7) ? 0f : cursor.getFloat(7));
          // The stored position and time are kept; only the course comes from the replay.
          result.put(device, new Peer(id, device, name, storedLat, storedLon, peer.course, observed, false, rowMarkerCourse));
        }
      }
      if (!pages.isEmpty()) {
        // Only a page refresh replaces the remembered peers.
        last.clear();
        last.putAll(result);
      }
      ArrayList<Peer> peers = new ArrayList<>(result.values());
      // Ordered by name ignoring case, then by device id for equal names.
      Collections.sort(peers, (left, right) -> {
        int byName = left.name.compareToIgnoreCase(right.name);
        return byName == 0 ? left.deviceId.compareTo(right.deviceId) : byName;
      });
      return peers;
    }
  }
  private RadioNavigationPeers() {
  }
  /**
   * Shorthand for live mode.
   */
  public static List<Peer> active(Context context) { return forMode(context, true); }
  /**
   * Returns the live radio peers when {@code liveMode} is set, otherwise the
   * stored pursuit positions of the active session.
   */
  public static List<Peer> forMode(Context context, boolean liveMode) {
    File file = context.getDatabasePath("iryum_tracks.db");
    // No database file yields an empty list; an SQLException while reading does too.
    if (!file.isFile()) return Collections.emptyList();
    try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
      if (liveMode) return RadioNavigationPeers.live.readCurrent(database);
      synchronized (RadioNavigationPeers.live) {
        return pursuit(database, System.currentTimeMillis());
      }
    } catch (SQLException ignored) {
      return Collections.emptyList();
    }
  }
  /**
   * The primary key keeps one row per session and device, which remember() overwrites with insert
   * or replace.
   */
  static void createPursuitSchema(SQLiteDatabase database) {
    database.execSQL("create table if not exists session_pursuit_positions("
        + "session_id text not null,device_id text not null,lat real not null,"
        + "lon real not null,observed_at_ms integer not null,"
        + "primary key(session_id,device_id))");
  }
  static void remember(SQLiteDatabase database, String session, String device, double lat, double lon,
      long observed, long now) {
    // Invalid coordinates, fixes that are not fresh (0 or less, in the future, or 65 s old or
    // more) and the phone are not stored.
    if (!FieldRouteNavigator.valid(lat, lon) || !fresh(now, observed, FIX_MS)
        || device.equals("phone")) return;
    // Stored only while the session is active and its receiver is another device,
    // and never over a newer fix of the same device.
    database.execSQL("insert or replace into session_pursuit_positions("
        + "session_id,device_id,lat,lon,observed_at_ms) "
        + "select ?,?,?,?,? where exists(select 1 from tracking_sessions where id=? "
        + "and active=1 and receiver_id<>?) and not exists(select 1 from session_pursuit_positions "
        + "where session_id=? and device_id=? and observed_at_ms>?)",
        new Object[] { session, device, lat, lon, observed, session, device, session, device, observed });
  }

  /**
   * Latest stored pursuit position per device of the active session; a position
   * no longer matching the device's fresh fix is marked as last known.
   */
  static List<Peer> pursuit(SQLiteDatabase database, long now) {
    ArrayList<Peer> peers = new ArrayList<>();
    // The final column is 1 only while the device's current fresh fix equals the stored row
    // exactly in time and coordinates.
    String sql = "select p.session_id,p.device_id,d.display_name,p.lat,p.lon,p.observed_at_ms,"
        + "d.has_position=1 and d.position_fresh=1 and d.position_updated_ms=p.observed_at_ms "
        + "and d.last_lat=p.lat and d.last_lon=p.lon "
        + "from session_pursuit_positions p join tracking_sessions s on s.id=p.session_id "
        + "join devices d on d.device_id=p.device_id and d.current_session_id=s.id "
        + "where s.id=(select value from app_state where key='active_session_id') and s.active=1 "
        + "order by d.display_name collate nocase,p.device_id";
    try (Cursor cursor = database.rawQuery(sql, null)) {
      while (cursor.moveToNext()) {
        String sessionId = cursor.getString(0);
        String deviceId = cursor.getString(1);
        String displayName = cursor.getString(2);
        long observedAt = cursor.getLong(5);
        // The id depends only on session and device, so it stays stable as positions change. The
        // name falls back to the device id. The entry is last known when the fix no longer matches
        // or is 65 s old or more.
        peers.add(new Peer(UUID.nameUUIDFromBytes(new JSONArray().put(sessionId).put(deviceId).toString()
            .getBytes(StandardCharsets.UTF_8)).toString(), deviceId,
            displayName == null || displayName.isEmpty() ? deviceId : displayName,
            cursor.getDouble(3), cursor.getDouble(4), Float.NaN, observedAt,
            cursor.getInt(6) != 1 || !fresh(now, observedAt, FIX_MS)));
      }
    }
    return peers;
  }

  /**
   * Replays a device's events in sequence order to rebuild its recent fixes and returns the stored
   * fix with a course. It returns null when the stored fix is stale or no replayed or remembered
   * fix equals it.
   */
  static Peer observed(String id, String device, String name, String peerBoot, double lat, double lon,
      long observedAt, long now, long elapsed, Peer previous, List<JSONObject> events) {
    if (!fresh(now, observedAt, FIX_MS)) return null;
    // A remembered peer with another id, meaning another device boot or track generation, cannot
    // seed the replay.
    if (previous != null && !previous.id.equals(id)) previous = null;
    Peer current = previous;
    // Latest replayed fix equal to the stored position; it supplies the course.
    Peer matched = matches(previous, lat, lon, observedAt) ? previous : null;
    if (events != null) {
      Collections.sort(events, (a, b) ->
          Long.compare(a.optLong("sequence"), b.optLong("sequence")));
      for (JSONObject event : events) {
        // Only events from the device's current boot are replayed.
        if (!event.optString("source_boot_id").equals(peerBoot)) continue;
        JSONObject payload = event.optJSONObject("payload");
        if (payload == null) continue;
        // When position_present is absent, presence is inferred from a lat key.
        boolean present = flag(payload, "position_present", payload.has("lat"));
        if (!present) {
          // A location or motion event that explicitly has no position drops the replayed fix.
          if (payload.has("position_present")
              && ("location".equals(event.optString("type"))
              || MotionEventPolicy.motionEvent(event.optString("type")))) {
            current = null;
          }
          continue;
        }

        long rowUptime = event.optLong("received_uptime_ms", -1L);
        long effectiveAt = MotionEventPolicy.eventTime(now, event.optLong("radio_unix_time"),
            elapsed, rowUptime);
        // A missing fix age counts as zero; events with an out-of-range age are skipped.
        long ageRaw = payload.optLong("fix_age_sec", 0L);
        if (ageRaw < 0L || ageRaw > 65_535L) {
          continue;
        }
        // The fix time is the earlier of the synchronized receive time and the effective event
        // time, minus the fix age. For example, with elapsed -1 the receive time is now = 100,000;
        // effectiveAt 99,000 and an age of 3 s give 96,000.
        long fixAt = Math.min(synchronizedNow(now, elapsed, rowUptime), effectiveAt) - ageRaw * 1_000L;
        double fixLat = payload.optDouble("lat");
        double fixLon = payload.optDouble("lon");
        boolean fixFresh = flag(payload, "fix_fresh", true);
        // A stale, invalid or flagged-not-fresh fix breaks the chain, so the next fix cannot take
        // a course from it.
        if (!fixFresh || !FieldRouteNavigator.valid(fixLat, fixLon) || !fresh(now, fixAt, FIX_MS)) {
          current = null;
          continue;
        }
        // A repeat of the same fix keeps its course; a new fix computes one against the previous
        // fix.
        float course = matches(current, fixLat, fixLon, fixAt)
            ? current.course : direction(payload, current, fixLat, fixLon, fixAt);
        current = new Peer(id, device, name, fixLat, fixLon, course, fixAt);
        // The latest replayed fix equal to the stored one wins.
        if (matches(current, lat, lon, observedAt)) matched = current;
      }
    }
    if (matched == null) return null;
    // For example, a stored fix 20 s old is still returned, but with a NaN heading.
    float heading = fresh(now, observedAt, COURSE_MS) ? matched.course : Float.NaN;
    return new Peer(id, device, name, lat, lon, heading, observedAt);
  }
  private static boolean matches(Peer peer, double lat, double lon, long observedAt) {
    return peer != null && peer.observedAt == observedAt && peer.lat == lat && peer.lon == lon;
  }
  /**
   * An unmoved repeat at least 2 s later has no course. Otherwise a finite reported speed of about
   * 0.14 to 50 m/s with a course in [0, 360) is used. Failing that, the bearing from the previous
   * fix is used when 2 to 30 s have passed, the fix moved at least 10 m, and the implied speed is
   * in range. For example, 100 m in 10,000 ms gives 10 m/s.
   */
  private static float direction(JSONObject payload, Peer previous, double lat, double lon, long now) {
    double speed = payload.optDouble("speed_mps");
    double course = payload.optDouble("course_deg");
    if (previous != null && now - previous.observedAt >= 2_000L && previous.lat == lat && previous.lon == lon) {
      return Float.NaN;
    }
    if (Double.isFinite(speed)) {
      if (speed < 0.1388888888888889d || speed > 50d) return Float.NaN;
      if (course >= 0d && course < 360d) return (float) course;
    }
    if (previous == null) return Float.NaN;
    long elapsed = now - previous.observedAt;
    if (elapsed < 2_000L || elapsed > 30_000L) return Float.NaN;
    FieldRouteNavigator.Pin from = new FieldRouteNavigator.Pin(previous.lat, previous.lon);
    FieldRouteNavigator.Pin to = new FieldRouteNavigator.Pin(lat, lon);
    double meters = from.distance(to);
    double metersPerSecond = meters * 1_000d / elapsed;
    if (meters < 10d || metersPerSecond < 0.1388888888888889d || metersPerSecond > 50d) {
      return Float.NaN;
    }
    // Shifts the bearing into [0, 360).
    return (float) ((FieldRouteNavigator.bearing(from, to) + 360d) % 360d);
  }
  /**
   * True for Boolean true, the text true in any case, the string "1" or any number equal to 1; a
   * missing key yields the fallback.
   */
  private static boolean flag(JSONObject object, String key, boolean fallback) {
    if (!object.has(key)) return fallback;
    Object value = object.opt(key);
    return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(value)
        || value instanceof Number && ((Number) value).doubleValue() == 1d;
  }
  private static boolean fresh(long now, long value, long maxAge) {
    // For example, with now = 100,000 and maxAge 65,000, a value of 35,001 is fresh but 35,000 is
    // not.
    return value > 0L && value <= now && now - value < maxAge;
  }
  // Wall time at which the receiver got the row, from the 32-bit uptime difference.
  private static long synchronizedNow(long wallNow, long elapsed, long rowUptime) {
    // Without both uptimes the wall clock is used as is.
    if (elapsed < 0L || rowUptime < 0L) return wallNow;
    // The mask keeps the gap modulo 2^32, so a wrapped counter still gives a positive gap. For
    // example, elapsed 5,000 and rowUptime 2,000 place the row 3,000 ms before wallNow.
    return wallNow - ((elapsed - rowUptime) & 0xffff_ffffL);
  }
}
