/*
 * update uses the playing flag and the permissions to decide whether to start or stop this
 * service, and pauses the route with a toast when location or notification permission is missing.
 * onStartCommand puts the service in the foreground with a pause action and handles that action.
 * On first start it creates a navigator and a location source that feed each fix to the navigator
 * and speak any phrase it returns. The service stops itself when the playing flag is cleared,
 * whether it notices through the shared-preference listener or after a location update, and when
 * the task is removed.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Foreground service that feeds phone location fixes to the walking route navigator while a
 * route is playing, and stops as soon as the shared playing flag is cleared.
 */
public final class FieldNavigationService extends Service {
    private static final String CHANNEL = "walking-route-active";
    private static final String PAUSE = "field-route-pause";
    /**
     * Used as the notification id and as the request code of both pending intents.
     */
    private static final int ACTIVE = 4071;
    /**
     * Announces route start and stop; stopped runs from the preference listener and from
     * onDestroy.
     */
    private final NavigationRunNotice transitions = new NavigationRunNotice();
    private SharedPreferences prefs;
    private PhoneLocationSource source;
    private FieldRouteNavigator navigator;
    /**
     * Reacts only to the playing key, stopping the service once that flag is false.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (p, k) -> {
        if ("fixed_route_playing".equals(k)
                && !FieldRouteNavigator.playing(this)) {
            transitions.stopped(this, null);
            stopSelf();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // The listener is unregistered in onDestroy.
        prefs = getSharedPreferences("iryum", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(changed);
    }

    static void update(Context context) {
        Intent service = new Intent(context, FieldNavigationService.class);
        // When not playing, any running instance is stopped and nothing is started.
        if (!FieldRouteNavigator.playing(context)) { context.stopService(service); return; }
        // Either fine or coarse location is enough.
        boolean latLockLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Notifications count as usable when the runtime permission is granted, required from API
        // 33, and the app's notifications are enabled, checked from API 24.
        boolean notifications = (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < 24
                || context.getSystemService(NotificationManager.class).areNotificationsEnabled());
        // Without either, the route is paused instead of running without its foreground notice;
        // when both are missing, the toast names location.
        if (!latLockLocation || !notifications) {
            FieldRouteNavigator.pause(context);
            Toast.makeText(context,
                    !latLockLocation ? AppLanguage.tr(R.string.nav_permission_location)
                            : AppLanguage.tr(R.string.nav_permission_notice),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // From API 26 this requires onStartCommand to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
        else context.startService(service);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with this id does not duplicate it.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, AppLanguage.tr(R.string.nav_active_walk), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, ACTIVE,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getService(this, ACTIVE,
                new Intent(this, FieldNavigationService.class).setAction(PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // startForeground comes before any early return because a service started with
        // startForegroundService must enter the foreground promptly.
        try {
            startForeground(ACTIVE, b.setSmallIcon(R.drawable.ic_navigation_24)
                    .setContentTitle(AppLanguage.tr(R.string.nav_title)).setOnlyAlertOnce(true)
                    .setContentText(AppLanguage.tr(R.string.nav_active))
                    .setOngoing(true).setContentIntent(open)
                    .addAction(0, AppLanguage.tr(R.string.nav_pause), pause)
                    .build());
        } catch (SecurityException e) {
            // If the system refuses the foreground start, the route is paused and the service
            // stops.
            FieldRouteNavigator.pause(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A restart may arrive without our action, but an existing playing flag makes it safe.
        if (intent != null && PAUSE.equals(intent.getAction())) FieldRouteNavigator.pause(this);
        // Covers both the pause action and a sticky restart after playback ended.
        if (!FieldRouteNavigator.playing(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        transitions.started(this, NavigationMode.ROUTE);
        // The navigator and location source are created once per instance; later start commands
        // reuse them.
        if (source == null) {
            navigator = new FieldRouteNavigator(this);
            source = new PhoneLocationSource(this, location -> {
                String phrase = navigator.onLocation(location);
                if (phrase != null) NotificationVoice.shared(this)
                        .navigation(phrase, "field_route", null);
                // Stops from inside the location callback if the playing flag has been cleared by
                // the time a fix is processed.
                if (!FieldRouteNavigator.playing(this)) stopSelf();
            }, 0);
            source.start();
        }
        // START_STICKY lets the system recreate the service, possibly with a null intent.
        return START_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task pauses the route instead of leaving it running.
        FieldRouteNavigator.pause(this);
        stopSelf();
    }

    @Override public void onDestroy() {
        transitions.stopped(this, null);
        prefs.unregisterOnSharedPreferenceChangeListener(changed);
        // Stops location updates, then removes the ongoing notification.
        if (source != null) source.stop();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Not bindable; the service is controlled only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
