/*
 * Navigation modes with their label resource, where NONE has no label.
 */
package dev.tracker.app;

enum NavigationMode {
    NONE(0), ROUTE(R.string.ui_waypoints), FOLLOW(R.string.ui_follow), OFFSET(R.string.ui_offset_guidance);

    private final int labelId;
    NavigationMode(int labelId) { this.labelId = labelId; }
    String localizedLabel() { return labelId == 0 ? "" : AppLanguage.tr(labelId); }

    /**
     * A confirmation is needed only when leaving a running mode for a different one, and, unless
     * that is stopping, only while the server is active.
     */
    boolean confirmChangeTo(NavigationMode next, boolean serverActive) {
        return this != NONE && this != next && (next == NONE || serverActive);
    }
}
