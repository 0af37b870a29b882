package dev.tracker.app;

/**
 * Accepts or rejects a location fix by its age, its accuracy and how it compares with the last
 * accepted fix.
 */
final class LocationQuality {
    static final long MAX_AGE_MS = 2 * 60_000L;

    private LocationQuality() {}

    static boolean accept(
        long now,
        long fixTime,
        float accuracy,
        long last,
        float lastAccuracy
    ) {
        // Reject impossible timestamps and accuracy values, old cache replays and
        // fixes much less accurate than the last one unless enough time has passed.
        if (
            fixTime <= 0 ||
            fixTime > now + 5_000 ||
            now - fixTime > MAX_AGE_MS ||
            Float.isNaN(accuracy) ||
            accuracy <= 0 ||
            accuracy > 200f
        ) return false;
        // With no earlier fix, any plausible fix passes.
        if (last <= 0) return true;
        if (fixTime <= last) return false;
        long elapsed = now - last;
        // After a 40 m fix, up to 60 m passes, and after a 10 m fix up to 25 m; worse fixes pass
        // only after 30 s.
        return (
            accuracy <= Math.max(lastAccuracy * 1.5f, 25f) || elapsed > 30_000L
        );
    }
}
