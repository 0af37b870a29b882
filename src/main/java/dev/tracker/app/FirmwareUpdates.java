/*
 * Keeps the newest signed firmware package on the phone and notifies the user when one is saved or
 * when the connected receiver can take it. A single process-wide instance runs checks on one
 * background thread. check limits attempts to one a minute unless forced, loads the saved package,
 * fetches the manifest at most every 12 hours over a validated network, downloads and verifies a
 * newer image, and asks the receiver if it is compatible. start and stop gate all work, and stop
 * cancels the task and disconnects the open connection. cached, status and checking are volatile
 * for readers on other threads.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class FirmwareUpdates {
    private static FirmwareUpdates instance;
    private final Context context; private final SharedPreferences preferences;
    /**
     * With one worker thread, and check refusing while work is unfinished, at most one check runs
     * at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * nextAttempt is in elapsedRealtime milliseconds; stop resets it to 0 so the first check after
     * a restart is not delayed.
     */
    private final java.io.File directory; private Future<?> work; private long nextAttempt;
    private volatile boolean running; private volatile HttpURLConnection connection;
    volatile FirmwarePackage cached; volatile String status = AppLanguage.tr(R.string.ui_checks_when_internet_is_available); volatile boolean checking;
    /**
     * The application context is stored so the long-lived singleton does not hold on to an
     * activity.
     */
    static synchronized FirmwareUpdates get(Context context) { if (instance == null) instance = new FirmwareUpdates(context.getApplicationContext()); return instance; }
    private FirmwareUpdates(Context context) { this.context = context; preferences = context.getSharedPreferences("firmware_updates", Context.MODE_PRIVATE); directory = new java.io.File(context.getFilesDir(), "firmware"); }
    synchronized void start() { running = true; }
    /**
     * cancel(true) interrupts the worker, which requireRunning and verifyImage poll, and
     * disconnect unblocks a pending network read.
     */
    synchronized void stop() { running = false; Future<?> work = this.work; if (work != null) work.cancel(true); HttpURLConnection connection = this.connection; if (connection != null) connection.disconnect(); nextAttempt = 0; }
    synchronized void check(boolean force) {
        if (!running || work != null && !work.isDone()) return;
        // A check at 0 sets nextAttempt to 60,000, so an unforced call at 30,000 returns while one
        // at 60,000 proceeds; the limit is set before submitting, so failed checks also wait.
        long now = SystemClock.elapsedRealtime(); if (!force && now < nextAttempt) return;
        nextAttempt = now + 60_000; checking = true;
        work = worker.submit(() -> {
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new java.io.IOException(AppLanguage.tr(R.string.ui_storage_unavailable));
                if (cached == null) loadCache();
                // last_check holds wall-clock milliseconds and 43,200,000 ms is 12 hours; a
                // missing key reads as 0, so the first run downloads.
                if (force || System.currentTimeMillis() - preferences.getLong("last_check", 0) >= 12 * 60 * 60_000) download();
                requireRunning();
                if (cached != null) {
                    ReceiverClient.Response response = new ReceiverClient(context).getConfig();
                    // The key joins the device ID with the version code, and notifyReady records
                    // it, so each device is offered each version once.
                    if (response.successful() && cached.compatible(response.json())) notifyReady("device:" + response.json().optString("device_id") + ":" + cached.code, AppLanguage.tr(R.string.ui_firmware_available) + cached.version, AppLanguage.tr(R.string.ui_device_2) + response.json().optString("device_id") + AppLanguage.tr(R.string.ui_can_be_updated));
                }
            } catch (java.io.InterruptedIOException ignored) { status = AppLanguage.tr(R.string.ui_check_stopped); }
            catch (Exception ignored) { status = AppLanguage.tr(cached == null ? R.string.ui_couldnt_check_for_updates_try_again_later : R.string.ui_firmware_saved_on_phone); }
            finally { checking = false; connection = null; }
        });
    }
    private void loadCache() {
        try (InputStream input = new AtomicFile(new java.io.File(directory, "latest.json")).openRead()) {
            JSONObject envelope = new JSONObject(new String(FirmwarePackage.readBounded(input, 8192), StandardCharsets.UTF_8));
            // The first package only supplies the signed sha256 that names the image file; the
            // second is tied to that file and hashed before it becomes cached, and any failure
            // leaves cached unchanged.
            FirmwarePackage meta = new FirmwarePackage(context, envelope, new java.io.File(directory, "unused"));
            FirmwarePackage validated = new FirmwarePackage(context, envelope, new java.io.File(directory, meta.sha256 + ".bin"));
            validated.verifyImage(); cached = validated; status = AppLanguage.tr(R.string.ui_firmware_saved_on_phone);
        } catch (Exception ignored) {}
    }
    private void requireRunning() throws java.io.InterruptedIOException { if (!running || Thread.currentThread().isInterrupted() || MonitoringService.isUserStopped(context)) throw new java.io.InterruptedIOException(); }
    /**
     * Only the path and query of address are kept; redirects are refused, and any reply other than
     * 200 disconnects and throws.
     */
    private HttpURLConnection open(Network network, String address) throws Exception {
        // Stored in a field so stop() can disconnect it from another thread.
        // A setting serves the update host's paths from another origin, e.g. a stand-in on this
        // machine; the package's own URL check is unchanged.
        requireRunning(); connection = (HttpURLConnection) network.openConnection(new URL(context.getSharedPreferences("iryum", Context.MODE_PRIVATE).getString("firmware_update_server", "https://updates.example") + new URL(address).getFile()));
        connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        int response = connection.getResponseCode(); if (response != 200) { connection.disconnect(); throw new java.io.IOException("HTTP " + response); }
        return connection;
    }
    private void download() throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class); Network network = null;
        // The first network that is both validated and internet-capable is chosen, and connections
        // are opened through that network object.
        if (manager != null) for (Network candidate : manager.getAllNetworks()) { NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate); if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) { network = candidate; break; } }
        if (network == null) { status = AppLanguage.tr(cached == null ? R.string.ui_internet_required_to_download_firmware : R.string.ui_firmware_saved_on_phone); return; }
        status = AppLanguage.tr(R.string.ui_checking_for_updates);
        HttpURLConnection baseConnection = open(network, "https://updates.example/firmware/32-1/GY-NEO6MV2/latest.json"); JSONObject envelope;
        // The manifest is capped at 8 KiB, and its signature is checked when the package is built
        // below.
        try (InputStream input = baseConnection.getInputStream()) { envelope = new JSONObject(new String(FirmwarePackage.readBounded(input, 8192), StandardCharsets.UTF_8)); } finally { baseConnection.disconnect(); }
        // A version no newer than the cached one only records the check time; its image is not
        // fetched, and the saved package is shown again.
        FirmwarePackage meta = new FirmwarePackage(context, envelope, new java.io.File(directory, "download.part")); if (cached != null && meta.code <= cached.code) { preferences.edit().putLong("last_check", System.currentTimeMillis()).apply(); status = AppLanguage.tr(R.string.ui_firmware_saved_on_phone); return; }
        // The image is written to download.part first; the finally block deletes that path on
        // every exit, which leaves nothing behind once it has been renamed.
        java.io.File temporary = meta.image; HttpURLConnection imageConnection = null;
        try {
            imageConnection = open(network, meta.url);
            try (InputStream input = imageConnection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                // The running total is compared with the signed size per block, so an oversized
                // body stops early; with size 1,048,576 and total 524,288 the status shows 50%.
                byte[] buffer = new byte[8192]; int read, total = 0; while ((read = input.read(buffer)) != -1) { requireRunning(); total += read; if (total > meta.size) throw new java.io.IOException(AppLanguage.tr(R.string.ui_invalid_firmware_size)); output.write(buffer,0,read); status = AppLanguage.tr(R.string.ui_downloading_firmware) + (total*100/meta.size) + "%"; }
                // sync pushes the data to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            imageConnection.disconnect(); imageConnection = null; requireRunning(); meta.verifyImage();
            java.io.File finalImage = new java.io.File(directory, meta.sha256 + ".bin"); if (!temporary.renameTo(finalImage)) throw new java.io.IOException(AppLanguage.tr(R.string.ui_couldnt_save_firmware));
            // The manifest is replaced only after the image is renamed, and the old image is
            // deleted only after that, so the saved manifest names an image on disk at each step;
            // failWrite keeps the previous manifest on error.
            AtomicFile manifest = new AtomicFile(new java.io.File(directory, "latest.json")); FileOutputStream output = null; try { output = manifest.startWrite(); output.write(envelope.toString().getBytes(StandardCharsets.UTF_8)); manifest.finishWrite(output); } catch (Exception error) { manifest.failWrite(output); throw error; }
            java.io.File oldImage = cached == null ? null : cached.image; cached = new FirmwarePackage(context, envelope, finalImage);
            // The equals test keeps the file when the same digest was downloaded again.
            if (oldImage != null && !oldImage.equals(finalImage)) oldImage.delete();
            preferences.edit().putLong("last_check", System.currentTimeMillis()).apply(); status = AppLanguage.tr(R.string.ui_firmware) + meta.version + AppLanguage.tr(R.string.ui_saved_on_phone);
            notifyReady("download:" + meta.code, AppLanguage.tr(R.string.ui_firmware) + meta.version + AppLanguage.tr(R.string.ui_downloaded), AppLanguage.tr(R.string.ui_connect_a_32_1_device_to_update));
        } finally { if (imageConnection != null) imageConnection.disconnect(); temporary.delete(); }
    }
    private void notifyReady(String key, String title, String text) {
        // Nothing is posted when stopped, when this key was already shown, or when Android 13+
        // lacks the notification permission.
        if (!running || MonitoringService.isUserStopped(context) || preferences.getBoolean(key, false) || Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("firmware", AppLanguage.tr(R.string.ui_device_updates), NotificationManager.IMPORTANCE_DEFAULT));
        Intent action = new Intent(context, DeviceSettingsActivity.class).putExtra("firmware_offer", true);
        Intent close = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // getActivities opens MainActivity with DeviceSettingsActivity on top, so Back from
        // settings lands on the main screen; request code 410 and FLAG_UPDATE_CURRENT reuse one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivities(context,410,new Intent[]{close,action},PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context,"firmware") : new Notification.Builder(context);
        NotificationJournal.post(context, manager, null, 410, notification.setSmallIcon(R.drawable.ic_file_download_24).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true).build());
        // The key is stored only after posting, so a skipped notification can be tried again on a
        // later check.
        preferences.edit().putBoolean(key,true).apply();
    }
}
