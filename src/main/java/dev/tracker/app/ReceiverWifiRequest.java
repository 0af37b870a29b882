/*
 * State machine for a request for one SSID's network, generic over the platform network type N.
 * start() asks the backend to register and gets back an unregister action. Every start, cancel and
 * failure bumps a generation counter, so events from an older registration are dropped. Every
 * state change except cancel() notifies the listener.
 */
package dev.tracker.app;

final class ReceiverWifiRequest<N> {
    enum State { IDLE, REQUESTING, AVAILABLE, LOST, FAILED }
    interface Events<N> {
        void available(N network);
        void lost(N network);
        void unavailable();
    }
    interface Backend<N> { Runnable request(String ssid, Events<N> events); }

    private final Backend<N> backend;
    private Runnable listener;
    private Runnable unregister;
    private volatile State state = State.IDLE;
    private volatile N network;
    private String ssid = "";
    private long generation;

    ReceiverWifiRequest(Backend<N> backend, Runnable listener) {
        this.backend = backend;
        this.listener = listener;
    }

    N network() { return network; }
    State state() { return state; }
    String ssid() { return ssid; }

    void start(String nextSsid) {
        if (nextSsid == null || !nextSsid.matches("[A-Z0-9_-]{1,16}")) {
            throw new IllegalArgumentException("Invalid receiver SSID");
        }
        // Starting the same SSID does nothing while the request is requesting, available or lost.
        // Only an idle or failed request, or a different SSID, registers again.
        if (nextSsid.equals(ssid) && state != State.IDLE && state != State.FAILED) return;
        cancel();
        ssid = nextSsid;
        state = State.REQUESTING;
        final long token = ++generation;
        changed();
        try {
            Runnable cleanup = backend.request(nextSsid, new Events<N>() {
                @Override
                public void available(N received) {
                    // The token captures this start's generation. Once a newer start, cancel or
                    // fail increments it, late callbacks from the old registration are ignored.
                    if (token != generation || received == null) return;
                    network = received;
                    state = State.AVAILABLE;
                    changed();
                }

                @Override
                public void lost(N lost) {
                    // Only the loss of the network currently held counts, so a late loss of an
                    // earlier network cannot clear a newer one.
                    if (token != generation || network == null || !network.equals(lost)) return;
                    network = null;
                    state = State.LOST;
                    changed();
                }

                @Override
                public void unavailable() {
                    if (token != generation) return;
                    fail();
                }
            });
            // If a callback failed or cancelled the request during registration, the generation
            // has moved on, so the cleanup runs at once instead of being kept.
            if (token == generation) unregister = cleanup;
            else if (cleanup != null) cleanup.run();
        } catch (RuntimeException error) {
            // A RuntimeException from the backend counts as unavailability, but only if nothing
            // newer has started meanwhile.
            if (token == generation) fail();
        }
    }

    private void fail() {
        ++generation;
        network = null;
        state = State.FAILED;
        release();
        changed();
    }

    void cancel() {
        ++generation;
        network = null;
        state = State.IDLE;
        ssid = "";
        release();
    }

    void close() {
        cancel();
        listener = null;
    }

    private void release() {
        Runnable cleanup = unregister;
        unregister = null;
        if (cleanup != null) cleanup.run();
    }

    private void changed() {
        Runnable current = listener;
        if (current != null) current.run();
    }
}
