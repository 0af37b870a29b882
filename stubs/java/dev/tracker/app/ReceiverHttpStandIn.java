// Stand-in for the radio receiver's local HTTP API (its Wi-Fi path), which this machine lacks: a
// loopback HTTP server that hands each request (method, path with query, JSON body and the
// X-VZ-Session token) to DemoReceiver, the app's own simulation of the receiver, and writes back
// its status code and body. Point the app at it with the "iryum" setting receiver_base_url.
package dev.tracker.app;

import android.content.Context;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

final class ReceiverHttpStandIn implements AutoCloseable {
    final DemoReceiver receiver;
    /** "METHOD /path code" of every request, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * The simulation keeps its state in its own preferences and runs on the app's clocks; it is
     * anchored at its own forest point, as a receiver with a GPS fix would be.
     */
    ReceiverHttpStandIn(Context context) throws IOException {
        receiver = new DemoReceiver(context.getSharedPreferences("receiver_stand_in", Context.MODE_PRIVATE),
                new DemoReceiver.Clock() {
                    public long elapsed() { return SystemClock.elapsedRealtime(); }
                    public long wallTime() { return System.currentTimeMillis(); }
                });
        receiver.anchorAt(DemoReceiver.LAT, DemoReceiver.LON);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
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
            response = receiver.transportRequest(envelope, false);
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

    @Override public void close() { server.stop(0); }
}
