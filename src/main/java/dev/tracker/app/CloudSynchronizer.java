/*
 * Runs background cloud syncs for the whole process on one single-threaded scheduler. start
 * creates the only instance, runs sync 5 seconds later and then repeatedly, and registers a
 * network callback that asks for an extra sync whenever a network is validated. request schedules
 * a sync 2 seconds out unless one is already waiting. stop clears the instance, marks it closed,
 * unregisters the callback and shuts down the executor. sync checks the closed flag both before
 * and after calling the client, so an instance that has been stopped records no status.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class CloudSynchronizer {
    /**
     * Read and written only inside the static synchronized methods, which all hold the class lock.
     */
    private static CloudSynchronizer current;
    private final Context context;
    private final CloudClient client;
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    private ConnectivityManager networkManager;
    private ScheduledFuture<?> pending;
    /**
     * Volatile because stop sets it on the caller's thread, while the worker thread and the
     * network callback thread read it.
     */
    private volatile boolean closed;
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // The callback can fire many times in a row. request merges those calls into a
                    // single pending sync.
                    if (!closed && capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED)) request();
                }
            };

    private CloudSynchronizer(Context context) {
        this.context = context.getApplicationContext();
        client = new CloudClient(context);
    }

    /**
     * The synchronizer is process-wide; starting it again while one is running does nothing.
     */
    static synchronized void start(Context context) {
        if (current != null) return;
        current = new CloudSynchronizer(context);
        // With a fixed delay, each run starts 60 seconds after the previous one finishes. On the
        // single worker thread, periodic syncs and requested syncs never overlap.
        current.worker.scheduleWithFixedDelay(current::sync, 5, 60, TimeUnit.SECONDS);
        current.networkManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (current.networkManager != null) {
            current.networkManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    current.networkCallback);
        }
    }

    static synchronized void request() {
        // After stop, current is null, so requests are ignored until start is called again.
        if (current == null || current.closed) return;
        // Coalesce bursts of requests into a single pending sync.
        if (current.pending != null && !current.pending.isDone()) return;
        current.pending = current.worker.schedule(current::sync, 2, TimeUnit.SECONDS);
    }

    static synchronized void stop() {
        // Cancel in-flight client requests before tearing down the running synchronizer.
        CloudClient.cancelAll();
        CloudSynchronizer running = current;
        if (running == null) return;
        // Clearing current first lets a later start build a fresh instance, while the old one is
        // retired through its closed flag.
        current = null;
        running.closed = true;
        if (running.networkManager != null) {
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered, and that case is ignored here.
                running.networkManager.unregisterNetworkCallback(running.networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        running.client.cancel();
        // shutdownNow interrupts a sync that is running. sync restores the interrupt flag when it
        // catches InterruptedException.
        running.worker.shutdownNow();
    }

    private void sync() {
        // Skips the sync when no account with a user id is stored.
        if (closed || new CloudAccount(context).user().isEmpty()) return;
        try {
            client.sync();
            // stop may have run while client.sync was working, so the flag is checked again before
            // any status is written.
            if (closed) return;
            // A successful sync records the time and the conflict count, and clears any earlier
            // error. The broadcast is limited to this app's own package.
            context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
                    .putLong("last-sync-at", System.currentTimeMillis())
                    .putInt("sync-conflicts", client.lastConflicts)
                    .remove("sync-error").apply();
            context.sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED")
                    .putExtra("geo_changed", true).setPackage(context.getPackageName()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            if (!closed) {
                context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
                        .putString("sync-error", e.getMessage() == null
                                ? AppLanguage.tr(R.string.geo_couldnt_sync)
                                : e.getMessage()).apply();
            }
        }
    }
}
