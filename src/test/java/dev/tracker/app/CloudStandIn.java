package dev.tracker.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Test side of the cloud stand-in (stubs/cloud/server.js): starts it once per test run on a free
 * loopback port, points the app at it through the "cloud" preference "server", gives the app a
 * validated internet network and the in-memory keystore (TestKeyStore).
 */
final class CloudStandIn {
    static String base;

    static synchronized void start() throws Exception {
        base = System.getProperty("cloud.stand-in");
        if (base == null) {
            Process node = new ProcessBuilder("node", "stubs/cloud/server.js", "0")
                    .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            String line = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
            if (line == null || !line.startsWith("listening ")) fail("stand-in did not start: " + line);
            base = "http://127.0.0.1:" + line.substring(10);
            System.setProperty("cloud.stand-in", base);
        }
        TestKeyStore.install();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cloud", 0).edit().putString("server", base).commit();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** One plain HTTP call, as the browser or a second installation makes it; errors come back as {status, error}. */
    static JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        byte[] bytes = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).put("status", status);
    }

    /** A person signed in as email asks the website for a link code (its QR text). */
    static String linkCode(JSONObject account) throws Exception {
        return call("/site/link", account, null).getString("qr");
    }

    /** Another installation of the account, linked through the same endpoints as the app; returns its token. */
    static String installation(String email, String id) throws Exception {
        String code = linkCode(new JSONObject().put("email", email));
        String request = call("/api/link", new JSONObject().put("code", code).put("installation", id), null).getString("request");
        call("/site/confirm", new JSONObject().put("code", code), null);
        String token = call("/api/link/" + request, null, null).getString("token");
        call("/api/installations", new JSONObject().put("id", id), token);
        return token;
    }

    /** The app linked to email as AccountLinkActivity leaves it (that screen's own test goes through it). */
    static JSONObject linkApp(JSONObject site) throws Exception {
        String code = linkCode(site);
        String request = call("/api/link", new JSONObject().put("code", code).put("installation", "app"), null).getString("request");
        call("/site/confirm", new JSONObject().put("code", code), null);
        JSONObject reply = call("/api/link/" + request, null, null);
        JSONObject account = new JSONObject().put("userId", reply.getString("userId"))
                .put("token", reply.getString("token")).put("email", reply.getString("email"));
        new CloudAccount(RuntimeEnvironment.getApplication()).write(account);
        return account;
    }

    /** Another installation of the account email on the stand-in's socket, as OnlineChat talks; it keeps the messages it sends and gets. */
    static final class Peer {
        final String id = String.format("%064x", new BigInteger(256, new SecureRandom()));
        final String token;
        final Map<String, JSONObject> messages = new ConcurrentHashMap<>();
        private final Socket socket;

        Peer(String email) throws Exception {
            token = installation(email, id);
            String ticket = call("/api/realtime/ticket", new JSONObject().put("id", id), token).getString("ticket");
            socket = IO.socket(URI.create(base), IO.Options.builder().setForceNew(true).setReconnection(false)
                    .setAuth(Collections.singletonMap("ticket", ticket)).build());
            socket.on("message", args -> messages.put(((JSONObject) args[0]).optString("id"), (JSONObject) args[0]));
            socket.connect();
            await(socket::connected);
        }

        /** Emits the event and returns its ack. */
        JSONObject emit(String event, JSONObject body) throws Exception {
            CompletableFuture<JSONObject> ack = new CompletableFuture<>();
            socket.emit(event, body, (Ack) args -> ack.complete((JSONObject) args[0]));
            JSONObject reply = ack.get(10, TimeUnit.SECONDS), sent = reply.optJSONObject("data");
            if (sent != null) messages.put(sent.optString("id"), sent);
            return reply;
        }

        /** The message with that text that this installation got, or null. */
        JSONObject got(String text) {
            for (JSONObject message : messages.values()) if (text.equals(message.optString("text"))) return message;
            return null;
        }

        void close() { socket.close(); }
    }

    interface Check { boolean done() throws Exception; }

    /** Runs the main looper until done, while the app's workers and the stand-in go on. */
    static void await(Check check) throws Exception {
        for (int i = 0; i < 1500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (check.done()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static View find(Object where, String label) { return find(where, label, View.class); }

    static View find(Object where, String label, Class<?> type) {
        return find(where instanceof Activity ? ((Activity) where).getWindow().getDecorView()
                : ((Dialog) where).getWindow().getDecorView(), label, type);
    }

    /** The view of type whose tag, text or content description is label. */
    static View find(View root, String label, Class<?> type) {
        if (type.isInstance(root) && (label.equals(root.getTag()) || label.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && label.contentEquals(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label, type);
            if (found != null) return found;
        }
        return null;
    }

    static String text(Object where, String tag) { return String.valueOf(((TextView) find(where, tag)).getText()); }

    static void tap(Object where, String label) { tap(where, label, View.class); }

    static void tap(Object where, String label, Class<?> type) {
        View view = find(where, label, type);
        if (view == null) fail("no view " + label + "; last message: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
