/*
 * Runs one process-wide online chat client. A tick every three seconds on a single worker thread
 * follows the stored cloud account. The tick opens a Socket.IO connection over the chosen internet
 * Network with a server ticket, syncs contacts, history and map subscriptions, then drains the
 * database's pending queue. Each pending item is emitted with an acknowledgement, or posted over
 * HTTP when it is large. Most work is funnelled through execute onto the worker, and each network
 * step is bracketed by accountCurrent checks so results from an older account are dropped. start
 * creates the instance, stop closes it, and the worker closes the database once it has terminated.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChat {
    static final String STOP_LOCATION =
            "dev.tracker.app.STOP_INTERNET_LOCATION";
    /**
     * The single live instance; volatile so current() can read it without the class lock that
     * start and stop hold while replacing it.
     */
    private static volatile OnlineChat current;
    /**
     * Peer of the chat screen on show, guarded by the class lock like visibleToken; empty when
     * none is registered.
     */
    private static String visiblePeer = "";
    /**
     * Identity of whoever registered visiblePeer, so hide from a screen that has already been
     * replaced leaves the newer registration alone.
     */
    private static Object visibleToken;
    private final Context context;
    private final TrackerDatabase database;
    /**
     * One thread, so queued tasks, ticks and acknowledgement handlers run strictly one at a time.
     */
    private final ScheduledExecutorService worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CloudClient cloud;
    /**
     * Keys of the form "id:action" for pending items already emitted and awaiting an outcome. The
     * set is concurrent because disconnect can clear it from the thread that calls close.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(
            new ConcurrentHashMap<>());
    /**
     * Peers whose full history was fetched on this connection; cleared on account change and on
     * every connect so history is refetched.
     */
    private final Set<String> historyLoaded = new HashSet<>();
    final OnlineChatLocation location;
    private final String self;
    private volatile Socket socket;
    private volatile OkHttpClient http;

    /**
     * Network the current socket and HTTP client were built on; tick drops the socket when the
     * selected network differs.
     */
    private Network network;
    private volatile boolean running = true;
    private volatile boolean connected;
    private volatile String owner = "";
    private volatile String token = "";
    private volatile String lastError = "";
    /**
     * Time connect was started, used to give up on a socket that has not connected within 20
     * seconds.
     */
    private long connectingAt;
    /**
     * Time of the last finished contact sync; setting it to zero forces a sync on the next tick.
     */
    private long contactsAt;
    /**
     * JSON text of the map ids last sent with library.subscribe; an empty value forces the next
     * subscription to be sent.
     */
    private String librarySubscriptions = "";

    /**
     * Registers the screen now on show, replacing any earlier registration.
     */
    static synchronized void visible(Object token, String peer) {
        visibleToken = token;
        visiblePeer = peer;
    }

    /**
     * Compares by reference, so only the token that registered can clear the registration.
     */
    static synchronized void hide(Object token) {
        if (visibleToken == token) {
            visibleToken = null;
            visiblePeer = "";
        }
    }

    /**
     * False whenever no screen is registered; peer must be non-null because equals is called on
     * it.
     */
    static synchronized boolean isVisible(String peer) {
        return visibleToken != null && peer.equals(visiblePeer);
    }

    static OnlineChat current() {
        return current;
    }

    /**
     * Creates and starts the client at most once; later calls do nothing until stop clears
     * current.
     */
    static synchronized void start(Context context) {
        if (current == null) {
            current = new OnlineChat(context);
            current.start();
        }
    }

    /**
     * Clears current before closing, so callers of current() see null while the old instance is
     * shutting down.
     */
    static synchronized void stop() {
        OnlineChat chat = current;
        current = null;
        if (chat != null) {
            chat.close();
        }
    }

    /**
     * Keeps the application context so the long-lived client holds no activity. The worker's
     * terminated hook closes the database only after the last worker task has finished.
     */
    private OnlineChat(Context context) {
        this.context = context.getApplicationContext();
        database = new TrackerDatabase(context);
        worker = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void terminated() {
                database.close();
            }
        };
        cloud = new CloudClient(context);
        self = AppInstallation.id(context);
        location = new OnlineChatLocation(context, this);
    }

    /**
     * Resets presence and pending locations left from an earlier run, then ticks immediately and
     * again 3 seconds after each tick ends, so a slow tick delays the next.
     */
    private void start() {
        database.clearOnlinePresence();
        database.cancelPendingLocations();
        worker.scheduleWithFixedDelay(this::tick, 0, 3, TimeUnit.SECONDS);
    }

    String error() {
        return lastError;
    }

    /**
     * Also false after close, even if the connected flag has not been reset yet.
     */
    boolean connected() {
        return running && connected;
    }

    String owner() {
        return owner;
    }

    /**
     * Callback taking null on success or the failure; it is invoked on the worker thread.
     */
    interface Completion {
        void done(Exception error);
    }

    /**
     * Stages a local file as an attachment and queues it for sending. The message id is made
     * before the try, so the catch can clean up anything already staged under it.
     */
    void attach(String expectedOwner, String peer, Uri source, Completion done) {
        execute(() -> {
            String messageId = UUID.randomUUID().toString();
            try {
                // Rejects the request when the caller's account is no longer the signed-in one.
                if (!expectedOwner.equals(owner) || !accountCurrent()) {
                    throw new Exception(AppLanguage.tr(R.string.ui_account_changed));
                }
                // Attachments are queued only while both this client and the peer are online.
                if (!connected() || !database.onlineAvailable(owner, peer,
                        System.currentTimeMillis())) {
                    throw new Exception(AppLanguage.tr(R.string.ui_attachments_require_both_participants_to_be_online));
                }
                JSONObject file = OnlineChatAttachments.stage(context, source,
                        messageId);
                // Staging can be slow, so the account is checked again; InterruptedException marks
                // a change during the work rather than a user-facing error.
                if (!accountCurrent()) {
                    throw new InterruptedException();
                }
                // The file name doubles as the message text, and _localFiles carries the staged
                // entry for OnlineChatAttachments.prepare in drain.
                database.queueOnline(owner, self, peer, new JSONObject()
                        .put("id", messageId)
                        .put("text", file.getString("name"))
                        .put("_localFiles", new JSONArray().put(file)),
                        "send");
                changed();
                // The caller is told first; wake then queues a drain that may send the message
                // right away.
                done.done(null);
                wake();
            } catch (Exception error) {
                OnlineChatAttachments.cleanup(context, messageId);
                done.done(error);
            }
        });
    }

    /**
     * Queues a geo share, attaching either one local photo or downloaded cloud photos. Any failure
     * cleans up the files staged under messageId.
     */
    void shareGeo(String expectedOwner, String peer, String messageId,
                  JSONObject share, JSONObject geo, Completion done) {
        execute(() -> {
            try {
                if (!expectedOwner.equals(owner) || !accountCurrent()) {
                    throw new Exception(AppLanguage.tr(R.string.ui_account_changed));
                }
                // Sending to one of the account's own identities is refused with the own-account
                // explanation.
                if (AccountIdentities.current(context).owns(peer)) {
                    throw new Exception(ChatAvailability.explanation(
                            "own_account"));
                }
                // Only shares routed as media need both sides online; other shares can be queued
                // while offline.
                if (PrivateChatRoute.media(share) && (!connected() || !database.onlineAvailable(
                        owner, peer, System.currentTimeMillis()))) {
                    throw new Exception(AppLanguage.tr(R.string.ui_attachments_require_both_participants_to_be_online));
                }
                JSONObject message = new JSONObject().put("id", messageId)
                        .put("geo", geo);
                JSONArray files = new JSONArray();
                String localPhoto = share.optString("localPhoto");
                if (!localPhoto.isEmpty()) {
                    File directory = new File(context.getFilesDir(), "geo-photos");
                    File source = new File(directory, localPhoto);
                    // Requires the canonical parent of the photo to be the geo-photos folder
                    // itself; a name like "../a.jpg" resolves to the files directory and is
                    // refused.
                    if (!source.getCanonicalFile().getParentFile()
                            .equals(directory.getCanonicalFile())) {
                        throw new Exception(AppLanguage.tr(R.string.ui_invalid_photo));
                    }
                    files.put(OnlineChatAttachments.stage(context,
                            Uri.fromFile(source), messageId));
                } else {
                    JSONArray photos = share.optJSONArray("photos");
                    for (int index = 0; photos != null && index < photos.length(); index++) {
                        String photoId = photos.getString(index);
                        // Ids must be 8 to 80 letters, digits, hyphens or underscores, which also
                        // keeps each one a single path segment.
                        if (!photoId.matches("[-a-zA-Z0-9_]{8,80}")) {
                            throw new Exception(AppLanguage.tr(R.string.ui_invalid_photo));
                        }
                        // Each photo is downloaded to its own cache file, capped at 100 MiB
                        // (104,857,600 bytes), then staged. The temp file is deleted whether
                        // staging succeeds or not.
                        File photoFile = File.createTempFile("chat-photo-", ".jpg", context.getCacheDir());
                        try {
                            cloud.downloadForAccount(owner, token, "/photos/" + photoId,
                                    photoFile, 100L * 1024 * 1024);
                            files.put(OnlineChatAttachments.stage(context,
                                    Uri.fromFile(photoFile), messageId));
                        } finally {
                            photoFile.delete();
                        }
                    }
                }
                // _localFiles is added only when there is at least one photo, so a plain share
                // carries only id and geo.
                if (files.length() > 0) {
                    message.put("_localFiles", files);
                }
                if (!accountCurrent()) {
                    throw new InterruptedException();
                }
                database.queueOnline(owner, self, peer, message, "send");
                changed();
                done.done(null);
                wake();
            } catch (Exception error) {
                OnlineChatAttachments.cleanup(context, messageId);
                done.done(error);
            }
        });
    }

    /**
     * Downloads an attachment into a cache file, then copies it to the destination Uri. The "wt"
     * mode truncates any existing content.
     */
    void download(JSONObject attachment, Uri destination, Completion done) {
        execute(() -> {
            File temporary = null;
            try {
                String id = attachment.getString("id");
                // The id must be a single path segment of 8 to 80 safe characters before it is put
                // into the request path.
                if (!id.matches("[-a-zA-Z0-9_]{8,80}")) {
                    throw new Exception(AppLanguage.tr(R.string.ui_invalid_attachment));
                }
                if (!accountCurrent()) {
                    throw new Exception(AppLanguage.tr(R.string.ui_account_changed));
                }
                temporary = File.createTempFile("chat-download-", ".bin", context.getCacheDir());
                cloud.downloadForAccount(owner, token, "/attachments/" + id, temporary,
                        100L * 1024 * 1024);
                // The download can take long, so a changed account discards the result before
                // anything is written.
                if (!accountCurrent()) {
                    throw new InterruptedException();
                }
                try (InputStream input = new FileInputStream(temporary);
                     OutputStream output = context.getContentResolver()
                             .openOutputStream(destination, "wt")) {
                    if (output == null) {
                        throw new Exception(AppLanguage.tr(R.string.ui_couldnt_save_file));
                    }
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked for every 32 KiB chunk, so close, whose shutdownNow interrupts
                        // the worker, stops a long copy early.
                        if (!running || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        output.write(buffer, 0, read);
                    }
                }
                done.done(null);
            } catch (Exception error) {
                done.done(error);
            } finally {
                // The cache copy is removed on success, on failure and on interruption.
                if (temporary != null) {
                    temporary.delete();
                }
            }
        });
    }

    /**
     * Runs a task on the worker unless the client is stopped. running is checked again when the
     * task starts, because close can happen while it is queued. Tasks rejected by a shut-down
     * executor are dropped silently.
     */
    void execute(Runnable task) {
        if (!running) {
            return;
        }
        try {
            worker.execute(() -> {
                if (running) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Rereads the stored account on every call. It is true only while running and while both the
     * user id and the token still match the snapshot taken by tick.
     */
    private boolean accountCurrent() {
        JSONObject account = new CloudAccount(context).read();
        return running && owner.equals(account.optString("userId"))
                && token.equals(account.optString("token"));
    }

    /**
     * Periodic driver. It adopts account changes, keeps one socket on the current network,
     * enforces the connect timeout, and once connected refreshes contacts, map subscriptions and
     * the send queue.
     */
    private void tick() {
        if (!running) {
            return;
        }
        try {
            JSONObject account = new CloudAccount(context).read();
            String currentOwner = account.optString("userId");
            String currentToken = account.optString("token");
            // On any change of user or token the old socket is torn down and per-account state is
            // reset. Location sharing is stopped on the main thread.
            if (!currentOwner.equals(owner) || !currentToken.equals(token)) {
                disconnect();
                owner = currentOwner;
                token = currentToken;
                historyLoaded.clear();
                database.clearOnlinePresence();
                main.post(location::stop);
            }
            // Signed out: nothing connects until both user id and token are present.
            if (owner.isEmpty() || token.isEmpty()) {
                return;
            }
            Network selected = CloudClient.internetNetwork(context);
            // A network switch drops the socket. socket is then null, so the next step reconnects
            // in the same tick.
            if (this.network != null && !this.network.equals(selected)) {
                disconnect();
            }
            if (socket == null) {
                connect(selected);
            } else if (!connected
                    && System.currentTimeMillis() - connectingAt > 20_000) {
                disconnect();
            }
            if (!connected) {
                return;
            }
            // Contacts are refreshed at most every 30 seconds unless a connect or presence event
            // has reset contactsAt to zero.
            if (System.currentTimeMillis() - contactsAt > 30_000) {
                syncContacts();
            }
            subscribeLibrary();
            drain();
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Fetches a realtime ticket, then builds an OkHttp client whose sockets and DNS lookups both
     * go through the selected Network. Redirects are disabled, and the client serves both polling
     * and websocket transport.
     */
    private void connect(Network selected) throws Exception {
        JSONObject ticket = cloud.requestForAccount(owner, token,
                "/realtime/ticket", new JSONObject().put("id", self));
        // The ticket belongs to the account used to request it, so a change during the request
        // abandons this connection attempt.
        if (!accountCurrent()) {
            return;
        }
        network = selected;
        String server = CloudClient.server(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(selected.getSocketFactory())
                .dns(host -> Arrays.asList(selected.getAllByName(host)))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        http = client;
        // Automatic reconnection is off because tick decides when to reconnect; forceNew without
        // multiplexing keeps each attempt on its own manager.
        IO.Options options = IO.Options.builder()
                .setForceNew(true)
                .setMultiplex(false)
                .setReconnection(false)
                .setTimeout(15_000)
                .setPath("/socket.io/")
                .setAuth(Collections.singletonMap("ticket", ticket.getString("ticket")))
                .build();
        options.callFactory = client;
        options.webSocketFactory = client;
        Socket created = IO.socket(URI.create(server), options);
        // socket is set before any handler can fire, so each handler's socket != created check
        // tells events of this socket from those of a replaced one.
        socket = created;
        connectingAt = System.currentTimeMillis();
        // Each connect resets per-connection state, so contacts, map subscriptions and full
        // histories are sent or fetched again.
        created.on(Socket.EVENT_CONNECT, args -> execute(() -> {
            if (socket != created || !accountCurrent()) {
                return;
            }
            connected = true;
            lastError = "";
            contactsAt = 0;
            librarySubscriptions = "";
            historyLoaded.clear();
            try {
                syncContacts();
                drain();
            } catch (Exception error) {
                fail(error);
            }
            changed();
        }));
        // A server-side drop clears presence and stops location sharing; tick reconnects on a
        // later pass.
        created.on(Socket.EVENT_DISCONNECT, args -> execute(() -> {
            if (socket != created) {
                return;
            }
            disconnect();
            database.clearOnlinePresence();
            main.post(location::stop);
            changed();
        }));
        created.on(Socket.EVENT_CONNECT_ERROR, args -> execute(() -> {
            if (socket != created) {
                return;
            }
            lastError = AppLanguage.tr(R.string.ui_not_connected_to_online_chat);
            disconnect();
            changed();
        }));
        // Ignores events with no payload or a non-object payload.
        created.on("message", args -> execute(() -> {
            if (socket != created || !accountCurrent() || args.length == 0
                    || !(args[0] instanceof JSONObject)) {
                return;
            }
            try {
                receive((JSONObject) args[0], Delivery.LIVE);
            } catch (Exception error) {
                fail(error);
            }
        }));
        // Presence changes only force a contact sync on the next tick.
        created.on("presence", args -> execute(() -> {
            if (socket == created && accountCurrent() && args.length > 0
                    && args[0] instanceof JSONObject) {
                contactsAt = 0;
                changed();
            }
        }));
        // These handlers run on the socket's thread without execute; they only ask
        // CloudSynchronizer for a sync.
        created.on("geo.changed", args -> {
            if (running && socket == created) {
                CloudSynchronizer.request();
            }
        });
        created.on("groups.changed", args -> {
            if (running && socket == created) {
                CloudSynchronizer.request();
            }
        });
        for (String event : new String[] {"library.changed",
                "library.selection", "access.revoked"}) {
            created.on(event, args -> {
                if (running && socket == created) {
                    CloudSynchronizer.request();
                }
            });
        }
        // Uses the same lock as close. If close ran first, running is false and the new socket is
        // torn down here; otherwise close's own disconnect tears it down.
        synchronized (this) {
            if (running) {
                created.connect();
            } else {
                disconnect();
            }
        }
    }

    /**
     * Subscribes to the selected maps that have no pending create, sorted and capped at the first
     * 100. Because the list is sorted, an unchanged set yields the same text and nothing is sent.
     * The stored text is updated only after action succeeds, so a failed subscription is retried
     * next tick.
     */
    private void subscribeLibrary() throws Exception {
        try (GeoLibrary mapLibrary = new GeoLibrary(context)) {
            LibraryV2Store libraryV2 = mapLibrary.v2(owner);
            if (!libraryV2.ready()) {
                return;
            }
            List<String> selected = new ArrayList<>();
            for (JSONObject map : libraryV2.maps()) {
                if (libraryV2.selected(map.getString("id"))
                        && !libraryV2.hasCreate(map.getString("id"))) {
                    selected.add(map.getString("id"));
                }
            }
            Collections.sort(selected);
            JSONArray ids = new JSONArray();
            for (int index = 0; index < Math.min(selected.size(), 100); index++) {
                ids.put(selected.get(index));
            }
            String subscription = ids.toString();
            if (!subscription.equals(librarySubscriptions)) {
                action("library.subscribe", new JSONObject().put("mapIds", ids));
                librarySubscriptions = subscription;
            }
        }
    }

    /**
     * Refreshes the account's identities, then sends known local peers to "remember" in batches of
     * 200, skipping the account's own identities. For example, 450 peers give batches of up to
     * 200, 200 and 50. After that it stores the contact list and pulls history.
     */
    private void syncContacts() throws Exception {
        AccountIdentities.remember(context, owner, token,
                cloud.requestForAccount(owner, token, "/identities", null));
        JSONArray localPeers = database.knownAppPeers();
        for (int index = 0; index < localPeers.length(); index += 200) {
            JSONArray batch = new JSONArray();
            for (int item = index; item < Math.min(localPeers.length(), index + 200); item++) {
                if (!AccountIdentities.current(context).owns(localPeers.getJSONObject(item).optString("id"))) {
                    batch.put(localPeers.get(item));
                }
            }
            if (batch.length() > 0) {
                action("remember", new JSONObject().put("peers", batch));
            }
        }
        JSONObject response = action("contacts", new JSONObject());
        // The contact reply is dropped if the account changed while it was being fetched.
        if (!accountCurrent()) {
            return;
        }
        AccountIdentities.remember(context, owner, token, response);
        JSONArray items = response.getJSONArray("items");
        database.onlineContacts(owner, items);
        contactsAt = System.currentTimeMillis();
        changed();
        // New contacts get their full history once per connection; contacts already loaded only
        // get a radio refresh, and only while their chat is on screen.
        for (int index = 0; index < items.length() && running; index++) {
            String peer = items.getJSONObject(index).getString("id");
            if (!historyLoaded.contains(peer)) {
                history(peer);
                historyLoaded.add(peer);
            } else if (isVisible(database.canonicalPeer(owner, peer))) {
                history(peer, "radio");
            }
        }
    }

    /**
     * Posts to /online/<name> with this installation's id added as "self". The body is copied
     * through its text form so the caller's object is left unchanged. It throws when the account
     * is not current, either before or after the request.
     */
    JSONObject action(String name, JSONObject body) throws Exception {
        if (!accountCurrent()) {
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_account_changed));
        }
        JSONObject response = cloud.requestForAccount(owner, token,
                "/online/" + name,
                new JSONObject(body.toString()).put("self", self));
        if (!accountCurrent()) {
            throw new InterruptedException(AppLanguage.tr(R.string.ui_account_changed));
        }
        return response;
    }

    /**
     * Loads both the chat and the radio archive for a peer, then updates receipts according to
     * whether that chat is on screen.
     */
    private void history(String peer) throws Exception {
        history(peer, "history");
        history(peer, "radio");
        String canonical = database.canonicalPeer(owner, peer);
        database.onlineReceipts(owner, canonical, isVisible(canonical));
        changed();
    }

    /**
     * Pages backwards through one archive, passing each page's "next" as the following "before". A
     * null or absent next ends the loop. A cursor seen twice throws, so a looping server cannot
     * keep this running forever.
     */
    private void history(String peer, String name) throws Exception {
        String before = "";
        Set<String> seen = new HashSet<>();
        do {
            JSONObject body = new JSONObject().put("peer", peer);
            if (!before.isEmpty()) {
                body.put("before", before);
            }
            JSONObject page = action(name, body);
            JSONArray items = page.getJSONArray("items");
            AccountIdentities.remember(context, owner, token, page);
            for (int index = 0; index < items.length() && running; index++) {
                // Radio items are converted by RadioChatArchive.history before they are stored
                // like chat messages.
                receive("radio".equals(name)
                        ? RadioChatArchive.history(items.getJSONObject(index))
                        : items.getJSONObject(index), Delivery.HISTORY);
            }
            before = page.isNull("next") ? "" : page.optString("next");
            if (!before.isEmpty() && !seen.add(before)) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_repeated_chat_history_cursor));
            }
        } while (running && !before.isEmpty());
        changed();
    }

    /**
     * LIVE comes from socket events, ACCEPTED from the server's echo of a send, and HISTORY from
     * archive pages. Only LIVE can raise a notification.
     */
    private enum Delivery {
        LIVE, ACCEPTED, HISTORY
    }

    /**
     * Stores one message under its canonical peer and applies received geodata. It then cleans up
     * attachments, updates receipts, raises a notification, or stops live location as the message
     * requires.
     */
    private void receive(JSONObject message, Delivery delivery) throws Exception {
        if (!accountCurrent()) {
            return;
        }
        AccountIdentities identities = AccountIdentities.forOwner(context, owner);
        String canonical = database.canonicalPeer(owner, identities.peer(message));
        // Messages whose peer cannot be mapped to a canonical id are dropped.
        if (canonical.isEmpty()) {
            return;
        }
        boolean inserted = database.receiveOnline(owner, self, message,
                delivery != Delivery.HISTORY);
        ReceivedGeodata.apply(context, database);
        // Once the server copy of one of this client's own non-live messages arrives, its staged
        // attachment files are no longer needed.
        if (!RadioChatArchive.imported(message)
                && self.equals(message.optString("from"))
                && !"live".equals(message.optString("kind"))) {
            OnlineChatAttachments.cleanup(context, message.optString("id"));
        }
        if (!RadioChatArchive.imported(message)
                && !identities.owns(message.optString("from"))) {
            database.onlineReceipts(owner, canonical, isVisible(canonical));
            // Only a message that is new and came over the socket raises a notification; history
            // and accepted echoes never do.
            if (inserted && delivery == Delivery.LIVE) {
                notifyMessage(canonical, message);
            }
        }
        // A live-location message reported as inactive tells the location sharer, on the main
        // thread, that the server stopped it.
        if ("live".equals(message.optString("kind"))
                && !message.optBoolean("active")) {
            main.post(() -> location.serverStopped(message.optString("id")));
        }
        changed();
    }

    /**
     * Marks the peer's messages read as if the chat were visible, then drains the pending queue.
     */
    void markRead(String peer) {
        execute(() -> {
            try {
                database.onlineReceipts(owner, peer, true);
                drain();
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    void wake() {
        execute(() -> {
            try {
                drain();
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * Can be called from any thread; the socket is read once so the acknowledgement is matched to
     * the socket the point was sent on.
     */
    void locationPoint(JSONObject point) {
        Socket current = socket;
        if (!connected || current == null) {
            return;
        }
        current.emit("location.point", point, (Ack) args -> {
            if (!running || socket != current) {
                return;
            }
            JSONObject response = args.length > 0
                    && args[0] instanceof JSONObject
                    ? (JSONObject) args[0] : new JSONObject();
            // A missing or non-ok acknowledgement stops location sharing.
            if (!response.optBoolean("ok")) {
                main.post(location::stop);
            }
        });
    }

    /**
     * Sends each pending item once per connection. Large sends go over HTTP; the rest are emitted
     * with an acknowledgement and a 20-second fallback.
     */
    private void drain() throws Exception {
        if (!connected || !accountCurrent()) {
            return;
        }
        for (JSONObject item : database.onlinePending(owner)) {
            String id = item.getString("id");
            String action = item.getString("action");
            String key = id + ":" + action;
            // Items already emitted and still awaiting an outcome are skipped, so repeated drains
            // do not send them twice.
            if (!inFlight.add(key)) {
                continue;
            }
            JSONObject body = item.getJSONObject("body");
            // Snapshots for the callbacks, which may run after owner has changed or the loop has
            // moved on.
            String pendingOwner = owner;
            String pendingId = id;
            String pendingAction = action;
            String pendingKey = key;
            try {
                if ("send".equals(action)) {
                    body = OnlineChatAttachments.prepare(context, cloud,
                            database, owner, token, self,
                            item.getString("peer"), id, body);
                }
                // Preparing attachments can take long, so the key is released and the whole drain
                // stops if the account or connection changed.
                if (!accountCurrent() || !connected) {
                    inFlight.remove(pendingKey);
                    return;
                }
                // The outcome is recorded as unknown before the item goes out, and stays that way
                // until an acknowledgement or HTTP reply settles it.
                if ("send".equals(action) || "location.start".equals(action)) {
                    database.onlineRetry(pendingOwner, id, action,
                            "send_result_unknown");
                }
                // Large messages go over HTTP instead of the socket.
                if ("send".equals(action) && body.toString()
                        .getBytes(StandardCharsets.UTF_8).length > 192 * 1024) {
                    receive(action("send", body), Delivery.ACCEPTED);
                    database.onlineAck(pendingOwner, id, action);
                    inFlight.remove(pendingKey);
                    changed();
                    continue;
                }
                Socket current = socket;
                // The acknowledgement arrives on the socket's thread and is moved to the worker.
                // Replies from a replaced socket are ignored; disconnect has already cleared their
                // keys.
                current.emit(action, body, (Ack) args -> {
                    execute(() -> {
                        if (socket != current || !accountCurrent()) {
                            return;
                        }
                        inFlight.remove(pendingKey);
                        JSONObject response = args.length > 0
                                && args[0] instanceof JSONObject
                                ? (JSONObject) args[0] : new JSONObject();
                        try {
                            if (response.optBoolean("ok")) {
                                JSONObject accepted = response.optJSONObject("data");
                                if (accepted != null && accepted.has("from")) {
                                    receive(accepted, Delivery.ACCEPTED);
                                }
                                database.onlineAck(pendingOwner, pendingId, pendingAction);
                                lastError = "";
                                if ("location.start".equals(pendingAction) && accepted != null) {
                                    main.post(() -> location.started(accepted));
                                }
                                if ("send".equals(pendingAction)) {
                                    OnlineChatAttachments.cleanup(context,
                                            pendingId);
                                }
                            } else {
                                lastError = rejection(response);
                                // A definite refusal is both acknowledged and recorded with the
                                // refusal text; any other failure leaves the outcome unknown.
                                if (PrivateChatRoute.definiteRejection(response)) {
                                    database.onlineAck(pendingOwner, pendingId, pendingAction);
                                    database.onlineRetry(pendingOwner, pendingId,
                                            pendingAction, lastError);
                                } else {
                                    database.onlineRetry(pendingOwner, pendingId,
                                            pendingAction, "send_result_unknown");
                                }
                                if ("location.start".equals(pendingAction)) {
                                    main.post(location::stop);
                                }
                            }
                        } catch (Exception error) {
                            fail(error);
                        }
                        changed();
                    });
                });
                // Without an acknowledgement the outcome stays unknown and is retried.
                worker.schedule(() -> {
                    if (inFlight.remove(pendingKey) && running) {
                        database.onlineRetry(pendingOwner, pendingId, pendingAction,
                                "send_result_unknown");
                        changed();
                    }
                }, 20, TimeUnit.SECONDS);
            } catch (Exception error) {
                inFlight.remove(pendingKey);
                if (running) {
                    boolean definite = error instanceof CloudClient.HttpError
                            && PrivateChatRoute.definiteRejection(
                            ((CloudClient.HttpError) error).response);
                    if (definite) {
                        database.onlineAck(pendingOwner, pendingId, pendingAction);
                    }
                    database.onlineRetry(pendingOwner, pendingId, pendingAction,
                            definite ? rejection(((CloudClient.HttpError) error).response)
                                    : "send_result_unknown");
                    if (definite) {
                        lastError = rejection(((CloudClient.HttpError) error).response);
                        changed();
                    } else {
                        fail(error);
                    }
                }
            }
        }
    }

    /** The text of a refusal: the own-account text for self_recipient, else the server's error. */
    private static String rejection(JSONObject response) {
        return "self_recipient".equals(response.optString("error_code"))
                ? ChatAvailability.explanation("own_account")
                : response.optString("error", AppLanguage.tr(R.string.ui_send_error));
    }

    /**
     * Builds a chat notification on the main thread through VisibleChat, with a 450 ms delayed
     * runner. The checks are repeated when the notification is built, so a chat opened meanwhile,
     * an account change or an own-identity sender suppresses it.
     */
    private void notifyMessage(String peer, JSONObject message) {
        String accountOwner = owner;
        String messageKey = ChatMessageReads.onlineKey(accountOwner,
                message.optString("id"));
        main.post(() -> VisibleChat.current.postUnlessDrawn(accountOwner, messageKey,
                delay -> main.postDelayed(delay, 450), () -> {
            if (!running || !accountOwner.equals(owner) || isVisible(peer)
                    || !accountCurrent()
                    || AccountIdentities.current(context)
                            .owns(message.optString("from"))) {
                return;
            }
            // From API 33 on, notifications need the POST_NOTIFICATIONS permission at runtime;
            // without it nothing is posted.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            NotificationManager manager = context.getSystemService(
                    NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists does not duplicate it, so this runs for
                // every message.
                manager.createNotificationChannel(new NotificationChannel("internet_chat",
                        AppLanguage.tr(R.string.ui_private_messages), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The action is unique per peer, so PendingIntents for different peers stay distinct
            // instead of overwriting each other's extras.
            Intent open = new Intent(context, ChatActivity.class)
                    .setAction("online-chat:" + peer)
                    .putExtra("open_chat_kind", "app")
                    .putExtra("open_chat_id", peer)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent called = PendingIntent.getActivity(context,
                    peer.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, "internet_chat")
                    : new Notification.Builder(context);
            SenderPresentation sender = SenderPresentation.resolve(context,
                    database, "", message.optString("from", peer), "");
            Notification notice = builder
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setColor(sender.color)
                    .setContentTitle(sender.name)
                    .setContentText(OnlineChatProtocol.displaySummary(message))
                    .setContentIntent(called)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();
            // Keyed by the tag "chat:" plus the peer and the id 401, giving one entry per peer.
            NotificationJournal.post(context, manager, "chat:" + peer, 401, notice);
            NotificationVoice.shared(context).onMessagePosted(notice,
                    sender.name, OnlineChatProtocol.displaySummary(message),
                    messageKey);
        }));
    }

    /**
     * Broadcasts only inside this package, and only while running.
     */
    void changed() {
        if (running) {
            context.sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED")
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Exceptions without a message fall back to the generic not-connected text.
     */
    private void fail(Exception exception) {
        if (!running) {
            return;
        }
        lastError = exception.getMessage() == null
                ? AppLanguage.tr(R.string.ui_not_connected_to_online_chat)
                : exception.getMessage();
        changed();
    }

    /**
     * Removes all listeners first, so this socket's own disconnect event does not re-enter here.
     * It stops the HTTP client and its dispatcher threads and clears inFlight, so pending items
     * can be sent again on the next connection.
     */
    private synchronized void disconnect() {
        connected = false;
        Socket oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            oldSocket.off();
            oldSocket.disconnect();
            oldSocket.close();
        }
        OkHttpClient oldClient = http;
        http = null;
        if (oldClient != null) {
            oldClient.dispatcher().cancelAll();
            oldClient.connectionPool().evictAll();
            oldClient.dispatcher().executorService().shutdown();
        }
        network = null;
        inFlight.clear();
    }

    /**
     * running is cleared first so queued tasks and callbacks stop early. Main-thread posts such as
     * pending notifications are removed, requests are cancelled, and the socket is closed.
     * shutdownNow interrupts the worker, whose terminated hook then closes the database.
     */
    private synchronized void close() {
        running = false;
        connected = false;
        location.stop();
        main.removeCallbacksAndMessages(null);
        cloud.cancel();
        disconnect();
        database.clearOnlinePresence();
        worker.shutdownNow();
    }
}
