// Stand-in for the firmware update server, which this machine cannot reach: a loopback HTTP server
// that serves latest.json for the 32-1 / GY-NEO6MV2 receiver and the image it names. The
// manifest's payload is signed with the project's private key, stubs/firmware/firmware-private.pem,
// whose public half is the app's asset firmware-public.pem. Point the app at it with the "iryum"
// setting firmware_update_server.
package dev.tracker.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class FirmwareServerStandIn implements AutoCloseable {
    static final String DIRECTORY = "/firmware/32-1/GY-NEO6MV2/";
    private final HttpServer server;
    private final byte[] image;
    private final String imageName;
    private final JSONObject latest;

    /** Serves one production image as version_code code, named version. */
    FirmwareServerStandIn(byte[] image, int code, String version) throws Exception {
        this.image = image;
        String sha256 = sha256(image);
        imageName = sha256 + ".bin";
        byte[] payload = new JSONObject().put("schema", 1).put("api_version", 2).put("config_schema", 2)
                .put("variant", "production").put("hardware_model", "32-1").put("gps_model", "GY-NEO6MV2")
                .put("version_code", code).put("version", version).put("size", image.length)
                .put("sha256", sha256).put("url", "https://updates.example" + DIRECTORY + imageName)
                .put("notes", "").toString().getBytes(StandardCharsets.UTF_8);
        String pem = new String(Files.readAllBytes(Paths.get("stubs/firmware/firmware-private.pem")), StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(pem.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "")))));
        signer.update(payload);
        latest = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Lowercase hex, as a manifest names its image. */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }

    /** The origin that stands in for https://updates.example. */
    String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The signed manifest as served. */
    JSONObject latest() throws Exception { return new JSONObject(latest.toString()); }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange done = exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (DIRECTORY + "latest.json").equals(path) ? latest.toString().getBytes(StandardCharsets.UTF_8)
                    : (DIRECTORY + imageName).equals(path) ? image : null;
            if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        }
    }

    @Override public void close() { server.stop(0); }
}
