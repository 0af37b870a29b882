/*
 * Acts out cloud jobs the way a person does them, with Robolectric driving the real screens
 * against the server that start() brings up before each test. The phone side taps buttons, answers
 * dialogs and waits with await, while a second installation of the same account, made by
 * installation(email, B), calls the server API directly to see what the phone uploaded and to make
 * concurrent edits. The helpers read the phone's GeoLibrary to see what sync brought down, and
 * look up maps on the server by name. OnlineChat and CloudSynchronizer are shared background
 * services, so they are stopped after every test.
 */
package dev.tracker.app;

import static dev.tracker.app.CloudStandIn.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.zxing.client.android.Intents;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud jobs as a person does them, against the stand-in in stubs/cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * Runs before each test, so every test links and syncs against a freshly started server.
     */
    @Before public void standIn() throws Exception { start(); }
    /**
     * Both are stopped even in tests that never started them, so no socket or sync loop carries
     * into the next test.
     */
    @After public void stopSync() {
        OnlineChat.stop();
        CloudSynchronizer.stop();
    }

    /**
     * Passed to installation() as the key of an account's second installation.
     */
    private static final String B = "b".repeat(64);

    /** The geodata screen as the map screen's tools open it. */
    private static ActivityController<CloudActivity> geodata() throws Exception {
        // Opens the geodata screen at a fixed map position and returns only once the loading text
        // has left the screen, so taps hit the loaded screen.
        ActivityController<CloudActivity> screen = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)
                        .putExtra("lat", 55.75).putExtra("lon", 37.61).putExtra("zoom", 14.0)).setup();
        await(() -> find(screen.get(), AppLanguage.tr(R.string.geo_loading_geodata)) == null);
        return screen;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /**
     * Idling the main looper first lets a just-opened dialog show its buttons; idling afterwards
     * runs whatever the click posted.
     */
    private static void press(int button) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manual sync on the geodata screen, waited for until its result shows. */
    private static void sync(CloudActivity screen) throws Exception {
        // The please-wait text leaving the screen is what marks the sync as finished.
        tap(screen, AppLanguage.tr(R.string.geo_sync_geodata));
        await(() -> find(screen, AppLanguage.tr(R.string.ui_please_wait)) == null);
    }

    /** Names of the objects the map's library layer shows (GeoLibraryLayer reads GeoLibrary.list). */
    private static String names(String user) throws Exception {
        // Deleted objects are skipped, and each name is followed by ';' in the order list returns
        // them, so tests can check order as well as presence.
        StringBuilder names = new StringBuilder();
        try (GeoLibrary library = new GeoLibrary(RuntimeEnvironment.getApplication())) {
            for (JSONObject object : library.list(user, false)) if (!object.optBoolean("deleted")) names.append(object.getString("name")).append(';');
        }
        return names.toString();
    }

    /**
     * Lists the name of every group the library returns for the user.
     */
    private static String mapNames(String user) throws Exception {
        StringBuilder names = new StringBuilder();
        try (GeoLibrary library = new GeoLibrary(RuntimeEnvironment.getApplication())) {
            for (JSONObject group : library.groups(user)) names.append(group.getString("name")).append(';');
        }
        return names.toString();
    }

    /**
     * Looks a map up by name in the server's v2 map list as the given token sees it; null when no
     * map has that name.
     */
    private static JSONObject map(String token, String name) throws Exception {
        JSONArray maps = call("/api/library/v2/maps", null, token).getJSONArray("items");
        for (int i = 0; i < maps.length(); i++) if (name.equals(maps.getJSONObject(i).getString("name"))) return maps.getJSONObject(i);
        return null;
    }

    /** Phone settings -> Scan QR code -> the scanner's result -> the number confirmed in the browser. */
    private static AccountLinkActivity scan(Activity settings, String qr) {
        // Settings must start AccountLinkActivity, which at once starts QrCaptureActivity for a
        // result; the helper then hands the code back as that scanner's result.
        tap(settings, "account-scan-qr");
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountLinkActivity.class.getName(), opened.getComponent().getClassName());
        AccountLinkActivity link = Robolectric.buildActivity(AccountLinkActivity.class, opened).setup().get();
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(link).getNextStartedActivityForResult();
        assertEquals(QrCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The result carries the code and the QR_CODE format in the ZXing scan extras.
        Shadows.shadowOf(link).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qr).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        return link;
    }

    @Test public void linkFromPhoneSettingsThenUnlink() throws Exception {
        ActivityController<PhoneSettingsActivity> controller = Robolectric.buildActivity(PhoneSettingsActivity.class).setup();
        PhoneSettingsActivity settings = controller.get();
        // linkCode returns a fresh link code for this email from the server.
        String qr = linkCode(new JSONObject().put("email", "link@example.org"));
        AccountLinkActivity link = scan(settings, qr);
        // Waits until the phone shows a confirmation number for the scanned code.
        await(() -> !text(link, "link-confirmation").isEmpty());
        assertEquals(AppLanguage.tr(R.string.ui_confirm_this_code_in_your_browser), text(link, "link-status"));
        // The browser shows the number the phone shows; the person confirms it there.
        assertEquals(call("/site/link/" + qr, null, null).getString("confirmation"), text(link, "link-confirmation"));
        // Confirming the code on the site side is what lets the link screen finish.
        call("/site/confirm", new JSONObject().put("code", qr), null);
        await(link::isFinishing);
        // Pausing and resuming makes settings read the stored account again.
        controller.pause().resume();
        assertEquals("link@example.org", text(settings, "account-email"));
        String token = new CloudAccount(settings).read().getString("token");
        // The server accepts the token the phone stored.
        assertEquals(200, call("/api/me", null, token).getInt("status"));

        // The positive button of the confirmation dialog unlinks; afterwards the scan button is
        // back, the stored user is empty and the server answers 401 to the old token.
        tap(settings, "account-unlink");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> find(settings, "account-scan-qr") != null);
        assertEquals("", new CloudAccount(settings).user());
        assertEquals(401, call("/api/me", null, token).getInt("status"));

        // Refusals: the used code is already linked, and an expired code says so.
        AccountLinkActivity again = scan(settings, qr);
        await(() -> text(again, "link-status").equals(AppLanguage.tr(R.string.ui_account_already_linked)));
        // A ttl of 0 makes the new code expire at once.
        AccountLinkActivity expired = scan(settings, linkCode(new JSONObject().put("email", "link@example.org").put("ttl", 0)));
        await(() -> text(expired, "link-status").equals(AppLanguage.tr(R.string.ui_qr_code_expired_try_linking_again)));
        assertEquals(AppLanguage.tr(R.string.ui_scan_the_qr_code_again), text(expired, "link-scan"));
    }

    @Test public void syncMapAndObjectsBothWays() throws Exception {
        // linkApp links this phone and returns the account, whose userId keys the local library.
        String user = linkApp(new JSONObject().put("email", "sync@example.org")).getString("userId");
        // Background sync is started here so that later server changes reach the phone without a
        // manual sync.
        CloudSynchronizer.start(RuntimeEnvironment.getApplication());
        CloudActivity screen = geodata().get();
        // The first sync moves the phone's library to v2; the maps to sync are then confirmed.
        sync(screen);
        // Confirms the first map in the list for automatic sync.
        tap(screen, AppLanguage.tr(R.string.geo_select_maps_for_automatic_sync));
        Shadows.shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Creates a map with account sync switched on, then creates an object from the first
        // choice of the create dialog.
        tap(screen, AppLanguage.tr(R.string.geo_create_map));
        tap(screen, AppLanguage.tr(R.string.geo_account_sync), android.widget.Switch.class);
        tap(screen, AppLanguage.tr(R.string.geo_create));
        Shadows.shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // A second installation of the same account sees the map and the point, then adds one.
        String other = installation("sync@example.org", B);
        // Internet chat's socket (socket.io on the stand-in) hears of library changes.
        OnlineChat.start(RuntimeEnvironment.getApplication());
        // Waiting for the connection first means the library change below is made while the socket
        // is listening.
        await(() -> OnlineChat.current().connected());
        // The map shows on the server only after the background sync has uploaded it.
        await(() -> map(other, "Новая карта 1") != null);
        String mapId = map(other, "Новая карта 1").getString("id");
        // The other installation selects the map before reading its snapshot.
        call("/api/library/v2/selection", new JSONObject().put("mapId", mapId).put("selected", true), other);
        await(() -> call("/api/library/v2/maps/" + mapId + "/snapshot", null, other).getJSONArray("sources")
                .toString().contains("Новая точка"));
        // An object.create operation with its own operation, entry and source ids; coordinates are
        // longitude then latitude, as in GeoJSON.
        JSONObject op = new JSONObject().put("operationId", "b-1").put("mapId", mapId).put("type", "object.create")
                .put("entryId", "b-entry").put("sourceId", "b-source").put("entry", new JSONObject().put("comment", ""))
                .put("source", new JSONObject().put("canonicalName", "From B").put("geometry",
                        new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(37.6).put(55.7))));
        assertTrue(call("/api/library/v2/operations", new JSONObject().put("operations", new JSONArray().put(op)), other)
                .getJSONArray("results").getJSONObject(0).getBoolean("ok"));
        // The change reaches the phone over the socket, and the background sync brings it to the map.
        await(() -> names(user).contains("From B;"));
        assertTrue(names(user).contains("Новая точка;"));
        // B edits the phone's point: its update time, newer than B's point, puts it first again.
        JSONArray entries = call("/api/library/v2/maps/" + mapId + "/snapshot", null, other).getJSONArray("entries");
        // The snapshot holds two entries; the one that is not b-entry is the phone's point.
        JSONObject point = entries.getJSONObject(entries.getJSONObject(0).getString("id").equals("b-entry") ? 1 : 0);
        // The patch names the point's current revision as its base.
        JSONObject edit = new JSONObject().put("operationId", "b-2").put("mapId", mapId).put("type", "entry.patch")
                .put("entryId", point.getString("id")).put("baseRevision", point.getInt("revision"))
                .put("changes", new JSONObject().put("set", new JSONObject().put("comment", "seen")));
        assertTrue(call("/api/library/v2/operations", new JSONObject().put("operations", new JSONArray().put(edit)), other)
                .getJSONArray("results").getJSONObject(0).getBoolean("ok"));
        // The exact string checks both that the edit arrived and that the phone's point now comes
        // before From B.
        await(() -> names(user).equals("Новая точка;From B;"));
    }

    @Test public void legacyAccountThenMigrationToV2() throws Exception {
        // The same site object later moves this account to library v2.
        JSONObject site = new JSONObject().put("email", "legacy@example.org").put("legacy", true);
        String user = linkApp(site).getString("userId");
        // Another installation of the account, an older app on the legacy library, has a map and objects.
        String other = installation("legacy@example.org", B);
        JSONObject point = new JSONObject().put("id", "b-point").put("name", "Shared point").put("kind", "point")
                .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(37.6).put(55.7)));
        // Copies of point are sent with expectedRevision 0 to create new items; the second copy
        // gets a new id and name and goes into the b-group map.
        call("/api/geo", new JSONObject(point.toString()).put("expectedRevision", 0), other);
        call("/api/groups", new JSONObject().put("id", "b-group").put("name", "Новая карта 5").put("expectedRevision", 0), other);
        call("/api/geo", new JSONObject(point.toString()).put("id", "b-object").put("name", "From B").put("groupId", "b-group").put("expectedRevision", 0), other);
        CloudActivity screen = geodata().get();
        sync(screen);
        // The first sync brings down both the point outside any map and the object in b-group.
        assertTrue(names(user).contains("Shared point;") && names(user).contains("From B;"));
        // New maps go on from the highest "Новая карта N" seen on the server.
        tap(screen, AppLanguage.tr(R.string.geo_create_map));
        assertNotNull(find(screen, "Новая карта 6"));
        // Both rename the map; the server refuses the phone's stale revision with 409 and the phone keeps its name as a copy.
        call("/api/groups", new JSONObject().put("id", "b-group").put("name", "Renamed by B").put("expectedRevision", 1), other);
        try (GeoLibrary library = new GeoLibrary(screen)) {
            // The phone renames its own copy of b-group locally, passing true as the last
            // argument.
            for (JSONObject group : library.groups(user)) if (group.getString("id").equals("b-group")) library.group(group.put("name", "Mine"), user, true);
        }
        sync(screen);
        // The conflict counter's label ends with the count, here 1.
        assertNotNull(find(screen, AppLanguage.tr(R.string.geo_edit_conflicts) + 1));
        assertTrue(mapNames(user).contains("Renamed by B;") && mapNames(user).contains("Mine (локальная версия);"));

        // The account moves to library v2; the phone migrates on its next sync and keeps every object.
        call("/site/library-v2", site, null);
        sync(screen);
        // After that sync, the user's v2 store is ready.
        try (GeoLibrary library = new GeoLibrary(screen)) { assertTrue(library.v2(user).ready()); }
        tap(screen, AppLanguage.tr(R.string.geo_select_maps_for_automatic_sync));
        // Every map in the list is confirmed for automatic sync.
        for (int i = 0; i < dialog().getListView().getCount(); i++) Shadows.shadowOf(dialog()).clickOnItem(i);
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        assertNotNull(find(screen, AppLanguage.tr(R.string.geo_selected_maps_synced)));
        assertTrue(names(user).contains("Shared point;") && names(user).contains("From B;"));
        assertTrue(mapNames(user).contains("Renamed by B;") && mapNames(user).contains("Mine (локальная версия);"));
        String mapId = map(other, "Renamed by B").getString("id");
        call("/api/library/v2/selection", new JSONObject().put("mapId", mapId).put("selected", true), other);
        // The renamed map holds a single entry, From B; Shared point was never put in a group.
        assertEquals(1, call("/api/library/v2/maps/" + mapId + "/snapshot", null, other).getJSONArray("entries").length());
    }

    /** A linked v2 account whose first map is confirmed for sync and synced, on the geodata screen. */
    private static CloudActivity v2Screen(String email) throws Exception {
        // The first sync reads the account; after the first map is confirmed for automatic sync, a
        // second sync brings that map in.
        linkApp(new JSONObject().put("email", email));
        CloudActivity screen = geodata().get();
        sync(screen);
        tap(screen, AppLanguage.tr(R.string.geo_select_maps_for_automatic_sync));
        Shadows.shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        return screen;
    }

    @Test public void conflictResolvedInTheDialog() throws Exception {
        CloudActivity screen = v2Screen("conflict@example.org");
        String user = new CloudAccount(screen).user();
        // Creates an object in the synced map and uploads it so that the other installation can
        // edit it.
        tap(screen, AppLanguage.tr(R.string.geo_create));
        Shadows.shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        // The synced default map is looked up on the server by its name.
        String other = installation("conflict@example.org", B), mapId = map(other, "Мои геоданные").getString("id");
        call("/api/library/v2/selection", new JSONObject().put("mapId", mapId).put("selected", true), other);
        JSONObject entry = call("/api/library/v2/maps/" + mapId + "/snapshot", null, other).getJSONArray("entries").getJSONObject(0);
        // B patches the comment from revision 1, which makes the phone's own edit of the same
        // entry stale.
        JSONObject patch = new JSONObject().put("operationId", "b-note").put("mapId", mapId).put("type", "entry.patch").put("entryId", entry.getString("id"))
                .put("baseRevision", 1).put("changes", new JSONObject().put("set", new JSONObject().put("comment", "B's note")));
        call("/api/library/v2/operations", new JSONObject().put("operations", new JSONArray().put(patch)), other);
        try (GeoLibrary library = new GeoLibrary(screen)) {
            // Every local object gets a new description, and the next sync is refused.
            for (JSONObject object : library.list(user, false)) library.save(object.put("description", "Phone note"), user);
        }
        sync(screen);
        // The refused edit waits in the conflict dialog; keeping the phone's description sends it again.
        tap(screen, AppLanguage.tr(R.string.geo_resolve_conflicts) + 1);
        Shadows.shadowOf(dialog()).clickOnItem(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The option label joins the my-version text and the field name.
        tap(dialog(), AppLanguage.tr(R.string.geo_my_version) + AppLanguage.tr(R.string.geo_description));
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        assertNotNull(find(screen, AppLanguage.tr(R.string.geo_selected_maps_synced)));
        // The phone's description is what the server stores as the entry's comment.
        assertEquals("Phone note", call("/api/library/v2/maps/" + mapId + "/snapshot", null, other)
                .getJSONArray("entries").getJSONObject(0).getString("comment"));
    }

    @Test public void historyTrashAndUsage() throws Exception {
        CloudActivity screen = v2Screen("history@example.org");
        // The rename dialog's field is found by the current map name.
        tap(screen, AppLanguage.tr(R.string.geo_rename_map));
        ((android.widget.EditText) find(dialog(), "Мои геоданные")).setText("Renamed");
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        String other = installation("history@example.org", B);
        assertNotNull(map(other, "Renamed"));
        // Map history: version 1 of the map is restored.
        tap(screen, AppLanguage.tr(R.string.geo_map_history));
        // The history row's label is built from translated parts and the version number.
        String first = AppLanguage.tr(R.string.geo_restore) + AppLanguage.tr(R.string.ui_map) + AppLanguage.tr(R.string.geo_version) + 1;
        AlertDialog history = dialog();
        // The history dialog fills in asynchronously, so the test waits for the row.
        await(() -> find(history, first) != null);
        tap(history, first);
        // Tapping a row opens a separate confirmation dialog; waiting for it keeps press from
        // clicking the history dialog.
        await(() -> dialog() != history);
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        // Restoring version 1 brings back the original map name on the server.
        assertNotNull(map(other, "Мои геоданные"));
        // Trash: a second map is deleted, then restored from the deleted maps.
        tap(screen, AppLanguage.tr(R.string.geo_create_map));
        tap(screen, AppLanguage.tr(R.string.geo_account_sync), android.widget.Switch.class);
        sync(screen);
        assertNotNull(map(other, "Новая карта 1"));
        tap(screen, AppLanguage.tr(R.string.geo_delete_map));
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        // A deleted map is gone from the server's map list.
        assertNull(map(other, "Новая карта 1"));
        tap(screen, AppLanguage.tr(R.string.geo_deleted_maps));
        AlertDialog trash = dialog();
        await(() -> find(trash, AppLanguage.tr(R.string.geo_restore) + "Новая карта 1") != null);
        tap(trash, AppLanguage.tr(R.string.geo_restore) + "Новая карта 1");
        await(() -> dialog() != trash);
        press(AlertDialog.BUTTON_POSITIVE);
        sync(screen);
        assertNotNull(map(other, "Новая карта 1"));
        // Storage usage as the server counts it.
        JSONObject usage = call("/api/usage", null, other);
        tap(screen, AppLanguage.tr(R.string.geo_refresh_storage));
        String shown = AppLanguage.tr(R.string.geo_storage) + CloudActivity.storageSize(usage.getLong("usedBytes")) + " / "
                + CloudActivity.storageSize(usage.getLong("limitBytes")) + AppLanguage.tr(R.string.geo_free) + CloudActivity.storageSize(usage.getLong("remainingBytes"));
        // The line is matched by prefix, so any text after the free amount does not matter.
        await(() -> starting(screen.getWindow().getDecorView(), shown));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text begins with prefix.
     */
    private static boolean starting(android.view.View root, String prefix) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) return true;
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
            if (starting(((android.view.ViewGroup) root).getChildAt(i), prefix)) return true;
        return false;
    }
}
