/*
 * Posts a high-priority notification when a navigation run starts or stops. It also marks the
 * running mode in shared preferences, so a run left open when the process died is reported as
 * interrupted on the next recover call. started closes any other running mode before recording the
 * new one, and stopped clears it. recovered is static so the stale-run scan runs at most once per
 * process, while active belongs to each instance.
 */
package dev.tracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

final class NavigationRunNotice {
    static final String CHANNEL = "navigation_run_events";
    static final int ID = 0x0FF3;
    private static boolean recovered;

    private NavigationMode active = NavigationMode.NONE;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
    }

    static void recover(Context context) {
        if (recovered) return;
        recovered = true;
        for (NavigationMode mode : NavigationMode.values()) {
            if (mode == NavigationMode.NONE || !prefs(context).getBoolean(mode.name(), false)) continue;
            // The flag is removed before posting, so a later process does not report the same run
            // again.
            prefs(context).edit().remove(mode.name()).apply();
            post(context, mode, false, AppLanguage.tr(R.string.nav_interrupted));
        }
    }

    void started(Context context, NavigationMode mode) {
        // Recovery runs first, so a stale flag from an earlier process is reported and cleared
        // before this run may set the same key.
        recover(context);
        if (mode == NavigationMode.NONE || active == mode) return;
        // A null reason posts the previous mode's stop notice with no added text.
        stopped(context, null);
        active = mode;
        prefs(context).edit().putBoolean(mode.name(), true).apply();
        post(context, mode, true, null);
    }

    void stopped(Context context, String reason) {
        if (active == NavigationMode.NONE) return;
        NavigationMode mode = active;
        active = NavigationMode.NONE;
        prefs(context).edit().remove(mode.name()).apply();
        post(context, mode, false, reason);
    }

    private static void post(Context context, NavigationMode mode, boolean started, String reason) {
        String body = String.format(AppLanguage.locale(),
                AppLanguage.tr(started ? R.string.nav_run_started : R.string.nav_run_stopped), mode.localizedLabel());
        if (reason != null) body += " " + reason;
        try {
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so doing this on
                // every post is harmless.
                notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                        AppLanguage.tr(R.string.nav_run_channel),
                        NotificationManager.IMPORTANCE_HIGH));
            }
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_navigation_24).setContentTitle(AppLanguage.tr(R.string.nav_state))
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(PendingIntent.getActivity(context, ID, new Intent(context, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Before channels existed, sound is requested per notification instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_SOUND);
            NotificationJournal.post(context, notifications, mode.name(), ID, builder.build());
            NotificationVoice.shared(context).navigation(body, CHANNEL, null);
        } catch (SecurityException ignored) {
            // A SecurityException anywhere above drops the rest of the notice, including the voice
            // announcement, and is only logged.
            Log.i("Vzagone", "Navigation notifications unavailable");
        }
    }
}
