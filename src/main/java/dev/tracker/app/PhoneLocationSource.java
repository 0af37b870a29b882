/*
 * Feeds each started instance's callback with positions, choosing between the phone's own
 * providers and an external receiver fix taken from heartbeats. The receiver fix, the set of
 * started sources and the expiry task are static, shared by all instances, and changed only on the
 * main thread through posted tasks. While a receiver fix is active, phone fixes are still stored
 * but not forwarded; when it expires or is cleared, each source republishes its last phone fix if
 * that is at most 120 s old. The volatile journal fixes let journalPosition read a recent position
 * from any thread.
 */
package dev.tracker.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Publish the freshest phone fix, overridden by receiver GPS while that is fresh. */
final class PhoneLocationSource implements LocationListener {
    /**
     * Lifetime of a receiver fix, counted from when the fix was taken rather than when it arrived.
     */
    private static final long RECEIVER_TTL_MS = 15_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Started instances; receiver updates and expiry are broadcast to all of them.
     */
    private static final Set<PhoneLocationSource> SOURCES = new HashSet<>();
    /**
     * Current receiver fix, non-null only until EXPIRE runs; while set it overrides phone fixes.
     */
    private static Location receiver;
    /**
     * Latest phone and receiver positions kept for journalPosition.
     */
    private static volatile NotificationJournal.Fix journalPhone;
    private static volatile NotificationJournal.Fix journalReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Callback callback;
    private final LocationManager manager;
    private final float minimumDistanceMeters;
    /**
     * Last accepted phone fix, the baseline for LocationQuality and the fix republished after
     * receiver expiry.
     */
    private Location latest;
    private boolean running;
    /**
     * Kept separate from running so that a start without permission can retry registering later.
     */
    private boolean listeningToPhone;
    /**
     * Returns early when the receiver is already cleared, so a second run does nothing; the 120000
     * ms window stops stale phone fixes from being republished.
     */
    private static final Runnable EXPIRE = () -> {
        if (receiver == null) return;
        receiver = null;
        for (PhoneLocationSource source : SOURCES) if (source.latest != null
                && SystemClock.elapsedRealtime() - source.latest.getElapsedRealtimeNanos() / 1_000_000
                <= 120_000) {
            source.callback.onLocation(new Location(source.latest));
        }
    };
    /**
     * With the demo receiver the phone stands at the simulation's forest point, which also
     * anchors the simulated routes; repeats every 2 s until stop().
     */
    private final Runnable demoTick = new Runnable() {
        @Override public void run() {
            Location location = DemoReceiver.forestPhoneLocation(0);
            DemoReceiver.get(context).anchorAt(location.getLatitude(), location.getLongitude());
            onLocationChanged(location);
            handler.postDelayed(this, 2000);
        }
    };

    interface Callback { void onLocation(Location location); }

    PhoneLocationSource(Context context, Callback callback) {
        // Default minimum movement between updates is 2 m.
        this(context, callback, 2f);
    }

    PhoneLocationSource(Context context, Callback callback, float minimumDistanceMeters) {
        this.context = context;
        this.callback = callback;
        this.minimumDistanceMeters = minimumDistanceMeters;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Best recent position from the receiver, the phone or the last known provider fixes. */
    static NotificationJournal.Fix journalPosition(Context context, long now) {
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Cached journal fixes win; the phone fix is eligible only while some location permission
        // is granted.
        NotificationJournal.Fix cached = NotificationJournal.Fix.effective(now,
                journalReceiver, fine || coarse ? journalPhone : null);
        // With no permission at all, the cached value, possibly a receiver fix, is returned
        // without touching providers.
        if (cached != null || (!fine && !coarse)) return cached;
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (manager == null) return null;
        Location best = null;
        // Otherwise picks among last known GPS and network fixes that have accuracy, are fresh and
        // beat the current best by LocationQuality; GPS is skipped without fine permission, and a
        // provider that throws is ignored.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!fine && LocationManager.GPS_PROVIDER.equals(provider)) continue;
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate == null || !candidate.hasAccuracy()) continue;
                NotificationJournal.Fix journal = journalFix(candidate);
                if (journal.fresh(now) && LocationQuality.accept(now,
                        journal.elapsed,
                        candidate.getAccuracy(),
                        best == null ? 0 : best.getElapsedRealtimeNanos() / 1_000_000,
                        best == null ? Float.MAX_VALUE : best.getAccuracy())) {
                    best = candidate;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        return best == null ? null : journalFix(best);
    }

    private static NotificationJournal.Fix journalFix(Location location) {
        return new NotificationJournal.Fix(location.getLatitude(), location.getLongitude(),
                location.getElapsedRealtimeNanos() / 1_000_000);
    }

    private static void rememberPhone(Location location) {
        NotificationJournal.Fix fix = journalFix(location);
        // Never replaces a newer phone fix with an older one, so journalPhone only moves forward
        // in time.
        if (journalPhone == null || fix.elapsed >= journalPhone.elapsed) journalPhone = fix;
    }
    static float receiverCourse() {
        // Bearing is returned only while the receiver fix is younger than RECEIVER_TTL_MS and
        // carries one; otherwise NaN.
        if (receiver != null && receiver.hasBearing()
                && SystemClock.elapsedRealtime()
                - receiver.getElapsedRealtimeNanos() / 1_000_000 < RECEIVER_TTL_MS) {
            return receiver.getBearing();
        }
        return Float.NaN;
    }
    /** Forget receiver coordinates and fall back to recent phone fixes. */
    static void clearReceiver() {
        // The journal entry goes at once; the shared fix is cleared on the main thread by
        // cancelling the pending EXPIRE and running it now, which republishes recent phone fixes.
        journalReceiver = null;
        MAIN.post(() -> { MAIN.removeCallbacks(EXPIRE); EXPIRE.run(); });
    }
    static void receiverHeartbeat(JSONObject heartbeat) {
        JSONObject local = heartbeat.optJSONObject("local_fix");
        double lat = local == null ? Double.NaN : local.optDouble("lat");
        double lon = local == null ? Double.NaN : local.optDouble("lon");
        long age = local == null ? -1 : local.optLong("age_ms", -1);
        // A missing local_fix, non-finite or out-of-range coordinates, or an age outside 0 to 5000
        // ms clears the receiver instead of publishing.
        if (!Double.isFinite(lat) || !Double.isFinite(lon)
                || Math.abs(lat) > 90 || Math.abs(lon) > 180 || age < 0 || age > 5_000) {
            clearReceiver();
            return;
        }
        Location candidate = new Location("receiver-gps");
        candidate.setLatitude(lat);
        candidate.setLongitude(lon);
        // Both wall and elapsed clocks are back-dated by the reported age, so freshness checks
        // measure from when the fix was taken.
        candidate.setTime(System.currentTimeMillis() - age);
        candidate.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000);
        double accuracy = local.optDouble("accuracy_m", Double.NaN);
        if (Double.isFinite(accuracy) && accuracy > 0) candidate.setAccuracy((float) accuracy);
        if (local.has("alt_m")) candidate.setAltitude(local.optDouble("alt_m"));
        if (local.has("speed_mps")) candidate.setSpeed((float) local.optDouble("speed_mps"));
        double bearing = local.optDouble("bearing_deg", Double.NaN);
        // A missing or out-of-range bearing leaves the fix without one, so receiverCourse returns
        // NaN.
        if (bearing >= 0 && bearing <= 360) candidate.setBearing((float) bearing);
        journalReceiver = journalFix(candidate);
        // The old expiry is cancelled before a new one is scheduled, so only the latest heartbeat
        // decides when the receiver fix lapses; e.g. age 3000 ms schedules EXPIRE after 12000 ms.
        MAIN.post(() -> {
            MAIN.removeCallbacks(EXPIRE);
            receiver = candidate;
            for (PhoneLocationSource source : SOURCES) source.callback.onLocation(new Location(candidate));
            MAIN.postDelayed(EXPIRE, RECEIVER_TTL_MS - age);
        });
    }

    /**
     * The running and listeningToPhone guards make repeated calls add the source once and register
     * for updates once.
     */
    void start() { handler.post(this::startOnMainThread); }
    private void startOnMainThread() {
        if (!running) {
            running = true;
            SOURCES.add(this);
            // A new source gets the current receiver fix at once instead of waiting for the next
            // heartbeat.
            if (receiver != null) callback.onLocation(new Location(receiver));
            if (context.getSharedPreferences("iryum", Context.MODE_PRIVATE)
                    .getBoolean("receiver_demo", false)) handler.post(demoTick);
        }
        if (manager == null || listeningToPhone) return;
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Returns before setting listeningToPhone, so a later start retries once permission is
        // granted.
        if (!fine && !coarse) return;
        listeningToPhone = true;
        // GPS needs fine permission; a provider that throws is skipped so the other may still work.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (!fine && LocationManager.GPS_PROVIDER.equals(provider)) continue;
            try {
                if (!manager.getAllProviders().contains(provider)) continue;
                // Updates are registered even for a disabled provider, at most every 2000 ms and
                // after minimumDistanceMeters of movement, and are delivered on the main looper;
                // the last known fix is read only when the provider is enabled.
                manager.requestLocationUpdates(provider, 2000, minimumDistanceMeters, this,
                        Looper.getMainLooper());
                if (!manager.isProviderEnabled(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                // Routing the last known fix through onLocationChanged applies the same checks as
                // live fixes.
                if (last != null) onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    void stop() {
        // Posting orders the stop after any pending start; resetting latest and listeningToPhone
        // lets a later start register afresh.
        handler.post(() -> {
            running = false;
            SOURCES.remove(this);
            latest = null;
            listeningToPhone = false;
            handler.removeCallbacks(demoTick);
            if (manager != null) manager.removeUpdates(this);
        });
    }
    @Override public void onLocationChanged(Location location) {
        // Fixes that arrive after stop, lack accuracy or have coordinates outside valid ranges are
        // dropped.
        if (!running) return;
        if (!location.hasAccuracy()) return;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        if (!Double.isFinite(lat) || !Double.isFinite(lon)
                || lat < -90 || lat > 90 || lon < -180 || lon > 180) return;
        long now = SystemClock.elapsedRealtime();
        long fixTime = location.getElapsedRealtimeNanos() / 1_000_000;
        // With no previous fix the baseline is time 0 and Float.MAX_VALUE accuracy, so the first
        // valid fix is compared against that.
        if (!LocationQuality.accept(now, fixTime, location.getAccuracy(),
                latest == null ? 0 : latest.getElapsedRealtimeNanos() / 1_000_000,
                latest == null ? Float.MAX_VALUE : latest.getAccuracy())) return;
        latest = new Location(location);
        rememberPhone(latest);
        // The fix is always stored and journaled, but forwarded only while no receiver fix is
        // active.
        if (receiver == null) callback.onLocation(new Location(location));
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
