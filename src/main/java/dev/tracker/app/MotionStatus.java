/*
 * Builds the localized text for time since the last trigger, in whole seconds under a minute and
 * whole minutes after that. It shows the no-triggers text when the trigger time is not positive,
 * and treats a trigger time in the future as zero seconds.
 */
package dev.tracker.app;

final class MotionStatus {
    private MotionStatus() {}

    static String text(long lastTriggerMs, long nowMs) {
        if (lastTriggerMs <= 0L) return AppLanguage.tr(R.string.ui_no_triggers_yet_2);
        long seconds = Math.max(0L, (nowMs - lastTriggerMs) / 1_000L);
        String elapsed = seconds < 60L ? seconds + AppLanguage.tr(R.string.ui_s) : seconds / 60L + AppLanguage.tr(R.string.ui_min_2);
        return AppLanguage.tr(R.string.ui_triggered) + elapsed + AppLanguage.tr(R.string.ui_ago);
    }
}
