/*
 * Decides, for each tracker, when a distance counts as an entry into the radius and when it counts
 * as leaving the far range. It keeps the trackers now inside, those armed for a far event, and
 * those already beyond range. configure clears these sets when the receiver or a distance changes,
 * so old state does not carry over to new settings.
 */
package dev.tracker.app;

import java.util.HashSet;
import java.util.Set;

final class ProximityRule {

    private final Set<String> inside = new HashSet<>();
    private final Set<String> farArmed = new HashSet<>();
    private final Set<String> beyondRange = new HashSet<>();
    private String receiver = "";
    private int radius;
    private int range;

    void configure(String receiverId, int proximityMeters) {
        configure(receiverId, proximityMeters, 0);
    }

    void configure(String receiverId, int proximityMeters, int farMeters) {
        int nextRadius = Math.max(0, proximityMeters);
        int nextRange = Math.max(0, farMeters);
        boolean receiverChanged = !receiver.equals(receiverId);
        if (receiverChanged || radius != nextRadius) inside.clear();
        if (receiverChanged || range != nextRange) {
            farArmed.clear();
            beyondRange.clear();
        }
        receiver = receiverId;
        radius = nextRadius;
        range = nextRange;
    }

    boolean update(String trackerId, double distanceMeters) {
        // A zero radius turns entry detection off; non-finite or negative distances are ignored.
        if (radius == 0) return false;
        if (!Double.isFinite(distanceMeters) || distanceMeters < 0) return false;
        if (inside.contains(trackerId)) {
            // A tracker leaves the radius only past a small margin, so jitter does not re-trigger entry.
            double hysteresis = Math.max(10, radius * 0.05);
            if (distanceMeters > radius + hysteresis) inside.remove(trackerId);
            return false;
        }
        if (distanceMeters > radius) return false;
        inside.add(trackerId);
        return true;
    }

    /**
     * Returns true only when a tracker that was armed inside the range is now beyond it; removing
     * it from farArmed makes the event fire once.
     */
    boolean updateFar(String trackerId, double distanceMeters) {
        if (range == 0) return false;
        if (!Double.isFinite(distanceMeters) || distanceMeters < 0) return false;
        if (distanceMeters > range) {
            beyondRange.add(trackerId);
            return farArmed.remove(trackerId);
        }
        // After leaving the range, a tracker must come back inside by a margin before it is armed again.
        double rearm = Math.min(range * 0.5, Math.max(10, range * 0.05));
        if (beyondRange.contains(trackerId) && distanceMeters > range - rearm) return false;
        beyondRange.remove(trackerId);
        farArmed.add(trackerId);
        return false;
    }
}
