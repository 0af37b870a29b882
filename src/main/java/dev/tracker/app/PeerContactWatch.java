/*
 * Decides from a watched peer's contact history whether one observation is an arrival or a return,
 * and builds the announcement phrase for those events.
 */
package dev.tracker.app;

/** Pure rules for watched-peer contact announcements. */
final class PeerContactWatch {
    static final String FIRST = "device_arrival";
    static final String LOST = "device_departure";
    static final String BACK = "device_return";

    static boolean isChange(String event) {
        return FIRST.equals(event) || LOST.equals(event) || BACK.equals(event);
    }

    /**
     * A zero lastContact means no contact yet and never counts as expired; otherwise the gap must
     * exceed RadioSignal.timeout for the tolerance.
     */
    static boolean expired(long lastContact, long now, long radioToleranceSeconds) {
        return lastContact > 0 && now - lastContact > RadioSignal.timeout(radioToleranceSeconds);
    }

    /** Return the contact change caused by one observation. */
    static String onSignal(boolean everSeen, boolean wasOnline,
                           long previousContact, long now, long radioToleranceSeconds) {
        // First ever signal is an arrival; a peer that was offline or whose last contact expired
        // is a return; a steady online peer gives null, meaning nothing to announce.
        if (!everSeen) return FIRST;
        if (!wasOnline || expired(previousContact, now, radioToleranceSeconds)) return BACK;
        return null;
    }

    static String phrase(String event, String deviceKind, String name) {
        boolean sensor = "motion_sensor".equals(deviceKind);
        if (FIRST.equals(event)) {
            return (sensor ? AppLanguage.tr(R.string.ui_new_motion_sensor) : AppLanguage.tr(R.string.ui_new_tracker)) + name + AppLanguage.tr(R.string.ui_is_online);
        }
        String name2 = sensor ? AppLanguage.tr(R.string.ui_sensor_2) : AppLanguage.tr(R.string.ui_tracker_2);
        // Any event other than LOST, including BACK, gets the back-online wording.
        return name2 + name + (LOST.equals(event) ? AppLanguage.tr(R.string.ui_went_offline) : AppLanguage.tr(R.string.ui_is_back_online));
    }
}
