/*
 * Checks, without a server, the rules cloud sync rests on: how a refused v2 patch is split into
 * conflict groups and retried, how the v2 store folds its outbox into the objects it shows and
 * keeps queued operations until snapshots arrive, how a legacy library is migrated into v2
 * operations, and that the stored account is encrypted and rejects tampering. Before each test a
 * test key store is installed and an account for user u1 is written, so every library call works
 * for that user.
 */
package dev.tracker.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that cloud sync rests on: conflicts, the v2 store, the migration and the stored account. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Installs the test key store and writes the account for u1; the encryption test reads back
     * this same file.
     */
    @Before public void account() throws Exception {
        TestKeyStore.install();
        new CloudAccount(app).write(new JSONObject().put("userId", "u1").put("token", "secret-token"));
    }

    /**
     * Builds a patch by client c on map m for entry e at base revision 1, with set as its
     * changes.set.
     */
    private static JSONObject patch(String type, JSONObject set) throws Exception {
        return LibraryV2Codec.operation("c", "m", type).put("entryId", "e").put("baseRevision", 1)
                .put("changes", new JSONObject().put("set", set));
    }

    @Test public void conflictGroupsAndRetries() throws Exception {
        // Fields are grouped in a fixed order, not the order given: palette comes first in the
        // input but last in its group, and labelMode forms a group alone.
        assertEquals(Arrays.asList(Arrays.asList("mode", "indicator", "palette"), Collections.singletonList("labelMode")),
                LibraryV2Conflicts.groups(patch("theme.patch", new JSONObject().put("palette", 1).put("labelMode", "name").put("mode", "x"))));
        JSONObject operation = patch("entry.patch", new JSONObject().put("comment", "mine").put("value", 3).put("indicatorId", "i"));
        JSONObject current = new JSONObject().put("revision", 7);
        // Choosing value keeps its whole group, so value and indicatorId survive while comment is
        // dropped; the retry gets a new operationId and rebases on the current revision 7.
        JSONObject retry = LibraryV2Conflicts.resolve(operation, current, new HashSet<>(Collections.singletonList("value")));
        assertNotEquals(operation.getString("operationId"), retry.getString("operationId"));
        assertEquals(7, retry.getLong("baseRevision"));
        assertEquals("{\"value\":3,\"indicatorId\":\"i\"}", retry.getJSONObject("changes").getJSONObject("set").toString());
        // No chosen field, or a chosen field the operation does not set, gives null.
        assertNull(LibraryV2Conflicts.resolve(operation, current, new HashSet<>()));
        assertNull(LibraryV2Conflicts.resolve(operation, current, new HashSet<>(Collections.singletonList("marker"))));
        // An entry deleted on the server cannot be retried.
        assertThrows(Exception.class, () -> LibraryV2Conflicts.resolve(operation, current.put("deleted", true), new HashSet<>(Collections.singletonList("value"))));
    }

    @Test public void storeProjectsTheOutboxAndKeepsItUntilSnapshots() throws Exception {
        try (GeoLibrary library = new GeoLibrary(app)) {
            LibraryV2Store store = library.v2("u1");
            store.saveMap(new JSONObject().put("id", "m").put("name", "Map"));
            store.select("m", true);
            JSONObject point = library.point(55, 37, "Point", "#c92825").put("groupId", "m");
            store.save(point);
            JSONObject object = store.objects().get(0);
            // The rename is saved over a copy of the projected object.
            store.save(new JSONObject(object.toString()).put("name", "Renamed"));
            // Edits replay over the stored rows: the entry is renamed at revision 2 and stays dirty.
            object = store.objects().get(0);
            assertEquals("Renamed", object.getString("name"));
            assertEquals(2, object.getJSONObject("_library").getInt("entryRevision"));
            assertTrue(object.getBoolean("_dirty"));
            List<JSONObject> outbox = store.outbox();
            // Three operations are queued for the map and its point.
            assertEquals(3, outbox.size());
            JSONObject create = outbox.get(0).getJSONObject("op");
            // Enqueuing an operation that is already queued leaves the outbox at three rows.
            store.enqueue(create);
            assertEquals(3, store.outbox().size());
            // The same operation id with different content is refused.
            assertThrows(Exception.class, () -> store.enqueue(new JSONObject(create.toString()).put("mapId", "other")));
            // A map missing from the catalog is kept while its create is queued; then its edits become conflicts.
            store.catalog(new JSONArray());
            assertTrue(store.available("m"));
            store.acknowledged(create);
            store.acknowledged(outbox.get(1).getJSONObject("op"));
            store.snapshot("m", Collections.singletonList(new JSONObject().put("map", create.getJSONObject("data").put("id", "m").put("ownerId", "u1").put("revision", 1))
                    .put("entries", new JSONArray()).put("sources", new JSONArray()).put("changesCursor", "9")),
                    new HashSet<>(Arrays.asList(create.getString("operationId"), outbox.get(2).getJSONObject("op").getString("operationId"))));
            // The map's cursor is taken from the snapshot's changesCursor.
            assertEquals("9", store.cursor("m"));
            assertEquals(2, store.outbox().size());
            store.catalog(new JSONArray());
            // With its create acknowledged, the map no longer survives an empty catalog.
            assertFalse(store.available("m"));
            assertEquals("acknowledged", store.outbox().get(0).getString("state"));
            assertEquals("conflict", store.outbox().get(1).getString("state"));
            assertEquals(1, store.conflicts());
        }
    }

    @Test public void migrationQueuesNewDataAndMarksStaleAliasesAsConflicts() throws Exception {
        try (GeoLibrary library = new GeoLibrary(app)) {
            // Group g and object old carry revision 1, so they have been on the server; new has no
            // revision.
            library.group(new JSONObject().put("id", "g").put("name", "Trip").put("revision", 1), "u1", true);
            library.save(library.point(55, 37, "New", "#c92825").put("id", "new").put("groupId", "g"), "u1");
            library.save(library.point(55, 37, "Old", "#c92825").put("id", "old").put("groupId", "g").put("revision", 1), "u1");
            JSONArray maps = new JSONArray().put(new JSONObject().put("id", "server-map").put("name", "Trip").put("ownerId", "u1").put("revision", 1));
            JSONArray groups = new JSONArray().put(new JSONObject().put("legacyId", "g").put("mapId", "server-map"));
            // The server alias for old is at legacyRevision 2, newer than the phone's 1, so old is
            // stale.
            JSONArray objects = new JSONArray().put(new JSONObject().put("legacyId", "old").put("mapId", "server-map")
                    .put("entryId", "e-old").put("sourceId", "s-old").put("legacyRevision", 2));
            LibraryV2Migration.migrate(app, library, "u1", "client", maps, groups, objects);
            LibraryV2Store store = library.v2("u1");
            assertTrue(store.ready());
            List<String> queued = new java.util.ArrayList<>();
            for (JSONObject row : store.outbox()) queued.add(row.getJSONObject("op").getString("type") + " " + row.getString("state")
                    + " " + row.getJSONObject("op").optString("entryId"));
            // Sorting makes the check independent of queue order.
            Collections.sort(queued);
            // The dirty group and the stale object conflict with their aliases; the phone's base map and
            // the new object are created under their migration ids.
            assertEquals(Arrays.asList("entry.patch conflict e-old", "map.create pending ", "map.patch conflict ",
                    "object.create pending " + LibraryV2Codec.migrationId("u1", "entry", "new"), "source.patch conflict e-old"), queued);
            // Running the migration again queues nothing more.
            LibraryV2Migration.migrate(app, library, "u1", "client", maps, groups, objects);
            assertEquals(5, store.outbox().size());
        }
    }

    @Test public void accountIsStoredEncrypted() throws Exception {
        CloudAccount account = new CloudAccount(app);
        assertEquals("secret-token", account.read().getString("token"));
        File file = new File(app.getNoBackupFilesDir(), "cloud-account");
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Neither the token nor the user id appears in plain text in the file.
        assertFalse(stored.contains("secret-token") || stored.contains("u1"));
        JSONObject envelope = new JSONObject(stored);
        byte[] data = android.util.Base64.decode(envelope.getString("data"), android.util.Base64.NO_WRAP);
        // Flipping the lowest bit of the first ciphertext byte makes the file altered.
        data[0] ^= 1;
        Files.write(file.toPath(), envelope.put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)).toString().getBytes("UTF-8"));
        // A file that fails to decrypt reads as no account.
        assertEquals("", account.user());
        account.clear();
        // After clear, read returns an empty object.
        assertEquals(0, account.read().length());
    }
}
