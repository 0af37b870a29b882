/*
 * Joins a receiver's Wi-Fi access point through ConnectivityManager and sends receiver HTTP
 * requests bound to that network. A ReceiverWifiRequest tracks the state, and this class supplies
 * its backend, which registers a NetworkCallback on the main-thread handler. It also retries up to
 * twice, two seconds after the network is lost, and forwards each state change to an optional
 * observer. One instance at a time can sit in a static slot for monitoring, so the static helpers
 * can reach its network after its creator lets go.
 */
package dev.tracker.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONObject;

final class ReceiverWifiConnection {
    /**
     * The one connection kept alive for monitoring. Replacing or releasing it closes the
     * connection it held.
     */
    private static volatile ReceiverWifiConnection retained;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ReceiverWifiRequest<Network> request;
    private final ConnectivityManager connectivity;
    private final Runnable retryLost = this::retryLostConnection;
    private Runnable observer;
    /**
     * Counts automatic retries since the last AVAILABLE state. start() resets it only for a new
     * SSID or an idle or failed request, so repeated start calls do not renew the retry budget.
     */
    private int lossRetries;

    ReceiverWifiConnection(Context context, Runnable observer) {
        this.context = context.getApplicationContext();
        connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.observer = observer;
        request = new ReceiverWifiRequest<>(this::register, this::changed);
    }

    ReceiverWifiRequest.State state() { return request.state(); }
    String ssid() { return request.ssid(); }
    boolean available() { return request.network() != null; }

    void start(String ssid) {
        if (!ssid.equals(request.ssid()) || state() == ReceiverWifiRequest.State.IDLE
                || state() == ReceiverWifiRequest.State.FAILED) {
            lossRetries = 0;
        }
        request.start(ssid);
    }
    void cancel() {
        handler.removeCallbacks(retryLost);
        request.cancel();
    }
    void close() {
        // Leaving the monitoring slot before cancelling keeps the static helpers from returning a
        // closed connection.
        if (retained == this) retained = null;
        observer = null;
        cancel();
    }

    /** Replaces the observer without interrupting the running request. */
    void setObserver(Runnable nextObserver) { observer = nextObserver; }

    boolean retainedForMonitoring() { return retained == this; }

    /** Keeps this WLAN request alive for monitoring, closing any previously retained one. */
    void retainForMonitoring(Context caller) {
        // Does nothing once the user has stopped monitoring, so whatever was retained before stays
        // in place.
        if (MonitoringService.isUserStopped(caller)) return;
        ReceiverWifiConnection previous = retained;
        retained = this;
        // The old connection is closed only after the slot points here, and is not closed when the
        // same instance is retained twice.
        if (previous != null && previous != this) previous.close();
    }

    static Network retainedNetwork() {
        ReceiverWifiConnection active = retained;
        return active == null ? null : active.request.network();
    }

    static boolean reconnecting() {
        ReceiverWifiConnection active = retained;
        return active != null
                && (active.state() == ReceiverWifiRequest.State.REQUESTING
                || active.state() == ReceiverWifiRequest.State.LOST);
    }

    static void releaseForMonitoring() {
        ReceiverWifiConnection active = retained;
        retained = null;
        if (active != null) active.close();
    }

    /**
     * Runs from the handler two seconds after a loss. It is skipped when the request has moved on,
     * or when neither the monitoring slot nor an observer still needs it. The SSID is read first
     * because cancel() clears it.
     */
    private void retryLostConnection() {
        if (state() != ReceiverWifiRequest.State.LOST || (retained != this && observer == null)) return;
        String savedSsid = request.ssid();
        request.cancel();
        request.start(savedSsid);
    }

    private void changed() {
        if (state() == ReceiverWifiRequest.State.AVAILABLE) {
            lossRetries = 0;
            handler.removeCallbacks(retryLost);
        }
        // The check lossRetries++ < 2 lets two retries through per run of losses: counts 0 and 1
        // schedule one, while 2 and above do not. Removing the pending callback first keeps at
        // most one retry queued.
        if (state() == ReceiverWifiRequest.State.LOST
                && lossRetries++ < 2) {
            handler.removeCallbacks(retryLost);
            handler.postDelayed(retryLost, 2_000);
        }
        Runnable current = observer;
        if (current != null) current.run();
    }

    /**
     * WifiNetworkSpecifier needs API level Q. Throwing here makes ReceiverWifiRequest.start move
     * the request to FAILED.
     */
    private Runnable register(String ssid, ReceiverWifiRequest.Events<Network> events) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || connectivity == null) {
            throw new IllegalStateException("Wi-Fi request unavailable");
        }
        return requestModern(ssid, events);
    }

    static NetworkRequest networkRequest(String ssid) {
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase("12345678")
                .build();
        // Removing NET_CAPABILITY_INTERNET lets the request match an access point that has no
        // internet uplink.
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
    }

    private Runnable requestModern(String ssid, ReceiverWifiRequest.Events<Network> events) {
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) { events.available(available); }
            @Override public void onLost(Network lost) { events.lost(lost); }
            @Override public void onUnavailable() { events.unavailable(); }
        };
        NetworkRequest networkRequest = networkRequest(ssid);
        // Callbacks arrive on the main-thread handler. If nothing becomes available within 90
        // seconds, the platform calls onUnavailable, which fails the request.
        connectivity.requestNetwork(networkRequest, callback, handler, 90_000);
        // This is the cleanup that ReceiverWifiRequest runs on cancel or failure. An
        // IllegalArgumentException means the callback was already unregistered.
        return () -> {
            try { connectivity.unregisterNetworkCallback(callback); }
            catch (IllegalArgumentException ignored) {}
        };
    }

    ReceiverClient.Response request(String method, String path, JSONObject body, int timeoutMillis)
            throws Exception {
        Network bound = request.network();
        // A null network means the request is not in the AVAILABLE state, for example while a
        // retry after a loss is pending.
        if (bound == null) throw new IOException("Receiver Wi-Fi is reconnecting");
        ReceiverClient.Response response = new ReceiverClient(context)
                .requestOnNetwork(method, path, body, timeoutMillis, bound);
        // A response is returned only if the same network object stayed bound for the whole call.
        if (!bound.equals(request.network())) throw new IOException("Receiver Wi-Fi changed during request");
        return response;
    }
}
