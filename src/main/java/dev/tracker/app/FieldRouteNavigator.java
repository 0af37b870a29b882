/*
 * Stores a route of pins as JSON in SharedPreferences and lets the user edit it while stopped:
 * append, undo, move, reorder, clear, or replace it with imported GeoJSON. During playback it
 * takes location fixes, moves to the next pin once the current one is reached, and turns course
 * deviations into cue text that it posts as a notification. Every read goes through current(),
 * which decodes again only when the stored string has changed, and every write goes through
 * save(). All public mutators hold one static lock. Methods that take a Snapshot reject the edit
 * if the stored route no longer matches it.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Persisted fixed route capture/playback and foreground-location turn cueing.
final class FieldRouteNavigator {
    /**
     * Upper bound on route length, enforced by append, importPoints, replaceReviewed and
     * State.decode.
     */
    static final int MAX_POINTS = 256;
    static final String ROUTE = "fixed_route_v1";
    static final String PLAYING = "fixed_route_playing";
    static final String CHANNEL = "field_route";
    /**
     * Fix freshness limit in milliseconds; also the largest gap between fixes before dwell and
     * course history are discarded.
     */
    static final long MAX_AGE = 15_000;
    /**
     * 0.5 km/h converted to metres per second, about 0.139 m/s.
     */
    static final double MIN_COURSE_SPEED_MPS = 0.5 / 3.6;

    /**
     * NaN and infinities fail isFinite, so they are rejected along with out-of-range degrees.
     */
    static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Math.abs(latitude) <= 90
                && Double.isFinite(longitude) && Math.abs(longitude) <= 180;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("iryum", Context.MODE_PRIVATE);
    }
    static boolean playing(Context c) { return prefs(c).getBoolean(PLAYING, false); }
    static void pause(Context c) { new FieldRouteNavigator(c).pause(); }

    /**
     * Static, so navigators built per call (such as the one in the static pause) still serialize
     * with every other instance in the process.
     */
    private static final Object LOCK = new Object();
    private final Context app;
    private final Store store;
    /**
     * cachedRaw is the string that cached was decoded from, or the last string this instance
     * wrote, so its own saves do not trigger a fresh decode.
     */
    private String cachedRaw;
    private State cached;
    private final TravelCourse travel = new TravelCourse();
    private long insideSince;
    /**
     * Elapsed-realtime milliseconds of the last accepted fix; accept drops any fix that is not
     * strictly newer.
     */
    private long lastElapsed;
    private String lastProvider;

    /**
     * Persistence seam. The Context constructor backs it with prefs. The second constructor leaves
     * app null, so accept treats the language as non-English.
     */
    interface Store { String read(); void write(String raw, boolean playing); Settings settings(); }
    FieldRouteNavigator(Context c) {
        app = c.getApplicationContext();
        SharedPreferences p = prefs(c);
        store = new Store() {
            public String read() { return p.getString(ROUTE, ""); }
            public void write(String raw, boolean playing) {
                // The playing flag is mirrored in its own key so the static playing() can answer
                // without decoding the route JSON.
                p.edit().putString(ROUTE, raw).putBoolean(PLAYING, playing).apply();
            }
            public Settings settings() { return Settings.read(p); }
        };
    }
    FieldRouteNavigator(Store store) { this.store = store; app = null; }

    /**
     * When the stored string differs from the last one seen, for example after another instance
     * wrote it, the route is decoded again. Dwell and course samples are dropped because they
     * belonged to the old state.
     */
    private State current() {
        String raw = store.read();
        if (!raw.equals(cachedRaw)) {
            cachedRaw = raw;
            cached = State.decode(raw);
            resetSamples();
        }
        return cached;
    }
    /**
     * encode bumps revision, so each save writes a string different from the previous one.
     */
    private void save(State state) {
        cachedRaw = state.encode();
        store.write(cachedRaw, state.playing);
    }
    private void resetSamples() {
        travel.reset();
        insideSince = 0;
        lastElapsed = 0;
        lastProvider = null;
    }

    Snapshot snapshot() { synchronized (LOCK) { return new Snapshot(current()); } }

    boolean append(double latitude, double longitude) {
        synchronized (LOCK) {
            State s = current();
            // Edits are refused while playing, for invalid coordinates, and once MAX_POINTS pins
            // exist.
            if (s.playing || !valid(latitude, longitude) || s.points.size() >= MAX_POINTS)
                return false;
            s.points.add(new Pin(latitude, longitude));
            save(s);
            return true;
        }
    }
    void undo() {
        synchronized (LOCK) {
            State s = current();
            if (s.playing || s.points.isEmpty()) return;
            s.points.remove(s.points.size() - 1);
            // Keeps next within range; with 3 pins and next 3 (finished), undo leaves 2 pins and
            // next 2.
            s.next = Math.min(s.next, s.points.size());
            save(s);
        }
    }

    // True when the stored route still matches the snapshot the caller edited against.
    private static boolean sameRoute(State state, Snapshot snap) {
        if (snap.playing != state.playing || snap.next != state.next
                || snap.points.size() != state.points.size())
            return false;
        for (int i = 0; i < state.points.size(); i++)
            if (state.points.get(i).lat != snap.points.get(i).lat
                    || state.points.get(i).lon != snap.points.get(i).lon)
                return false;
        return true;
    }

    /**
     * Optimistic edit: expected must equal the stored route exactly (pins, next, playing),
     * otherwise nothing changes and false is returned.
     */
    boolean relocate(Snapshot expected, int index, double lat, double lon) {
        synchronized (LOCK) {
            State s = current();
            if (s.playing || !valid(lat, lon) || !sameRoute(s, expected)
                    || index < 0 || index >= s.points.size()) return false;
            s.points.set(index, new Pin(lat, lon));
            // Moving a pin that was already passed makes it the target again; next 4 with index 1
            // becomes next 1.
            s.next = Math.min(s.next, index);
            save(s);
            return true;
        }
    }

    boolean reorder(Snapshot expected, int from, int to) {
        synchronized (LOCK) {
            State s = current();
            if (s.playing || !sameRoute(s, expected) || from < 0 || to < 0
                    || from >= s.points.size() || to >= s.points.size() || from == to)
                return false;
            // Insertion happens in the list already shortened by the removal; [A,B,C,D] moving 0
            // to 2 gives [B,C,A,D].
            s.points.add(to, s.points.remove(from));
            // Playback resumes from the earliest position the move touched.
            s.next = Math.min(s.next, Math.min(from, to));
            save(s);
            return true;
        }
    }

    /**
     * Emits GeoJSON-style geometry with lon before lat. A single pin becomes a Point holding its
     * bare pair; two or more become a LineString. Returns null for an empty route.
     */
    JSONObject exportGeometry() {
        List<Pin> points = snapshot().points;
        if (points.isEmpty()) return null;
        try {
            JSONArray coordinates = new JSONArray();
            for (Pin p : points) coordinates.put(new JSONArray().put(p.lon).put(p.lat));
            boolean point = points.size() == 1;
            return new JSONObject()
                    .put("type", point ? "Point" : "LineString")
                    .put("coordinates", point ? coordinates.getJSONArray(0) : coordinates);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * For a Point, coordinates itself is the one pair. A LineString must hold 2 to MAX_POINTS
     * pairs. Numeric strings are rejected by the instanceof checks even though getDouble would
     * accept them.
     */
    static List<Pin> importPoints(JSONObject geometry) throws JSONException {
        if (geometry == null) throw new JSONException("Missing geometry");
        String type = geometry.getString("type");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        boolean point = "Point".equals(type);
        if (!point && (!"LineString".equals(type) || coordinates.length() < 2
                || coordinates.length() > MAX_POINTS))
            throw new JSONException("Expected a fixed route");
        java.util.ArrayList<Pin> imported = new java.util.ArrayList<>();
        for (int i = 0; i < (point ? 1 : coordinates.length()); i++) {
            JSONArray pair = point ? coordinates : coordinates.getJSONArray(i);
            if (pair.length() != 2 || !(pair.opt(0) instanceof Number)
                    || !(pair.opt(1) instanceof Number))
                throw new JSONException("Expected numeric coordinates");
            double lon = pair.getDouble(0), lat = pair.getDouble(1);
            if (!valid(lat, lon)) throw new JSONException("Invalid coordinates");
            imported.add(new Pin(lat, lon));
        }
        return java.util.Collections.unmodifiableList(imported);
    }

    /**
     * Checks the list again because it arrives from the caller. On success it stops playback,
     * restarts at the first pin and clears advice and samples.
     */
    boolean replaceReviewed(Snapshot expected, List<Pin> imported) {
        synchronized (LOCK) {
            State s = current();
            if (imported.isEmpty() || imported.size() > MAX_POINTS || !sameRoute(s, expected))
                return false;
            for (Pin pin : imported) if (!valid(pin.lat, pin.lon)) return false;
            s.playing = false;
            s.next = 0;
            s.points.clear();
            s.points.addAll(imported);
            s.resetAdvice();
            resetSamples();
            save(s);
            return true;
        }
    }

    void clear() {
        synchronized (LOCK) {
            State s = current();
            if (s.playing) return;
            s.points.clear();
            s.next = 0;
            s.resetAdvice();
            save(s);
        }
    }
    /**
     * A finished route (next equals size) restarts from the first pin. An unfinished one resumes
     * where it stopped, because pause keeps next.
     */
    void play() {
        synchronized (LOCK) {
            State s = current();
            if (s.playing || s.points.isEmpty()) return;
            if (s.next == s.points.size()) s.next = 0;
            s.playing = true;
            s.resetAdvice();
            resetSamples();
            save(s);
        }
    }
    void pause() {
        synchronized (LOCK) {
            State s = current();
            if (!s.playing) return;
            s.playing = false;
            resetSamples();
            save(s);
        }
    }

    /**
     * Initial great-circle bearing in degrees from north, in the range -180 to 180: due east gives
     * 90, due west -90.
     */
    static double bearing(Pin from, Pin to) {
        double la = Math.toRadians(from.lat), lb = Math.toRadians(to.lat);
        double d = Math.toRadians(to.lon - from.lon);
        double y = Math.sin(d) * Math.cos(lb);
        double x = Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(d);
        return Math.toDegrees(Math.atan2(y, x));
    }
    static double relative(double desiredBearing, double currentCourse) {
        // Wraps the difference into [-180, 180); desired 10 with course 350 gives (-340 + 540) %
        // 360 - 180 = 20, a target 20° to the right.
        return ((desiredBearing - currentCourse) % 360 + 540) % 360 - 180;
    }
    static int clock(double relativeAngle) {
        // Each clock hour covers 30° centred on it: 0 gives 12, 90 gives 3, -90 normalizes to 270
        // and gives 9.
        int hour = (int) Math.floor(((relativeAngle % 360 + 360) % 360 + 15) / 30) % 12;
        return hour == 0 ? 12 : hour;
    }
    static String distanceText(double meters) {
        return distanceText(meters, "en".equals(AppLanguage.locale().getLanguage()));
    }
    /**
     * Negative or non-finite distances mean no position. Below 1000 it rounds to whole metres;
     * 1234 gives "1.2 km", and the Russian locale formats the decimal with a comma.
     */
    static String distanceText(double meters, boolean english) {
        if (english) {
            if (!Double.isFinite(meters) || meters < 0) return "no position";
            return meters < 1_000 ? Math.round(meters) + " m"
                    : String.format(Locale.ENGLISH, "%.1f km", meters / 1_000);
        }
        if (!Double.isFinite(meters) || meters < 0) return "нет позиции";
        return meters < 1_000 ? Math.round(meters) + " м"
                : String.format(Locale.forLanguageTag("ru"), "%.1f км", meters / 1_000);
    }

    /**
     * Returns the cue only if a notification was actually posted, otherwise null.
     */
    String onLocation(Location location) {
        if (location == null || !playing(app)) return null;
        String text = accept(Fix.from(location), SystemClock.elapsedRealtime(), System.currentTimeMillis());
        return text != null && post(text) ? text : null;
    }

    String accept(Fix fix, long nowElapsed, long nowWall) {
        synchronized (LOCK) {
            State s = current();
            // While playing, next is always below the pin count: play requires pins, decode and
            // the arrival step clear playing at the end, and edits are refused during playback.
            if (!s.playing || !fix.usable(nowElapsed) || fix.elapsed <= lastElapsed) return null;
            // A provider switch or a gap over MAX_AGE discards the dwell start and the course
            // history, since they cannot be joined across it.
            if (!fix.provider.equals(lastProvider) || fix.elapsed - lastElapsed > MAX_AGE) {
                insideSince = 0;
                travel.reset();
            }
            lastElapsed = fix.elapsed;
            lastProvider = fix.provider;

            // Settings are read again for each fix, so changed thresholds take effect on the next
            // location.
            Settings cfg = store.settings();
            Pin target = s.points.get(s.next);
            double distance = target.distance(fix.position);
            double course = travel.sample(fix);
            // A pin counts as reached after two seconds of accurate fixes inside its radius.
            if (distance <= cfg.radius
                    && (Double.isNaN(fix.accuracy) || fix.accuracy <= cfg.radius)) {
                // Dwell example: fixes inside the radius at 1000, 2500 and 3100 ms; the third is
                // 2100 ms after the first, so the pin is reached.
                if (insideSince == 0) insideSince = fix.elapsed;
                if (fix.elapsed - insideSince < 2_000) return null;
                insideSince = 0;
                s.next++;
                // Reaching the last pin ends playback.
                s.playing = s.next < s.points.size();
                s.resetAdvice();
                save(s);
                return null;
            }
            // Any fix outside the radius, or too inaccurate, restarts the two-second dwell.
            insideSince = 0;

            double heading = bearing(fix.position, target);
            double relative = relative(heading, course);
            // Advice state is compared before and after update so it is persisted when it changes
            // even without cue text.
            boolean beforeCorrected = s.turn.corrected;
            double beforeDistance = s.turn.distance;
            boolean english = app != null && "en".equals(AppLanguage.locale().getLanguage());
            // No cue when within a metre of the pin or within the fix's accuracy of it, since
            // direction is meaningless there.
            String text = (distance < 1.0 || distance <= fix.accuracy) ? null
                    : s.turn.update(cfg, nowWall, distance, relative, english);
            if (text != null || beforeCorrected != s.turn.corrected
                    || beforeDistance != s.turn.distance) save(s);
            return text;
        }
    }

    /**
     * Returns false without posting when notifications are disabled, POST_NOTIFICATIONS is not
     * granted on API 33+, the channel is blocked, or posting throws SecurityException.
     */
    private boolean post(String text) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm == null || !NotificationManagerCompat.from(app).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33
                && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not override the importance the user
            // set, so the blocked-channel check below still sees the user's choice.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    AppLanguage.tr(R.string.nav_route_channel), NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
            if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            b = new Notification.Builder(app, CHANNEL);
        } else b = new Notification.Builder(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Tapping the cue opens the app's launcher activity, when one exists.
        if (launch != null) b.setContentIntent(PendingIntent.getActivity(app, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        b.setSmallIcon(R.drawable.ic_navigation_24)
                .setContentTitle(AppLanguage.tr(R.string.nav_route_cue)).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true);
        try {
            NotificationJournal.post(app, nm, CHANNEL, 1, b.build());
            return true;
        } catch (SecurityException revoked) { return false; }
    }

    static final class Pin {
        final double lat, lon;
        Pin(double lat, double lon) { this.lat = lat; this.lon = lon; }
        double distance(Pin other) { return GeoDistance.meters(lat, lon, other.lat, other.lon); }
    }
    static final class Snapshot {
        final List<Pin> points; final int next; final boolean playing;
        Snapshot(State s) {
            // Copies the pins into an unmodifiable list, so later edits to State do not change a
            // snapshot held by a caller.
            points = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(s.points));
            next = s.next; playing = s.playing;
        }
    }
    /**
     * Clamps each value into its range: radius 0 becomes 5, turn 500 becomes 120.
     */
    static final class Settings {
        final int radius, turnDegrees, cooldownSeconds, distanceStep;
        Settings(int radius, int turn, int cooldown, int step) {
            this.radius = Math.max(5, Math.min(200, radius));
            turnDegrees = Math.max(20, Math.min(120, turn));
            cooldownSeconds = Math.max(5, Math.min(300, cooldown));
            distanceStep = Math.max(10, Math.min(1_000, step));
        }
        static Settings read(SharedPreferences p) {
            return new Settings(p.getInt("fixed_route_radius", 20), p.getInt("fixed_route_turn", 45),
                    p.getInt("fixed_route_cooldown", 20), p.getInt("fixed_route_step", 50));
        }
        void save(SharedPreferences p) {
            p.edit().putInt("fixed_route_radius", radius).putInt("fixed_route_turn", turnDegrees)
                    .putInt("fixed_route_cooldown", cooldownSeconds).putInt("fixed_route_step", distanceStep)
                    .apply();
        }
    }
    static final class Fix {
        final String provider; final long elapsed; final Pin position;
        final double accuracy, speed, course;
        Fix(String provider, long elapsed, double lat, double lon, double accuracy, double speed, double course) {
            // A null provider becomes empty so the equals comparisons in accept and TravelCourse
            // never see null.
            this.provider = provider == null ? "" : provider; this.elapsed = elapsed;
            position = new Pin(lat, lon); this.accuracy = accuracy; this.speed = speed; this.course = course;
        }
        static Fix from(Location l) {
            double course = l.hasBearing() ? l.getBearing() : Double.NaN;
            double speed = l.hasSpeed() ? l.getSpeed() : Double.NaN;
            if (Build.VERSION.SDK_INT >= 26) {
                // The negated comparison also drops the course when the reported accuracy is NaN.
                if (l.hasBearingAccuracy() && !(l.getBearingAccuracyDegrees() <= 25)) course = Double.NaN;
                // The course is kept only if speed minus its uncertainty still reaches the
                // minimum; with no speed, NaN arithmetic fails the test and drops it.
                if (l.hasSpeedAccuracy() && !(speed - l.getSpeedAccuracyMetersPerSecond()
                        >= MIN_COURSE_SPEED_MPS)) course = Double.NaN;
            }
            // Elapsed realtime is converted from nanoseconds to milliseconds.
            return new Fix(l.getProvider(), l.getElapsedRealtimeNanos() / 1_000_000,
                    l.getLatitude(), l.getLongitude(), l.hasAccuracy() ? l.getAccuracy() : Double.NaN,
                    speed, course);
        }
        boolean hasMovingCourse() {
            return Double.isFinite(speed) && speed >= MIN_COURSE_SPEED_MPS
                    && course >= 0 && course < 360;
        }
        /**
         * Accepts accuracy in (0, 50] metres. A fix with no accuracy passes only when its provider
         * is "receiver-gps".
         */
        boolean usable(long now) {
            return valid(position.lat, position.lon) && elapsed > 0 && now >= elapsed
                    && now - elapsed <= MAX_AGE && ((accuracy > 0 && accuracy <= 50)
                    || Double.isNaN(accuracy) && "receiver-gps".equals(provider));
        }
    }
    /**
     * Estimates the direction of travel from a reported moving course, or from displacement
     * against an anchor fix.
     */
    static final class TravelCourse {
        private Fix previous;
        private Fix anchor;
        private double heading;

        void reset() {
            previous = null;
            anchor = null;
        }

        double sample(Fix fix) {
            // Feeding the same Fix object again returns the cached heading without resampling.
            if (previous == fix) return heading;
            // The anchor is dropped on a provider change, a non-increasing time or a gap over
            // MAX_AGE; previous stays set.
            if (previous == null || !previous.provider.equals(fix.provider)
                    || fix.elapsed <= previous.elapsed
                    || fix.elapsed - previous.elapsed > MAX_AGE) anchor = null;
            previous = fix;
            return heading = measure(fix);
        }

        private double measure(Fix fix) {
            // An anchor older than two minutes is replaced, so old positions do not bend the
            // derived course.
            if (anchor == null || fix.elapsed - anchor.elapsed > 120_000) anchor = fix;
            // A receiver's stationary course is undefined jitter. Keep sampling, but
            // trust neither a stationary GPS course nor a displacement beneath the
            // sensor's uncertainty plus a fixed minimum distance.
            if (Double.isFinite(fix.speed) && fix.speed < MIN_COURSE_SPEED_MPS) {
                anchor = fix;
                return Double.NaN;
            }
            if (fix.hasMovingCourse()) {
                anchor = fix;
                return fix.course;
            }
            double distance = anchor.position.distance(fix.position);
            long elapsed = fix.elapsed - anchor.elapsed;
            // Accuracies of 4 and 5 m require max(12, 18) = 18 m. A NaN accuracy makes this NaN,
            // so such fixes never derive a course from displacement.
            double minimumMove = Math.max(12, (anchor.accuracy + fix.accuracy) * 2);
            // Derive a course only from at least two seconds of clear, fast-enough movement.
            if (elapsed >= 2_000 && distance >= minimumMove
                    && distance * 1_000 / elapsed >= MIN_COURSE_SPEED_MPS) {
                double derived = bearing(anchor.position, fix.position);
                anchor = fix;
                return derived;
            }
            return Double.NaN;
        }
    }

    /**
     * Mutable route record owned by the navigator and changed only under LOCK.
     */
    private static final class State {
        final java.util.ArrayList<Pin> points = new java.util.ArrayList<>();
        int next; boolean playing; long revision; CourseCorrection turn = new CourseCorrection();
        void resetAdvice() { turn = new CourseCorrection(); }
        /**
         * Any parse error, too many pins, an invalid pin or an out-of-range next gives an empty
         * state. playing is forced off when next is past the last pin.
         */
        static State decode(String raw) {
            State s = new State();
            if (raw.isEmpty()) return s;
            try {
                JSONObject o = new JSONObject(raw);
                JSONArray a = o.getJSONArray("pins");
                if (a.length() > MAX_POINTS) return new State();
                for (int i = 0; i < a.length(); i++) {
                    JSONArray p = a.getJSONArray(i);
                    double lat = p.getDouble(0), lon = p.getDouble(1);
                    if (!valid(lat, lon)) return new State();
                    s.points.add(new Pin(lat, lon));
                }
                s.next = o.getInt("next");
                if (s.next < 0 || s.next > s.points.size()) return new State();
                s.playing = o.getBoolean("playing") && s.next < s.points.size();
                s.revision = o.optLong("revision");
                s.turn.sent = o.optLong("turnNotice");
                s.turn.distance = o.optDouble("distance", -1);
                // corrected is trusted only when a notice was recorded as sent.
                s.turn.corrected = s.turn.sent != 0 && o.optBoolean("corrected");
                s.turn.angle = o.optDouble("correctionAngle", 0);
                return s;
            } catch (JSONException e) { return new State(); }
        }
        /**
         * Each call increments revision as a side effect, so encoding twice gives different
         * strings.
         */
        String encode() {
            try {
                JSONArray a = new JSONArray();
                for (Pin p : points) a.put(new JSONArray().put(p.lat).put(p.lon));
                return new JSONObject().put("pins", a).put("next", next).put("playing", playing)
                        .put("revision", ++revision).put("turnNotice", turn.sent)
                        .put("distance", turn.distance).put("corrected", turn.corrected)
                        .put("correctionAngle", turn.angle).toString();
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }
}
