/*
 * Blink state for a motion marker: extendUntil only moves the deadline later, needsRedraw is true
 * while blinking and once more after it ends, and isLit alternates every 250 ms until the
 * deadline.
 */
package dev.tracker.app;

final class MotionPulse {
    static final long DURATION_MS = 10_000L;
    private long untilMs;
    private boolean wasActive;

    void extendUntil(long deadlineMs) {untilMs = Math.max(untilMs, deadlineMs);}

    boolean needsRedraw(long nowMs) {
        boolean active = nowMs < untilMs;
        boolean redraw = active || wasActive;
        wasActive = active;
        return redraw;
    }

    boolean isLit(long nowMs) {return nowMs >= untilMs || (nowMs / 250L) % 2L == 0L;}
}
