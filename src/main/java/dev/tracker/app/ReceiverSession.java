/*
 * Keeps one bearer token per receiver and wraps each request so that a session is opened on demand
 * and reopened once after a 401. Credentials and transport come in as interfaces. Requests are
 * serialized on a private lock, while token state is guarded by the instance monitor. clear()
 * bumps an epoch, so any request in flight fails with InterruptedIOException at its next check
 * instead of storing a stale token.
 */
package dev.tracker.app;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class ReceiverSession {
    interface Credentials { JSONObject get() throws Exception; }
    interface Exchange {
        ReceiverClient.Response request(String method, String path, JSONObject body,
                String token, int timeoutMillis) throws Exception;
    }

    /**
     * This lock is held for a whole request, so only one open or retry runs at a time. clear()
     * uses the instance monitor instead, so a slow request does not block it.
     */
    private final Object requests = new Object();
    private volatile String token = "";
    /**
     * Counts the tokens issued, which lets callers tell whether the session was reopened between
     * two reads.
     */
    private volatile long generation;
    private long epoch;
    private String binding = "";

    String token() { return token; }
    long generation() { return generation; }

    synchronized void clear() {
        token = "";
        binding = "";
        epoch++;
    }

    ReceiverClient.Response request(
            String receiverIdentity,
            String method,
            String path,
            JSONObject body,
            int timeoutMillis,
            Credentials credentials,
            Exchange exchange) throws Exception {
        synchronized (requests) {
            final long attemptEpoch;
            synchronized (this) {
                // Switching to another receiver identity drops the old token, so that token is not
                // sent to a different receiver.
                if (!binding.equals(receiverIdentity)) {
                    clear();
                    binding = receiverIdentity;
                }
                attemptEpoch = epoch;
            }
            // The loop runs at most two passes. The second pass runs only after a 401 on the first
            // pass cleared the token; a 401 on the second pass is returned to the caller
            // unchanged.
            for (int attempt = 0; attempt < 2; attempt++) {
                check(attemptEpoch);
                if (token.isEmpty()) {
                    JSONObject opening = credentials.get();
                    ReceiverClient.Response opened = exchange.request(
                            "POST", "/api/session/open", opening, "", timeoutMillis);
                    check(attemptEpoch);
                    if (!opened.successful()) return opened;
                    JSONObject session = opened.json();
                    // The reply must echo the client and installation ids that were sent, and must
                    // name a non-empty receiver id and boot id. Otherwise the token is refused.
                    if (!opening.getString("client_id").equals(session.getString("client_id"))
                            || !opening.getString("installation_id").equals(session.getString("installation_id"))
                            || session.getString("receiver_id").isEmpty()
                            || session.getString("receiver_boot_id").isEmpty()) {
                        throw new IOException("Receiver session identity mismatch");
                    }
                    String freshToken = session.getString("session_token");
                    if (!freshToken.matches("[!-~]{1,256}")) {
                        throw new IOException("Invalid receiver session token");
                    }
                    // Rechecking the epoch under the monitor ensures that a clear() which ran
                    // during the open is not undone by storing the new token.
                    synchronized (this) {
                        check(attemptEpoch);
                        token = freshToken;
                        generation++;
                    }
                }
                ReceiverClient.Response response = exchange.request(
                        method, path, body, token, timeoutMillis);
                check(attemptEpoch);
                // The continue leaves the synchronized block, which releases the monitor before
                // the second pass.
                if (response.code == 401 && attempt == 0) {
                    synchronized (this) {
                        check(attemptEpoch);
                        token = "";
                        continue;
                    }
                }
                // A successful close ends the session, so the local token and binding are dropped
                // as well.
                if ("/api/session/close".equals(path) && response.successful()) clear();
                return response;
            }
        }
        throw new IOException("Receiver session rejected");
    }

    /**
     * Also stops a request whose thread has been interrupted, surfacing it as
     * InterruptedIOException.
     */
    private synchronized void check(long expected) throws IOException {
        if (epoch != expected || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Receiver session changed or stopped");
        }
    }
}
