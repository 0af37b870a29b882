/*
 * Simulates a tracker receiver's local JSON API inside the app process, answering each request
 * with a status code and a JSON body and producing a time-driven stream of tracker, motion-sensor,
 * chat and delivery events. Requests come in through transportRequest over Wi-Fi or BLE; BLE
 * requests and replies are also passed through BleFraming encoding and reassembly.
 * authenticatedRequest applies session, Wi-Fi and firmware checks, then hands the request to
 * firmwareRequest or request. Events are generated lazily: tick runs only when events are polled,
 * compares the clock with the next* deadlines and calls emit, which stamps each event, stores it
 * and keeps at most 512. Config, client secret hashes and peer statuses are kept in
 * SharedPreferences, while the session, phone profile, messages and firmware progress live in
 * fields that a config save or a firmware finish clears as a simulated reboot.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process simulation of the receiver's local API.
 */
final class DemoReceiver {
    /**
     * Index order matters: nextChat, trackerStatuses, messageNumber and the chat scenarios in tick
     * are all indexed by position in this array. Routes 0 and 1 drive the first two trackers, and
     * the third never gets a location.
     */
    private static final String[] TRACKERS = {"TRACKER-01", "TRACKER-02", "TRACKER-03"};
    static final String FIRST_TRACKER = "TRACKER-01";
    static final String SECOND_TRACKER = "TRACKER-02";
    static final String THIRD_TRACKER = "TRACKER-03";
    static final String MOTION_SENSOR = "SENSOR-01";
    /**
     * Matched by index to TRACKERS. The constructor keeps a stored status only when its text
     * equals the entry here.
     */
    private static final String[] STATUSES = {"Иду по просеке", "Проверяю север", "Ожидаю GPS"};
    // Two walking routes; offsets in metres (east, north) from the anchor point.
    private static final double[][][] ROUTES = new double[][][]{
            new double[][]{
                    {-340,-430},{-290,-400},{-220,-410},{-170,-330},{-175,-260},
                    {-80,-210},{-100,-110},{-40,-70},{15,-80},{80,-30},
                    {90,60},{160,100},{140,160},{220,210},{240,290},
                    {210,350},{280,410},{310,490},{390,510},{420,600},
                    {500,640},{480,740},{570,790},{610,880}},
            new double[][]{
                    {520,580},{480,540},{490,440},{400,410},{420,340},
                    {350,300},{360,210},{280,170},{310,100},{250,50},
                    {180,60},{140,140},{60,120},{10,210},{-80,250},
                    {-60,330},{-150,370},{-210,350},{-260,440},{-350,470},
                    {-330,560},{-420,610},{-450,710},{-530,740}}};
    /**
     * 1000 m / 3600 s, about 1 km/h. tick uses it both to advance the live route distance per
     * second and as the reported speed_mps.
     */
    private static final double WALKING_SPEED_MPS = 0.2777777777777778;
    /**
     * Fixed coordinates used for the heartbeat local_fix and for forestPhoneLocation. Route and
     * sensor positions are placed relative to the anchor instead.
     */
    static final double LAT = 52.735, LON = 23.825;
    /**
     * Number of waypoints per route sent once as a preview. Live positions start at the summed
     * length of the first PREVIEW_WAYPOINTS-1 segments, so they carry on from the last preview
     * point.
     */
    private static final int PREVIEW_WAYPOINTS = 8;
    /**
     * Each tracker sends at most one scripted chat line per interval. The first one is due one
     * interval after startedAt.
     */
    static final long CHAT_INTERVAL_MS = 60_000L;
    /**
     * Delay before the receiver's own motion triggers start, and the warm-up that motionState
     * reports before motion_armed becomes true.
     */
    static final long MOTION_WARMUP_MS = 60_000L;
    /**
     * Per-tracker deadline for the next scripted chat line, in elapsed-clock milliseconds.
     */
    private final long[] nextChat = new long[TRACKERS.length];
    /**
     * Encoded ParticipantStatus per tracker, persisted under peer_status_<id> and sent as a status
     * snapshot after each of its heartbeats.
     */
    private final String[] trackerStatuses = new String[TRACKERS.length];
    /**
     * Per-tracker count of scripted chat lines sent. It chooses the text and the destination kind,
     * and it only advances while the receiver is active.
     */
    private final int[] messageNumber = new int[TRACKERS.length];
    /**
     * Set to false after the first preview batch. No simulated reboot sets it back, so the preview
     * appears once for each instance.
     */
    private boolean initialPositions = true;
    /**
     * Last BLE request id handed out, kept in the range 1 to 4294967295.
     */
    private long transportRequestId;

    /**
     * Process-wide instance created lazily by get.
     */
    private static DemoReceiver instance;
    private final SharedPreferences prefs;
    private final Clock clock;
    /**
     * bootId is regenerated on each simulated reboot. An empty sessionToken means no session is
     * open, and the other session fields belong to it.
     */
    private String bootId = newBootId(), sessionToken = "", sessionClient = "", sessionApp = "",
            sessionBinding = "";
    /**
     * Next-event deadlines are in elapsed-clock milliseconds. ownMotionCount counts this
     * receiver's own motion triggers and is reported as motion_events.
     */
    private long sessionExpires, startedAt, sequence, anchoredAt, nextPosition, nextHeartbeat,
            nextMotion, nextOwnStatus, nextOwnMotion, ownMotionCount;
    /**
     * wifiManual stops the idle timeout from switching Wi-Fi off. hadWifiClient remembers whether
     * the previous tickWifi saw a live Wi-Fi session.
     */
    private boolean wifiEnabled = true, wifiManual, hadWifiClient;
    private long wifiIdleSince;
    /**
     * Set by PUT /api/led and cleared on each simulated reboot.
     */
    private boolean ledBlink;
    /**
     * Origin of the route and sensor coordinates. It is valid only once anchored is true.
     */
    private double anchorLat, anchorLon;
    private boolean anchored;
    /**
     * Current configuration. Each save replaces it with a new object whose config_revision is one
     * higher.
     */
    private JSONObject config;
    /**
     * Events keyed by event id in insertion order. Paging therefore returns the oldest first, and
     * the first key is the one evicted when the queue passes 512.
     */
    private final LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>();
    /**
     * Counts events evicted since the instance was created. Neither simulated reboot resets it, so
     * once set, overflow keeps being reported.
     */
    private long droppedEvents;
    /**
     * Maps a client message id to the message id it was given, so a retried send returns the same
     * id without queuing new deliveries. Structured messages use installation:client keys. At most
     * 256 entries are kept, oldest removed first.
     */
    private final Map<String, String> acceptedMessages = new LinkedHashMap<>();
    /**
     * chat_delivery events waiting for their due time. tick emits and removes them in list order.
     */
    private final List<PendingDelivery> pending = new ArrayList<>();
    /**
     * Last text sent to each tracker. The next scripted line from that tracker consumes it and
     * starts with an acknowledgement.
     */
    private final Map<String, String> lastMessage = new LinkedHashMap<>();
    /**
     * Elapsed time of each tracker's last heartbeat or location. emit uses it to detect a peer
     * reappearing.
     */
    private final Map<String, Long> peerSeen = new LinkedHashMap<>();
    private String ownStatus = "";
    private String greeting = "";
    private String installationId = "";
    /**
     * Installation ids the phone profile declares as its own. They are hidden from chat peers and
     * rejected as message targets.
     */
    private final Set<String> ownInstallations = new HashSet<>();
    /**
     * Fingerprint of each accepted structured message under the same key as acceptedMessages.
     * Reusing a client id with different content is then answered with a conflict.
     */
    private final Map<String, String> acceptedBodies = new LinkedHashMap<>();
    /**
     * A non-empty token means a firmware transfer is in progress. While it is, LED changes and a
     * second start are refused.
     */
    private String firmwareToken = "";
    private int firmwareOffset;
    private int firmwareSize;

    /**
     * A chat_delivery event scheduled for the due elapsed time. When extra is present, tick copies
     * it into the payload before adding the client id and status.
     */
    private static final class PendingDelivery {
        final long due;
        final String clientId, source, status;
        final JSONObject extra;
        PendingDelivery(long due, String clientId, String source, String status) {
            this(due, clientId, source, status, null);
        }
        PendingDelivery(long due, String clientId, String source, String status, JSONObject extra) {
            this.due = due;
            this.clientId = clientId;
            this.source = source;
            this.status = status;
            this.extra = extra;
        }
    }

    /**
     * elapsed is the monotonic clock used for every deadline and lease. wallTime supplies
     * radio_unix_time and the timestamps of new statuses.
     */
    interface Clock {
        long elapsed();
        long wallTime();
    }

    /**
     * startedAt is the base for uptime, the first chat deadlines and the motion warm-up. Position
     * and heartbeat become due immediately, and the sensor's motion trigger 20 s later.
     */
    DemoReceiver(SharedPreferences prefs, Clock clock) {
        this.prefs = prefs;
        this.clock = clock;
        startedAt = clock.elapsed();
        resetWifi();
        nextPosition = nextHeartbeat = startedAt;
        nextMotion = startedAt + 20_000L;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < TRACKERS.length; i++) {
            nextChat[i] = startedAt + CHAT_INTERVAL_MS;
            String key = "peer_status_" + TRACKERS[i];
            // A stored status is reused only if it decodes and its text still matches STATUSES.
            // Otherwise a new one gets a random id and wall time minus 1 ms, kept at 1 or more.
            // Either way the result is written back, so every tracker key is present after
            // construction.
            ParticipantStatus stored = ParticipantStatus.decode(prefs.getString(key, ""));
            trackerStatuses[i] = stored == null || !STATUSES[i].equals(stored.text)
                    ? new ParticipantStatus(java.util.UUID.randomUUID().toString(),
                    Math.max(1, clock.wallTime() - 1), STATUSES[i]).encode()
                    : stored.encode();
            editor.putString(key, trackerStatuses[i]);
        }
        editor.apply();
        try {
            // Loads the saved config or the default, then forces device_type and fills in missing
            // keys. Saved configs that lack newer fields therefore get their defaults, and a
            // frequency that fails RadioFrequency.valid is reset.
            config = new JSONObject(prefs.getString("config", defaultConfig().toString()));
            config.put("device_type", "tracker");
            if (!config.has("radio_lbt")) config.put("radio_lbt", false);
            if (!config.has("hide_coordinates")) config.put("hide_coordinates", false);
            if (!config.has("motion_mode")) config.put("motion_mode", false);
            if (!config.has("led_indication")) config.put("led_indication", true);
            if (!config.has("wifi_idle_timeout_min")) config.put("wifi_idle_timeout_min", 5);
            if (!RadioFrequency.valid(config.optLong("radio_frequency_hz")))
                config.put("radio_frequency_hz", 869125000);
            if (!config.has("radio_power_dbm"))
                config.put("radio_power_dbm", 22);
            // Own-status events are due at once when motion mode is on. Own motion triggers wait
            // for the warm-up.
            nextOwnStatus = startedAt;
            nextOwnMotion = startedAt + MOTION_WARMUP_MS;
        } catch (Exception error) {
            // Any JSON failure while loading the config makes construction fail, so no instance
            // exists with a partial config.
            throw new IllegalStateException("Invalid demo configuration", error);
        }
    }

    /**
     * Restores the startup Wi-Fi state: switched on, not manual, and idle from now.
     */
    private void resetWifi() {
        wifiEnabled = true;
        hadWifiClient = false;
        wifiManual = false;
        wifiIdleSince = clock.elapsed();
    }

    /**
     * Runs only when a request arrives, so switch-off is noticed lazily. While a Wi-Fi session is
     * live the idle start moves forward, and it moves once more on the first tick after the
     * session ends. Example with a 5 minute timeout: the last tick with a client is at 100 s and
     * the next tick, at 110 s, sees none. The idle start becomes 110 s, and the first tick at or
     * after 410 s switches Wi-Fi off. A timeout of 0 turns the switch-off off.
     */
    private void tickWifi() {
        boolean wifiClient = "wifi".equals(sessionBinding) && !sessionToken.isEmpty()
                && clock.elapsed() < sessionExpires;
        if (wifiClient || hadWifiClient) wifiIdleSince = clock.elapsed();
        hadWifiClient = wifiClient;
        int timeout = config.optInt("wifi_idle_timeout_min", 5);
        // Wi-Fi switches itself off after the idle timeout unless it was started manually.
        if (!wifiManual && !wifiClient && timeout > 0
                && clock.elapsed() - wifiIdleSince >= timeout * 60_000L)
            wifiEnabled = false;
    }

    /**
     * Runs tickWifi first so the flags it reports are current. wifi_manual is reported only while
     * Wi-Fi is on.
     */
    private JSONObject wifiState(JSONObject state) throws Exception {
        tickWifi();
        return state.put("wifi_enabled", wifiEnabled).put("wifi_manual", wifiEnabled && wifiManual)
                .put("wifi_stop_pending", false);
    }

    /**
     * Wi-Fi requests go straight to the handler. BLE requests get a fresh request id and are sent
     * through framing in both directions. Example: after id 4294967295 the next id wraps to 1.
     */
    synchronized ReceiverClient.Response transportRequest(JSONObject request, boolean ble) throws Exception {
        if (!ble) return authenticatedRequest(request, "wifi");
        // Request ids stay within the unsigned 32-bit range and never become zero.
        long requestId = transportRequestId + 1;
        if (requestId > 4294967295L) requestId = 1;
        transportRequestId = requestId;
        // The request is serialized, framed and reassembled with a 12288-byte limit, then handled
        // under the ble binding. The reply is wrapped as code plus body, framed with a 65536-byte
        // limit and parsed back, so the caller sees exactly what survived framing.
        ReceiverClient.Response response = authenticatedRequest(new JSONObject(BleFraming.utf8(
                roundTrip(request.toString(), requestId, 12288))), "ble");
        JSONObject envelope = new JSONObject().put("code", response.code).put("body", response.json());
        JSONObject reply = new JSONObject(BleFraming.utf8(roundTrip(envelope.toString(), requestId, 65536)));
        return response(reply.getInt("code"), reply.getJSONObject("body"));
    }

    // Passes the text through BLE framing and reassembly as the real link would.
    private byte[] roundTrip(String text, long requestId, int limit) throws Exception {
        BleFraming.Assembler assembler = new BleFraming.Assembler(requestId, limit, clock.elapsed() + 30_000L);
        byte[] assembled = null;
        for (byte[] frame : BleFraming.encode(requestId, text.getBytes(StandardCharsets.UTF_8), 247, limit))
            assembled = assembler.accept(frame, clock.elapsed());
        return assembled;
    }

    /**
     * Clears the session identity but not sessionExpires or installationId. The phone profile
     * therefore survives a disconnect.
     */
    synchronized void disconnectSession() {
        sessionBinding = "";
        sessionApp = "";
        sessionClient = "";
        sessionToken = "";
    }

    /**
     * Checks run in this order: Wi-Fi availability, lease expiry, session open, authentication,
     * then per-path rules. Only after all of them is the request passed to the firmware or general
     * handler.
     */
    private ReceiverClient.Response authenticatedRequest(JSONObject request, String binding) throws Exception {
        String method = request.getString("method");
        String path = request.getString("path");
        JSONObject body = request.optJSONObject("body");
        tickWifi();
        // This applies only to Wi-Fi requests. BLE keeps working, which is how POST
        // /api/wifi/start can switch Wi-Fi back on.
        if ("wifi".equals(binding) && !wifiEnabled)
            return error(503, "Wi-Fi приёмника выключен. Подключитесь по Bluetooth");
        // An expired lease ends the session before anything else, so a request with the old token
        // gets 401.
        if (clock.elapsed() >= sessionExpires) disconnectSession();
        if ("POST".equals(method) && "/api/session/open".equals(path)) {
            // client_id must be 1 to 64 printable non-space ASCII characters, client_secret must
            // be 64 lowercase hex digits, the installation id must pass
            // OnlineChatProtocol.installation, and client_kind must be android or web.
            if (body == null || !body.optString("client_id").matches("[!-~]{1,64}")
                    || !body.optString("client_secret").matches("[a-f0-9]{64}")
                    || !OnlineChatProtocol.installation(body.optString("installation_id"))
                    || !("android".equals(body.optString("client_kind"))
                    || "web".equals(body.optString("client_kind"))))
                return error(422, "invalid_client_identity");
            String clientId = body.getString("client_id");
            String app = body.getString("installation_id");
            // Only one session at a time. Another client, or the same client over the other
            // binding, gets 409. The same client on the same binding replaces its own token.
            if (!sessionToken.isEmpty() && (!sessionClient.equals(clientId) || !sessionBinding.equals(binding)))
                return error(409, "device_busy");
            // Only a hash of the secret, bound to the installation, is stored.
            String secretHash = identityHash(body.getString("client_secret") + ":" + app);
            String storedSecret = prefs.getString("client_secret_" + clientId, "");
            String storedOwner = prefs.getString("app_owner_" + app, "");
            // && binds tighter than ||: the request is refused if a stored hash differs or if the
            // installation is already owned by another client. The first successful open stores
            // both with a synchronous commit.
            if (!storedSecret.isEmpty() && !storedSecret.equals(secretHash)
                    || !storedOwner.isEmpty() && !storedOwner.equals(clientId))
                return error(403, "client_identity_conflict");
            prefs.edit().putString("client_secret_" + clientId, secretHash)
                    .putString("app_owner_" + app, clientId).commit();
            // Opening from a different installation clears the previous phone profile.
            if (!installationId.equals(app)) {
                greeting = "";
                ownStatus = "";
                ownInstallations.clear();
            }
            // A fresh session, rather than a replaced token, makes positions and heartbeats due at
            // the next poll.
            if (sessionToken.isEmpty()) nextPosition = nextHeartbeat = clock.elapsed();
            sessionClient = clientId;
            sessionApp = app;
            sessionBinding = binding;
            installationId = app;
            sessionToken = UUID.randomUUID().toString();
            // The lease lasts 30 s and is renewed by successful authenticated requests, Wi-Fi
            // start and LED changes.
            sessionExpires = clock.elapsed() + 30_000L;
            return response(200, new JSONObject().put("session_token", sessionToken).put("client_id", clientId)
                    .put("installation_id", app).put("receiver_id", config.getString("device_id"))
                    .put("receiver_boot_id", bootId).put("max_clients", 1).put("max_ble_clients", 1)
                    .put("lease_ms", 30000));
        }
        // The token must match and the request must come over the binding the session was opened
        // on.
        boolean authenticated = !sessionToken.isEmpty()
                && sessionToken.equals(request.optString("session_token")) && sessionBinding.equals(binding);
        // Without a session, only config, heartbeat and status can be read. A request that carries
        // any session_token which fails authentication is refused even on those paths.
        boolean publicRead = "GET".equals(method) && ("/api/config".equals(path)
                || "/api/heartbeat".equals(path) || "/api/status".equals(path));
        if (!authenticated && (!publicRead || request.has("session_token")))
            return error(401, "session_required");
        if ("POST".equals(method) && "/api/session/close".equals(path)) {
            disconnectSession();
            return response(200, new JSONObject().put("ok", true));
        }
        // A session may only write the profile of the installation it was opened with.
        if ("PUT".equals(method) && "/api/phone-profile".equals(path)
                && (body == null || !sessionApp.equals(body.optString("installation_id"))))
            return error(403, "installation_mismatch");
        // Manual start keeps Wi-Fi on whatever the idle timeout and restarts the idle clock.
        if ("POST".equals(method) && "/api/wifi/start".equals(path)) {
            sessionExpires = clock.elapsed() + 30_000L;
            wifiManual = true;
            wifiEnabled = true;
            wifiIdleSince = clock.elapsed();
            return response(200, wifiState(new JSONObject().put("ok", true)));
        }
        // Stopping over Wi-Fi also ends the session, since that link is gone. Over BLE the session
        // stays.
        if ("POST".equals(method) && "/api/wifi/stop".equals(path)) {
            wifiEnabled = false;
            if ("wifi".equals(binding)) disconnectSession();
            return response(200, wifiState(new JSONObject().put("ok", true)));
        }
        // Refused while firmware is transferring. device_id must match the current config so a
        // change of device is caught, and led_blink must be a real JSON boolean.
        if ("PUT".equals(method) && "/api/led".equals(path)) {
            if (!firmwareToken.isEmpty()) return error(409, "firmware_busy");
            if (body == null || !config.optString("device_id").equals(body.optString("device_id")))
                return error(409, "device_changed");
            if (!(body.opt("led_blink") instanceof Boolean)) return error(422, "led_blink must be boolean");
            ledBlink = body.getBoolean("led_blink");
            sessionExpires = clock.elapsed() + 30_000L;
            return response(200, new JSONObject().put("ok", true)
                    .put("device_id", config.getString("device_id")).put("led_blink", ledBlink));
        }
        // /api/status is answered as /api/heartbeat.
        ReceiverClient.Response response = path.startsWith("/api/firmware/")
                ? firmwareRequest(method, path, body)
                : request(method, "/api/status".equals(path) ? "/api/heartbeat" : path, body);
        // Only authenticated successful requests extend the lease. Public reads do not.
        if (authenticated && response.successful()) sessionExpires = clock.elapsed() + 30_000L;
        return response;
    }

    /**
     * Returns SHA-256 of the UTF-8 value as 64 lowercase hex characters.
     */
    private static String identityHash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * The transfer runs start, then zero or more chunks, then finish or abort. Status is answered
     * for GET, and every other step needs POST with a body.
     */
    private ReceiverClient.Response firmwareRequest(String method, String path, JSONObject body) throws Exception {
        if ("GET".equals(method) && "/api/firmware/status".equals(path))
            return response(200, new JSONObject().put("active", !firmwareToken.isEmpty())
                    .put("offset", firmwareOffset));
        if (!"POST".equals(method) || body == null) return error(422, "invalid_firmware_request");
        // Start needs no transfer in progress, the current device_id and config_revision,
        // simulated set to true and a positive size. The token is a random UUID without hyphens,
        // 32 hex characters.
        if ("/api/firmware/start".equals(path)) {
            if (!firmwareToken.isEmpty()) return error(409, "firmware_busy");
            if (!config.optString("device_id").equals(body.optString("device_id"))
                    || config.optLong("config_revision") != body.optLong("config_revision"))
                return error(409, "config_changed");
            if (!body.optBoolean("simulated") || body.optInt("size") <= 0)
                return error(422, "demo_image_required");
            firmwareToken = UUID.randomUUID().toString().replace("-", "");
            firmwareOffset = 0;
            firmwareSize = body.getInt("size");
            return response(200, new JSONObject().put("token", firmwareToken).put("chunk_size", 2048));
        }
        // Every step after start must present the token of the current transfer.
        if (firmwareToken.isEmpty() || !firmwareToken.equals(body.optString("token")))
            return error(409, "firmware_token_invalid");
        if ("/api/firmware/chunk".equals(path)) {
            byte[] chunk;
            try {
                // Data that fails to decode as base64, or that is missing, is answered with
                // invalid_chunk.
                ByteString decoded = ByteString.decodeBase64(body.getString("data"));
                if (decoded == null) return error(422, "invalid_chunk");
                chunk = decoded.toByteArray();
            } catch (Exception error) { return error(422, "invalid_chunk"); }
            int offset = body.optInt("offset", -1);
            // Chunks must arrive in order at the exact current offset, be 1 to 2048 bytes, and not
            // go past the declared size. Example for size 5000: chunks of 2048, 2048 and 904 move
            // the offset to 2048, 4096 and 5000, while a 1000-byte third chunk would be refused.
            if (offset != firmwareOffset || chunk.length == 0 || chunk.length > 2048
                    || firmwareOffset + chunk.length > firmwareSize)
                return error(409, "firmware_offset_invalid");
            firmwareOffset += chunk.length;
            return response(200, new JSONObject().put("offset", firmwareOffset));
        }
        // Clears only the token. Offset and size stay until the next start resets them.
        if ("/api/firmware/abort".equals(path)) {
            firmwareToken = "";
            return response(200, new JSONObject().put("ok", true));
        }
        // Needs every declared byte. Stores firmware code 108, which configForUi reports, then
        // simulates a reboot that clears the session, profile, Wi-Fi state and LED. Config,
        // events, pending deliveries and deadlines are left as they are.
        if ("/api/firmware/finish".equals(path)) {
            if (firmwareOffset != firmwareSize) return error(409, "firmware_incomplete");
            prefs.edit().putInt("firmware_code", 108).apply();
            firmwareToken = "";
            bootId = newBootId();
            startedAt = clock.elapsed();
            greeting = "";
            ownStatus = "";
            installationId = "";
            ownInstallations.clear();
            disconnectSession();
            resetWifi();
            ledBlink = false;
            return response(200, new JSONObject().put("ok", true).put("reboot_required", true));
        }
        return error(404, "not_found");
    }

    /**
     * Derives a stable 64-hex-character id from the device id. It serves as the simulated app
     * installation id of each tracker.
     */
    static String appId(String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("vzagone-demo-app:" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The first eight characters of a random UUID are hex digits, so the boot id is eight
     * uppercase hex characters.
     */
    private static String newBootId() {
        return java.util.UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
    }

    private static boolean isTracker(String id) {
        for (String tracker : TRACKERS) if (tracker.equals(id)) return true;
        return false;
    }

    /**
     * A device is renamed and recoloured only when its row exists and its stored display_name
     * still equals its device id. Names already changed are left alone. Colours are opaque ARGB.
     */
    static void applyDeviceNames(TrackerDatabase db) {
        String[] ids = {FIRST_TRACKER, SECOND_TRACKER, THIRD_TRACKER, MOTION_SENSOR};
        String[] names = {"Загонщик 1", "Загонщик 2", "Загонщик 3", "Северная просека"};
        int[] colors = {0xffd32f2f, 0xff2563eb, 0xff7c3aed, 0xff168b94};
        for (int i = 0; i < ids.length; i++) try (Cursor cursor = db.getReadableDatabase()
                .rawQuery("select display_name from devices where device_id=?", new String[]{ids[i]})) {
            if (cursor.moveToFirst() && ids[i].equals(cursor.getString(0)))
                db.updateDevicePresentation(ids[i], names[i], colors[i], true);
        }
    }

    /**
     * Runs the saved-track visibility migration once. The flag is set only after the migration
     * returns.
     */
    static void hideLegacyDemoTrails(Context context, TrackerDatabase db) {
        SharedPreferences demoPrefs = context.getSharedPreferences("demo_receiver", Context.MODE_PRIVATE);
        if (demoPrefs.getBoolean("nearby_routes", false)) return;
        db.migrateSavedTrackVisibility(context.getSharedPreferences("iryum", Context.MODE_PRIVATE));
        demoPrefs.edit().putBoolean("nearby_routes", true).apply();
    }

    /**
     * Initial configuration used when nothing is saved. The constructor also uses it as the source
     * of missing keys.
     */
    private static JSONObject defaultConfig() throws Exception {
        return new JSONObject()
                .put("schema_version", 2).put("config_revision", 1)
                .put("device_id", "VZ-DEMO").put("device_type", "tracker")
                .put("coordinate_interval_sec", 10).put("heartbeat_interval_sec", 60)
                .put("radio_repeats", 3).put("radio_lbt", false)
                .put("tx_code", "DEMO").put("rx_codes", new JSONArray())
                .put("hide_coordinates", false).put("motion_mode", false)
                .put("led_indication", true).put("wifi_idle_timeout_min", 5)
                .put("radio_frequency_hz", 869125000)
                .put("radio_power_dbm", 22)
                .put("radio_functions", new JSONObject()
                .put("transmitter", true).put("receiver", true).put("repeater", true));
    }

    /**
     * Lazily creates the single instance from the application context's preferences, with elapsed
     * realtime and wall-clock time as its clocks.
     */
    static synchronized DemoReceiver get(Context context) {
        if (instance == null) {
            instance = new DemoReceiver(context.getApplicationContext()
                    .getSharedPreferences("demo_receiver", Context.MODE_PRIVATE), new Clock() {
                public long elapsed() { return SystemClock.elapsedRealtime(); }
                public long wallTime() { return System.currentTimeMillis(); }
            });
        }
        return instance;
    }

    /**
     * A time of 0 or less is replaced by the current wall time. The elapsed realtime is always the
     * moment of the call.
     */
    static Location forestPhoneLocation(long time) {
        Location location = new Location("demo-forest");
        location.setLatitude(LAT); location.setLongitude(LON); location.setAltitude(150);
        location.setAccuracy(8f);
        location.setTime(time > 0 ? time : System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Only the first valid call takes effect. Latitudes of 89 or more in absolute value and
     * non-finite input are ignored. Positions and heartbeats become due at once, and the sensor's
     * motion trigger 20 s after anchoring.
     */
    synchronized void anchorAt(double latitude, double longitude) {
        if (anchored || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) >= 89 || Math.abs(longitude) > 180) return;
        anchorLat = latitude; anchorLon = longitude; anchored = true;
        anchoredAt = clock.elapsed(); nextHeartbeat = nextPosition = anchoredAt;
        nextMotion = anchoredAt + 20_000L;
    }

    /**
     * Handles the unauthenticated-level API after authenticatedRequest has checked access. Unknown
     * method and path pairs get 404 with an empty body.
     */
    synchronized ReceiverClient.Response request(String method, String path, JSONObject body) throws Exception {
        // local_fix is null when hide_coordinates is on. Wi-Fi and motion fields are added by the
        // helper wrappers.
        if ("GET".equals(method) && "/api/heartbeat".equals(path))
            return response(200, motionState(wifiState(new JSONObject().put("api_version", 2)
                    .put("ble_api", true).put("local_session", true).put("ble_protocol", 1)
                    .put("max_clients", 1).put("max_ble_clients", 1)
                    .put("receiver_id", config.getString("device_id")).put("boot_id", bootId)
                    .put("phone_profile_ram", true)
                    .put("receiver_uptime_ms", clock.elapsed() - startedAt)
                    .put("init_errors", new JSONArray())
                    .put("local_fix", config.optBoolean("hide_coordinates") ? JSONObject.NULL
                            : new JSONObject().put("lat", LAT).put("lon", LON).put("age_ms", 0))
                    .put("chat", chatAvailability()))));
        // tick runs first so events that are due are included. The limit is read after the first
        // '=' and clamped to 1 to 128: limit=500 gives 128 and limit=0 gives 1. Events are copied
        // and stay queued until acknowledged.
        if ("GET".equals(method) && path.startsWith("/api/events?")) {
            tick();
            int limit = Math.max(1, Math.min(128,
                    Integer.parseInt(path.substring(path.indexOf('=') + 1))));
            JSONArray array = new JSONArray();
            for (JSONObject event : events.values()) {
                if (array.length() >= limit) break;
                array.put(new JSONObject(event.toString()));
            }
            return response(200, motionState(new JSONObject()
                    .put("receiver_id", config.getString("device_id")).put("receiver_boot_id", bootId)
                    .put("receiver_uptime_ms", clock.elapsed() - startedAt)
                    .put("events", array).put("remaining", Math.max(0, events.size() - array.length()))
                    .put("overflow", droppedEvents > 0).put("dropped", droppedEvents)
                    .put("chat", chatAvailability())));
        }
        // Removes the acknowledged ids. Ids no longer in the queue are ignored.
        if ("POST".equals(method) && "/api/events/ack".equals(path)) {
            JSONArray ids = body.optJSONArray("event_ids");
            if (ids != null) for (int i = 0; i < ids.length(); i++) events.remove(ids.optString(i));
            return response(200, new JSONObject().put("ok", true));
        }
        if ("GET".equals(method) && "/api/config".equals(path)) return response(200, configForUi());
        if ("PUT".equals(method) && "/api/config".equals(path)) return saveConfig(body);
        // Every field is checked before any state changes, so a refused profile leaves the
        // previous one in place.
        if ("PUT".equals(method) && "/api/phone-profile".equals(path)) {
            if (!config.getString("device_id").equals(body.optString("device_id")))
                return error(409, "Устройство изменилось");
            String wire = body.optString("status_wire");
            ParticipantStatus status = ParticipantStatus.decode(wire);
            // An empty status_wire is allowed and clears the status. A non-empty one must decode.
            if (body.optInt("schema_version") != 1 || body.optString("profile_owner").isEmpty()
                    || body.optString("profile_revision").isEmpty() || !(body.opt("status_wire") instanceof String)
                    || !(body.opt("greeting_text") instanceof String) || (!wire.isEmpty() && status == null))
                return error(422, "Неверный профиль");
            String newGreeting;
            try { newGreeting = TrackerDatabase.normalizeGreeting(body.getString("greeting_text")); }
            catch (IllegalArgumentException error) { return error(422, error.getMessage()); }
            // installation_id is optional, but if present it must be valid. When it is absent,
            // optString yields an empty string and the installation is cleared.
            if (body.has("installation_id")
                    && !OnlineChatProtocol.installation(body.optString("installation_id")))
                return error(422, "invalid_installation_id");
            // Up to 128 own installation ids. Any invalid entry refuses the whole profile.
            JSONArray ownRaw = body.optJSONArray("own_installation_ids");
            if (body.has("own_installation_ids") && (ownRaw == null || ownRaw.length() > 128))
                return error(422, "invalid_own_installation_ids");
            Set<String> owns = new HashSet<>();
            if (ownRaw != null) for (int i = 0; i < ownRaw.length(); i++) {
                String value = ownRaw.optString(i);
                if (!OnlineChatProtocol.installation(value) || value.matches("0{64}"))
                    return error(422, "invalid_own_installation_ids");
                owns.add(value);
            }
            if (!body.optString("account_participant_id").isEmpty()
                    && !OnlineChatProtocol.installation(body.optString("account_participant_id")))
                return error(422, "invalid_participant_id");
            // The profile is applied only after every check has passed.
            ownInstallations.clear(); ownInstallations.addAll(owns);
            installationId = body.optString("installation_id");
            ownStatus = status == null ? "" : status.encode();
            greeting = newGreeting;
            return response(200, new JSONObject().put("ok", true).put("storage", "ram")
                    .put("device_id", config.getString("device_id")).put("boot_id", bootId)
                    .put("profile_revision", body.getString("profile_revision")));
        }
        if ("POST".equals(method) && "/api/messages".equals(path)) return sendMessage(body);
        return response(404, new JSONObject());
    }

    /**
     * Catches up on whatever is due at this poll. Each deadline is reset from now rather than from
     * its old value, so a late poll produces at most one of each periodic event and no backlog.
     */
    private void tick() throws Exception {
        long now = clock.elapsed();
        // In motion mode the receiver emits its own status every heartbeat interval and a motion
        // trigger every coordinate interval.
        if (config.optBoolean("motion_mode")) {
            if (now >= nextOwnStatus) {
                nextOwnStatus = now + config.getLong("heartbeat_interval_sec") * 1000L;
                emit("motion_status", config.getString("device_id"), ownMotionPayload());
            }
            if (now >= nextOwnMotion) {
                nextOwnMotion = now + config.getLong("coordinate_interval_sec") * 1000L;
                ownMotionCount++;
                emit("motion_trigger", config.getString("device_id"), ownMotionPayload());
            }
        }
        // Tracker, sensor and chat traffic is generated only when reception is on and the rx code
        // list accepts the demo group.
        boolean active = config.getJSONObject("radio_functions").optBoolean("receiver")
                && acceptsGroup();
        // The deadline moves even when inactive or not anchored, so missed positions are not
        // replayed later.
        if (now >= nextPosition) {
            nextPosition = now + config.getInt("coordinate_interval_sec") * 1000L;
            if (active && anchored) {
                // The first batch sends 8 preview waypoints per route, 16 location events, before
                // the first live point.
                if (initialPositions) {
                    // Emit the first waypoints of each route as a preview before the first live point.
                    for (int route = 0; route < ROUTES.length; route++) {
                        double distance = 0;
                        for (int step = 0; step < PREVIEW_WAYPOINTS; step++) {
                            if (step > 0) distance += segmentLength(ROUTES[route], step);
                            positionAtDistance(route, distance);
                        }
                    }
                    initialPositions = false;
                }
                // Example: 100 s after anchoring each route is 100 × 0.2778 ≈ 27.8 m past its last
                // preview point.
                position(0, now - anchoredAt);
                position(1, now - anchoredAt);
            }
        }
        if (now >= nextHeartbeat) {
            nextHeartbeat = now + config.getInt("heartbeat_interval_sec") * 1000L;
            if (active) {
                // Battery voltages are 7.88, 7.72 and 7.56 V. Installation fields appear only
                // while a phone profile is set, and the third tracker reports no fix.
                for (int i = 0; i < TRACKERS.length; i++) {
                    JSONObject heartbeat = new JSONObject()
                            .put("device_type", "tracker").put("phone_connected", true)
                            .put("capability_flags", 493).put("radio_functions", 7)
                            .put("battery_v", 7.88 - i * 0.16);
                    if (!installationId.isEmpty()) heartbeat.put("installation_id",
                            appId(TRACKERS[i])).put("app_transport_version", 1)
                            .put("capability_flags", 1005);
                    if (THIRD_TRACKER.equals(TRACKERS[i]))
                        heartbeat.put("position_present", false).put("fix_fresh", false)
                                .put("satellites", 0);
                    emit("heartbeat", TRACKERS[i], heartbeat);
                    statusSnapshot(TRACKERS[i], trackerStatuses[i]);
                }
                emit("motion_status", MOTION_SENSOR, sensorPosition());
                // The phone's own status is rebroadcast with each heartbeat round if transmission
                // is on and it decodes.
                if (config.getJSONObject("radio_functions").optBoolean("transmitter")
                        && ParticipantStatus.decode(ownStatus) != null)
                    emit("chat_message", config.getString("device_id"), new JSONObject()
                            .put("destination_kind", "broadcast").put("destination_id", "")
                            .put("message_id", bootId + "-status-" + sequence)
                            .put("text", ownStatus).put("status_snapshot", true));
            }
        }
        // The sensor triggers every 45 s once the first deadline after anchoring has passed.
        if (now >= nextMotion) {
            nextMotion = now + 45_000L;
            if (active && anchored) emit("motion_trigger", MOTION_SENSOR, sensorPosition());
        }
        for (int i = 0; i < TRACKERS.length; i++) {
            if (now < nextChat[i]) continue;
            nextChat[i] = now + CHAT_INTERVAL_MS;
            if (!active) continue;
            String source = TRACKERS[i];
            String[][] scenarios = {
                    {"Иду вдоль просеки. Связь устойчивая.",
                            "Подошёл к развилке, продолжаю маршрут.",
                            "На месте. Координаты передаю."},
                    {"Проверяю северную сторону. Всё спокойно.",
                            "Прохожу край леса, связь есть.",
                            "Двигаюсь к точке встречи."},
                    {"Я на связи, пока без координат.",
                            "GPS ещё ищет спутники. Сообщения получаю.",
                            "Остаюсь на месте, жду координаты."}};
            // Ordinal 1, 3, 5… go to broadcast; 0, 2, 4… go to the phone app if a profile is set,
            // otherwise to this device. The text cycles through three lines: ordinal 3 is sent as
            // a broadcast with the first line.
            String[] messages = scenarios[i];
            int ordinal = messageNumber[i]++;
            String text = messages[ordinal % messages.length];
            // remove consumes the stored text, so only the next line after a sent message gets the
            // prefix.
            if (lastMessage.remove(source) != null) text = "Сообщение принято. " + text;
            boolean broadcast = ordinal % 2 != 0;
            boolean appChat = ordinal % 2 == 0 && !installationId.isEmpty();
            JSONObject message = new JSONObject()
                    .put("destination_kind", broadcast ? "broadcast" : appChat ? "app" : "device")
                    .put("destination_id", broadcast ? "" : appChat ? installationId
                            : config.getString("device_id"))
                    .put("message_id", bootId + "-chat-" + i + "-" + ordinal).put("text", text);
            if (appChat) message.put("source_installation_id", appId(source))
                    .put("destination_installation_id", installationId)
                    .put("client_message_id", java.util.UUID.randomUUID().toString())
                    .put("transport_device_id", source).put("app_transport_version", 1);
            emit("chat_message", source, message);
        }
        // Each delivery is emitted once its due time has passed, then dropped from the list.
        Iterator<PendingDelivery> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingDelivery item = iterator.next();
            if (now < item.due) continue;
            JSONObject delivery = item.extra == null ? new JSONObject()
                    : new JSONObject(item.extra.toString());
            emit("chat_delivery", item.source,
                    delivery.put("client_message_id", item.clientId)
                    .put("status", item.status));
            iterator.remove();
        }
    }

    /**
     * Negative elapsed time counts as 0, so positions never go back before the last preview point.
     */
    private void position(int route, long elapsed) throws Exception {
        // Live positions continue from the end of the preview waypoints.
        double traveled = 0;
        for (int i = 1; i < PREVIEW_WAYPOINTS; i++) traveled += segmentLength(ROUTES[route], i);
        positionAtDistance(route, traveled + Math.max(0, elapsed) / 1000d * WALKING_SPEED_MPS);
    }

    /**
     * An empty status sends nothing. The message id embeds sequence before emit increments it, so
     * it matches the previous event's number.
     */
    private void statusSnapshot(String source, String wire) throws Exception {
        if (wire.isEmpty()) return;
        emit("chat_message", source, new JSONObject().put("destination_kind", "broadcast")
                .put("destination_id", "").put("message_id", bootId + "-status-" + sequence)
                .put("text", wire).put("status_snapshot", true));
    }

    /**
     * Straight-line distance in metres from waypoint next-1 to waypoint next.
     */
    private static double segmentLength(double[][] route, int next) {
        return Math.hypot(route[next][0] - route[next - 1][0], route[next][1] - route[next - 1][1]);
    }

    /**
     * Walks the route forwards, then backwards, repeating. Example with a 1000 m route: total 2000
     * m, so 2300 m is 300 m out, and 1400 m is on the way back at 600 m from the start, with the
     * course turned 180°. The segment search stops at the last segment, and the fraction is capped
     * at 1.
     */
    private void positionAtDistance(int route, double distance)
            throws Exception {
        double[][] waypoints = ROUTES[route];
        double forward = 0;
        for (int i = 1; i < waypoints.length; i++) forward += segmentLength(waypoints, i);
        double total = forward * 2;
        distance %= total;
        boolean returning = distance >= forward;
        if (returning) distance = total - distance;
        int segment = 1;
        while (segment < waypoints.length - 1 && distance > segmentLength(waypoints, segment))
            distance -= segmentLength(waypoints, segment++);
        double traveledLength = Math.min(1, distance / segmentLength(waypoints, segment));
        double x = waypoints[segment - 1][0]
                + (waypoints[segment][0] - waypoints[segment - 1][0]) * traveledLength;
        double y = waypoints[segment - 1][1]
                + (waypoints[segment][1] - waypoints[segment - 1][1]) * traveledLength;
        // atan2(east, north) gives a compass bearing clockwise from north. A segment heading due
        // east gives 90°.
        double bearing = (Math.toDegrees(Math.atan2(
                waypoints[segment][0] - waypoints[segment - 1][0],
                waypoints[segment][1] - waypoints[segment - 1][1])) + 360) % 360;
        // The route is shifted 650 m north and 150 m east of the anchor. Metres are converted at
        // 111320 m per degree of latitude, scaled by cos(latitude) for longitude.
        emit("location", route == 0 ? FIRST_TRACKER : SECOND_TRACKER, new JSONObject()
                .put("position_present", true).put("fix_fresh", true)
                .put("lat", anchorLat + (650 + y) / 111_320d)
                .put("lon", anchorLon + (150 + x) / (111_320d * Math.cos(
                        Math.toRadians(anchorLat))))
                .put("alt_m", 110).put("speed_mps", WALKING_SPEED_MPS)
                .put("course_deg", returning ? (bearing + 180) % 360 : bearing)
                .put("satellites", 12).put("battery_v", route == 0 ? 7.88 : 7.72)
                .put("device_type", "tracker"));
    }

    /**
     * The sensor has a fix only once anchored. Its longitude is 180 m west of the anchor.
     */
    private JSONObject sensorPosition() throws Exception {
        JSONObject position = new JSONObject().put("position_present", anchored)
                .put("fix_fresh", anchored).put("device_type", "motion_sensor")
                .put("battery_v", 7.96);
        if (anchored) position.put("lat", anchorLat + 9.432267337405677E-3)
                .put("lon", anchorLon - 180d / (111_320d * Math.cos(
                        Math.toRadians(anchorLat))));
        return position;
    }

    /**
     * Warm-up is counted from startedAt. Example: 12.5 s after start, 47500 ms remain, shown as
     * (47500 + 999) / 1000 = 48 s.
     */
    private JSONObject motionState(JSONObject state) throws Exception {
        boolean enabled = config.optBoolean("motion_mode");
        long remaining = enabled
                ? Math.max(0, startedAt + MOTION_WARMUP_MS - clock.elapsed()) : 0;
        return state.put("motion_mode", enabled)
                .put("operating_mode", enabled ? "motion_sensor" : "tracker")
                .put("motion_armed", enabled && remaining == 0)
                .put("motion_warmup_remaining_sec", (remaining + 999) / 1000)
                .put("motion_input_active", enabled)
                .put("led_indication", config.optBoolean("led_indication", true))
                .put("led_blink", ledBlink)
                .put("motion_events", ownMotionCount)
                .put("wifi_idle_timeout_min", config.optInt("wifi_idle_timeout_min"));
    }

    /**
     * Reports the anchor itself as the position, but only when anchored and coordinates are not
     * hidden.
     */
    private JSONObject ownMotionPayload() throws Exception {
        boolean hasFix = anchored && !config.optBoolean("hide_coordinates");
        JSONObject payload = new JSONObject().put("device_type", "motion_sensor")
                .put("position_present", hasFix).put("fix_fresh", hasFix).put("battery_v", 7.88);
        if (hasFix) payload.put("lat", anchorLat).put("lon", anchorLon).put("satellites", 12);
        return payload;
    }

    /**
     * Sets the sequence, builds the event id, adds RX diagnostics for participant frames and
     * stores the event. Heartbeat and location events from trackers update peerSeen.
     */
    private void emit(String type, String source, JSONObject payload) throws Exception {
        boolean livePeer = ("heartbeat".equals(type) || "location".equals(type)) && isTracker(source);
        Long previous = livePeer ? peerSeen.put(source, clock.elapsed()) : null;
        // A tracker counts as rediscovered on its first frame or after a gap longer than max(60 s,
        // interval × 2 s + 10 s). A 60 s interval gives 130 s, and a 15 s interval gives 60 s.
        boolean rediscovered = livePeer && (previous == null || clock.elapsed() - previous
                > Math.max(60_000L, config.getLong("heartbeat_interval_sec") * 2_000L + 10_000L));
        // The payload passed in is changed in place.
        payload.put("heartbeat_interval_sec", config.getInt("heartbeat_interval_sec"));
        sequence++;
        // Example with boot id AB12CD34 at sequence 26: a motion trigger from the sensor gets
        // MOTION-SENSOR-01-AB12CD34-0000001A, and other events get AB12CD34-26.
        String eventId = "motion_trigger".equals(type)
                ? "MOTION-" + source + "-" + bootId + "-"
                + String.format(Locale.ROOT, "%08X", sequence) : bootId + "-" + sequence;
        // Location events carry no radio time.
        long radioUnixTime = "location".equals(type) ? 0 : clock.wallTime() / 1000;
        JSONObject event = new JSONObject()
                .put("event_id", eventId)
                .put("type", type).put("source_id", source).put("source_boot_id", bootId)
                .put("sequence", sequence)
                .put("radio_unix_time", radioUnixTime)
                .put("received_receiver_boot_id", bootId)
                .put("received_uptime_ms", clock.elapsed() - startedAt).put("payload", payload);
        // Only participant frames expose RX diagnostics; chat delivery and outgoing
        // records get none.
        if ((isTracker(source) || MOTION_SENSOR.equals(source))
                && !("chat_delivery".equals(type) || "chat_outgoing".equals(type))) {
            double base = FIRST_TRACKER.equals(source) ? -68
                    : SECOND_TRACKER.equals(source) ? -87
                    : MOTION_SENSOR.equals(source) ? -108 : -74;
            // RSSI swings ±3 dB around a fixed base per source, with a period of about 126 s.
            // Example: base -87 and wave 2.4 gives round(-84.6) = -85.
            double wave = Math.sin((clock.elapsed() - startedAt) / 20_000d) * 3;
            event.put("hop_count", SECOND_TRACKER.equals(source) ? 1 : 0)
                    .put("radio", new JSONObject()
                    .put("rssi_dbm", Math.round(base + wave))
                    .put("receiver_boot_id", bootId)
                    .put("received_uptime_ms", clock.elapsed() - startedAt));
        }
        events.put(eventId, event);
        // Removes the oldest entries until at most 512 remain and counts each one.
        while (events.size() > 512) {
            events.remove(events.keySet().iterator().next());
            droppedEvents++;
        }
        // When a tracker reappears and a greeting is set, the greeting is sent to it and recorded
        // as outgoing. That event comes from this device, not a tracker, so it starts no further
        // rediscovery.
        if (rediscovered && !greeting.isEmpty()
                && config.getJSONObject("radio_functions").optBoolean("transmitter")) {
            String clientId = "greet-" + java.util.UUID.randomUUID();
            JSONObject greetingMessage = new JSONObject().put("client_message_id", clientId)
                    .put("destination_kind", "device").put("destination_id", source)
                    .put("text", greeting);
            ReceiverClient.Response greeted = sendMessage(greetingMessage);
            if (greeted.successful())
                emit("chat_outgoing", config.getString("device_id"),
                        greetingMessage.put("status", "queued")
                        .put("message_id", greeted.json().getString("message_id")));
        }
    }

    /**
     * Peers are listed only when reception is active. Trackers whose app id is in the phone's own
     * list are skipped, and the sensor is always listed as having no phone. A disabled transmitter
     * is given as the reason.
     */
    private JSONObject chatAvailability() throws Exception {
        JSONObject radio = config.getJSONObject("radio_functions");
        JSONArray peers = new JSONArray();
        boolean active = radio.optBoolean("receiver") && acceptsGroup();
        String reason = "";
        if (active) for (String tracker : TRACKERS) {
            if (ownInstallations.contains(appId(tracker))) continue;
            JSONObject peer = new JSONObject().put("device_id", tracker)
                    .put("reason", "").put("phone_connected", true);
            if (!installationId.isEmpty())
                peer.put("installation_id", appId(tracker)).put("app_transport_version", 1)
                        .put("max_app_payload_bytes", 4096)
                        .put("display_name", "Загонщик " + (Arrays.asList(TRACKERS).indexOf(tracker) + 1));
            peers.put(peer);
        }
        if (active) peers.put(new JSONObject().put("device_id", MOTION_SENSOR)
                .put("reason", "recipient_phone_offline").put("phone_connected", false));
        return new JSONObject().put("version", 1).put("app_transport_version", 1).put("max_app_payload_bytes", 4096)
                .put("installation_id", installationId).put("reason", radio.optBoolean("transmitter") ? reason : "radio_tx_disabled")
                .put("receiver_enabled", radio.optBoolean("receiver")).put("peers", peers);
    }

    /**
     * Refuses messages to the phone's own accounts. App or geodata messages go to sendStructured,
     * and plain ones need 1 to 512 UTF-8 bytes after trimming. A broadcast gets one sent delivery
     * after 1 s from the first tracker; a direct message gets sent after 1 s and delivered after
     * 2.5 s.
     */
    private ReceiverClient.Response sendMessage(JSONObject body) throws Exception {
        if (!config.getJSONObject("radio_functions").optBoolean("transmitter"))
            return error(409, "Передатчик выключен");
        String clientId = body.optString("client_message_id", "");
        String text = body.optString("text", "").trim();
        String kind = body.optString("destination_kind", ""), target = body.optString("destination_id", "");
        if (("app".equals(kind) && (installationId.equals(target) || ownInstallations.contains(target)))
                || ("device".equals(kind) && ownInstallations.contains(appId(target))))
            return error(409, "own_account");
        if ("app".equals(kind) || body.has("geodata"))
            return sendStructured(body, kind, target, clientId, text);
        if (clientId.isEmpty() || text.isEmpty() || text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 512) return error(422, "Недопустимое сообщение");
        if (!("broadcast".equals(kind) || ("device".equals(kind) && isTracker(target)))) return error(422, "Трекер не найден");
        if ("device".equals(kind) && !config.getJSONObject("radio_functions").optBoolean("receiver"))
            return error(409, "Для личных сообщений нужен приём");
        if ("device".equals(kind) && !acceptsGroup()) return error(409, "recipient_offline");
        // A repeated client message id returns the first message id without scheduling new
        // deliveries or recording text again.
        if (!acceptedMessages.containsKey(clientId)) {
            String messageId = java.util.UUID.randomUUID().toString();
            acceptedMessages.put(clientId, messageId);
            long now = clock.elapsed();
            pending.add(new PendingDelivery(now + 1_000, clientId, "broadcast".equals(kind) ? FIRST_TRACKER : target, "sent"));
            if ("device".equals(kind)) pending.add(new PendingDelivery(now + 2_500, clientId, target, "delivered"));
            if ("broadcast".equals(kind)) for (String tracker : TRACKERS) lastMessage.put(tracker, text);
            else lastMessage.put(target, text);
            while (acceptedMessages.size() > 256) acceptedMessages.remove(acceptedMessages.keySet().iterator().next());
        }
        return response(202, new JSONObject().put("status", "queued").put("message_id", acceptedMessages.get(clientId)));
    }

    /**
     * App messages go to a tracker's app id through that tracker, or to every peer as a broadcast.
     * They carry either text or geodata, never both.
     */
    private ReceiverClient.Response sendStructured(JSONObject body, String kind,
                                                   String target, String clientId,
                                                   String text) throws Exception {
        if (installationId.isEmpty()) return error(409, "app_identity_required");
        if (!"app".equals(kind) && !"broadcast".equals(kind))
            return error(422, "invalid_app_destination");
        boolean broadcast = "broadcast".equals(kind);
        String transportId = broadcast ? "" : body.optString("transport_device_id");
        // The transport device must be a known tracker whose derived app id equals the target.
        if (!broadcast && (!isTracker(transportId) || !appId(transportId).equals(target)))
            return error(409, "recipient_identity_mismatch");
        if (!broadcast && ( !config.getJSONObject("radio_functions").optBoolean("receiver")
                || !acceptsGroup())) return error(409, "recipient_offline");
        JSONObject geodata = body.optJSONObject("geodata");
        // Refused when the client id is empty or longer than 64, when geodata is sent together
        // with a text key, or when there is no geodata and the text is empty or over 512 bytes.
        if (clientId.isEmpty() || clientId.length() > 64 || geodata != null && body.has("text")
                || geodata == null && (text.isEmpty() || text.getBytes(
                java.nio.charset.StandardCharsets.UTF_8).length > 512))
            return error(422, "invalid_app_message_or_geodata");
        // geodata may only contain the six listed keys. geometry must pass GeoFormats and have
        // exactly two keys, color must be #RRGGBB, id must be non-empty, name must be present, and
        // type must match the type from OnlineChatProtocol.radioGeo. Any exception counts as
        // invalid.
        if (geodata != null) {
            Iterator<String> fields = geodata.keys();
            while (fields.hasNext()) if (!Arrays.asList("id", "type", "name", "color",
                    "geometry", "timestamps").contains(fields.next()))
                return error(422, "invalid_app_message_or_geodata");
            try {
                GeoFormats.validateGeometry(geodata.getJSONObject("geometry"));
                if (geodata.getJSONObject("geometry").length() != 2
                        || !geodata.getString("color").matches("#[a-fA-F0-9]{6}")
                        || geodata.getString("id").isEmpty() || !geodata.has("name")
                        || !geodata.getString("type").equals(
                        OnlineChatProtocol.radioGeo(geodata).getString("type")))
                    return error(422, "invalid_app_message_or_geodata");
            } catch (Exception error) { return error(422, "invalid_app_message_or_geodata"); }
        }
        String wireTarget = broadcast ? "0000000000000000000000000000000000000000000000000000000000000000"
                : target;
        JSONObject envelope = new JSONObject().put("version", 1).put("scope", kind)
                .put("source_installation_id", installationId)
                .put("destination_installation_id", wireTarget)
                .put("client_message_id", clientId);
        if (geodata == null) envelope.put("text", text);
        else envelope.put("geodata", geodata);
        // The serialized envelope must fit in 4096 UTF-8 bytes.
        if (envelope.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 4096)
            return error(422, "app_payload_too_large");
        // The fingerprint covers the whole envelope and the transport device. Resending the same
        // client id with any change is refused, while an identical resend gets its first message
        // id back.
        String key = installationId + ":" + clientId;
        String fingerprint = envelope.toString() + ":" + transportId;
        if (acceptedBodies.containsKey(key) && !fingerprint.equals(acceptedBodies.get(key)))
            return error(409, "app_message_conflict");
        if (!acceptedMessages.containsKey(key)) {
            acceptedMessages.put(key, java.util.UUID.randomUUID().toString());
            acceptedBodies.put(key, fingerprint);
            JSONObject extra = new JSONObject().put("destination_kind", kind)
                    .put("destination_id", broadcast ? "" : target)
                    .put("source_installation_id", installationId)
                    .put("destination_installation_id", wireTarget)
                    .put("transport_device_id", transportId).put("app_transport_version", 1);
            // Delivery events come from this device and carry the extra routing fields.
            pending.add(new PendingDelivery(clock.elapsed() + 1_000, clientId,
                    config.getString("device_id"), "sent", extra));
            if (!broadcast) {
                pending.add(new PendingDelivery(clock.elapsed() + 2_500, clientId,
                        config.getString("device_id"), "delivered", extra));
                // Stored even when the text is empty, as for geodata, so the tracker's next
                // scripted line still gets the acknowledgement prefix.
                lastMessage.put(transportId, text);
                // A direct geodata message is echoed straight back from the tracker as an app
                // message.
                if (geodata != null) emit("chat_message", transportId, new JSONObject()
                        .put("destination_kind", "app").put("destination_id", installationId)
                        .put("source_installation_id", appId(transportId))
                        .put("destination_installation_id", installationId)
                        .put("client_message_id", "demo-reply-" + clientId)
                        .put("geodata", new JSONObject(geodata.toString())));
            }
            // Both maps are trimmed together, so a fingerprint never outlives its message id.
            while (acceptedMessages.size() > 256) {
                String first = acceptedMessages.keySet().iterator().next();
                acceptedMessages.remove(first); acceptedBodies.remove(first);
            }
        }
        return response(202, new JSONObject().put("status", "queued")
                .put("message_id", acceptedMessages.get(key)));
    }

    /**
     * Checks every field before changing anything. The client must send the current schema_version
     * and config_revision, so a stale form gets 409. Example: saving at revision 3 stores 4, and a
     * second save still sending 3 is refused.
     */
    private ReceiverClient.Response saveConfig(JSONObject body) throws Exception {
        if (body.optInt("schema_version", -1) != config.getInt("schema_version"))
            return error(422, "Неверная версия схемы настроек");
        if (body.optInt("config_revision", -1) != config.getInt("config_revision"))
            return error(409, "Настройки изменились. Обновите страницу");
        if (body.has("radio_lbt") && !(body.opt("radio_lbt") instanceof Boolean))
            return error(422, "LBT: требуется логическое значение");
        if (body.has("hide_coordinates") && !(body.opt("hide_coordinates") instanceof Boolean))
            return error(422, "Скрытие координат: требуется логическое значение");
        for (String key : new String[]{"motion_mode", "led_indication"}) {
            if (body.has(key) && !(body.opt(key) instanceof Boolean))
                return error(422, "Неверное значение " + key);
        }
        // optDouble differing from optInt catches fractions: 2.5 against 2 is refused.
        if (body.has("wifi_idle_timeout_min")
                && (!(body.opt("wifi_idle_timeout_min") instanceof Number)
                || body.optDouble("wifi_idle_timeout_min") != body.optInt("wifi_idle_timeout_min", -1)
                || !range(body, "wifi_idle_timeout_min", 0, 1440)))
            return error(422, "Таймер Wi-Fi: от 0 до 1440 минут");
        long submittedFrequency = body.optLong("radio_frequency_hz",
                config.optLong("radio_frequency_hz", 869125000L));
        // Comparing the double with the long value refuses fractional frequencies before the list
        // check.
        if (body.has("radio_frequency_hz") && (!(body.opt("radio_frequency_hz")
                instanceof Number) || body.optDouble("radio_frequency_hz")
                != submittedFrequency || !RadioFrequency.valid(submittedFrequency)))
            return error(422, "Недопустимая радиочастота");
        String submittedId = body.optString("device_id", "");
        long submittedPower = body.optLong("radio_power_dbm",
                config.optLong("radio_power_dbm", 22L));
        if (body.has("radio_power_dbm") && (!(body.opt("radio_power_dbm") instanceof Number)
                || body.optDouble("radio_power_dbm") != submittedPower
                || !RadioPower.valid(submittedPower)))
            return error(422, "Мощность E220: 10, 13, 17 или 22 dBm");
        // device_id is required. When absent it reads as empty and fails the 1 to 16 character
        // pattern.
        if (!submittedId.matches("[A-Z0-9_-]{1,16}"))
            return error(422, "Проверьте ID устройства");
        // device_type may be left out but cannot be changed.
        if (!config.getString("device_type").equals(
                body.optString("device_type", config.getString("device_type"))))
            return error(422, "Тип устройства определяется аппаратной конфигурацией");
        JSONObject rawFunctions = body.optJSONObject("radio_functions");
        if (rawFunctions == null) return error(422, "Не заданы режимы");
        for (String key : new String[]{"transmitter", "receiver", "repeater"})
            if (!(rawFunctions.opt(key) instanceof Boolean)) return error(422, "Неверный режим");
        // A missing value reads as -1 and fails every range. A heartbeat interval of 10 fails its
        // 15 s minimum.
        if (!range(body, "coordinate_interval_sec", 5, 3600)
                || !range(body, "heartbeat_interval_sec", 15, 3600)
                || !range(body, "radio_repeats", 1, 5))
            return error(422, "Проверьте интервалы и повторы");
        if (!body.optString("tx_code", "").matches("[A-Z0-9]{0,10}"))
            return error(422, "Неверный код передачи");
        JSONArray codes = body.optJSONArray("rx_codes");
        if (codes == null || codes.length() > 16) return error(422, "Неверные коды приёма");
        for (int i = 0; i < codes.length(); i++)
            if (!codes.optString(i).matches("[A-Z0-9]{1,10}"))
                return error(422, "Неверный код приёма");
        boolean lbt = body.has("radio_lbt") ? body.getBoolean("radio_lbt")
                : config.optBoolean("radio_lbt", false);
        // Starts from a copy of the current config so that keys not written here are kept.
        JSONObject candidate = new JSONObject(config.toString());
        for (String key : new String[]{"device_id", "coordinate_interval_sec",
                "heartbeat_interval_sec", "radio_repeats", "tx_code", "rx_codes"})
            candidate.put(key, body.get(key));
        JSONObject functions = new JSONObject();
        for (String key : new String[]{"transmitter", "receiver", "repeater"})
            functions.put(key, rawFunctions.getBoolean(key));
        // Optional flags keep their current value when left out. The revision goes up by one on
        // each successful save.
        config = candidate.put("radio_functions", functions).put("radio_lbt", lbt)
                .put("hide_coordinates", body.optBoolean("hide_coordinates",
                        config.optBoolean("hide_coordinates", false)))
                .put("motion_mode", body.optBoolean("motion_mode",
                        config.optBoolean("motion_mode", false)))
                .put("led_indication", body.optBoolean("led_indication",
                        config.optBoolean("led_indication", true)))
                .put("wifi_idle_timeout_min", body.optInt("wifi_idle_timeout_min",
                        config.optInt("wifi_idle_timeout_min")))
                .put("radio_frequency_hz", submittedFrequency)
                .put("radio_power_dbm", submittedPower)
                .put("config_revision", config.getInt("config_revision") + 1);
        // Saving simulates a receiver reboot: new boot id and cleared session state.
        prefs.edit().putString("config", config.toString()).apply();
        // Simulated reboot: new boot id and uptime, Wi-Fi reset, sequence back to 0, and the
        // profile, session, pending deliveries, peer history and idempotency records cleared.
        bootId = newBootId();
        startedAt = clock.elapsed();
        resetWifi();
        sequence = 0;
        ledBlink = false;
        ownMotionCount = 0;
        installationId = "";
        greeting = "";
        ownStatus = "";
        ownInstallations.clear();
        disconnectSession();
        pending.clear();
        peerSeen.clear();
        acceptedMessages.clear();
        acceptedBodies.clear();
        // Drops queued telemetry as MotionEventPolicy classifies it, but keeps motion triggers and
        // every non-telemetry event such as chat.
        Iterator<JSONObject> iterator = events.values().iterator();
        while (iterator.hasNext()) {
            String type = iterator.next().optString("type");
            if (MotionEventPolicy.telemetry(type) && !"motion_trigger".equals(type))
                iterator.remove();
        }
        // Own status, heartbeat and position become due at once after the reboot, and own motion
        // after the warm-up.
        nextOwnStatus = nextHeartbeat = nextPosition = startedAt;
        nextOwnMotion = startedAt + MOTION_WARMUP_MS;
        return response(200, new JSONObject()
                .put("config_revision", config.getInt("config_revision"))
                .put("reboot_required", true).put("reboot_scheduled", true)
                .put("config", configForUi()));
    }

    /**
     * An empty rx code list accepts every group. Otherwise the list must contain the same code as
     * the default tx_code.
     */
    private boolean acceptsGroup() throws Exception {
        JSONArray codes = config.getJSONArray("rx_codes");
        if (codes.length() == 0) return true;
        for (int i = 0; i < codes.length(); i++)
            if ("DEMO".equals(codes.optString(i))) return true;
        return false;
    }

    /**
     * Returns a copy of the config with fixed hardware, capability and limit fields added. The
     * version string changes once the stored firmware code reaches 108, and frequency_mhz turns
     * 869125000 into 869.125.
     */
    private JSONObject configForUi() throws Exception {
        return motionState(wifiState(new JSONObject(config.toString()).put("simulated", true))
                .put("hardware_model", "32-1").put("gps_model", "GY-NEO6MV2")
                .put("firmware_code", prefs.getInt("firmware_code", 107))
                .put("firmware_version", prefs.getInt("firmware_code", 107) >= 108 ? "0.1.8-v2" : "0.1.7-v2")
                .put("firmware_variant", "demo").put("ota_supported", true).put("ota_protocol", 1)
                .put("ota_boot_confirmed", true)
                .put("writable_fields", new JSONArray(new String[]{"device_id",
                        "radio_functions", "coordinate_interval_sec", "heartbeat_interval_sec",
                        "radio_repeats", "radio_lbt", "hide_coordinates", "motion_mode",
                        "led_indication", "wifi_idle_timeout_min", "radio_frequency_hz",
                        "radio_power_dbm", "tx_code", "rx_codes"}))
                .put("capabilities", new JSONObject().put("phone_profile_ram", true)
                        .put("participant_status_heartbeat", true).put("ble_api", true)
                        .put("local_session", true).put("ble_protocol", 1).put("max_clients", 1)
                        .put("max_ble_clients", 1).put("motion_sensor", true)
                        .put("led_indication", true).put("led_blink", true)
                        .put("wifi_idle_timeout", true)
                        .put("wifi_control", true).put("app_transport_version", 1)
                        .put("max_app_payload_bytes", 4096))
                .put("limits", new JSONObject()
                        .put("wifi_idle_timeout_min",
                                new JSONObject().put("min", 0).put("max", 1440))
                        .put("radio_frequency_hz", new JSONObject()
                                .put("values", new JSONArray(new int[]{864125000, 866125000,
                                        867125000, 869125000})))
                        .put("radio_power_dbm", new JSONObject()
                                .put("values", new JSONArray(new int[]{10, 13, 17, 22}))))
                .put("supported_radio_functions", new JSONObject().put("transmitter", true)
                        .put("receiver", true).put("repeater", true))
                .put("frequency_mhz", config.optLong("radio_frequency_hz", 869125000L)
                        / 1_000_000d).put("battery_v", 7.88).put("battery_cells", 2)
                .put("satellites", 12));
    }

    synchronized void finishFirmwareDemo() {
        throw new IllegalStateException("Not a demo build");
    }

    /**
     * A missing key reads as -1, so it fails any range with min 0 or more.
     */
    private static boolean range(JSONObject body, String key, int min, int max) {
        int value = body.optInt(key, -1);
        return value >= min && value <= max;
    }

    /**
     * Error bodies carry only a message field.
     */
    private static ReceiverClient.Response error(int status, String message) throws Exception {
        return response(status, new JSONObject().put("message", message));
    }

    /**
     * The body is serialized to text for ReceiverClient.Response.
     */
    private static ReceiverClient.Response response(int status, JSONObject body) {
        return new ReceiverClient.Response(status, body.toString());
    }
}
