/*
 * Talks to the cloud server over HTTP(S) with JSON bodies, and runs a full two-way sync of chat,
 * groups, map objects and photos between the local databases and that server. Every request goes
 * through one helper that picks a validated internet network, attaches the bearer token and
 * registers the connection so that cancel or cancelAll can break it off mid-transfer. During a
 * sync, or a call made for a given account, that account is pinned per thread, and requireAccount
 * re-reads the stored account between steps so that work stops if the user or token changes. A
 * sync runs its steps in a fixed order: chat first, then either the newer library sync or the
 * older flow of pulling groups, pushing groups, pushing objects, pushing group deletions, pulling
 * changed objects and caching photos. Conflicts answered with HTTP 409 are kept as local copies
 * and counted in lastConflicts.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request opens its own connection, and the connection is disconnected when the request
 * finishes. Cancellation works at two levels: per instance, through the cancelled flag and
 * connections, and across the whole process, through the static generation counter and
 * ALL_CONNECTIONS.
 */
final class CloudClient {
    static final String SERVER = "https://cloud.example";
    /**
     * Static, so at most one sync runs in the process at a time, even across separate client
     * instances.
     */
    private static final Object SYNC_LOCK = new Object();
    /**
     * Bumped by cancelAll. Each client copies the value when it is built, so any client built
     * before the bump fails checkRunning from then on, while clients built after it work normally.
     */
    private static final AtomicLong CANCEL_GENERATION = new AtomicLong();
    /**
     * Every open connection of every instance, so that cancelAll can disconnect them without
     * holding references to the clients.
     */
    private static final Set<HttpURLConnection> ALL_CONNECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    final Context context;
    /**
     * Volatile, because cancel is called from another thread than the one running requests.
     */
    private volatile boolean cancelled;
    private final long generation = CANCEL_GENERATION.get();
    /**
     * The account that requests on the current thread must keep using. When it is set, the
     * connection helper checks it against the stored account instead of just reading the stored
     * token.
     */
    private final ThreadLocal<JSONObject> pinnedAccount = new ThreadLocal<>();
    /**
     * Open connections of this instance only, for cancel.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());

    /**
     * Keeps the application context, so the client does not hold on to a shorter-lived Activity
     * context.
     */
    CloudClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The "server" key of the "cloud" preferences points the app at another server (a stand-in). */
    static String server(Context context) {
        // If the key is not set, the built-in SERVER address is used.
        return context.getSharedPreferences("cloud", 0).getString("server", SERVER);
    }

    /**
     * First tries the active network, and uses it only if it offers internet and is validated. If
     * the active network is a VPN without validated internet, this throws at once instead of
     * looking at other networks. Otherwise it scans all networks for the first validated one, and
     * throws when none is found.
     */
    static Network internetNetwork(Context context) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            if (validatedInternet(capabilities))
                return active;
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                throw new Exception(tr(R.string.geo_no_internet_access_through_vpn_local_data_was_kept));
        }
        if (manager != null)
            for (Network candidate : manager.getAllNetworks())
                if (validatedInternet(manager.getNetworkCapabilities(candidate)))
                    return candidate;
        throw new Exception(tr(R.string.geo_no_internet_access_local_data_was_kept));
    }

    private static boolean validatedInternet(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Before returning, the helper checks the path, builds the URL and opens it on a validated
     * network without following redirects. It then attaches the token and registers the connection
     * for cancellation. The connect timeout is 15 s and the read timeout is 30 s; upload raises
     * the read timeout afterwards.
     */
    private HttpURLConnection connection(String path) throws Exception {
        checkRunning();
        // The path must start with "/" and must not contain CR or LF. The request target is
        // therefore always under the server's /api prefix, and no extra header lines can be
        // spliced in.
        if (!path.startsWith("/") || path.contains("\r") || path.contains("\n")) throw new IllegalArgumentException(tr(R.string.geo_invalid_request_address));
        URL url = new URL(server(context) + "/api" + path);
        HttpURLConnection connection = (HttpURLConnection) internetNetwork(context).openConnection(url);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        JSONObject pinned = pinnedAccount.get();
        // With a pinned account, this throws if the stored account has since changed, so the
        // pinned token is never sent for a user who has logged out or switched.
        if (pinned != null) requireAccount(pinned.optString("userId"), pinned.optString("token"));
        JSONObject account = pinned != null ? pinned : new CloudAccount(context).read();
        String token = account.optString("token");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        // The connection is registered before the second running check. A cancel that ran after
        // the first check but before registration could not see this connection, and the second
        // check catches that case; the connection is then disconnected and unregistered.
        connections.add(connection);
        ALL_CONNECTIONS.add(connection);
        try {
            checkRunning();
            return connection;
        } catch (InterruptedException exception) {
            disconnect(connection);
            throw exception;
        }
    }

    /** Прерывает только операции этого клиента; другие экземпляры продолжают работу. */
    void cancel() {
        // The flag is set before the disconnects, so any connection registered afterwards fails
        // the second check in the connection helper.
        cancelled = true;
        for (HttpURLConnection connection : connections)
            disconnect(connection);
    }

    /** Останавливает сетевые операции всех клиентов во всех потоках. */
    static void cancelAll() {
        // Once the counter is bumped, every client that already exists fails checkRunning from
        // then on. The set is cleared without going through disconnect, so each client's own
        // connections set may still hold the connection until its request finishes.
        CANCEL_GENERATION.incrementAndGet();
        for (HttpURLConnection connection : ALL_CONNECTIONS)
            connection.disconnect();
        ALL_CONNECTIONS.clear();
    }

    /**
     * Cancellation is reported as InterruptedException, which callers see as an ordinary thrown
     * exception.
     */
    private void checkRunning() throws InterruptedException {
        if (cancelled || generation != CANCEL_GENERATION.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedException();
    }

    private void disconnect(HttpURLConnection connection) {
        connections.remove(connection);
        ALL_CONNECTIONS.remove(connection);
        connection.disconnect();
    }

    /**
     * A null payload means GET, and anything else means POST with a JSON body.
     */
    JSONObject request(String path, JSONObject payload) throws Exception {
        return request(payload == null ? "GET" : "POST", path, payload);
    }

    JSONObject request(String method, String path, JSONObject payload) throws Exception {
        HttpURLConnection connection = connection(path);
        try {
            connection.setRequestMethod(method);
            if (payload != null) {
                byte[] body = payload.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends the exact byte count of the UTF-8 body, without chunked
                // encoding.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            JSONObject response = response(connection);
            // Both checks run after the response is read. A response that arrives after a cancel,
            // or after the pinned account was replaced, is dropped with an exception instead of
            // being returned.
            checkRunning();
            JSONObject pinned = pinnedAccount.get();
            if (pinned != null) requireAccount(pinned.optString("userId"), pinned.optString("token"));
            return response;
        } finally {
            // Runs on success and on failure, so the connection always leaves both tracking sets.
            disconnect(connection);
        }
    }

    /**
     * Pins the given account only for this one call, and removes it in finally so later calls on
     * this thread fall back to the stored account.
     */
    JSONObject requestForAccount(String userId, String token, String path, JSONObject payload) throws Exception {
        pinnedAccount.set(new JSONObject().put("userId", userId).put("token", token));
        try {
            return request(path, payload);
        } finally {
            pinnedAccount.remove();
        }
    }

    JSONObject uploadForAccount(String userId, String token, String path, File file, String originalName, String mime) throws Exception {
        pinnedAccount.set(new JSONObject().put("userId", userId).put("token", token));
        try {
            JSONObject response = upload(path, file, originalName, mime);
            // Checked again after the upload, because upload itself does not re-check the pinned
            // account once the response has arrived.
            requireAccount(userId, token);
            return response;
        } finally {
            pinnedAccount.remove();
        }
    }

    void downloadForAccount(String userId, String token, String path, File file, long limit) throws Exception {
        pinnedAccount.set(new JSONObject().put("userId", userId).put("token", token));
        try {
            download(path, file, limit);
            requireAccount(userId, token);
        } finally {
            pinnedAccount.remove();
        }
    }

    /**
     * The body is read from the error stream for codes of 400 and up, and is capped at 16 MiB. An
     * empty body becomes an empty object. A body that is not JSON becomes an HttpError whose
     * message ends in the status code, and any code outside 200 to 299 throws an HttpError that
     * carries the parsed body.
     */
    private static JSONObject response(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] bytes = read(stream, 16 * 1024 * 1024);
        JSONObject json;
        try {
            json = bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception invalid) {
            throw new HttpError(code, new JSONObject().put("error", tr(R.string.geo_invalid_server_response) + code + ")"));
        }
        if (code < 200 || code >= 300) throw new HttpError(code, json);
        return json;
    }

    static final class HttpError extends Exception {
        final int status;
        final JSONObject response;

        HttpError(int status, JSONObject response) {
            // The message is the server's "error" field if there is one. Otherwise it is a generic
            // text followed by the status, for example the text plus 503.
            super(response.optString("error", tr(R.string.geo_server_error) + status));
            this.status = status;
            this.response = response;
        }
    }

    /**
     * Sizes from 1 byte to 100 MiB (104857600 bytes) are accepted. A missing file has length 0, so
     * it is rejected before any connection is opened.
     */
    JSONObject upload(String path, File file, String originalName, String mime) throws Exception {
        long length = file.length();
        if (length <= 0 || length > 100L * 1024 * 1024) throw new Exception(tr(R.string.geo_file_must_be_between_1_byte_and_100_mb));
        HttpURLConnection connection = connection(path);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Five minutes, because the server may take long to answer after receiving up to 100
            // MiB.
            connection.setReadTimeout(300000);
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
            connection.setRequestProperty("X-File-Size", Long.toString(length));
            // Form-style encoding turns spaces into "+", which is replaced here: "my photo.jpg"
            // becomes "my%20photo.jpg".
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(originalName, "UTF-8").replace("+", "%20"));
            try (FileInputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
                // The cap is the length measured earlier, so a file that grows while it is being
                // sent makes copy throw instead of sending more bytes than the fixed-length mode
                // announced.
                copy(input, output, length);
            }
            return response(connection);
        } finally {
            disconnect(connection);
        }
    }

    /**
     * Writes through AtomicFile, so the target file is replaced only when the whole body has
     * arrived and matches the declared length.
     */
    void download(String path, File target, long limit) throws Exception {
        HttpURLConnection connection = connection(path);
        AtomicFile destination = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            int status = connection.getResponseCode();
            // For any status outside 2xx, response always throws an HttpError, so the lines below
            // run only for successful replies.
            if (status < 200 || status >= 300) response(connection);
            // This is -1 when the server sends no length. In that case the early limit check and
            // the completeness check are both skipped, but copy still stops at the limit.
            long length = connection.getContentLength();
            if (length > limit) throw new Exception(tr(R.string.geo_file_exceeds_size_limit));
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new Exception(tr(R.string.geo_couldnt_create_folder));
            output = destination.startWrite();
            long copied;
            try (InputStream input = connection.getInputStream()) {
                copied = copy(input, output, limit);
            }
            if (length >= 0 && copied != length) throw new Exception(tr(R.string.geo_download_incomplete));
            destination.finishWrite(output);
        } catch (Throwable failure) {
            // Any failure after writing has started discards the partial temporary file, and the
            // existing target stays as it was.
            if (output != null) destination.failWrite(output);
            throw failure;
        } finally {
            disconnect(connection);
        }
    }

    /**
     * Returns the number of bytes copied, and throws as soon as the running total passes max,
     * before the chunk that overflows is written. With max at 8 MiB and full 32 KiB reads, the
     * 257th read is the first to push the total over the cap. An interrupt of the thread is
     * noticed once per chunk.
     */
    private static long copy(InputStream input, OutputStream output, long max) throws Exception {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            total += read;
            if (total > max) throw new Exception(tr(R.string.geo_file_too_large));
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * A null stream, for example an error reply without a body, is reported as an empty server
     * response. The input is closed through the try alias whether or not the copy succeeds.
     */
    static byte[] read(InputStream input, int max) throws Exception {
        if (input == null) throw new Exception(tr(R.string.geo_empty_server_response));
        try (InputStream source = input; ByteArrayOutputStream target = new ByteArrayOutputStream()) {
            copy(input, target, max);
            return target.toByteArray();
        }
    }

    void sync() throws Exception {
        synchronized (SYNC_LOCK) {
            // The account is read once and pinned for the whole sync. Every request then uses that
            // token, and the sync aborts at the next check if the stored account changes.
            pinnedAccount.set(new CloudAccount(context).read());
            try {
                syncLocked();
            } finally {
                pinnedAccount.remove();
            }
        }
    }

    private void syncLocked() throws Exception {
        checkRunning();
        JSONObject account = pinnedAccount.get();
        String userId = account.optString("userId"), token = account.optString("token");
        if (userId.isEmpty()) throw new Exception(tr(R.string.geo_link_your_account_using_a_qr_code_first));
        // Reset here, so after a sync the count covers only that sync's conflicts.
        lastConflicts = 0;
        AppInstallation.bind(context, this);
        // Identities and /me are fetched before any data moves; a failure in either stops the
        // sync.
        AccountIdentities.remember(context, userId, token, request("/identities", null));
        request("/me", null);
        try (GeoLibrary library = new GeoLibrary(context)) {
            syncChat(library, userId, token);
            JSONObject capabilities = request("/library/v2/capabilities", null);
            // When the server reports the newer library as enabled, the whole library part of the
            // sync is handed to LibraryV2Sync, and the older flow below is skipped.
            if (capabilities.optBoolean("enabled")) {
                new LibraryV2Sync(this, library, userId, token).run(capabilities);
                return;
            }
            // Both checks stop the sync with an explanation instead of using the older flow, when
            // local data already depends on the newer library.
            if (library.v2(userId).ready())
                throw new Exception(tr(R.string.geo_the_server_temporarily_cant_accept_the_new_library_local));
            if (library.requiresLibraryV2(userId))
                throw new Exception(tr(R.string.geo_new_maps_and_styles_were_saved_on_this_phone));
            library.prepareLibrarySync(userId);
            library.groups(userId);
            // Server groups are merged in first, so that the revisions sent as expectedRevision
            // below are up to date.
            JSONArray remote = request("/groups", null).getJSONArray("items");
            for (int i = 0; i < remote.length(); i++)
                library.receiveGroup(remote.getJSONObject(i), userId);
        for (JSONObject group : library.allGroups(userId)) {
            // Only changed groups that are not being deleted are sent in this pass. Deletions are
            // sent after the objects.
            if (group.optBoolean("_dirty") && !group.optBoolean("deleted")) {
                requireAccount(userId, token);
                try {
                    // The group is sent together with the revision it was based on. The server's
                    // reply is what gets stored as acknowledged for this mutation.
                    library.acknowledgeGroup(request("/groups", new JSONObject(group.toString()).put("expectedRevision", group.optInt("revision"))), userId, group.optString("_mutation"));
                } catch (HttpError conflict) {
                    if (conflict.status != 409) throw conflict;
                    preserveGroupConflict(library, group, userId);
                }
            }
        }
        for (JSONObject item : library.list(userId, true)) {
            requireAccount(userId, token);
            // Checked before any network work, and again after the photo upload. A newer local
            // edit changes the stored mutation, and in that case the item is left for a later
            // sync.
            if (!stillUploadable(library, item)) continue;
            String mutation = item.getString("_mutation");
            JSONObject upload = new JSONObject(item.toString());
            // Fields used only on the device are removed from the copy that is sent, while the
            // stored item keeps them.
            for (String local : new String[]{"_owner", "_visible", "_mutation", "_dirty", "conflictOf", "syncAllowed", "localOnly"}) upload.remove(local);
            upload.remove("_theme");
            upload.remove("renderStyle");
            // A manual style is sent only as its colour value.
            if (upload.optJSONObject("manualStyle") != null) upload.put("color", upload.getJSONObject("manualStyle").getString("color"));
            String localPhoto = upload.optString("localPhoto");
            JSONArray uploadPhotos = upload.optJSONArray("photos");
            if (uploadPhotos == null) {
                uploadPhotos = new JSONArray();
                upload.put("photos", uploadPhotos);
            }
            // A local photo is uploaded only once. After it has been attached, the photos array is
            // no longer empty, so a retry skips the upload.
            if (!upload.optBoolean("deleted") && !localPhoto.isEmpty() && uploadPhotos.length() == 0) {
                File source = photoFile(localPhoto);
                // The photo, at most 8 MiB, is sent base64-encoded inside JSON. The returned id is
                // attached locally right away, so the upload counts even if the object push below
                // fails.
                JSONObject photo = request("/photos", new JSONObject().put("data", Base64.encodeToString(read(new FileInputStream(source), 8 * 1024 * 1024), Base64.NO_WRAP)));
                requireAccount(userId, token);
                library.attachUploadedPhoto(item.getString("id"), item.optString("_owner", userId), mutation, photo.getString("id"));
                upload.put("photos", new JSONArray().put(photo.getString("id")));
            }
            if (!stillUploadable(library, item)) continue;
            upload.remove("localPhoto");
            // The stored mutation goes along as the operation, and the acknowledgement is matched
            // to it. The expected revision lets the server detect edits made on other devices.
            upload.put("operation", mutation).put("expectedRevision", item.optInt("revision"));
            try {
                JSONObject acknowledgement = request("/geo", upload);
                requireAccount(userId, token);
                if (!localPhoto.isEmpty()) acknowledgement.put("localPhoto", localPhoto);
                library.acknowledge(acknowledgement, userId, mutation);
            } catch (HttpError conflict) {
                if (conflict.status != 409) throw conflict;
                // On a 409, the server's current copy is fetched and kept next to the local one as
                // a conflict, so the local edit is not lost.
                JSONObject latest = request("/geo/" + item.getString("id"), null);
                requireAccount(userId, token);
                library.preserveConflict(latest, userId);
                lastConflicts++;
            }
        }
        for (JSONObject group : library.allGroups(userId)) {
            if (group.optBoolean("_dirty") && group.optBoolean("deleted")) {
                requireAccount(userId, token);
                try {
                    // A group with revision 0 has never reached the server, so the delete request
                    // is skipped and the deletion is only acknowledged locally.
                    if (group.optInt("revision") > 0)
                        request("/groups/delete", new JSONObject().put("id", group.getString("id")).put("targetId", group.optString("targetId", "default")).put("expectedRevision", group.optInt("revision")));
                    // Удаление подтверждается текущей серверной копией группы, если она есть.
                    JSONObject acknowledgement = new JSONObject(group.toString());
                    // If the server still lists the group after the delete, that copy becomes the
                    // acknowledgement. Otherwise the local copy is used.
                    if (group.optInt("revision") > 0) {
                        JSONArray current = request("/groups", null).getJSONArray("items");
                        for (int j = 0; j < current.length(); j++)
                            if (group.getString("id").equals(current.getJSONObject(j).optString("id"))) acknowledgement = current.getJSONObject(j);
                    }
                    library.acknowledgeGroup(acknowledgement, userId, group.optString("_mutation"));
                } catch (HttpError conflict) {
                    if (conflict.status != 409) throw conflict;
                    preserveGroupConflict(library, group, userId);
                }
            }
        }
        JSONArray manifest = request("/geo?manifest=1", null).getJSONArray("items");
        java.util.Map<String, Integer> revisions = new java.util.HashMap<>();
        // Local revisions are keyed by id. An object is fetched in full only when it is missing
        // locally or its revision differs: a local revision of 3 against a manifest revision of 4
        // triggers a fetch, and equal revisions are skipped.
        for (JSONObject local : library.list(userId, false)) revisions.put(local.getString("id"), local.optInt("revision"));
        for (int i = 0; i < manifest.length(); i++) {
            requireAccount(userId, token);
            JSONObject item = manifest.getJSONObject(i);
            String id = item.getString("id");
            if (revisions.containsKey(id) && revisions.get(id) == item.getInt("revision")) continue;
            JSONObject full = request("/geo/" + id, null);
            requireAccount(userId, token);
            library.receive(full, userId);
        }
        JSONArray groupItems = request("/groups", null).getJSONArray("items");
        int counter = context.getSharedPreferences("cloud", 0).getInt("group-counter", 0);
        for (int i = 0; i < groupItems.length(); i++) {
            JSONObject group = groupItems.getJSONObject(i);
            library.receiveGroup(group, userId);
            // Tracks the highest numeric suffix of automatically named groups. For a stored
            // counter of 5 and server groups ending in 7 and 12, the stored counter becomes 12.
            java.util.regex.Matcher automatic = java.util.regex.Pattern.compile("Новая карта ([0-9]{1,8})").matcher(group.optString("name"));
            if (automatic.matches()) counter = Math.max(counter, Integer.parseInt(automatic.group(1)));
        }
        context.getSharedPreferences("cloud", 0).edit().putInt("group-counter", counter).apply();
        boolean selectedExists = false;
        for (JSONObject group : library.groups(userId)) if (group.getString("id").equals(GeoLibrary.active(context))) selectedExists = true;
        // If the selected group no longer exists for this user, the selection falls back to
        // "default".
        if (!selectedExists) GeoLibrary.active(context, "default");
        int unavailablePhotos = 0;
        for (JSONObject item : library.list(userId, false)) {
            // Only clean, non-deleted objects owned by this user get their photos cached. Objects
            // with pending local edits keep their own state.
            if (item.optBoolean("_dirty") || item.optBoolean("deleted") || !userId.equals(item.optString("_owner"))) continue;
            JSONArray photos = item.optJSONArray("photos");
            if (photos == null || photos.length() == 0) continue;
            requireAccount(userId, token);
            try {
                cachePhoto(item);
                requireAccount(userId, token);
                try {
                    // Device-only markers are removed before the item is stored again with its new
                    // local photo name, in the same form as received server data.
                    for (String local : new String[]{"_owner", "_visible", "_mutation", "_dirty"}) item.remove(local);
                    library.receive(item, userId);
                    continue;
                } catch (Exception ignored) {
                    // Запись с фотографией не удалось сохранить; она учитывается как недоступная.
                }
            } catch (Exception ignored) {
                // Фотографию не удалось загрузить; запись учитывается как недоступная.
            }
            // These checks run before the failure is counted. If the failure came from a cancel or
            // an account change, that is thrown instead of being counted as a missing photo.
            checkRunning();
            requireAccount(userId, token);
            unavailablePhotos++;
        }
        // The stored count covers only the photos that failed in this sync.
        context.getSharedPreferences("cloud", 0).edit().putInt("photos-unavailable", unavailablePhotos).apply();
        }
    }

    /**
     * Checks cancellation first, then compares both the user id and the token with the stored
     * account. A new token for the same user also stops the work.
     */
    private void requireAccount(String userId, String token) throws Exception {
        checkRunning();
        JSONObject current = new CloudAccount(context).read();
        if (!userId.equals(current.optString("userId")) || !token.equals(current.optString("token")))
            throw new Exception(tr(R.string.geo_account_changed_sync_stopped));
    }

    /**
     * Re-reads the row for this id and owner. It returns true only if the row is still dirty and
     * still has the same mutation that was read earlier. A deleted row also needs a revision above
     * 0, because deleting something that never reached the server needs no request.
     */
    static boolean stillUploadable(GeoLibrary library, JSONObject item) throws Exception {
        try (android.database.Cursor cursor = library.getReadableDatabase().rawQuery("select json,mutation,dirty from objects where id=? and owner=?", new String[]{item.getString("id"), item.optString("_owner")})) {
            if (!cursor.moveToFirst() || cursor.getInt(2) != 1 || !cursor.getString(1).equals(item.optString("_mutation"))) return false;
            JSONObject stored = new JSONObject(cursor.getString(0));
            return !stored.optBoolean("deleted") || stored.optInt("revision") > 0;
        }
    }

    private File photoFile(String name) throws Exception {
        // The name must be made only of letters, digits, "_" and "-", with one of four image
        // extensions. It cannot contain a path separator, so the file stays directly inside
        // geo-photos.
        if (!name.matches("[a-zA-Z0-9_-]+\\.(jpg|jpeg|png|webp)")) throw new Exception(tr(R.string.geo_invalid_photo_name));
        return new File(context.getFilesDir(), "geo-photos/" + name);
    }

    /**
     * Only the first photo id is cached, under that id with ".webp" appended. An existing file is
     * reused without downloading, and the id must pass the photoFile name rule or this throws.
     */
    private void cachePhoto(JSONObject item) throws Exception {
        JSONArray photos = item.optJSONArray("photos");
        if (item.optBoolean("deleted") || photos == null || photos.length() == 0) return;
        String id = photos.getString(0);
        File target = photoFile(id + ".webp");
        if (!target.isFile()) download("/photos/" + id, target, 8 * 1024 * 1024);
        item.put("localPhoto", target.getName());
    }

    /**
     * Finds the server's copy of the conflicting group and throws if the server no longer has it.
     * The library's preserved copy is sent with expected revision 0, so the server accepts it as
     * new. If the conflicting group was selected, the selection moves to that copy.
     */
    private void preserveGroupConflict(GeoLibrary library, JSONObject local, String userId) throws Exception {
        JSONObject remote = null;
        JSONArray groups = request("/groups", null).getJSONArray("items");
        for (int i = 0; i < groups.length(); i++)
            if (groups.getJSONObject(i).getString("id").equals(local.getString("id"))) remote = groups.getJSONObject(i);
        if (remote == null) throw new Exception(tr(R.string.geo_group_changed_on_the_server_sync_again));
        JSONObject preserved = library.preserveGroupConflict(remote, userId);
        if (preserved != null) {
            if (GeoLibrary.active(context).equals(local.getString("id"))) GeoLibrary.active(context, preserved.getString("id"));
            library.acknowledgeGroup(request("/groups", new JSONObject(preserved.toString()).put("expectedRevision", 0)), userId, preserved.optString("_mutation"));
        }
        lastConflicts++;
    }
    /**
     * The number of conflicts seen by the last sync. It is written only by the sync thread and
     * reset at the start of each sync.
     */
    int lastConflicts;

    /**
     * Formats an epoch time in milliseconds as an ISO-8601 UTC timestamp, keeping three digits of
     * milliseconds.
     */
    private static String iso(long milliseconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milliseconds));
    }

    private void syncChat(GeoLibrary library, String userId, String token) throws Exception {
        String installation = AppInstallation.id(context);
        HttpError limitError = null;
        // Two passes over the same query: pass 0 sends messages without geodata, and pass 1 sends
        // those with geodata, so plain messages always go first. Radio messages are taken if they
        // have no owner or belong to this user, in row order.
        for (int geodata = 0; geodata < 2; geodata++) try (TrackerDatabase tracker = new TrackerDatabase(context); android.database.Cursor cursor = tracker.getReadableDatabase().rawQuery("select id,conversation_kind,conversation_id,source_id,text,outgoing,status,created_at_ms,payload_json from chat_messages where transport='radio' and (owner='' or owner=?) order by id", new String[]{userId})) {
            JSONArray batch = new JSONArray();
            while (cursor.moveToNext()) {
                // The message id joins the installation id and the row id, so the same row gets
                // the same id on every sync.
                JSONObject source = new JSONObject(cursor.getString(8)), message = new JSONObject()
                        .put("id", installation + ":" + cursor.getLong(0))
                        .put("chat", cursor.getString(1) + ":" + cursor.getString(2))
                        .put("sender", cursor.getString(3)).put("text", cursor.getString(4))
                        .put("direction", cursor.getInt(5) == 1 ? "out" : "in")
                        .put("status", cursor.getString(6)).put("time", iso(cursor.getLong(7)));
                message = RadioChatArchive.upload(message, source);
                // Messages that RadioChatArchive.upload turns into null are skipped, as are
                // messages that do not belong to the current pass.
                if (message == null || message.has("geodata") != (geodata == 1)) continue;
                batch.put(message);
                // Messages are sent in batches of 100, and the remainder is sent after the loop.
                // With 250 messages, three batches of 100, 100 and 50 are sent.
                if (batch.length() == 100) {
                    HttpError failure = uploadChatBatch(userId, token, batch);
                    // A batch refused as too large (413) is remembered, and the other batches
                    // still go out. Only the last such error is kept.
                    if (failure != null) limitError = failure;
                    batch = new JSONArray();
                }
            }
            if (batch.length() > 0) {
                HttpError failure = uploadChatBatch(userId, token, batch);
                if (failure != null) limitError = failure;
            }
        }
        String cursor = "";
        do {
            requireAccount(userId, token);
            // Server messages are read page by page, using the "next" cursor URL-encoded into the
            // after parameter.
            JSONObject page = request("/chat" + (cursor.isEmpty() ? "" : "?after=" + URLEncoder.encode(cursor, "UTF-8")), null);
            JSONArray messages = page.getJSONArray("items");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                android.content.ContentValues remote = new android.content.ContentValues();
                remote.put("id", message.getString("id")); remote.put("owner", userId);
                remote.put("json", message.toString());
                // Replace-on-conflict lets a message that was already stored be overwritten by its
                // newer server copy.
                library.getWritableDatabase().insertWithOnConflict("cloud_messages", null, remote, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            }
            cursor = page.optString("next", "");
            // optString returns the text "null" for a JSON null, so that value also ends the
            // paging.
            if ("null".equals(cursor)) cursor = "";
        } while (!cursor.isEmpty());
        // A size error from the upload is thrown only after the download has finished, so the
        // messages from the server are stored anyway.
        if (limitError != null) throw limitError;
    }

    /**
     * Returns null on success and the HttpError on a 413, so the caller can keep going. Any other
     * failure is thrown.
     */
    private HttpError uploadChatBatch(String userId, String token, JSONArray batch) throws Exception {
        requireAccount(userId, token);
        try {
            request("/chat", new JSONObject().put("items", batch));
            return null;
        } catch (HttpError failure) {
            if (failure.status != 413) throw failure;
            return failure;
        }
    }
}
