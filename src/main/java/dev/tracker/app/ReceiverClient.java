/*
 * Sends the app's requests to the receiver over Wi-Fi HTTP, over Bluetooth LE, or to the
 * in-process simulation, and serialises them on one shared lock. requestOnNetwork reads the
 * selected link from preferences and clears the session when the BLE link or Wi-Fi network
 * changes. It then lets ReceiverSession attach a token and call wire, which sends the call over
 * the chosen link. The session, network, legacy flag, last error and selection generation are
 * static, so every instance shares them. select, stop and disconnect bump the generation, and
 * in-flight requests then abort at their next checkSelection.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Запросы к приёмнику идут строго по очереди.
final class ReceiverClient {
    /**
     * Application context only, so the client never keeps an activity alive.
     */
    private final Context context;
    /**
     * Static and rewritten by every constructor, so the most recently built client sets the
     * address used by all instances and by closeHttpLease.
     */
    private static volatile String baseUrl = "http://192.168.4.1";
    private final DemoReceiver demo;
    private final ConnectivityManager connectivity;
    /**
     * Lock that serialises every request and every transport change across all instances;
     * synchronized blocks are reentrant, so nested methods may take it again.
     */
    private static final Object requests = new Object();
    /**
     * Incremented by each disconnect; a request records it at its start, and checkSelection aborts
     * the request once the two differ.
     */
    private static volatile long selectionGeneration;
    /**
     * Wi-Fi network the current session token belongs to; a request on any other network clears
     * the session first.
     */
    private static Network sessionNetwork;
    /**
     * Connection currently open inside wire, kept so disconnect on another thread can close it and
     * unblock the read.
     */
    private static volatile HttpURLConnection activeHttp;
    private static final ReceiverSession session = new ReceiverSession();
    /**
     * Transport key of the last request that returned normally, either "wifi" or "ble:" plus an
     * address; stop posts an HTTP session close only when it is "wifi".
     */
    private static volatile String sessionTransport = "";
    /**
     * Static copy of the newest client's simulation, so static methods can tell whether the
     * simulation is answering.
     */
    private static volatile DemoReceiver activeDemo;
    /**
     * Empty means no error; any other value makes isConnected false and is shown by
     * connectionStatus.
     */
    private static volatile String lastError = "";
    // Обновляется только под `requests`.
    private static long bleGeneration = -1;
    /**
     * legacyHttp marks a Wi-Fi receiver that takes requests without a session token; stopped is
     * set by stop, cleared by resume, and fails every request while set.
     */
    private static volatile boolean legacyHttp, stopped;
    /**
     * Shared BLE transport, created lazily by bluetooth and kept across selections; disconnect
     * only closes it.
     */
    private static BleReceiverTransport ble;

    ReceiverClient(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        // The receiver's address on its own Wi-Fi unless a setting points elsewhere, e.g. at a
        // stand-in on this machine; closeHttpLease uses the same address.
        baseUrl = settings.getString("receiver_base_url", "http://192.168.4.1");
        // With this setting the in-process simulation answers in place of a receiver.
        demo = settings.getBoolean("receiver_demo", false) ? DemoReceiver.get(context) : null;
        activeDemo = demo;
        connectivity = (ConnectivityManager)
                ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True only when the stored transport is exactly "ble"; a missing or any other value means
     * Wi-Fi.
     */
    static boolean usesBle(Context ctx) {
        return "ble".equals(ctx.getSharedPreferences("iryum", Context.MODE_PRIVATE)
                .getString("receiver_transport", "wifi"));
    }

    /**
     * Empty when no receiver was chosen; requestOnNetwork then refuses BLE requests.
     */
    static String selectedAddress(Context ctx) {
        return ctx.getSharedPreferences("iryum", Context.MODE_PRIVATE)
                .getString("receiver_ble_address", "");
    }

    /**
     * A stop takes precedence over a stored error, and the error over the connected state; an
     * error reads as the transport name, a colon and the message.
     */
    static String connectionStatus(Context ctx) {
        String name = usesBle(ctx) ? "Bluetooth" : "Wi-Fi";
        if (stopped || MonitoringService.isUserStopped(ctx)) {
            return AppLanguage.tr(R.string.ui_connection_stopped);
        }
        if (!lastError.isEmpty()) return name + ": " + lastError;
        return name + (isConnected(ctx) ? AppLanguage.tr(R.string.ui_connected)
                : AppLanguage.tr(R.string.ui_disconnected));
    }

    static boolean isConnected(Context ctx) {
        // Over BLE this needs both a session token and a ready link; the simulation answering
        // counts as one. Over Wi-Fi, legacy mode counts as connected without a token.
        if (stopped || MonitoringService.isUserStopped(ctx) || !lastError.isEmpty()) return false;
        if (usesBle(ctx)) {
            BleReceiverTransport current = ble;
            return !session.token().isEmpty() && (activeDemo != null || current != null && current.ready());
        }
        return legacyHttp || !session.token().isEmpty();
    }

    /**
     * Holds the request lock for the whole sequence so no other request runs between the identity
     * check, the command and the confirming read.
     */
    JSONObject setWifiEnabled(String deviceIdentity, boolean enabled) throws Exception {
        synchronized (requests) {
            JSONObject still = FirmwareInstaller.checked(getConfig());
            if (!deviceIdentity.equals(still.optString("device_id"))) {
                throw new IOException(AppLanguage.tr(R.string.ui_a_different_receiver_is_connected_refresh_settings));
            }
            Response response = request("POST", enabled ? "/api/wifi/start" : "/api/wifi/stop",
                    new JSONObject(), 8000);
            // 404 or 405 here means the firmware has no Wi-Fi control endpoint.
            if (response.code == 404 || response.code == 405) {
                throw new IOException(AppLanguage.tr(R.string.ui_update_the_receiver_firmware_to_control_wi_fi));
            }
            JSONObject body = FirmwareInstaller.checked(response);
            requireWifiResult(body, enabled);
            // Turning Wi-Fi off returns the command's own reply without a confirming config read;
            // turning it on must also show wifi_enabled in fresh config.
            if (!enabled) return body;

            body = FirmwareInstaller.checked(getConfig());
            if (!deviceIdentity.equals(body.optString("device_id"))
                    || !body.optBoolean("wifi_enabled")) {
                throw new IOException(AppLanguage.tr(R.string.ui_receiver_didnt_confirm_wi_fi_startup_try_again));
            }
            return body;
        }
    }

    /**
     * ok must be the JSON boolean true, not a string. Enabling needs wifi_enabled true; disabling
     * accepts wifi_enabled false or wifi_stop_pending true, so
     * {"ok":true,"wifi_enabled":true,"wifi_stop_pending":true} passes for off.
     */
    static void requireWifiResult(JSONObject body, boolean enabled) throws IOException {
        if (!Boolean.TRUE.equals(body.opt("ok")) || (enabled
                ? !Boolean.TRUE.equals(body.opt("wifi_enabled"))
                : !Boolean.FALSE.equals(body.opt("wifi_enabled"))
                        && !Boolean.TRUE.equals(body.opt("wifi_stop_pending")))) {
            throw new IOException(AppLanguage.tr(enabled
                    ? R.string.ui_couldnt_turn_on_receiver_wi_fi : R.string.ui_couldnt_turn_off_receiver_wi_fi));
        }
    }

    /**
     * Same pattern as setWifiEnabled: check that the connected receiver's device_id is still the
     * expected one, send the command with that id, verify the reply, then confirm led_blink in a
     * fresh config read.
     */
    JSONObject setLedBlink(String deviceIdentity, boolean enabled) throws Exception {
        synchronized (requests) {
            JSONObject still = FirmwareInstaller.checked(getConfig());
            if (!deviceIdentity.equals(still.optString("device_id"))) {
                throw new IOException(AppLanguage.tr(R.string.ui_a_different_receiver_is_connected_refresh_settings));
            }
            Response response = request("PUT", "/api/led",
                    new JSONObject().put("device_id", deviceIdentity).put("led_blink", enabled),
                    8000);
            if (response.code == 404 || response.code == 405) {
                throw new IOException(AppLanguage.tr(R.string.ui_update_receiver_firmware_to_control_flashing));
            }
            requireLedBlinkResult(FirmwareInstaller.checked(response), deviceIdentity, enabled);
            JSONObject body = FirmwareInstaller.checked(getConfig());
            if (!deviceIdentity.equals(body.optString("device_id"))
                    || !Boolean.valueOf(enabled).equals(body.opt("led_blink"))) {
                throw new IOException(AppLanguage.tr(R.string.ui_receiver_didnt_confirm_flashing_status));
            }
            return body;
        }
    }

    /**
     * All three must hold; led_blink is compared as a Boolean object, so a string "true" fails.
     */
    static void requireLedBlinkResult(
            JSONObject body, String deviceIdentity, boolean enabled) throws IOException {
        if (!Boolean.TRUE.equals(body.opt("ok"))
                || !deviceIdentity.equals(body.optString("device_id"))
                || !Boolean.valueOf(enabled).equals(body.opt("led_blink"))) {
            throw new IOException(AppLanguage.tr(R.string.ui_couldnt_confirm_flashing_command));
        }
    }

    static final class Response {
        final int code;
        final String body;
        Response(int code, String body) { this.code = code; this.body = body; }
        /**
         * An empty body parses as an empty object; a non-JSON body throws.
         */
        JSONObject json() throws Exception { return body.isEmpty() ? new JSONObject() : new JSONObject(body); }
        boolean successful() { return code >= 200 && code < 300; }
    }

    /**
     * Order of checks: startup diagnostics, a 409 carrying device_busy in message or error, 401,
     * 403, then the message field, then the error field, else the generic text plus the code. A
     * 500 with {"error":"x"} gives "x"; an unparsable body gives the generic text plus 500.
     */
    static String errorMessage(Response response) {
        try {
            String diagnostics = initDiagnostics(response.json());
            if (!diagnostics.isEmpty()) return diagnostics;
            String message = response.json().optString(
                    "message", response.json().optString("error", ""));
            if (response.code == 409 && ("device_busy".equals(message)
                    || "device_busy".equals(response.json().optString("error")))) {
                return AppLanguage.tr(R.string.ui_receiver_busy_with_another_phone_or_browser_disconnect_it);
            }
            if (response.code == 401) return AppLanguage.tr(R.string.ui_session_expired_reconnect);
            if (response.code == 403) {
                return AppLanguage.tr(R.string.ui_receiver_rejected_the_saved_app_identity);
            }
            return message.isEmpty() ? AppLanguage.tr(R.string.ui_receiver_error) + response.code : message;
        } catch (Exception e) {
            return AppLanguage.tr(R.string.ui_receiver_error) + response.code;
        }
    }

    /**
     * Returns empty when the body has no non-empty init_errors array; otherwise a heading followed
     * by one line per entry. Known codes are translated, prefixed codes keep their suffix, and
     * unknown codes pass through as sent.
     */
    static String initDiagnostics(JSONObject body) {
        JSONArray errors = body == null ? null : body.optJSONArray("init_errors");
        if (errors == null || errors.length() == 0) return "";
        StringBuilder text = new StringBuilder(AppLanguage.tr(R.string.ui_startup_diagnostics));
        for (int index = 0; index < errors.length(); ++index) {
            String item = errors.optString(index);
            switch (item) {
                case "settings_corrupt":
                    item = AppLanguage.tr(R.string.ui_one_copy_of_settings_is_damaged); break;
                case "settings_storage":
                    item = AppLanguage.tr(R.string.ui_settings_storage_unavailable); break;
                case "settings_version":
                    item = AppLanguage.tr(R.string.ui_settings_version_incompatible_with_firmware); break;
                case "gps:searching_baud":
                case "gps:invalid_nmea":
                    item = AppLanguage.tr(R.string.ui_gps_no_valid_nmea_messages); break;
                case "gps:nmea_no_navigation":
                    item = AppLanguage.tr(R.string.ui_gps_no_navigation_messages); break;
                case "gps:no_data":
                    item = AppLanguage.tr(R.string.ui_gps_no_uart_data); break;
                case "event_storage":
                    item = AppLanguage.tr(R.string.ui_couldnt_open_sensor_storage); break;
                case "wifi_init":
                    item = AppLanguage.tr(R.string.ui_couldnt_start_wi_fi_hotspot); break;
                case "ble_init":
                    item = AppLanguage.tr(R.string.ui_couldnt_start_bluetooth); break;
                default:
                    if (item.startsWith("radio:")) {
                        // substring(6) drops the "radio:" prefix, so "radio:timeout" becomes the
                        // label followed by "timeout"; the two branches below cut 16 and 15
                        // characters for their prefixes.
                        item = AppLanguage.tr(R.string.ui_radio_3) + item.substring(6);
                    } else if (item.startsWith("radio_recovered:")) {
                        item = AppLanguage.tr(R.string.ui_radio_recovered_from_error)
                                + item.substring(16);
                    } else if (item.startsWith("radio_register:")) {
                        item = AppLanguage.tr(R.string.ui_radio_registers) + item.substring(15);
                    }
                    break;
            }
            text.append('\n').append(item);
        }
        return text.toString();
    }

    /**
     * Generation of ReceiverSession, not selectionGeneration.
     */
    static long sessionGeneration() { return session.generation(); }

    /**
     * Turning off touches only an already created BLE transport; turning on creates one if needed,
     * and only when BLE is selected and the simulation is off.
     */
    void setBulkTransfer(boolean enabled) {
        synchronized (requests) {
            if (!enabled) {
                BleReceiverTransport current = ble;
                if (current != null) current.setBulkTransfer(false);
                return;
            }
            if (usesBle(context) && demo == null) bluetooth(context).setBulkTransfer(true);
        }
    }

    /**
     * disconnect runs before the preferences commit and again after it: a request that read the
     * generation after the first bump but the old settings before the commit still fails
     * checkSelection after the second bump.
     */
    static void select(Context ctx, boolean useBle, String address, String name) {
        disconnect();
        ctx.getSharedPreferences("iryum", Context.MODE_PRIVATE).edit()
                .putString("receiver_transport", useBle ? "ble" : "wifi")
                .putString("receiver_ble_address", address == null ? "" : address)
                .putString("receiver_ble_name", name == null ? "" : name)
                .commit();
        disconnect();
        // Clears the previous link's error so the status does not show it for the new selection.
        lastError = "";
        if (useBle) ReceiverWifiConnection.releaseForMonitoring();
    }

    static void resume() { stopped = false; }

    /**
     * Token, network and transport are read before disconnect clears them. The close goes out on a
     * daemon thread so stop never waits on the network, and only for a real receiver over Wi-Fi
     * that holds a token.
     */
    static void stop() {
        stopped = true;
        String token = session.token();
        Network network = sessionNetwork;
        boolean closeHttp = "wifi".equals(sessionTransport) && activeDemo == null;
        disconnect();
        if (!closeHttp || network == null || token.isEmpty()) return;
        Thread close = new Thread(() -> closeHttpLease(network, token), "receiver-session-close");
        close.setDaemon(true);
        close.start();
    }

    // Закрывает HTTP-сессию на приёмнике в фоне; только для Wi-Fi.
    private static void closeHttpLease(Network network, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) network.openConnection(
                    new URL(baseUrl + "/api/session/close"));
            connection.setInstanceFollowRedirects(false);
            // One-second timeouts keep the background close thread short-lived.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-VZ-Session", token);
            connection.setDoOutput(true);
            // The body is exactly the two bytes of "{}", matching the fixed length.
            connection.setFixedLengthStreamingMode(2);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream body = connection.getOutputStream()) { body.write(new byte[]{'{','}'}); }
            // Reading the status forces the request out; the result and any exception are ignored.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Synchronized on the class, not on the request lock, so stop can run it while a request holds
     * that lock and is blocked on I/O.
     */
    private static synchronized void disconnect() {
        ++selectionGeneration;
        session.clear();
        sessionTransport = "";
        legacyHttp = false;
        // Закрывает BLE линк.
        BleReceiverTransport current = ble;
        if (current != null) current.close();
        if (activeDemo != null) activeDemo.disconnectSession();
        // Закрываем сокет запроса — прерывает блокирующий вызов.
        HttpURLConnection http = activeHttp;
        if (http != null) http.disconnect();
    }

    /**
     * Created with the first caller's context; later contexts are ignored.
     */
    private static synchronized BleReceiverTransport bluetooth(Context ctx) {
        if (ble == null) ble = new BleReceiverTransport(ctx);
        return ble;
    }

    /**
     * Each endpoint passes its own timeout in milliseconds to request.
     */
    Response heartbeat() throws Exception { return request("GET", "/api/heartbeat", null, 1800); }
    /**
     * limit is appended to the query as a plain decimal number.
     */
    Response events(int limit) throws Exception { return request("GET", "/api/events?limit=" + limit, null, 2200); }
    Response acknowledge(JSONObject body) throws Exception { return request("POST", "/api/events/ack", body, 2200); }
    Response legacyLocation() throws Exception { return request("GET", "/api/location", null, 1800); }
    Response getConfig() throws Exception { return request("GET", "/api/config", null, 2500); }
    Response putConfig(JSONObject body) throws Exception { return request("PUT", "/api/config", body, 3500); }
    Response sendMessage(JSONObject body) throws Exception { return request("POST", "/api/messages", body, 3000); }

    /**
     * Best-effort close of the current token over the current link, skipped when stopped or no
     * token is held; it calls wire directly, so no login or retry happens, and it always
     * disconnects afterwards.
     */
    void closeCurrentSession() {
        synchronized (requests) {
            ReceiverSession current = session;
            if (!current.token().isEmpty() && !stopped) {
                try {
                    wire("POST", "/api/session/close", new JSONObject(), current.token(),
                            2000, sessionNetwork, usesBle(context));
                } catch (Exception ignored) {}
            }
            disconnect();
        }
    }

    /**
     * Closes the old session over the old link before select writes the new settings; both steps
     * run under the reentrant request lock.
     */
    void selectTransport(boolean useBle, String address, String name) {
        synchronized (requests) {
            closeCurrentSession();
            select(context, useBle, address, name);
        }
    }

    Response request(String method, String path, JSONObject body, int timeout) throws Exception {
        return requestOnNetwork(method, path, body, timeout, null);
    }

    // При network == null для Wi-Fi сеть выбирается автоматически.
    Response requestOnNetwork(
            String method, String path, JSONObject body, int timeout, Network network) throws Exception {
        synchronized (requests) {
            if (stopped || MonitoringService.isUserStopped(context)) {
                throw new InterruptedIOException(AppLanguage.tr(R.string.ui_connection_stopped));
            }
            // Captured before the settings are read, so a selection change during this request is
            // caught by checkSelection.
            long generation = selectionGeneration;
            boolean bluetoothLink = usesBle(context);
            // The key includes the BLE address, so each receiver counts as a separate transport
            // for the session.
            String transport = bluetoothLink ? "ble:" + selectedAddress(context) : "wifi";
            try {
                if (bluetoothLink) {
                    if (selectedAddress(context).isEmpty()) {
                        throw new IOException(AppLanguage.tr(R.string.ui_select_a_receiver));
                    }
                    if (demo == null) {
                        BleReceiverTransport current = bluetooth(context);
                        current.connect(selectedAddress(context));
                        // A new BLE link generation means the stored token was issued on an
                        // earlier link, so it is dropped.
                        if (bleGeneration != current.generation()) {
                        session.clear();
                            bleGeneration = current.generation();
                        }
                    }
                } else if (demo == null) {
                    if (network == null) {
                        network = wifiNetwork();
                    }
                    // The token belongs to one network; on a different network the session and the
                    // legacy flag start over.
                    if (!network.equals(sessionNetwork)) {
                        session.clear();
                        sessionNetwork = network;
                        legacyHttp = false;
                    }
                }
                checkSelection(generation);
                // Legacy path sends without a token. A 401 means the receiver now wants sessions,
                // so it falls through to the session path; a successful heartbeat or config that
                // advertises local_session also ends legacy mode for the next request.
                if (!bluetoothLink && legacyHttp) {
                    Response response = wire(method, path, body, "", timeout, network, false);
                    checkSelection(generation);
                    if (response.code != 401) {
                        if (response.successful()
                                && ("/api/heartbeat".equals(path) || "/api/config".equals(path))
                                && ReceiverCompatibility.sessions(response.json())) {
                            legacyHttp = false;
                        }
                        lastError = response.successful() ? "" : errorMessage(response);
                        return response;
                    }
                    legacyHttp = false;
                }
                // Effectively final copies for the lambda below.
                Network selectedNetwork = network;
                boolean boundToBluetooth = bluetoothLink;
                // ReceiverSession gets a credentials supplier and a send callback; the callback
                // rechecks the generation before each send.
                Response response = session.request(transport, method, path, body, timeout,
                        () -> ReceiverIdentity.credentials(context),
                        (requestMethod, requestPath, requestBody, token, requestTimeout) -> {
                    checkSelection(generation);
                    return wire(requestMethod, requestPath, requestBody, token, requestTimeout,
                            selectedNetwork, boundToBluetooth);
                });
                checkSelection(generation);
                // Wi-Fi only: with no token and a 404 or 405, probe /api/config without a token.
                // If that reply marks a legacy receiver, legacy mode is set and the original
                // request is replayed without a token, or the probe itself is reused for GET
                // /api/config.
                if (!bluetoothLink && session.token().isEmpty() && (response.code == 404
                        || response.code == 405)) {
                    Response probe = wire(
                            "GET", "/api/config", null, "", timeout, selectedNetwork, false);
                    checkSelection(generation);
                    if (probe.successful()
                            && ReceiverCompatibility.legacyHttp(response.code, probe.json())) {
                        legacyHttp = true;
                        if (!("GET".equals(method) && "/api/config".equals(path))) {
                            response = wire(method, path, body, "", timeout, selectedNetwork, false);
                        } else {
                            response = probe;
                        }
                        checkSelection(generation);
                    }
                }
                // Recorded only when the request returns normally.
                sessionTransport = transport;
                lastError = response.successful() ? "" : errorMessage(response);
                return response;
            } catch (Exception e) {
                // On any failure a BLE link drops its session and closes, so the next request
                // reconnects; a Wi-Fi session is kept. The error is stored for the status, and the
                // exception is rethrown.
                if (bluetoothLink) {
                    session.clear();
                    if (demo == null) bluetooth(context).close();
                }
                lastError = AppLanguage.tr(e instanceof SecurityException
                        ? R.string.ui_bluetooth_permission_missing : R.string.ui_disconnected_try_connecting_again);
                throw e;
            }
        }
    }

    /**
     * Also aborts when the calling thread has been interrupted.
     */
    private static void checkSelection(long generation) throws IOException {
        if (stopped || generation != selectionGeneration || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Receiver connection changed or stopped");
        }
    }

    /**
     * Order: the network retained by ReceiverWifiConnection, a failure while it reconnects, then
     * the first Wi-Fi network that is not a VPN, else a failure.
     */
    private Network wifiNetwork() throws IOException {
        Network retained = ReceiverWifiConnection.retainedNetwork();
        if (retained != null) return retained;
        if (ReceiverWifiConnection.reconnecting()) {
            throw new IOException("Receiver Wi-Fi is reconnecting");
        }
        if (connectivity != null) for (Network candidate : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            // Первая сеть Wi-Fi, не являющаяся VPN.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return candidate;
            }
        }
        throw new IOException("Receiver Wi-Fi is not connected");
    }

    /**
     * The envelope goes only to the simulation or the BLE transport; HTTP sends the body and token
     * through ReceiverHttpTransport to the base address plus path. activeHttp is cleared in
     * finally, so disconnect never closes a finished connection.
     */
    private Response wire(String method, String path, JSONObject body, String token,
                          int timeout, Network network, boolean bluetooth) throws Exception {
        JSONObject envelope = new JSONObject()
                .put("method", method).put("path", path)
                .put("body", body == null ? JSONObject.NULL : body);
        if (!token.isEmpty()) envelope.put("session_token", token);
        if (demo != null) return demo.transportRequest(envelope, bluetooth);
        if (bluetooth) return bluetooth(context).request(envelope, timeout);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) network.openConnection(new URL(baseUrl + path));
            activeHttp = connection;
            return ReceiverHttpTransport.request(connection, method, body, token, timeout);
        } finally {
            if (connection != null) connection.disconnect();
            activeHttp = null;
        }
    }
}
