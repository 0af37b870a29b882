/*
 * Turns a tracker's reported position and the device's own fix into status text and spoken cues,
 * in two modes. In follow mode the target is the tracker itself, and last-known coordinates are
 * allowed. In rally mode the target is a point at a polar offset from the tracker, rotated by its
 * heading, and only live data counts. signal() grades the data by age, target() derives the point,
 * and detail() or Cues.cue() compare it with the fix. Each mode keeps its own persisted settings,
 * and Cues keeps arrival and moved-target state between calls, passing turn guidance to
 * CourseCorrection.
 */
package dev.tracker.app;

import android.content.SharedPreferences;

final class RadioGuidance {
    static final String NO_COURSE = "Ждём курс движения участника";
    static final String LAST_POSITION = "Последняя известная позиция";
    static final String NO_PEER = "Нет свежих координат трекера";
    private static final String[] CARDINAL = {"С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ"};
    private static final String[] SPOKEN_CARDINAL = {"на север", "на северо-восток", "на восток", "на юго-восток", "на юг", "на юго-запад", "на запад", "на северо-запад"};
    private static final String[] EN_CARDINAL = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String[] EN_SPOKEN = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

    static String noCourse(boolean english) { return english ? "Waiting for the participant’s heading" : NO_COURSE; }

    private RadioGuidance() {}

    /**
     * Reads the four values under the mode's key prefix. Missing keys fall back to 20 (tolerance),
     * 45 (turn), 20 (cooldown) and 50 (step).
     */
    static FieldRouteNavigator.Settings settings(SharedPreferences preferences, boolean rally) {
        String prefix = rally ? "offset_" : "follow_"; // rally keeps its own parameters, separate from follow mode
        return new FieldRouteNavigator.Settings(
                preferences.getInt(prefix + "tolerance", 20),
                preferences.getInt(prefix + "turn", 45),
                preferences.getInt(prefix + "cooldown", 20),
                preferences.getInt(prefix + "step", 50));
    }

    /**
     * Writes the same four keys that settings() reads, so a save followed by a load round-trips.
     * apply() commits asynchronously.
     */
    static void saveSettings(SharedPreferences preferences, boolean rally, FieldRouteNavigator.Settings settings) {
        String prefix = rally ? "offset_" : "follow_";
        preferences.edit().putInt(prefix + "tolerance", settings.radius).putInt(prefix + "turn", settings.turnDegrees)
                .putInt(prefix + "cooldown", settings.cooldownSeconds).putInt(prefix + "step", settings.distanceStep).apply();
    }

    /**
     * Follow mode needs both distance and accuracy within the tolerance, and accepts a NaN
     * accuracy. An infinite accuracy fails. In rally mode with tolerance 20 and distance 12,
     * accuracy 6 gives 18 (near) and accuracy 10 gives 22 (not near). With no finite accuracy,
     * only 10 m or less counts.
     */
    static boolean near(boolean rally, FieldRouteNavigator.Fix fix, double distance, int tolerance) {
        if (!rally) return distance <= tolerance && (Double.isNaN(fix.accuracy) || fix.accuracy <= tolerance);
        // In rally mode the whole accuracy circle must lie within the tolerance. Without
        // accuracy, half of the tolerance radius is required.
        return Double.isFinite(fix.accuracy)
                ? distance + fix.accuracy <= tolerance
                : distance <= tolerance / 2.0;
    }

    enum Signal {
        UNAVAILABLE, LIVE, LAST_KNOWN;
        String label(String target) { return label(target, false); }
        /**
         * Only LAST_KNOWN text gets a prefix, so the user can tell stale data from live data.
         */
        String label(String target, boolean english) {
            return this == LAST_KNOWN
                    ? (english ? "Last known position" : LAST_POSITION) + ": " + target
                    : target;
        }
    }

    /** Rally mode only accepts live coordinates; follow mode may fall back to the last known position. */
    static Signal signal(boolean rally, boolean lastKnown, long observedAt, long now) {
        // A missing timestamp (zero or negative) or one in the future is treated as no data at
        // all.
        if (observedAt <= 0 || observedAt > now) return Signal.UNAVAILABLE;
        // A live position must be younger than 65 s and not flagged last-known. A stale or flagged
        // position becomes LAST_KNOWN in follow mode only.
        if (!lastKnown && now - observedAt <= 65_000L) return Signal.LIVE;
        return rally ? Signal.UNAVAILABLE : Signal.LAST_KNOWN;
    }

    /**
     * A null peer or invalid coordinates short-circuit before any field is read, so the timestamp
     * overload only sees a real peer.
     */
    static Signal signal(boolean rally, RadioNavigationPeers.Peer peer, long now) {
        return peer == null || !FieldRouteNavigator.valid(peer.lat, peer.lon)
                ? Signal.UNAVAILABLE
                : signal(rally, peer.lastKnown, peer.observedAt, now);
    }

    private static boolean valid(FieldRouteNavigator.Pin pin) {
        return pin != null && FieldRouteNavigator.valid(pin.lat, pin.lon);
    }

    /** The fix course is trusted only while it belongs to the current position packet. */
    static boolean hasFreshCourse(RadioNavigationPeers.Peer peer, long now) {
        // Uses rally grading, so the peer must be LIVE. The course must also be in [0, 360) and
        // the packet under 15 s old, which is stricter than the 65 s live window.
        return signal(true, peer, now) == Signal.LIVE && validCourse(peer.course) && courseFresh(peer.observedAt, now);
    }

    /**
     * The heading of a rally mode: the marker course is trusted first, the fresh fix course is a fallback.
     */
    static double offsetHeading(RadioNavigationPeers.Peer peer, long now) {
        // NaN means no usable heading. project() rejects NaN through validCourse, so target() then
        // yields null.
        if (signal(true, peer, now) != Signal.LIVE) return Double.NaN;
        if (validCourse(peer.markerCourse)) return peer.markerCourse;
        return hasFreshCourse(peer, now) ? peer.course : Double.NaN;
    }

    /**
     * Follow mode returns the tracker's own position, even when it is last-known. Rally mode
     * returns null without an offset or a heading.
     */
    static FieldRouteNavigator.Pin target(boolean rally, Offset offset, RadioNavigationPeers.Peer peer, long now) {
        if (signal(rally, peer, now) == Signal.UNAVAILABLE) return null;
        FieldRouteNavigator.Pin receiver = new FieldRouteNavigator.Pin(peer.lat, peer.lon);
        if (!rally) return receiver;
        return offset == null ? null : offset.project(receiver, offsetHeading(peer, now));
    }

    static String describe(boolean rally, Offset offset, int radius,
                           RadioNavigationPeers.Peer peer, FieldRouteNavigator.Fix fix, long now) {
        // Signal and target are graded against the wall clock, while fix freshness inside detail()
        // uses the now passed in.
        long realNow = System.currentTimeMillis();
        Signal signal = signal(rally, peer, realNow);
        if (signal == Signal.UNAVAILABLE) return NO_PEER;
        if (rally && offset == null) return "Выберите точку ведения";
        String detail = detail(rally, radius,
                target(rally, offset, peer, realNow),
                fix, now, signal);
        return signal.label(detail);
    }

    static String detail(boolean rally, int radius, FieldRouteNavigator.Pin tracker,
                         FieldRouteNavigator.Fix fix, long now, Signal signal) {
        return detail(rally, radius, tracker, fix, now, signal, false);
    }

    static String detail(boolean rally, int radius, FieldRouteNavigator.Pin tracker,
                         FieldRouteNavigator.Fix fix, long now, Signal signal, boolean english) {
        String noPeer = english ? "No recent tracker position" : NO_PEER;
        // Rally needs live coordinates; follow mode also accepts the last known one.
        if (signal == Signal.UNAVAILABLE || (rally && signal != Signal.LIVE)) return noPeer;
        // In rally mode a null target means the offset could not be projected, normally for lack
        // of a heading, so the user is told to wait for a course.
        if (tracker == null) return rally ? noCourse(english) : noPeer;
        // The device's own fix is checked only after the tracker data, so missing tracker data
        // takes priority in the message.
        if (fix == null || !fix.usable(now)) return english ? "No recent position for your device" : "Нет свежей своей позиции";
        double distance = fix.position.distance(tracker);
        if (english && near(rally, fix, distance, radius)) return signal == Signal.LAST_KNOWN ? "At the waypoint"
                : rally ? "At the target position" : "Near the participant";
        if (near(rally, fix, distance, radius)) return signal == Signal.LAST_KNOWN ? "вы у точки"
                : rally ? "Вы в заданной позиции" : "Вы рядом с участником";
        String text = FieldRouteNavigator.distanceText(distance, english);
        // Below the GPS noise there is no safe compass direction.
        if (distance <= fix.accuracy || distance < 1.0) return text;
        // The bearing is normalized to [0, 360) before it is used as a clock angle or a cardinal
        // index.
        double absolute = (FieldRouteNavigator.bearing(fix.position, tracker) + 360.0) % 360.0;
        if (fix.hasMovingCourse()) {
            int clock = FieldRouteNavigator.clock(FieldRouteNavigator.relative(absolute, fix.course));
            // Russian plural forms follow the clock number: 1 takes "час", 2–4 take "часа", and
            // 5–12 take "часов".
            return english ? text + " · " + clock + " o'clock" : text + " · на " + clock + " " + (clock == 1 ? "час" : clock <= 4 ? "часа" : "часов");
        }
        String[] cardinal = english ? EN_CARDINAL : CARDINAL;
        // Each sector is 45° wide and centred on a direction. For example, 350° gives round(7.78)
        // = 8, and 8 % 8 = 0, which is north. The % 360 on the next line turns a rounded 359.6
        // into 0°.
        String direction = cardinal[(int) Math.round(absolute / 45.0) % 8];
        return text + " · " + direction + " " + Math.round(absolute) % 360 + "°";
    }

    static boolean courseFresh(long observedAt, long now) {
        // Accepts ages from 0 up to but not including 15 s. A future timestamp fails.
        return observedAt > 0 && observedAt <= now && now - observedAt < 15_000L;
    }

    private static boolean validCourse(double course) {
        // NaN fails both comparisons, so an absent course is rejected too.
        return course >= 0 && course < 360.0;
    }

    /** Polar offset from the receiver: an angle relative to its heading and a distance in meters. */
    static final class Offset {
        final double degrees;
        final double meters;

        private Offset(double degrees, double meters) {
            this.degrees = degrees;
            this.meters = meters;
        }

        static Offset of(double degrees, double meters) {
            // The upper bound equals π × 6,371,008.8 m, half a great circle on the sphere used
            // below. Distances under 1 m are refused.
            if (Double.isFinite(degrees) && meters >= 1.0 && meters < 2.0015114442035925E07) {
                return new Offset(FieldRouteNavigator.relative(degrees, 0), meters);
            }
            return null;
        }

        /**
         * Converts an absolute target into an offset relative to the receiver and the given heading,
         * using the spherical bearing and distance. */
        static Offset from(FieldRouteNavigator.Pin receiver, double headingAtExchange, FieldRouteNavigator.Pin rally) {
            // At a pole the bearing to any point is undefined, so exact ±90° latitude is refused,
            // as is an invalid heading.
            if (!valid(receiver) || !valid(rally) || Math.abs(receiver.lat) == 90.0
                    || !validCourse(headingAtExchange)) return null;
            double fromLat = Math.toRadians(receiver.lat);
            double toLat = Math.toRadians(rally.lat);
            double deltaLon = Math.toRadians(rally.lon - receiver.lon);
            double y = Math.cos(toLat) * Math.sin(deltaLon);
            double x = Math.cos(fromLat) * Math.sin(toLat)
                    - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(deltaLon);
            // y and x are the components of the initial great-circle bearing, and their magnitude
            // is proportional to the sine of the angular separation.
            double magnitude = Math.hypot(y, x);
            // The receiver stands on the target point; the direction is undefined.
            if (magnitude < 1e-14) return null;
            double absolute = Math.toDegrees(Math.atan2(y, x));
            // atan2 of that sine against the cosine from the dot product gives the separation
            // angle. This stays stable for very short and near-antipodal distances.
            double separation = Math.atan2(magnitude,
                    Math.sin(fromLat) * Math.sin(toLat)
                            + Math.cos(fromLat) * Math.cos(toLat) * Math.cos(deltaLon));
            // Stores the angle relative to the heading at exchange time. A target at bearing 100°
            // with heading 60° is stored as 40°, so it rotates with the receiver later.
            return of(absolute - headingAtExchange, separation * 6_371_008.8);
        }

        /** Projects the offset from the receiver along the given heading; null for invalid input. */
        FieldRouteNavigator.Pin project(FieldRouteNavigator.Pin receiver, double heading) {
            if (!valid(receiver) || Math.abs(receiver.lat) == 90.0
                    || !validCourse(heading)) return null;
            double latitude = Math.toRadians(receiver.lat);
            // The absolute direction is the current heading plus the stored relative angle, the
            // inverse of from().
            double absolute = Math.toRadians(heading + degrees);
            double angular = meters / 6_371_008.8;
            double x = Math.sin(angular) * Math.cos(absolute);
            double y = Math.sin(angular) * Math.sin(absolute);
            // Rotates the point at angular distance along that direction on the unit sphere into
            // the receiver's frame. z and y give the longitude change, and sinResult gives the
            // latitude.
            double z = Math.cos(angular) * Math.cos(latitude) - Math.sin(latitude) * x;
            double sinResult = Math.cos(angular) * Math.sin(latitude) + x * Math.cos(latitude);
            double longitude = receiver.lon + Math.toDegrees(Math.atan2(y, z));
            double resultLatitude = Math.toDegrees(Math.atan2(sinResult, Math.hypot(z, y)));
            // Wraps the longitude into [-180, 180). For example, 179.9 plus 0.2 gives 180.1, which
            // becomes -179.9.
            if (longitude >= 180.0) {
                longitude -= 360.0;
            } else if (longitude < -180.0) {
                longitude += 360.0;
            }
            return new FieldRouteNavigator.Pin(resultLatitude, longitude);
        }
    }

    /** Spoken cues with arrival hysteresis and, in rally mode, tracking of a moved target point. */
    static final class Cues {
        private final boolean rally;
        /**
         * Estimates the direction of travel from successive fixes. It holds state, so one instance
         * must be fed every fix of a session.
         */
        private final FieldRouteNavigator.TravelCourse course = new FieldRouteNavigator.TravelCourse();
        private CourseCorrection route = new CourseCorrection();
        /**
         * In rally mode this is the last target the user was guided toward. It is used to decide
         * whether the projected target has really moved.
         */
        private FieldRouteNavigator.Pin arrivalPoint;
        /**
         * Set only in follow mode. It makes the arrival announcement play once until the user
         * leaves the widened release radius.
         */
        private boolean arrived;

        Cues(boolean rally) { this.rally = rally; }

        String cue(long now, FieldRouteNavigator.Settings settings, FieldRouteNavigator.Fix fix,
                   FieldRouteNavigator.Pin tracker, Signal signal) {
            return cue(now, settings, fix, tracker, signal, false);
        }

        String cue(long now, FieldRouteNavigator.Settings settings, FieldRouteNavigator.Fix fix,
                   FieldRouteNavigator.Pin tracker, Signal signal, boolean english) {
            if (tracker == null || fix == null || !fix.usable(now) || signal == Signal.UNAVAILABLE) return null;
            // The fix is sampled before any early exit below, so the course estimate keeps
            // learning even while nothing is spoken.
            double motion = course.sample(fix);
            // In rally mode, when no motion can be derived, a receiver-GPS fix that has a valid
            // course but no speed value supplies its course directly.
            if (rally && !Double.isFinite(motion) && "receiver-gps".equals(fix.provider)
                    && Double.isNaN(fix.speed) && validCourse(fix.course)) motion = fix.course;
            double distance = fix.position.distance(tracker);
            if (near(rally, fix, distance, settings.radius)) {
                if (rally) arrivalPoint = tracker;   // remember the reached target
                if (!rally && !arrived) {
                    // The correction state is replaced, so guidance after leaving the target
                    // starts without earlier turn history.
                    arrived = true; route = new CourseCorrection();
                    return english
                            ? (signal == Signal.LAST_KNOWN ? "Waypoint reached." : "Destination reached. You are near the tracker.")
                            : (signal == Signal.LAST_KNOWN ? "Точка достигнута." : "Цель достигнута. Вы рядом с трекером.");
                }
                route.corrected = false; return null;
            }
            if (arrived) {
                // Release margin is 20 % of the radius, clamped to 3–10 m, and at least the
                // accuracy. With radius 20 and accuracy 6, the user must be farther than 26 m
                // before cues resume.
                double release = Math.max(3.0, Math.min(10.0, settings.radius * 0.2));
                if (Double.isFinite(fix.accuracy)) release = Math.max(release, fix.accuracy);
                if (distance <= settings.radius + release) return null;
                arrived = false;
            }
            if (distance < 1.0 || distance <= fix.accuracy) { route.corrected = false; return null; }
            double bearing = FieldRouteNavigator.bearing(fix.position, tracker);
            double offset = FieldRouteNavigator.relative(bearing, motion);
            // In rally mode, a target that moved beyond the noise threshold may reset the turn
            // correction or, without a known course, be announced directly.
            if (rally) {
                if (arrivalPoint == null) arrivalPoint = tracker;  // first target seen becomes the reference
                else {
                    // A shift within the larger of 3 m and the accuracy is treated as projection
                    // jitter, not movement.
                    double moveThreshold = Double.isFinite(fix.accuracy) ? Math.max(3.0, fix.accuracy) : 3.0;
                    if (arrivalPoint.distance(tracker) > moveThreshold) {
                        double shift = FieldRouteNavigator.bearing(fix.position, arrivalPoint);
                        // The angle between the bearing to the new target and the bearing to the
                        // old reference shows how far the goal swung.
                        double movement = Math.abs(FieldRouteNavigator.relative(bearing, shift));
                        boolean enteringArrival = near(true, fix, fix.position.distance(arrivalPoint), settings.radius);
                        // A sharp vector means the old reference lay almost straight ahead (within
                        // turn − 12°), while the new target is now off by at least the turn
                        // threshold.
                        boolean sharpVector = Math.abs(FieldRouteNavigator.relative(shift, motion)) <= settings.turnDegrees - 12
                                && Math.abs(offset) >= settings.turnDegrees;
                        if (enteringArrival || movement >= Math.min(30, settings.turnDegrees) || sharpVector) {
                            // Without a travel direction, a relative turn cannot be given, so an
                            // absolute compass direction is spoken instead. Adding 360 handles
                            // negative bearings: −30° gives 330 / 45 = 7.33, which rounds to 7,
                            // northwest.
                            if (!Double.isFinite(motion)) {
                                arrivalPoint = tracker;
                                return english
                                        ? "The target moved. Head " + EN_SPOKEN[(int) Math.round((bearing + 360.0) / 45.0) % 8]
                                        + ", " + CourseCorrection.englishLength(Math.round(distance)) + " to the destination."
                                        : "Целевая точка сместилась. Направление "
                                        + SPOKEN_CARDINAL[(int) Math.round((bearing + 360.0) / 45.0) % 8]
                                        + ", до цели " + CourseCorrection.length(Math.round(distance)) + ".";
                            }
                            // A fresh CourseCorrection lets the large new offset be announced at
                            // once instead of waiting on the earlier correction state.
                            if (Math.abs(offset) >= settings.turnDegrees) route = new CourseCorrection();
                        }
                    }
                }
            }
            String cue = route.update(settings, now, distance, offset, english);
            // The reference is moved to the current target only after a cue or when the target is
            // roughly ahead, so later shifts are measured from what the user last followed.
            if (rally && (cue != null || Math.abs(offset) <= settings.turnDegrees - 12)) arrivalPoint = tracker;
            return cue;
        }
    }
}
