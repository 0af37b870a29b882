/*
 * Syncs one account's v2 library with the server: it migrates or refreshes the map catalog, sends
 * selection changes and queued edits, refreshes each selected map from a change probe or a full
 * snapshot, then uploads and downloads photos. run drives the steps in a fixed order, and the
 * private helpers share the store that library.v2(owner) returns. In read-only mode nothing is
 * sent and only reads and photo downloads take place. All paged reads follow a next cursor and
 * fail when the server repeats one.
 */
package dev.tracker.app;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reconciles cached records with the server's current maps. */
final class LibraryV2Sync {
    private final CloudClient client;
    private final GeoLibrary library;
    private final LibraryV2Store store;
    private final String owner;
    private final String token;

    /**
     * The token is sent with every request and download for this owner, together with the owner
     * id.
     */
    LibraryV2Sync(CloudClient client, GeoLibrary library, String owner, String token) {
        this.client = client;
        this.library = library;
        store = library.v2(owner);
        this.owner = owner;
        this.token = token;
    }

    /**
     * Paths are relative to /library/v2/, and a null body is passed for plain reads.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        return client.requestForAccount(owner, token, "/library/v2/" + path, body);
    }

    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    /** Follows the page cursor and fails if the server repeats a cursor. */
    private JSONArray pages(String path) throws Exception {
        // Gathers the items of every page in server order; seen catches a cursor loop that would
        // otherwise never end.
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        String cursor = "";
        do {
            JSONObject page = request(path + (path.contains("?") ? "&" : "?") + "limit=100"
                + (cursor.isEmpty() ? "" : "&cursor=" + encode(cursor)), null);
            JSONArray items = page.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) out.put(items.get(i));
            // A null or missing next ends the loop.
            cursor = page.isNull("next") ? "" : page.optString("next");
            if (!cursor.isEmpty() && !seen.add(cursor))
                throw new Exception(AppLanguage.tr(R.string.geo_server_repeated_a_library_page));
        } while (!cursor.isEmpty());
        return out;
    }

    /**
     * capabilities needs clientId only on the first run, when the migration happens; readOnly
     * turns off every step that writes to the server.
     */
    void run(JSONObject capabilities) throws Exception {
        JSONArray publicMaps = pages("maps");
        // The first sync migrates legacy data, passing the catalog and both alias lists; later
        // syncs only retry preference migration and replace the catalog.
        if (!store.ready()) {
            LibraryV2Migration.migrate(client.context, library, owner, capabilities.getString("clientId"),
                publicMaps, pages("aliases?kind=group"), pages("aliases?kind=object"));
        } else {
            LibraryV2Migration.applyPreferences(client.context, store);
            store.catalog(publicMaps);
        }
        store.meta("read-only", capabilities.optBoolean("readOnly") ? "1" : "0");
        if (!capabilities.optBoolean("readOnly")) {
            // Send selections, then queued edits, then refresh the catalog and send selections again.
            selections();
            flush();
            store.catalog(pages("maps"));
            selections();
        }
        for (JSONObject map : store.maps()) {
            String mapId = map.getString("id");
            // A map with a queued create does not exist on the server yet, so it is skipped.
            if (!store.selected(mapId) || store.hasCreate(mapId)) continue;
            Set<String> acknowledged = new HashSet<>();
            // Collects this map's acknowledged operation ids, which go to store.snapshot as well.
            for (JSONObject item : store.outbox()) {
                if (mapId.equals(item.getJSONObject("op").getString("mapId")) &&
                    "acknowledged".equals(item.getString("state"))) {
                    acknowledged.add(item.getJSONObject("op").getString("operationId"));
                }
            }
            // A snapshot is needed without a stored cursor, with acknowledged operations, or
            // when the server reports changes after the stored cursor.
            try {
                String cursor = store.cursor(mapId);
                // Example: a stored cursor with no acknowledged operations costs one limit=1
                // changes request; if that request returns no items, only the cursor advances and
                // no snapshot is fetched.
                boolean needSnapshot = cursor.isEmpty() || !acknowledged.isEmpty();
                if (!needSnapshot) {
                    JSONObject probe = request("maps/" + mapId + "/changes?limit=1&cursor=" +
                        encode(cursor), null);
                    needSnapshot = probe.getJSONArray("items").length() > 0;
                    if (!needSnapshot) store.cursor(mapId, probe.getString("cursor"));
                }
                if (needSnapshot) snapshot(mapId, acknowledged);
            } catch (CloudClient.HttpError error) {
                // The account lost access to the map or the map is gone, so the map is marked
                // unavailable and the sync moves on to the next one.
                if (error.status == 403 || error.status == 404) {
                    store.unavailable(mapId);
                    continue;
                }
                // The server rejected the stored cursor, so the map is reloaded from a full
                // snapshot.
                if (error.status == 409 &&
                        "resync_required".equals(error.response.optString("code"))) {
                    snapshot(mapId, acknowledged);
                    continue;
                }
                // The server no longer counts the map as selected; skip it this time.
                if (error.status == 409 &&
                        "map_not_selected".equals(error.response.optString("code"))) continue;
                // Any other HTTP error stops the whole run, before the photo steps.
                throw error;
            }
        }
        if (!capabilities.optBoolean("readOnly")) uploadPhotos();
        cachePhotos();
        // Exposes the store's current conflicts to the client once the run is over.
        client.lastConflicts = store.conflicts();
    }

    private void selections() throws Exception {
        for (JSONObject selection : store.selections()) {
            String mapId = selection.getString("mapId");
            // Selections for unavailable maps, and for maps still waiting on their create, stay
            // queued.
            if (store.hasCreate(mapId) || !store.available(mapId)) continue;
            try {
                request("selection", selection);
                store.selectionAck(mapId, selection.getBoolean("selected"));
            } catch (CloudClient.HttpError error) {
                // Forbidden or not found marks the map unavailable; any other error ends the sync.
                if (error.status != 403 && error.status != 404) throw error;
                store.unavailable(mapId);
            }
        }
    }

    /**
     * Sends pending operations one at a time in outbox order. After one operation on a map is in
     * conflict, held back or rejected, the operations after it on that map wait, so edits on a map
     * never go out of order.
     */
    private void flush() throws Exception {
        Set<String> blocked = new HashSet<>();
        for (JSONObject row : store.outbox()) {
            JSONObject op = row.getJSONObject("op");
            String mapId = op.getString("mapId"), id = op.getString("operationId"), state = row.getString("state");
            if ("conflict".equals(state)) {
                blocked.add(mapId);
                continue;
            }
            // Restoring a map is sent even when the map is not selected or available.
            boolean emptyDelete = "entity.restore".equals(op.optString("type")) &&
                "map".equals(op.optString("entity"));
            // Only pending operations go out. A map restore is sent even when its map is
            // unselected or unavailable, while other operations need a selected and available map.
            if (!"pending".equals(state) || blocked.contains(mapId) ||
                    !emptyDelete && (!store.selected(mapId) || !store.available(mapId))) continue;
            // Stop at an operation whose source is not there yet; later ones on this map wait too.
            if (store.waitingForSource(row)) {
                blocked.add(mapId);
                continue;
            }
            // Each request carries a single operation, and the first result must echo its id.
            JSONObject responses = request("operations", new JSONObject().put("operations", new JSONArray().put(op)));
            JSONObject result = responses.getJSONArray("results").getJSONObject(0);
            if (!id.equals(result.optString("operationId"))) throw new Exception(
                AppLanguage.tr(R.string.geo_server_didnt_acknowledge_the_edit_id_it_remains_queued));
            // An accepted operation is marked acknowledged, which later makes run fetch a snapshot
            // of that map.
            if (result.optBoolean("ok")) {
                store.acknowledged(op);
                continue;
            }
            int status = result.optInt("status", 500);
            String message = result.optString("error", AppLanguage.tr(R.string.geo_couldnt_save_edit));
            // Server errors and rate limiting abort the flush and leave the operation pending for
            // the next sync.
            if (status >= 500 || status == 429) throw new Exception(message);
            // An authorization failure is raised as HttpError so the caller can tell it apart from
            // other failures.
            if (status == 401) throw new CloudClient.HttpError(status, result);
            if (status == 409 && "map_not_selected".equals(result.optString("code"))) {
                // Leave it queued and go on with other maps.
                blocked.add(mapId);
                continue;
            }
            // Any other rejection marks the operation as a conflict with the server's message, or
            // a generic one, and holds back the rest of its map.
            store.status(id, "conflict", message);
            blocked.add(mapId);
        }
    }

    /**
     * Reads every snapshot page before writing anything, so a failed request leaves the stored map
     * as it was.
     */
    private void snapshot(String mapId, Set<String> acknowledgedIds) throws Exception {
        List<JSONObject> pages = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String cursor = "";
        do {
            JSONObject page = request("maps/" + mapId + "/snapshot?limit=100" +
                (cursor.isEmpty() ? "" : "&cursor=" + encode(cursor)), null);
            pages.add(page);
            cursor = page.isNull("next") ? "" : page.optString("next");
            if (!cursor.isEmpty() && !seen.add(cursor))
                throw new Exception(AppLanguage.tr(R.string.geo_repeated_map_page));
        } while (!cursor.isEmpty());
        // A map that was deselected while the pages were downloading is not written.
        if (store.selected(mapId)) store.snapshot(mapId, pages, acknowledgedIds);
    }

    private void uploadPhotos() throws Exception {
        for (JSONObject job : store.photoJobs()) {
            String mapId = job.getString("mapId");
            // Jobs for unselected, unavailable or not yet created maps stay queued.
            if (!store.selected(mapId) || !store.available(mapId) || store.hasCreate(mapId)) continue;
            JSONObject entry = store.row("entry", job.getString("entryId"), mapId);
            if (entry == null || entry.optBoolean("deleted")) continue;
            // Any operation on the map that is not yet acknowledged, conflicts included, holds
            // back its photo uploads.
            boolean mutationPending = false;
            for (JSONObject row : store.outbox()) {
                if (mapId.equals(row.getJSONObject("op").getString("mapId")) &&
                    !"acknowledged".equals(row.getString("state"))) mutationPending = true;
            }
            // Wait until every operation on this map is acknowledged.
            if (mutationPending) continue;
            File file = new File(client.context.getFilesDir(), "geo-photos/" + job.getString("file"));
            request("maps/" + mapId + "/photos", new JSONObject().put("id", job.getString("id"))
                .put("data", Base64.encodeToString(CloudClient.read(new FileInputStream(file),
                    8388608), Base64.NO_WRAP)));
            // The job is attached only after the upload request returns without throwing.
            store.attachPhoto(job);
        }
    }

    /** Downloads missing photos of selected maps and counts those that could not be fetched. */
    private void cachePhotos() throws Exception {
        // Entries that still have upload jobs already own their local photo, so downloads skip
        // them.
        Set<String> uploadedByStillQueuedCreate = new HashSet<>();
        for (JSONObject job : store.photoJobs()) uploadedByStillQueuedCreate.add(job.getString("entryId"));
        int unavailable = 0;
        for (JSONObject object : store.objects()) {
            if (uploadedByStillQueuedCreate.contains(object.getString("id"))) continue;
            // Objects with unsynced local changes keep their local photos.
            if (object.optBoolean("_dirty")) continue;
            String mapId = object.getString("groupId");
            JSONArray ids = object.optJSONArray("photos");
            if (!store.selected(mapId) || ids == null || ids.length() == 0) continue;
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                // Ids must be 8 to 80 letters, digits, underscores or hyphens, so they form a
                // plain file name; a bad id ends the whole pass, because this check is outside the
                // try.
                if (!id.matches("[A-Za-z0-9_-]{8,80}")) throw new Exception(
                    AppLanguage.tr(R.string.geo_invalid_photo_id));
                File dest = new File(client.context.getFilesDir(), "geo-photos/" + id + ".webp");
                try {
                    // Only missing files are downloaded, so a photo that is already cached costs
                    // no request.
                    if (!dest.isFile()) client.downloadForAccount(owner, token,
                        "/library/v2/maps/" + mapId + "/photos/" + id, dest, 8388608L);
                    // The first photo becomes the object's local photo.
                    if (i == 0) store.photo(object.getString("id"), dest.getName());
                } catch (InterruptedException interrupted) {
                    // Cancellation is not counted as an unavailable photo.
                    throw interrupted;
                } catch (Exception ignored) {
                    // Any other failure only counts the photo as unavailable; the loop goes on
                    // with the rest.
                    unavailable++;
                }
            }
        }
        // Stores the number of photos that failed in this pass; apply() writes in the background.
        client.context.getSharedPreferences("cloud", 0).edit().putInt("photos-unavailable", unavailable).apply();
    }
}
