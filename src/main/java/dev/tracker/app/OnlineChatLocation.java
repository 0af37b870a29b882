/*
 * Shares the device location with one chat peer, either as a single position (once) or
 * continuously for 15 or 60 minutes. A non-empty id marks an active share. start validates the
 * request, records the state and schedules expire on the main looper. For continuous sharing it
 * then queues a location.start message; for a single position it starts the location source at
 * once. In both cases it posts an ongoing notification. started begins acquiring fixes once the
 * matching location.start comes back. point turns each fix into a queued message or a chat
 * location point. stop is the single teardown, used by expiry, server stops, failures and callers
 * alike.
 */
package dev.tracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChatLocation {
    private final android.content.Context context; private final OnlineChat chat;
    private final Handler main = new Handler(Looper.getMainLooper()); private PhoneLocationSource source;
    /**
     * owner is captured at start so a later location.stop goes out under the account that began
     * the share. lastPoint is an elapsed-realtime millisecond value used for throttling.
     */
    private String id = "", peer = "", owner = "", error = ""; private boolean once; private long expiresAt, lastPoint; private int sequence;
    OnlineChatLocation(android.content.Context context, OnlineChat chat) { this.context = context.getApplicationContext(); this.chat = chat; }
    boolean active(String target) {
        // Peers are compared after canonicalPeer, so two ids that map to the same conversation
        // both count as the active target.
        if (id.isEmpty()) return false; try (TrackerDatabase database = new TrackerDatabase(context)) {
            return database.canonicalPeer(owner, peer).equals(database.canonicalPeer(owner, target)); }
    }
    String activePeer() { return id.isEmpty() ? "" : peer; }
    String label(String target) {
        // Remaining minutes are rounded up and never negative: 61 s left gives (61,000 + 59,999) /
        // 60,000 = 2.
        if (!active(target)) return error; return once ? AppLanguage.tr(R.string.ui_finding_location_2) : AppLanguage.tr(R.string.ui_sharing_location_2) + Math.max(0, (expiresAt - System.currentTimeMillis() + 59999) / 60000) + AppLanguage.tr(R.string.ui_min_2);
    }

    void start(String target, int duration) throws Exception {
        // The checks run before any state changes, so a rejected request leaves a running share
        // untouched.
        if (AccountIdentities.current(context).owns(target))
            throw new IllegalStateException(ChatAvailability.explanation("own_account"));
        if (!chat.connected()) throw new IllegalStateException(AppLanguage.tr(R.string.ui_location_sharing_requires_internet));
        try (TrackerDatabase database = new TrackerDatabase(context)) {
            if (!database.onlineAvailable(chat.owner(), target, System.currentTimeMillis())) throw new IllegalStateException(AppLanguage.tr(R.string.ui_recipient_isnt_online));
        }
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw new IllegalStateException(AppLanguage.tr(R.string.ui_allow_location_access));
        // A duration of 0 requests a single position; otherwise sharing lasts the given number of minutes.
        if (duration != 0 && duration != 15 && duration != 60) throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_invalid_duration));
        // stop() ends any previous share before the new state is set. A single position gets a 45
        // s window to find a fix.
        stop(); error = ""; id = UUID.randomUUID().toString(); peer = target; owner = new CloudAccount(context).user(); once = duration == 0; expiresAt = System.currentTimeMillis() + (once ? 45000L : duration * 60000L); sequence = 0; lastPoint = 0;
        // This timer is cancelled by removeCallbacksAndMessages in stop, so it fires only if the
        // share is still running.
        main.postDelayed(this::expire, once ? 45000 : duration * 60000L);
        try { if (once) acquire(); else { try (TrackerDatabase database = new TrackerDatabase(context)) {
            // Any failure calls stop, which for continuous sharing also queues location.stop,
            // because id is already set.
            database.queueOnline(owner, AppInstallation.id(context), peer, new JSONObject().put("id", id).put("minutes", duration).put("text", "Передача геопозиции"), "location.start"); chat.wake(); } } notification(); } catch (Exception failure) { stop(); throw failure; }
        chat.changed();
    }

    void started(JSONObject payload) {
        if (!chat.connected()) return;
        // The server's expiresAt can shorten the local deadline but never extend it. Any other id,
        // or an expired one, is answered with a remote stop for that id.
        if (id.equals(payload.optString("id")) && System.currentTimeMillis() < expiresAt) { expiresAt = Math.min(expiresAt, OnlineChatProtocol.time(payload.optString("expiresAt"), expiresAt)); acquire(); return; }
        stopRemote(payload.optString("id"), OnlineChatProtocol.peer(payload, AppInstallation.id(context)), chat.owner());
    }

    /**
     * Repeated calls are harmless: a second source is never created while one is running.
     */
    private void acquire() { if (id.isEmpty() || source != null) return; source = new PhoneLocationSource(context, this::point, 0f); source.start(); }
    private void point(Location location) {
        if (id.isEmpty() || !chat.connected() || System.currentTimeMillis() >= expiresAt) { stop(); return; }
        // Fix age comes from elapsed-realtime clocks, which are immune to wall-clock changes;
        // nanoseconds are converted to milliseconds.
        long now = android.os.SystemClock.elapsedRealtime(), age = now - location.getElapsedRealtimeNanos() / 1_000_000L;
        // Ignore stale fixes and, while sharing continuously, fixes arriving faster than every five seconds.
        if (age < 0 || age > 65000 || (!once && now - lastPoint < 5000)) return;
        try {
            if (once) {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT); utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                // Coordinates are put in [longitude, latitude] order, the order GeoJSON uses and
                // OnlineChatGeometryView reads as x, y.
                JSONObject geo = new JSONObject().put("name", "Геопозиция · " + new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date(location.getTime()))).put("color", "#c92825").put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(location.getLongitude()).put(location.getLatitude())));
                try (TrackerDatabase database = new TrackerDatabase(context)) { database.queueOnline(owner, AppInstallation.id(context), peer, new JSONObject().put("geo", geo).put("shareLocation", true).put("recordedAt", utc.format(new Date(location.getTime()))), "send"); }
                // stop runs before wake. Because once is set, stop queues no location.stop; none
                // is needed, since no location.start was sent.
                stop(); chat.wake(); return;
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT); utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // sequence grows by one per point sent. lastPoint is updated only after the payload is
            // built, so a failed fix does not delay the next one.
            JSONObject payload = new JSONObject().put("id", id).put("peer", peer).put("sequence", sequence++).put("lon", location.getLongitude()).put("lat", location.getLatitude()).put("recordedAt", utc.format(new Date(location.getTime())));
            lastPoint = now; chat.locationPoint(payload);
        } catch (Exception failure) { error = failure.getMessage(); stop(); }
    }

    void serverStopped(String stopped) { if (stopped.equals(id)) stop(); }
    /**
     * wasOnce is read before stop clears id. Only a single-position request that expired without a
     * fix reports an error.
     */
    private void expire() { boolean wasOnce = once && !id.isEmpty(); stop(); if (wasOnce) error = AppLanguage.tr(R.string.ui_couldnt_get_a_recent_location); chat.changed(); }
    void stop() {
        main.removeCallbacksAndMessages(null); if (source != null) { source.stop(); source = null; }
        // The identifiers are copied before clearing, because stopRemote needs them after the
        // fields are blank.
        String stopped = id, destination = peer, user = owner; boolean wasOnce = once; id = ""; peer = ""; owner = ""; if (!stopped.isEmpty() && !wasOnce) stopRemote(stopped, destination, user);
        context.getSystemService(NotificationManager.class).cancel("location-share", 402); chat.changed();
    }

    private void notification() {
        // Without notification permission on API 33 and above, no notification is posted, and
        // sharing continues without one.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("location_share", AppLanguage.tr(R.string.ui_sharing_location), NotificationManager.IMPORTANCE_LOW));
        Intent stopIntent = new Intent(context, MonitoringService.class).setAction("dev.tracker.app.STOP_INTERNET_LOCATION");
        // Tag "location-share" with id 402 matches the cancel call in stop, which removes exactly
        // this notification.
        PendingIntent stop = PendingIntent.getService(context, 402, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The peer is part of the action, so the open intent for one peer does not overwrite
        // another's.
        Intent openIntent = new Intent(context, ChatActivity.class).setAction("share-location:" + peer).putExtra("open_chat_kind", "app").putExtra("open_chat_id", peer);
        PendingIntent open = PendingIntent.getActivity(context, 402, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "location_share") : new Notification.Builder(context);
        NotificationJournal.post(context, manager, "location-share", 402, builder.setSmallIcon(R.drawable.ic_my_location_24).setContentTitle(AppLanguage.tr(once ? R.string.ui_finding_location_3 : R.string.ui_sharing_location)).setContentText(AppLanguage.tr(R.string.ui_chat) + peer.substring(0, 12) + AppLanguage.tr(R.string.ui_until) + new SimpleDateFormat("HH:mm", AppLanguage.locale()).format(new Date(expiresAt))).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).addAction(android.R.drawable.ic_menu_close_clear_cancel, AppLanguage.tr(R.string.ui_stop_2), stop).build());
    }

    private void stopRemote(String messageId, String recipient, String user) {
        if (messageId.isEmpty() || recipient.isEmpty() || user.isEmpty()) return;
        // The location.start record for this id is acknowledged, then location.stop is queued.
        // Errors are ignored so teardown in stop always finishes.
        try (TrackerDatabase database = new TrackerDatabase(context)) { database.onlineAck(user, messageId, "location.start"); database.queueOnlineAction(user, recipient, messageId, "location.stop", new JSONObject().put("id", messageId).put("peer", recipient)); chat.wake(); } catch (Exception ignored) {}
    }
}
