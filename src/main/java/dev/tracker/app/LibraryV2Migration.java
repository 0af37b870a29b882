/*
 * Moves one account's legacy groups and objects into the v2 store, turning each group into a map
 * and each object into an entry, and queues the server operations that rebuild the local state.
 * migrate does all of its database work in one SQLite transaction on the library database. It
 * reads the legacy rows, resolves the server aliases the caller passes in, records each legacy row
 * through store.legacy, queues create, patch or remove operations, and writes the meta keys last.
 * After the transaction ends, applyPreferences turns per-group display preferences into per-map
 * keys. A meta flag guards applyPreferences so it can also run alone on later syncs, and stale
 * marks queued operations as conflicts when the local and server revisions differ.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Converts the legacy library cache into a per-identity v2 store in one transaction. */
final class LibraryV2Migration {
    /**
     * Keys each alias row by its legacyId, so lookups by legacy group or object id take constant
     * time; if two rows share a legacyId, the later one wins.
     */
    private static Map<String, JSONObject> index(JSONArray rows) throws Exception {
        Map<String, JSONObject> result = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            result.put(row.getString("legacyId"), row);
        }
        return result;
    }

    /**
     * maps is the server catalog, where each element needs an id. groupAliases and objectAliases
     * list the legacy ids that already exist on the server, with their mapId and, for objects,
     * entryId and sourceId. Any exception before the commit leaves the transaction unmarked, so it
     * rolls back and the next run starts over.
     */
    static void migrate(Context context, GeoLibrary library, String identity, String clientId,
                        JSONArray maps, JSONArray groupAliases, JSONArray objectAliases) throws Exception {
        LibraryV2Store store = library.v2(identity);
        // Cheap early exit outside the transaction once a previous run has finished.
        if (store.ready()) return;
        SQLiteDatabase db = library.getWritableDatabase();
        db.beginTransaction();
        try {
            // Checked again after the transaction starts, so a migration that finished between the
            // first check and here is not repeated; the empty transaction still commits.
            if (store.ready()) {
                db.setTransactionSuccessful();
                return;
            }
            // If the signed-in account is no longer identity, the migration aborts and the
            // transaction rolls back rather than writing one account's data under another's name.
            if (!identity.equals(new CloudAccount(context).user())) {
                throw new Exception(AppLanguage.tr(R.string.geo_account_changed_during_library_migration));
            }
            // Make sure the legacy groups exist before they are read.
            library.groups(identity);
            List<JSONObject> groups = library.allGroups(identity);
            List<JSONObject> objects = library.list(identity, false);
            // Set when any unowned object sits in the default group, where a missing groupId
            // counts as "default"; it makes the default group count as claimed anonymous further
            // down.
            boolean global = false;
            for (JSONObject object : objects) {
                if (object.optString("_owner").isEmpty() && "default".equals(object.optString("groupId", "default")))
                    global = true;
            }
            Map<String, JSONObject> groupAlias = index(groupAliases);
            Map<String, JSONObject> objectAlias = index(objectAliases);
            Map<String, String> byLegacyGroup = new HashMap<>();
            Set<String> publicMaps = new HashSet<>();
            // Ids of the maps the server currently lists; an aliased group whose map is not among
            // them is marked unavailable below.
            for (int i = 0; i < maps.length(); i++) publicMaps.add(maps.getJSONObject(i).getString("id"));
            store.meta("client", clientId);
            store.catalog(maps);
            // Each catalog map starts out unselected; the group loop below also sets its own map
            // to unselected.
            for (int i = 0; i < maps.length(); i++) store.select(maps.getJSONObject(i).getString("id"), false);
            for (JSONObject group : groups) {
                String legacyId = group.getString("id");
                JSONObject alias = groupAlias.get(legacyId);
                // Groups the server already knows keep the server's mapId; any other group gets an
                // id derived by LibraryV2Codec.migrationId from the identity, the kind "map" and
                // the legacy id.
                String mapId = alias == null ? LibraryV2Codec.migrationId(identity, "map", legacyId) : alias.getString("mapId");
                byLegacyGroup.put(legacyId, mapId);
                // Example: the group "default" with owner "u1" is still anonymous when global is
                // true, because an unowned object was found in it.
                boolean anonymous = group.optString("_owner").isEmpty() || ("default".equals(legacyId) && global);
                store.legacy("group", legacyId, new JSONObject()
                    .put("original", group).put("mapId", mapId).put("claimedAnonymous", anonymous));
                // Copies an unowned legacy group row under the current identity; "or ignore" skips
                // the copy when it would clash with an existing row, and an empty identity skips
                // it entirely.
                if (group.optString("_owner").isEmpty() && !identity.isEmpty()) {
                    db.execSQL("insert or ignore into groups(id,owner,json,dirty) select id,?,json,dirty from groups where id=? and owner=''",
                        new Object[]{identity, legacyId});
                }
                store.select(mapId, false);
                if (alias != null && !publicMaps.contains(mapId)) {
                    // The aliased server map is not in the catalog.
                    store.unavailable(mapId);
                } else if (group.optBoolean("deleted")) {
                    // A deleted group is sent as map.remove only when the server has it (aliased)
                    // and the deletion was never synced (dirty); in every other case nothing is
                    // queued.
                    if (alias != null && group.optBoolean("_dirty")) {
                        JSONObject op = LibraryV2Codec.operation(clientId, mapId, "map.remove").put("baseRevision", 1);
                        store.enqueue(op);
                        stale(store, op, group, alias);
                    }
                } else {
                    // A group without an alias is new to the server, so its name, description and
                    // optional start view go into a map.create.
                    if (alias == null) {
                        JSONObject op = LibraryV2Codec.operation(clientId, mapId, "map.create")
                            .put("data", new JSONObject().put("name", group.getString("name"))
                                .put("description", group.optString("description")));
                        if (group.optJSONObject("_startView") != null)
                            op.put("view", group.getJSONObject("_startView"));
                        store.enqueue(op);
                    } else if (group.optBoolean("_dirty")) {
                        JSONObject op = LibraryV2Codec.operation(clientId, mapId, "map.patch")
                            .put("baseRevision", 1).put("changes", new JSONObject()
                                .put("set", new JSONObject().put("name", group.getString("name"))));
                        store.enqueue(op);
                        stale(store, op, group, alias);
                    }
                    // Take the account-scoped theme, else the global one for a claimed group,
                    // else the archived one.
                    String theme = context.getSharedPreferences("library-themes", 0)
                        .getString(identity + ":" + legacyId, "");
                    // Example: identity "u1" and group "g7" read key "u1:g7" first, then ":g7",
                    // but the second key is read only for anonymous groups.
                    if (theme.isEmpty() && anonymous)
                        theme = context.getSharedPreferences("library-themes", 0).getString(":" + legacyId, "");
                    if (theme.isEmpty() && group.optJSONObject("_archiveTheme") != null)
                        theme = group.getJSONObject("_archiveTheme").toString();
                    if (!theme.isEmpty()) {
                        // A theme string that is not valid JSON throws here and rolls back the
                        // whole migration.
                        JSONObject current = new JSONObject(theme);
                        LibraryThemes.validate(current);
                        store.enqueue(LibraryV2Codec.operation(clientId, mapId, "theme.patch")
                            .put("baseRevision", 1).put("changes", new JSONObject().put("set",
                                LibraryV2Codec.fields(current, new String[]{"mode", "indicator", "palette", "labelMode"}))));
                    }
                }
            }
            for (JSONObject object : objects) {
                String legacyId = object.getString("id");
                JSONObject alias = objectAlias.get(legacyId);
                // An object without an alias follows its legacy group's map; an object with an
                // alias keeps the server map, which may differ from its group's.
                String mapId = alias == null ? byLegacyGroup.get(object.optString("groupId", "default")) : alias.getString("mapId");
                // Null when the object's group is not among the legacy groups read above; the
                // migration aborts and shows the object's name.
                if (mapId == null) {
                    throw new Exception(AppLanguage.tr(R.string.geo_object_map_not_found) + object.optString("name"));
                }
                // As with maps, entryIds and sourceIds come from the alias when there is one;
                // without an alias, the entry id is derived and the source id is the legacy id.
                String entryId = alias == null ? LibraryV2Codec.migrationId(identity, "entry", legacyId) : alias.getString("entryId");
                String sourceId = alias == null ? legacyId : alias.getString("sourceId");
                store.legacy("object", legacyId, new JSONObject().put("original", object)
                    .put("mapId", mapId).put("entryId", entryId).put("sourceId", sourceId));
                // Copies the unowned object row under the identity, just as the group loop does
                // for groups.
                if (object.optString("_owner").isEmpty() && !identity.isEmpty()) {
                    db.execSQL("insert or ignore into objects(id,owner,json,dirty,mutation,visible) select id,?,json,dirty,mutation,visible from objects where id=? and owner=''",
                        new Object[]{identity, legacyId});
                }
                // A missing _visible flag counts as visible.
                store.visible(entryId, object.optBoolean("_visible", true));
                if (object.has("localPhoto")) store.photo(entryId, object.optString("localPhoto"));
                JSONObject source = LibraryV2Codec.source(object);
                JSONObject entry = LibraryV2Codec.entry(object, null);
                // Local photos are queued only for live entries whose encoded form has no photos
                // yet; a localPhotos array takes precedence over a single localPhoto.
                if (!object.optBoolean("deleted") && entry.getJSONArray("photos").length() == 0) {
                    if (object.optJSONArray("localPhotos") != null && object.getJSONArray("localPhotos").length() > 0) {
                        store.photoSet(mapId, entryId, object.getJSONArray("localPhotos"));
                    } else if (!object.optString("localPhoto").isEmpty()) {
                        store.photoJob(mapId, entryId, object.getString("localPhoto"));
                    }
                }
                // An unaliased object becomes one object.create, which carries both source and
                // entry; a deleted unaliased object gets no operation, only its legacy record.
                if (alias == null) {
                    if (!object.optBoolean("deleted"))
                        store.enqueue(LibraryV2Codec.operation(clientId, mapId, "object.create")
                            .put("entryId", entryId).put("sourceId", sourceId).put("source", source).put("entry", entry));
                    continue;
                }
                // An aliased object already exists on the server, so its source and entry are
                // written as stored rows stamped by the store, and later edits go out as patches.
                store.put("source", sourceId, mapId, store.stamp(source).put("id", sourceId)
                    .put("ownerId", identity).put("editable", true).put("sharedSource", false));
                store.put("entry", entryId, mapId, store.stamp(entry).put("id", entryId).put("mapId", mapId)
                    .put("sourceId", sourceId).put("sourceOwnerId", identity)
                    .put("deleted", object.optBoolean("deleted")));
                // A clean aliased object matches the server and needs no operation.
                if (!object.optBoolean("_dirty")) continue;
                if (!mapId.equals(byLegacyGroup.get(object.optString("groupId", "default")))) {
                    // The object's alias points to another map than its group; keep the change as a conflict.
                    JSONObject moved = LibraryV2Codec.operation(clientId, mapId, "entry.patch").put("entryId", entryId)
                        .put("baseRevision", 1).put("changes", new JSONObject().put("set", entry));
                    store.enqueue(moved);
                    store.status(moved.getString("operationId"), "conflict",
                        AppLanguage.tr(R.string.geo_object_moved_before_the_update_source_data_was_kept));
                    continue;
                }
                // With one matching map, a deletion is sent as entry.remove and an edit as a
                // source.patch followed by an entry.patch, each from base revision 1 and checked
                // by stale.
                if (object.optBoolean("deleted")) {
                    JSONObject op = LibraryV2Codec.operation(clientId, mapId, "entry.remove").put("entryId", entryId)
                        .put("baseRevision", 1);
                    store.enqueue(op);
                    stale(store, op, object, alias);
                } else {
                    JSONObject sourceOp = LibraryV2Codec.operation(clientId, mapId, "source.patch").put("entryId", entryId)
                        .put("sourceId", sourceId).put("baseRevision", 1).put("changes", new JSONObject().put("set", source));
                    JSONObject entryOp = LibraryV2Codec.operation(clientId, mapId, "entry.patch").put("entryId", entryId)
                        .put("baseRevision", 1).put("changes", new JSONObject().put("set", entry));
                    store.enqueue(sourceOp);
                    store.enqueue(entryOp);
                    stale(store, sourceOp, object, alias);
                    stale(store, entryOp, object, alias);
                }
            }
            // Carry the active legacy group over as the active map; the selection stays pending.
            String legacyActive = GeoLibrary.active(context);
            String activeMap = byLegacyGroup.get(legacyActive);
            // If the legacy active group did not map to an available map, the first map from
            // store.maps() is used; with no maps at all, activeMap stays null and is stored as "".
            if (activeMap == null || !store.available(activeMap)) {
                Iterator<JSONObject> available = store.maps().iterator();
                if (available.hasNext()) activeMap = available.next().getString("id");
            }
            store.meta("selection-confirmation", "pending");
            store.meta("migrated-active", activeMap == null ? "" : activeMap);
            store.meta("schema", "2");
            // Marks the transaction as done; endTransaction below commits only when this line was
            // reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the commit, because it writes SharedPreferences, which the database
        // transaction cannot roll back.
        applyPreferences(context, store);
    }

    /**
     * Copies visibility and active-map preferences from legacy group ids to migrated map ids for
     * store.owner. The flag is set only after a successful commit, so a failed write is retried on
     * the next call.
     */
    static void applyPreferences(Context context, LibraryV2Store store) throws Exception {
        if ("1".equals(store.meta("preferences-migrated"))) return;
        SharedPreferences cloud = context.getSharedPreferences("cloud", 0);
        SharedPreferences.Editor edit = cloud.edit();
        for (JSONObject legacy : store.legacyGroups()) {
            String groupId = legacy.getString("legacyId");
            // For claimed anonymous groups, the account-less key "group-visible::<id>" supplies
            // the default; for owned groups the default is visible.
            boolean defaultVisible = legacy.optBoolean("claimedAnonymous")
                ? cloud.getBoolean("group-visible::" + groupId, true) : true;
            // Example: owner "u1" and group "g7" migrated to map "m9" read "group-visible:u1:g7",
            // falling back to the default above, and write "group-visible:u1:m9".
            edit.putBoolean("group-visible:" + store.owner + ":" + legacy.getString("mapId"),
                cloud.getBoolean("group-visible:" + store.owner + ":" + groupId, defaultVisible));
        }
        String active = store.meta("migrated-active");
        if (!active.isEmpty()) edit.putString("active:" + store.owner, active);
        // commit() writes synchronously and returns false on failure; throwing leaves
        // preferences-migrated unset so the next call tries again.
        if (!edit.commit()) throw new Exception(AppLanguage.tr(R.string.geo_couldnt_migrate_map_display_settings));
        store.meta("preferences-migrated", "1");
    }

    private static void stale(LibraryV2Store store, JSONObject op, JSONObject object, JSONObject alias) throws Exception {
        // Equal revisions mean the local copy was based on the server's latest revision; two
        // missing values both read as 0 and count as equal.
        if (object.optLong("revision") == alias.optLong("legacyRevision")) return;
        store.status(op.getString("operationId"), "conflict",
            AppLanguage.tr(R.string.geo_local_version_older_than_server_version_choose_which_changes));
    }
}
