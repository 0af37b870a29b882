/*
 * Static rules for incoming tracker events: which event names count as motion or telemetry, which
 * device type a sender gets from its event and role, whether a motion alert is fresh, whether a
 * packet belongs to this receiver's boot, and which time an event is stamped with. The methods
 * share no state, and deviceType and telemetry build on motionEvent.
 */
package dev.tracker.app;

import org.json.JSONObject;

final class MotionEventPolicy {
    static final long ALERT_MAX_AGE_MS = 30_000L;

    private MotionEventPolicy() {}

    static boolean motionEvent(String event) {
        return "motion_status".equals(event) || "motion_trigger".equals(event);
    }

    static boolean telemetry(String event) {
        return motionEvent(event)
                || "location".equals(event) || "heartbeat".equals(event) || "node_heartbeat".equals(event);
    }

    /**
     * Motion events always give motion_sensor, and non-telemetry events keep fallback. A role may
     * be numeric or named, and a location event with an unknown role still gives tracker.
     */
    static String deviceType(String event, String role, String fallback) {
        if (motionEvent(event)) return "motion_sensor";
        if (!telemetry(event)) return fallback;
        if ("2".equals(role) || "motion_sensor".equals(role)) return "motion_sensor";
        if ("1".equals(role) || "tracker".equals(role)) return "tracker";
        if ("3".equals(role) || "base".equals(role)) return "base";
        if ("4".equals(role) || "airborne".equals(role)) return "airborne";
        return "location".equals(event) ? "tracker" : fallback;
    }

    static boolean freshAlert(long receivedAtMs, long nodeSentAtMs, long arrivalUptimeMs,
                              long signedUptimeMs, boolean authenticated, String envelopeBoot,
                              String packetBoot) {
        if (authenticated && !envelopeBoot.equals(packetBoot)) return false;
        if (Math.abs(receivedAtMs - nodeSentAtMs) > ALERT_MAX_AGE_MS) return false;
        // A negative uptime means unknown, so only the wall-clock checks above decide.
        if (arrivalUptimeMs < 0 || signedUptimeMs < 0) return true;
        // The gap is taken modulo 2^32 so that a wrapped 32-bit counter still gives a small gap;
        // for example, arrival 5 and signed 0xFFFFFFFB give 10 ms.
        long elapsedMs = (arrivalUptimeMs - signedUptimeMs) & 0xFFFF_FFFFL;
        return elapsedMs <= ALERT_MAX_AGE_MS;
    }

    static boolean sameReceiverBoot(JSONObject packet, String localBootId) {
        JSONObject radio = packet.optJSONObject("radio");
        String scopeBoot = packet.optString("received_receiver_boot_id", packet.optString("receiver_boot_id",
                radio == null ? "" : radio.optString("receiver_boot_id")));
        // An empty boot id on either side is not counted as a mismatch.
        return scopeBoot.isEmpty() || localBootId.isEmpty() || scopeBoot.equals(localBootId);
    }

    static long eventTime(long currentTimeMs, long eventUnixSeconds,
                          long currentUptimeMs, long eventUptimeMs) {
        // The upper bound keeps the multiplication by 1000 from overflowing.
        if (eventUnixSeconds > 0L && eventUnixSeconds <= Long.MAX_VALUE / 1_000L) {
            return eventUnixSeconds * 1_000L;
        }
        long elapsedMs = currentUptimeMs >= 0L && eventUptimeMs >= 0L
                ? ((currentUptimeMs - eventUptimeMs) & 0xFFFF_FFFFL) : -1L;
        // Gaps of 2^31 ms or more count as invalid and leave the current time unchanged.
        if (elapsedMs >= 0L && elapsedMs < 0x8000_0000L) {
            currentTimeMs -= elapsedMs;
        }
        return currentTimeMs;
    }
}
