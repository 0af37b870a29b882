package dev.tracker.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One exchange with the receiver's local HTTP API over a connection that the caller opened and
 * later disconnects.
 */
final class ReceiverHttpTransport {
    /**
     * Same bound as a BLE reply envelope.
     */
    private static final int REPLY_LIMIT = 65536;

    private ReceiverHttpTransport() {}

    /**
     * Redirects and caches are off, so only the receiver's own answer counts. An error reply's
     * body is read from the error stream, which may be absent.
     */
    static ReceiverClient.Response request(HttpURLConnection connection, String method,
                                           JSONObject body, String token, int timeoutMillis) throws Exception {
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod(method);
        if (!token.isEmpty()) connection.setRequestProperty("X-VZ-Session", token);
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int code = connection.getResponseCode();
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return new ReceiverClient.Response(code, "");
        try (InputStream reply = input) {
            return new ReceiverClient.Response(code, new String(
                    FirmwarePackage.readBounded(reply, REPLY_LIMIT), StandardCharsets.UTF_8));
        }
    }
}
