/*
 * Uploads a signed firmware image to a connected receiver and then waits until the receiver
 * confirms that it booted the new version. install first checks that the device ID and settings
 * revision still match what the caller saw. It also checks that the package suits the device, that
 * a 2-cell pack reads 7.4–8.5 V and that the image hash matches. It then opens an upload session,
 * sends Base64 chunks whose acknowledged offsets must follow the bytes sent, requests finish, and
 * polls the config for up to two minutes. Bulk transfer stays on for the whole call and is turned
 * off on every exit.
 */
package dev.tracker.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.FileInputStream;

import org.json.JSONObject;

final class FirmwareInstaller {
    /**
     * The percent runs from 0 to 90 while chunks are written, is 95 while the device restarts, and
     * is 100 once the new version is confirmed.
     */
    interface Progress { void update(int percent, String text); }
    static void install(Context context, ReceiverClient client, JSONObject device, FirmwarePackage firmware, Progress progress) throws Exception {
        // The token stays empty until the start request succeeds, so the catch block only aborts a
        // session that exists; finishing marks that the finish request has been sent.
        String token = ""; boolean finishing = false;
        try {
            checkRunning(context); client.setBulkTransfer(true); JSONObject current = checked(client.getConfig());
            // A changed device_id or config_revision means the caller's snapshot is stale, so the
            // update stops before anything is sent.
            if (!device.optString("device_id").equals(current.optString("device_id")) || device.optLong("config_revision") != current.optLong("config_revision")) throw new IllegalStateException(AppLanguage.tr(R.string.ui_device_or_settings_changed_reopen_settings));
            if (!firmware.compatible(current)) throw new IllegalStateException(AppLanguage.tr(R.string.ui_firmware_incompatible_with_this_device));
            double voltage = current.optDouble("battery_v", Double.NaN);
            // The isFinite test is needed because a missing reading is NaN, and NaN fails both
            // range comparisons, which would let it pass.
            if (!Double.isFinite(voltage) || current.optInt("battery_cells") != 2 || voltage < 7.4 || voltage > 8.5) throw new IllegalStateException(AppLanguage.tr(R.string.ui_update_requires_a_charged_pack_7_4_8_5));
            firmware.verifyImage();
            JSONObject start = checked(client.request("POST", "/api/firmware/start", new JSONObject()
                .put("device_id", current.getString("device_id")).put("config_revision", current.getLong("config_revision"))
                .put("manifest", firmware.envelope), 15000));
            // The phone's chunks are 2048 bytes, or 1024 over Bluetooth, so they never exceed the
            // chunk_size of 2048 that the device must announce.
            token = start.getString("token"); if (!token.matches("[a-fA-F0-9]{32}") || start.optInt("chunk_size") != 2048) throw new IllegalStateException(AppLanguage.tr(R.string.ui_unsupported_upload_protocol));
            try (FileInputStream input = new FileInputStream(firmware.image)) {
                byte[] chunk = new byte[chunkBytes(ReceiverClient.usesBle(context))]; int offset = 0, read;
                while ((read = input.read(chunk)) != -1) {
                    checkRunning(context);
                    String encoded = Base64.encodeToString(chunk, 0, read, Base64.NO_WRAP);
                    JSONObject ack = checked(client.request("POST", "/api/firmware/chunk", new JSONObject().put("token", token).put("offset", offset).put("data", encoded), 5000));
                    // The offset is advanced before the check, so each ack must report the total
                    // bytes written after this chunk: after a first 1024-byte chunk it must say
                    // 1024.
                    offset += read; if (ack.optInt("offset", -1) != offset) throw new IllegalStateException(AppLanguage.tr(R.string.ui_device_didnt_confirm_write));
                    // With size 1,572,864 and offset 786,432 the bar shows 45 and the text shows
                    // 50%; products stay below the int limit because size is at most 1,572,864.
                    progress.update(offset * 90 / firmware.size, AppLanguage.tr(R.string.ui_writing_firmware) + (offset * 100 / firmware.size) + "%");
                }
            }
            checkRunning(context);
            finishing = true;
            // An I/O failure on finish is tolerated, and the outcome is decided by the polling
            // below.
            try { checked(client.request("POST", "/api/firmware/finish", new JSONObject().put("token", token), 15000)); }
            catch (java.io.IOException ignored) {}
            progress.update(95, ReceiverClient.usesBle(context) ? AppLanguage.tr(R.string.ui_restarting_and_verifying_over_bluetooth)
                    : (AppLanguage.tr(R.string.ui_restarting_and_verifying_if_wi_fi_changed_select_the) + current.getString("device_id")));
            // elapsedRealtime keeps counting across wall-clock changes, so the two-minute window
            // cannot be cut short or stretched.
            long deadline = SystemClock.elapsedRealtime() + 120000;
            while (SystemClock.elapsedRealtime() < deadline) {
                checkRunning(context); Thread.sleep(2000);
                // Failed reads are expected while the device reboots, and the loop simply retries
                // after the next 2-second sleep.
                JSONObject now = null; try { now = checked(client.getConfig()); } catch (Exception ignored) {}
                if (now == null) continue;
                if (!current.getString("device_id").equals(now.optString("device_id"))) throw new IllegalStateException(AppLanguage.tr(R.string.ui_a_different_device_is_connected_update_not_verified));
                // Success requires the new firmware_code, a confirmed boot, and unchanged hardware
                // and GPS models.
                if (now.optInt("firmware_code") == firmware.code && now.optBoolean("ota_boot_confirmed")
                        && firmware.hardware.equals(now.optString("hardware_model")) && firmware.gps.equals(now.optString("gps_model"))) {
                    progress.update(100, AppLanguage.tr(R.string.ui_installed_firmware) + firmware.version);
                    return;
                }
            }
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_new_version_not_verified_connect_and_check_the_version));
        } catch (Throwable error) {
            // The upload session is aborted only when it failed before the finish request.
            if (!token.isEmpty() && !finishing) {
                // The interrupt flag is cleared while the abort request runs and is restored
                // afterwards, so a cancelled install still tries to close the session and the
                // caller still sees the interrupt.
                boolean interrupted = Thread.interrupted();
                try { client.request("POST", "/api/firmware/abort", new JSONObject().put("token", token), 1500); }
                catch (Exception ignored) {} finally { if (interrupted) Thread.currentThread().interrupt(); }
            }
            // The original failure is rethrown unchanged after any abort attempt.
            throw error;
        } finally {
            client.setBulkTransfer(false);
        }
    }
    /**
     * A failed response becomes an IllegalStateException carrying the client's error text;
     * otherwise the JSON body is returned.
     */
    static JSONObject checked(ReceiverClient.Response response) throws Exception {
        if (!response.successful()) throw new IllegalStateException(ReceiverClient.errorMessage(response));
        return response.json();
    }
    static void installDemo(Context context, ReceiverClient client, JSONObject device, Progress progress) throws Exception {
        throw new IllegalStateException("Not a demo build");
    }
    /**
     * This check runs before each chunk and each poll, so an interrupt or a user stop ends the
     * install within one step.
     */
    static void checkRunning(Context context) throws java.io.InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || MonitoringService.isUserStopped(context))
            throw new java.io.InterruptedIOException(AppLanguage.tr(R.string.ui_update_stopped));
    }
    static int chunkBytes(boolean bluetooth) { return bluetooth ? 1024 : 2048; }

}
