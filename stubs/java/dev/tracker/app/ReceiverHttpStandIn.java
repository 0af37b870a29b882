// Stand-in for the radio receiver's local HTTP API (its Wi-Fi path), which this machine lacks: a
// loopback HTTP server that hands each request (method, path with query, JSON body and the
// X-VZ-Session token) to DemoReceiver, the app's own simulation of the receiver, and writes back
// its status code and body. It answers as a production receiver that can take a firmware update:
// its config reports a production device, and it carries out the /api/firmware/* upload itself.
// Point the app at it with the "iryum" setting receiver_base_url.
package dev.tracker.app;

import android.content.Context;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class ReceiverHttpStandIn implements AutoCloseable {
    final DemoReceiver receiver;
    /** "METHOD /path code" of every request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /** The firmware installed by an upload; until one finishes, DemoReceiver's. */
    private int firmwareCode = -1;
    private String firmwareVersion = "";
    /** The upload under way: its token, the manifest's signed payload and the bytes so far. */
    private String uploadToken = "";
    private JSONObject upload;
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();

    /**
     * The simulation keeps its state in its own preferences and runs on the app's clocks; it is
     * anchored at its own forest point, as a receiver with a GPS fix would be.
     */
    ReceiverHttpStandIn(Context context) throws IOException {
        receiver = simulation(context);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The simulation that answers for a receiver stand-in, on either path. */
    static DemoReceiver simulation(Context context) {
        DemoReceiver receiver = new DemoReceiver(context.getSharedPreferences("receiver_stand_in", Context.MODE_PRIVATE),
                new DemoReceiver.Clock() {
                    public long elapsed() { return SystemClock.elapsedRealtime(); }
                    public long wallTime() { return System.currentTimeMillis(); }
                });
        receiver.anchorAt(DemoReceiver.LAT, DemoReceiver.LON);
        return receiver;
    }

    String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        ReceiverClient.Response response;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject envelope = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("path", path).put("body", text.isEmpty() ? JSONObject.NULL : new JSONObject(text));
            String token = exchange.getRequestHeaders().getFirst("X-VZ-Session");
            if (token != null) envelope.put("session_token", token);
            response = path.startsWith("/api/firmware/") ? firmware(envelope) : receiver.transportRequest(envelope, false);
            // A read answers with the config itself, a save with the saved config under "config".
            if (response.successful() && "/api/config".equals(path)) {
                JSONObject answer = response.json();
                production("GET".equals(exchange.getRequestMethod()) ? answer : answer.getJSONObject("config"));
                response = new ReceiverClient.Response(response.code, answer.toString());
            }
        } catch (Exception error) {
            response = new ReceiverClient.Response(500, "");
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + response.code);
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    /** What a production receiver reports where DemoReceiver reports its simulation. */
    private synchronized JSONObject production(JSONObject config) throws Exception {
        config.put("simulated", false).put("firmware_variant", "production").put("ota_supported", true)
                .put("ota_protocol", 1).put("ota_boot_confirmed", true).put("hardware_model", "32-1")
                .put("gps_model", "GY-NEO6MV2").put("battery_v", 7.88).put("battery_cells", 2);
        if (firmwareCode >= 0) config.put("firmware_code", firmwareCode).put("firmware_version", firmwareVersion);
        return config;
    }

    /**
     * FirmwareInstaller's upload: start binds to the device id and config revision and takes the
     * manifest, chunks come in order at most 2048 bytes each, finish checks the size and SHA-256
     * against the manifest and installs it. The session rules stay DemoReceiver's.
     */
    private synchronized ReceiverClient.Response firmware(JSONObject envelope) throws Exception {
        ReceiverClient.Response config = receiver.transportRequest(new JSONObject(envelope.toString())
                .put("method", "GET").put("path", "/api/config").put("body", JSONObject.NULL), false);
        if (!config.successful()) return config;
        String path = envelope.getString("path");
        JSONObject body = envelope.optJSONObject("body");
        if ("GET".equals(envelope.getString("method")) && "/api/firmware/status".equals(path))
            return answer(200, new JSONObject().put("active", !uploadToken.isEmpty()).put("offset", uploaded.size()));
        if (!"POST".equals(envelope.getString("method")) || body == null) return answer(422, "invalid_firmware_request");
        if ("/api/firmware/start".equals(path)) {
            if (!uploadToken.isEmpty()) return answer(409, "firmware_busy");
            JSONObject current = config.json();
            if (!current.optString("device_id").equals(body.optString("device_id"))
                    || current.optLong("config_revision") != body.optLong("config_revision"))
                return answer(409, "config_changed");
            upload = new JSONObject(new String(Base64.getDecoder().decode(
                    body.getJSONObject("manifest").getString("payload")), StandardCharsets.UTF_8));
            uploadToken = UUID.randomUUID().toString().replace("-", "");
            uploaded.reset();
            return answer(200, new JSONObject().put("token", uploadToken).put("chunk_size", 2048));
        }
        if (uploadToken.isEmpty() || !uploadToken.equals(body.optString("token"))) return answer(409, "firmware_token_invalid");
        if ("/api/firmware/chunk".equals(path)) {
            byte[] chunk = Base64.getDecoder().decode(body.optString("data"));
            if (body.optInt("offset", -1) != uploaded.size() || chunk.length == 0 || chunk.length > 2048
                    || uploaded.size() + chunk.length > upload.getInt("size"))
                return answer(409, "firmware_offset_invalid");
            uploaded.write(chunk);
            return answer(200, new JSONObject().put("offset", uploaded.size()));
        }
        if ("/api/firmware/abort".equals(path)) {
            uploadToken = "";
            return answer(200, new JSONObject().put("ok", true));
        }
        if ("/api/firmware/finish".equals(path)) {
            if (uploaded.size() != upload.getInt("size")) return answer(409, "firmware_incomplete");
            if (!FirmwareServerStandIn.sha256(uploaded.toByteArray()).equals(upload.getString("sha256"))) return answer(422, "firmware_hash_mismatch");
            uploadToken = "";
            firmwareCode = upload.getInt("version_code");
            firmwareVersion = upload.getString("version");
            return answer(200, new JSONObject().put("ok", true).put("reboot_required", true));
        }
        return answer(404, "not_found");
    }

    private static ReceiverClient.Response answer(int code, Object body) throws Exception {
        return new ReceiverClient.Response(code, (body instanceof JSONObject ? body
                : new JSONObject().put("message", body)).toString());
    }

    @Override public void close() { server.stop(0); }
}
