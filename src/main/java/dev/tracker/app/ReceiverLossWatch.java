/*
 * Remembers which receiver identity last answered and reports it as lost once 15 seconds of
 * progress pass without a success. seen() then tells whether a returning identity is the one last
 * reported missing.
 */
package dev.tracker.app;

final class ReceiverLossWatch {
    private static final long LOST_AFTER_MS = 15_000;
    private long lastSuccess = -1;
    private String connected = "";
    private String missing = "";

    synchronized boolean seen(String identity, long progress) {
        if (identity.isEmpty()) return false;
        boolean replacing = identity.equals(missing);
        connected = identity;
        missing = "";
        lastSuccess = progress;
        return replacing;
    }

    synchronized void sessionClosed() {
        connected = "";
        lastSuccess = -1;
    }

    synchronized void reset() {
        sessionClosed();
        missing = "";
    }

    synchronized String lost(long progress) {
        // A lastSuccess of -1 means there is no session, so nothing is lost before the first
        // seen(). For example, a success at 1000 followed by progress 16000 reports a loss.
        if (lastSuccess >= 0 && progress - lastSuccess >= LOST_AFTER_MS) {
            missing = connected;
            sessionClosed();
            return missing;
        }
        return null;
    }
}
