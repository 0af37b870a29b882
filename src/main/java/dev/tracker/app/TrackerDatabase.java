/*
 * Stores everything the tracker app keeps in SQLite: tracking sessions, device state, track
 * points, motion incidents, radio and internet chat, online contacts with their outbox,
 * participant statuses, and a key-value table for small state. Radio event batches enter through
 * storeEvents, which logs each event in inbox_events to drop duplicates and then projects it into
 * devices, track_points, motion_events or chat_messages through updateDevice and applyEvent.
 * Internet chat goes out through queueOnline and the online_outbox queue and comes back in through
 * receiveOnline and storeOnline. Many steps share the app_state table through getState and
 * setState, including the active session id, presence and signal snapshots, pending arrival
 * notices and the phone status keys. A session must be opened with startSession before radio
 * positions are applied, and closing it turns its points into saved_tracks rows.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods are synchronized on this helper, so calls through one instance run one at a time.
 * Private static helpers take the SQLiteDatabase as an argument so they can run inside whatever
 * transaction the caller has open.
 */
final class TrackerDatabase extends SQLiteOpenHelper {
    /**
     * The application context, used for the account, installation, library and map-data lookups
     * that several methods make.
     */
    private final Context context;

    TrackerDatabase(Context context) { this(context, "iryum_tracks.db"); }
    /**
     * The version number 14 makes SQLiteOpenHelper call onUpgrade for any older file. The
     * two-argument form lets a caller open a database file with a different name.
     */
    TrackerDatabase(Context context, String name) { super(context, name, null, 14); this.context = context.getApplicationContext(); }

    /**
     * A fresh database gets the full current schema here and never passes through onUpgrade. Every
     * column that a later upgrade step adds must therefore also be created from createSchema or
     * one of its helpers.
     */
    @Override public void onCreate(SQLiteDatabase database) { createSchema(database); }

    /**
     * Each step is guarded by oldVersion below a target, so a file at version k runs every later
     * step. The steps run in the order written, not by number: the version-6 motion step runs
     * after the 7, 8 and 9 steps. Every step either uses "if not exists" or addColumnIfMissing, so
     * it does nothing when the column or table is already there.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // migrateFromV1 also calls createSchema, which builds every current table and column. The
        // later steps in this method then find their columns present and skip them.
        if (oldVersion < 2) migrateFromV1(db);
        if (oldVersion < 3) {
            addColumnIfMissing(db, "chat_messages", "read", "integer not null default 0");
            // Without this update, the new read column's default of 0 would count the user's own
            // sent messages as unread.
            db.execSQL("update chat_messages set read=1 where outgoing=1");
        }
        if (oldVersion < 4) {
            addColumnIfMissing(db, "chat_messages", "message_type", "text not null default 'chat'");
            addColumnIfMissing(db, "chat_messages", "wire_text", "text not null default ''");
            addColumnIfMissing(db, "chat_messages", "sender_device_id", "text not null default ''");
            createStatusSchema(db);
        }
        if (oldVersion < 5) createOnlineSchema(db);
        if (oldVersion < 7) createContactAliases(db);
        if (oldVersion < 8) addColumnIfMissing(db, "chat_messages", "geo_applied", "integer not null default 0");
        if (oldVersion < 9) {
            addColumnIfMissing(db, "saved_tracks", "device_name", "text not null default ''");
            // Fills the new device_name from the display name on that device's newest point in the
            // same session, falling back to source_id. Example: session S, device T1 with points
            // id 3 "A" and id 7 "B" gives "B". With no points it gives "T1". The "where
            // device_name=''" filter leaves names that are already set alone.
            db.execSQL("update saved_tracks set device_name=coalesce((select p.display_name from track_points p where p.tracking_session_id=saved_tracks.tracking_session_id and p.track_id=saved_tracks.source_id order by p.id desc limit 1),source_id) where device_name=''");
        }
        if (oldVersion < 6) {
            createMotionSchema(db);
            // Matching ids are collected first and deleted only after the cursor is closed, so
            // rows are not removed while the query is still reading the table.
            List<Long> marker = new ArrayList<>();
            try (Cursor c = db.rawQuery("select id,raw_json from track_points where phone=0", null)) {
                while (c.moveToNext()) try {
                    // Drops non-phone track points whose stored raw event has a type that
                    // MotionEventPolicy treats as a motion event. Rows whose raw_json does not
                    // parse are kept.
                    if (MotionEventPolicy.motionEvent(new JSONObject(c.getString(1)).optString("type"))) marker.add(c.getLong(0));
                } catch (JSONException ignored) {}
            }
            for (long id : marker) db.delete("track_points", "id=?", new String[] { Long.toString(id) });
        }
        if (oldVersion < 11) {
            // The copy runs only when the column has just been added (true is returned). A second
            // run therefore cannot overwrite position_sequence values written after the upgrade.
            if (addColumnIfMissing(db, "devices", "position_sequence", "integer not null default -1"))
                db.execSQL("update devices set position_sequence=sequence where has_position=1");
            // The default of -1 is below any real packet sequence, so the first heartbeat interval
            // seen after the upgrade is accepted by updateDevice's comparison.
            addColumnIfMissing(db, "devices", "interval_sequence", "integer not null default -1");
        }
        if (oldVersion < 12) createRecentChatIndex(db);
        if (oldVersion < 13) MessageMapData.schema(db);
        if (oldVersion < 14) RadioNavigationPeers.createPursuitSchema(db);
    }

    private static void createRecentChatIndex(SQLiteDatabase db) {
        // Serves newest-first chat listings; id breaks ties between messages that share a creation
        // millisecond.
        db.execSQL("create index if not exists idx_chat_recent on chat_messages(created_at_ms desc,id desc)");
    }

    private static void createSchema(SQLiteDatabase db) {
        // At most one session is active at a time. startSession and closeSession keep the
        // active_session_id key in app_state in step with the active flag here.
        db.execSQL("create table if not exists tracking_sessions (id text primary key, receiver_id text not null, receiver_boot_id text not null,"
                + "started_at_ms integer not null, ended_at_ms integer, end_reason text, active integer not null default 1)");
        db.execSQL("create index if not exists idx_sessions_active on tracking_sessions(active)");
        // A devices row holds the latest known state of one radio source or of the phone.
        // sequence, position_sequence and interval_sequence are the last packet sequences accepted
        // for any telemetry, for position data and for the heartbeat interval, and updateDevice
        // compares them to drop stale frames.
        db.execSQL("create table if not exists devices (device_id text primary key, device_type text not null default 'unknown',"
                + "display_name text not null, color integer, visible integer not null default 1,"
                + "boot_id text not null default '', sequence integer not null default 0,"
                + "last_seen_ms integer not null default 0, heartbeat_interval_sec integer not null default 60,position_sequence integer not null default -1,"
                + " interval_sequence integer not null default -1,has_position integer not null default 0,"
                + " last_lat real, last_lon real, last_alt real,last_course real, battery_v real, current_session_id text)");
        // track_points holds one row per recorded fix. It is only written by
        // insertPositionIfPresent and storePhoneLocation, and each of them first checks the
        // per-device recording switch in app_state.
        db.execSQL("create table if not exists track_points (id integer primary key autoincrement, tracking_session_id text,"
                + "track_id text not null, display_name text not null, phone integer not null,received_at_ms integer not null,"
                + " lat real not null, lon real not null, alt real not null,speed real not null, course real not null,"
                + " sat integer not null, battery real not null,seq integer not null, source_boot_id text not null default '',"
                + " event_id text, raw_json text not null)");
        // Serves per-session, per-device point scans in insertion order, such as the grouping in
        // materializeSavedTracks and the moves in archiveDeviceSegment.
        db.execSQL("create index if not exists idx_track_points_session on track_points(tracking_session_id, track_id, id)");
        db.execSQL("create index if not exists idx_track_points_received_at on track_points(received_at_ms)");
        // The unique event_id means a motion trigger delivered twice through different paths
        // produces a single incident, because applyEvent inserts with conflict-ignore.
        db.execSQL("create table if not exists motion_events (id integer primary key autoincrement, tracking_session_id text, device_id text not null,"
                + "event_id text not null unique, triggered_at_ms integer not null, lat real, lon real, raw_json text not null)");
        db.execSQL("create index if not exists idx_motion_device_time on motion_events(device_id, triggered_at_ms desc)");
        // client_message_id is unique and acts as the message key across transports. It uses
        // prefixes such as "online:", "archive:", "radio-app:", "radio-geo:" and "status:", or a
        // plain UUID for local radio sends.
        db.execSQL("create table if not exists chat_messages (id integer primary key autoincrement, client_message_id text unique, radio_message_id text,"
                + "conversation_kind text not null, conversation_id text not null default '',source_id text not null, outgoing integer not null,"
                + " text text not null, status text not null,created_at_ms integer not null, read integer not null default 0,"
                + "message_type text not null default 'chat', wire_text text not null default '',"
                + "sender_device_id text not null default '')");
        db.execSQL("create index if not exists idx_chat_conversation on chat_messages(conversation_kind, conversation_id, created_at_ms)");
        createRecentChatIndex(db);
        // Both of these helpers are also called from onUpgrade, so they must stay idempotent.
        MessageMapData.schema(db);
        RadioNavigationPeers.createPursuitSchema(db);
        // The two unique constraints catch the same event arriving twice under one receiver's
        // event_id, and a source resending the same boot and sequence. storeEvents inserts with
        // conflict-ignore and treats a -1 row id as "already seen".
        db.execSQL("create table if not exists inbox_events (id integer primary key autoincrement, receiver_id text not null, event_id text not null,"
                + "type text not null, source_id text not null, source_boot_id text not null, sequence integer not null,"
                + "raw_json text not null, received_at_ms integer not null, unique(receiver_id, event_id),unique(source_id, source_boot_id, sequence))");
        // One saved track per session and source device. visible starts at 0, so newly saved
        // tracks are hidden until the user shows them.
        db.execSQL("create table if not exists saved_tracks (tracking_session_id text not null, source_id text not null, display_name text not null,"
                + "color integer, visible integer not null default 0, created_at_ms integer not null,primary key(tracking_session_id, source_id))");
        // Key-value store for small state. getState returns "" for a missing key, so an absent key
        // and an empty value look the same to callers.
        db.execSQL("create table if not exists app_state (key text primary key, value text not null)");
        // device_name is not in the create statement above, so it is added here the same way as on
        // upgrade.
        addColumnIfMissing(db, "saved_tracks", "device_name", "text not null default ''");
        createStatusSchema(db);
        createOnlineSchema(db);
        createMotionSchema(db);
        addColumnIfMissing(db, "chat_messages", "geo_applied", "integer not null default 0");
    }

    /**
     * Columns that updateDevice, applyEvent and motionAlertIsLive read for track generations, fix
     * freshness and how long a motion alert stays live.
     */
    private static void createMotionSchema(SQLiteDatabase db) {
        addColumnIfMissing(db, "devices", "track_generation", "integer not null default 0");
        addColumnIfMissing(db, "devices", "position_updated_ms", "integer not null default 0");
        addColumnIfMissing(db, "devices", "position_fresh", "integer not null default 0");
        addColumnIfMissing(db, "motion_events", "live_until_ms", "integer not null default 0");
    }

    /**
     * Adds the internet-chat columns and tables. chat_app_peers maps app installations to radio
     * devices, and online_contacts holds per-owner link and presence state. online_outbox is keyed
     * by (owner, id, action), so each message has at most one pending entry per action.
     */
    private static void createOnlineSchema(SQLiteDatabase db) {
        addColumnIfMissing(db, "tracking_sessions", "group_id", "text not null default 'default'");
        addColumnIfMissing(db, "saved_tracks", "group_id", "text not null default 'default'");
        addColumnIfMissing(db, "chat_messages", "transport", "text not null default 'radio'");
        addColumnIfMissing(db, "chat_messages", "owner", "text not null default ''");
        addColumnIfMissing(db, "chat_messages", "payload_json", "text not null default '{}'");
        db.execSQL("create index if not exists idx_chat_location on chat_messages(owner,transport,message_type,created_at_ms)");
        db.execSQL("create table if not exists chat_app_peers (app_id text primary key,name text not null,device_id text not null,seen_ms integer not null)");
        db.execSQL("create table if not exists online_contacts (owner text not null,peer text not null,name text not null,linked integer not null default 0,online_at_ms integer not null default 0,primary key(owner,peer))");
        db.execSQL("create table if not exists online_outbox (owner text not null,id text not null,peer text not null,action text not null,json text not null,error text not null default '',next_attempt_ms integer not null default 0,primary key(owner,id,action))");
        createContactAliases(db);
    }

    /**
     * The logical_source and logical_id columns let the same chat message be recognised whether it
     * came by radio or over the internet. online_contact_aliases maps every known id of a contact
     * to one canonical peer id per owner.
     */
    private static void createContactAliases(SQLiteDatabase db) {
        addColumnIfMissing(db, "chat_messages", "logical_source", "text not null default ''");
        addColumnIfMissing(db, "chat_messages", "logical_id", "text not null default ''");
        db.execSQL("create index if not exists idx_chat_logical on chat_messages(logical_source,logical_id)");
        addColumnIfMissing(db, "online_contacts", "route_id", "text not null default ''");
        addColumnIfMissing(db, "online_contacts", "participant_id", "text not null default ''");
        db.execSQL("create table if not exists online_contact_aliases (owner text not null,alias text not null,peer text not null,primary key(owner,alias))");
    }

    /**
     * Resolves one alias hop only. If the alias table maps A to B, the result for A is B. For B,
     * or for any id with no alias row, the input comes back unchanged.
     */
    synchronized String canonicalPeer(String owner, String peer) {
        String canonical = peer;
        try (Cursor c = getReadableDatabase().rawQuery("select peer from online_contact_aliases where owner=? and alias=?",
                new String[] { owner, peer })) { if (c.moveToFirst()) canonical = c.getString(0); }
        return canonical;
    }

    /**
     * The first element is always the peer exactly as given. After it come all aliases recorded
     * for its canonical peer, in alias order, without duplicates. Example: aliases x and y both
     * map to P; for x the result is [x, x... no: [x, y] is wrong, the result is [x] followed by y,
     * since x is skipped as already present.
     */
    synchronized List<String> contactAliases(String owner, String peer) {
        List<String> result = new ArrayList<>();
        result.add(peer);
        try (Cursor c = getReadableDatabase().rawQuery("select alias from online_contact_aliases where owner=? and peer=? order by alias",
                new String[] { owner, canonicalPeer(owner, peer) })) {
            while (c.moveToNext()) if (!result.contains(c.getString(0))) result.add(c.getString(0));
        }
        return result;
    }

    /**
     * Returns the route_id stored on the canonical contact row, which is the id the contact list
     * last reported for that contact. It falls back to the given peer when there is no row or the
     * route is empty.
     */
    synchronized String onlineRoute(String owner, String peer) {
        String route = peer;
        try (Cursor c = getReadableDatabase().rawQuery("select route_id from online_contacts where owner=? and peer=?",
                new String[] { owner, canonicalPeer(owner, peer) })) {
            if (c.moveToFirst() && !c.getString(0).isEmpty()) route = c.getString(0);
        }
        return route;
    }

    /**
     * A contact counts as available only when it is linked and its presence stamp is positive, not
     * in the future, and under 65 seconds old. Example: at=100000 with now=160000 gives a gap of
     * 60000, so true; with now=170000 the gap is 70000, so false.
     */
    synchronized boolean onlineAvailable(String owner, String peer, long now) {
        try (Cursor c = getReadableDatabase().rawQuery("select online_at_ms,linked from online_contacts where owner=? and peer=?",
                new String[] { owner, canonicalPeer(owner, peer) })) {
            if (!c.moveToFirst()) return false;
            long at = c.getLong(0);
            return c.getInt(1) == 1 && at > 0 && now >= at && now - at < 65000L;
        }
    }

    /**
     * True only for app-addressed payloads that are already stored under their logical id or their
     * "radio-app:" key, checked for the current cloud user.
     */
    synchronized boolean hasLogicalChat(JSONObject message) {
        JSONObject p = message.optJSONObject("payload");
        return p != null && "app".equals(p.optString("destination_kind"))
                && logicalChatKey(getReadableDatabase(), new CloudAccount(context).user(),
                p.optString("source_installation_id"), p.optString("client_message_id")) != null;
    }

    /**
     * Returns null for a source that OnlineChatProtocol does not accept as an installation, or for
     * an empty id. Otherwise it matches either the logical columns or the
     * "radio-app:<source>:<id>" key that applyEvent writes for radio-received app messages. Rows
     * with an empty owner count for every owner.
     */
    private static String logicalChatKey(SQLiteDatabase db, String owner, String source, String id) {
        if (!OnlineChatProtocol.installation(source) || id.isEmpty()) return null;
        try (Cursor c = db.rawQuery("select client_message_id from chat_messages where (owner='' or owner=?) and ((logical_source=? and logical_id=?) or client_message_id=?) limit 1",
                new String[] { owner, source, id, "radio-app:" + source + ":" + id })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    synchronized void rememberAppPeer(String appId, String deviceId, String name) {
        // The public entry marks the peer as seen now and replaces any existing row.
        rememberAppPeer(appId, deviceId, name, true);
    }

    /**
     * Ids that are not installations, and ids the current account owns, are ignored. The name
     * falls back first to the device's display name, then to the first 12 characters of the app
     * id. With online false the row is written with seen_ms 0 and conflict-ignore, so a radio
     * sighting never replaces a peer already on record.
     */
    private void rememberAppPeer(String appId, String deviceId, String name, boolean online) {
        if (!OnlineChatProtocol.installation(appId) || AccountIdentities.current(context).owns(appId)) return;
        String safe = name;
        if (safe == null || safe.isEmpty() || safe.equals(deviceId)) try (Cursor c = getReadableDatabase().rawQuery(
                "select display_name from devices where device_id=?", new String[] { deviceId })) {
            if (c.moveToFirst()) safe = c.getString(0);
        }
        ContentValues v = new ContentValues();
        v.put("app_id", appId);
        v.put("device_id", deviceId);
        v.put("name", safe == null || safe.isEmpty() ? appId.substring(0, 12) : safe);
        v.put("seen_ms", online ? System.currentTimeMillis() : 0L);
        getWritableDatabase().insertWithOnConflict("chat_app_peers", null, v, online ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized JSONArray knownAppPeers() throws Exception {
        // Returns every recorded app peer as an {id, name} pair, in no guaranteed order.
        JSONArray peers = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("select app_id,name from chat_app_peers", null)) {
            while (c.moveToNext()) peers.put(new JSONObject().put("id", c.getString(0)).put("name", c.getString(1)));
        }
        return peers;
    }

    synchronized String appRadioDevice(String appId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "select device_id from chat_app_peers where app_id=?", new String[] { appId })) {
            // "" means no radio device is known for that app id.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * When several apps share one radio device, the most recently seen app wins. rowid breaks
     * ties, for example between radio-recorded rows that all carry seen_ms 0.
     */
    synchronized String deviceApp(String deviceId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "select app_id from chat_app_peers where device_id=? order by seen_ms desc,rowid desc limit 1",
                new String[] { deviceId })) { return c.moveToFirst() ? c.getString(0) : ""; }
    }

    /**
     * Replaces one owner's contact state with the list the server sent, in a single transaction.
     * Every existing contact is first set to unlinked and offline, so contacts missing from the
     * list end up unlinked. For each listed contact it picks a canonical id, writes the contact
     * and alias rows, moves chat history from each alias to the canonical id, and removes contact
     * rows stored under those aliases.
     */
    synchronized void onlineContacts(String owner, JSONArray contacts) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            ContentValues reset = new ContentValues();
            reset.put("linked", 0); reset.put("online_at_ms", 0);
            db.update("online_contacts", reset, "owner=?", new String[] { owner });
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i); String peer = contact.optString("id");
                if (!OnlineChatProtocol.installation(peer) || AccountIdentities.forOwner(context, owner).owns(peer)) continue;
                JSONArray rawAliases = contact.optJSONArray("aliases"); if (rawAliases == null) rawAliases = new JSONArray();
                // The JSON round trip copies the alias array, so appending the contact's own id
                // does not change the caller's object. The starting canonical id is whatever the
                // peer already resolves to.
                JSONArray aliases = new JSONArray(rawAliases.toString()).put(peer); String canonical = canonicalPeer(owner, peer);
                // The first alias that already resolves to a different peer takes over as
                // canonical. This merges the contact into an existing conversation instead of
                // starting a new one.
                for (int j = 0; j < aliases.length(); j++) { String alias = aliases.optString(j); String candidate = canonicalPeer(owner, alias); if (!alias.equals(candidate)) { canonical = candidate; break; } }
                String participant = contact.optString("participant_id");
                // A contact row that already carries the same participant_id has the final say. It
                // keeps one conversation for a participant whose installation id changed.
                if (OnlineChatProtocol.installation(participant)) try (Cursor c = db.rawQuery("select peer from online_contacts where owner=? and participant_id=? limit 1",
                        new String[] { owner, participant })) { if (c.moveToFirst()) canonical = c.getString(0); }
                ContentValues row = new ContentValues(); row.put("owner", owner); row.put("peer", peer); row.put("peer", canonical);
                // route_id keeps the id as the list sent it, while the row itself is keyed by the
                // canonical id. onlineRoute later returns this address. With no name in the
                // contact, the first 12 characters of the id are used.
                row.put("route_id", peer); row.put("participant_id", participant); row.put("name", contact.optString("name", peer.substring(0, 12)));
                row.put("linked", contact.optBoolean("linked") ? 1 : 0);
                row.put("online_at_ms", OnlineChatProtocol.presenceSeen(contact, System.currentTimeMillis())); db.insertWithOnConflict("online_contacts", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                for (int j = 0; j < aliases.length(); j++) { String alias = aliases.optString(j); if (!OnlineChatProtocol.installation(alias) || AccountIdentities.forOwner(context, owner).owns(alias)) continue;
                    ContentValues route = new ContentValues(); route.put("owner", owner); route.put("alias", alias); route.put("peer", canonical); db.insertWithOnConflict("online_contact_aliases", null, route, SQLiteDatabase.CONFLICT_REPLACE);
                    // Chat rows filed under the alias, including rows with an empty owner, are
                    // moved to the canonical conversation so the history shows up under one
                    // contact.
                    ContentValues move = new ContentValues(); move.put("conversation_id", canonical); db.update("chat_messages", move, "conversation_kind='app' and conversation_id=? and (owner='' or owner=?)", new String[] { alias, owner });
                    // Any separate contact row kept under the alias is removed once it has been
                    // folded into the canonical contact.
                    if (!canonical.equals(alias)) db.delete("online_contacts", "owner=? and peer=?", new String[] { owner, alias }); } }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Only updates an existing contact row. If there is none, nothing is created and the presence
     * change is lost.
     */
    synchronized void onlinePresence(String owner, String peer, boolean online) {
        ContentValues row = new ContentValues(); row.put("online_at_ms", online ? System.currentTimeMillis() : 0L);
        getWritableDatabase().update("online_contacts", row, "owner=? and peer=?", new String[] { owner, canonicalPeer(owner, peer) });
    }

    synchronized void clearOnlinePresence() {
        // Clears presence for every owner at once; linked flags are left as they are.
        getWritableDatabase().execSQL("update online_contacts set online_at_ms=0");
    }

    /**
     * An empty owner is never linked, whatever rows exist.
     */
    synchronized boolean onlineLinked(String owner,String peer) {
        if(owner.isEmpty())return false;
        try(Cursor c=getReadableDatabase().rawQuery("select linked from online_contacts where owner=? and peer=?",new String[]{owner,canonicalPeer(owner,peer)})){return c.moveToFirst()&&c.getInt(0)==1;}
    }

    /**
     * Builds the app conversation list for one owner from three sources: known app peers, this
     * owner's contacts, and conversation ids of stored app chats. Each id is mapped to its
     * canonical peer, and the owner's own installations and repeated ids are skipped. The name
     * comes from the canonical contact row when there is one, and link and online state are looked
     * up again for the canonical id.
     */
    synchronized List<JSONObject> appConversations(String owner) throws Exception {
        List<JSONObject> peers=new ArrayList<>();
        Set<String> seen=new HashSet<>(); AccountIdentities own=AccountIdentities.forOwner(context,owner);
        try(Cursor c=getReadableDatabase().rawQuery("select p.peer,coalesce(o.name,r.name,substr(p.peer,1,12)),coalesce(o.linked,0),coalesce(o.online_at_ms,0),coalesce(r.device_id,'') from (select app_id as peer from chat_app_peers union select peer from online_contacts where owner=? union select conversation_id from chat_messages where conversation_kind='app' and (owner='' or owner=?)) p left join online_contacts o on o.peer=p.peer and o.owner=? left join chat_app_peers r on r.app_id=p.peer",
                new String[]{owner,owner,owner})) { while(c.moveToNext()){String id=canonicalPeer(owner,c.getString(0));if(own.owns(id)||!seen.add(id))continue;String name=c.getString(1);try(Cursor n=getReadableDatabase().rawQuery("select name from online_contacts where owner=? and peer=?",new String[]{owner,id})){if(n.moveToFirst())name=n.getString(0);}peers.add(new JSONObject().put("id",id).put("name",name).put("linked",onlineLinked(owner,id)).put("online",onlineAvailable(owner,id,System.currentTimeMillis())).put("device",c.getString(4)));}}
        return peers;
    }

    /**
     * Example: owner "u1" and id "abc" give "online:u1:abc". storeOnline and onlineRetry rebuild
     * the same key to find the chat row.
     */
    private static String onlineKey(String owner,String id){return "online:"+owner+":"+id;}

    /**
     * Checks that both ends are installations, that the peer is not one of the owner's own ids,
     * and that the peer is linked. It then writes the queued chat row and its outbox entry in one
     * transaction and returns the message id, so either both rows exist or neither does.
     */
    synchronized String queueOnline(String owner,String source,String peer,JSONObject payload,String action) throws Exception {
        if(owner.isEmpty()||!OnlineChatProtocol.installation(source)||!OnlineChatProtocol.installation(peer)||AccountIdentities.forOwner(context,owner,source).owns(peer))throw new IllegalArgumentException(AppLanguage.tr(R.string.geo_choose_a_private_chat_with_a_linked_app));
        if(!onlineLinked(owner,peer))throw new IllegalStateException(AppLanguage.tr(R.string.ui_the_recipients_app_isnt_linked_to_an_account));
        // An id already in the payload is reused. Queueing the same payload twice then hits the
        // unique chat key and the outbox primary key instead of creating a second message. The
        // body keeps the peer as given, while the chat row is filed under the canonical peer.
        String id=payload.optString("id",UUID.randomUUID().toString()); JSONObject body=new JSONObject(payload.toString()).put("id",id).put("peer",peer);
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{ContentValues c=new ContentValues();c.put("client_message_id",onlineKey(owner,id));c.put("conversation_kind","app");c.put("logical_source",source);c.put("logical_id",id);c.put("conversation_id",canonicalPeer(owner,peer));c.put("source_id",source);c.put("outgoing",1);c.put("read",1);long at=System.currentTimeMillis();c.put("text",OnlineChatProtocol.summary(body));c.put("status","queued");c.put("created_at_ms",at);c.put("transport","internet");c.put("owner",owner);c.put("payload_json",body.toString());
        long messageRow=db.insertWithOnConflict("chat_messages",null,c,SQLiteDatabase.CONFLICT_IGNORE);
        // Map data is captured only for a row newly inserted by a "send" queued for the signed-in
        // cloud user. Other actions, and repeats that hit an existing row, skip it.
        if(messageRow!=-1L&&"send".equals(action)&&owner.equals(new CloudAccount(context).user())){String receipt=ChatMessageWaypoints.receipt(owner,source,id);MessageMapData.capture(context,this,messageRow,receipt,owner,c.getAsString("text"),at,ChatMessageWaypoints.own(context,this,at),"phone",source,false);}
        queueOnlineAction(owner,peer,id,action,body);db.setTransactionSuccessful(); return id;}finally{db.endTransaction();}
    }

    /**
     * With conflict-ignore, an entry that is already pending keeps its error and its
     * next_attempt_ms, even if the body passed here differs.
     */
    synchronized void queueOnlineAction(String owner,String peer,String id,String action,JSONObject body){
        ContentValues v=new ContentValues();v.put("owner",owner);v.put("peer",peer);v.put("id",id);v.put("action",action);v.put("json",body.toString());
        getWritableDatabase().insertWithOnConflict("online_outbox",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized List<JSONObject> onlinePending(String owner) throws Exception {
        List<JSONObject> out=new ArrayList<>();
        // Returns due entries in insertion order, at most 20 per call. The rest wait for the next
        // call.
        try(Cursor c=getReadableDatabase().rawQuery("select id,peer,action,json from online_outbox where owner=? and next_attempt_ms<=? order by rowid limit 20",new String[]{owner,Long.toString(System.currentTimeMillis())})){while(c.moveToNext())out.add(new JSONObject().put("id",c.getString(0)).put("peer",c.getString(1)).put("action",c.getString(2)).put("body",new JSONObject(c.getString(3))));}
        return out;
    }

    /**
     * The error "send_result_unknown" parks the entry at Long.MAX_VALUE, so onlinePending never
     * returns it again until retryOnlineMessage resets it. Any other error makes it due again in
     * 15 seconds, and a null error is stored with a default text. For "send" actions the chat
     * row's status becomes "unknown" or "error" to match.
     */
    synchronized void onlineRetry(String owner,String id,String action,String error){ContentValues v=new ContentValues();v.put("error",error==null?"Ошибка отправки":error);v.put("next_attempt_ms","send_result_unknown".equals(error)?Long.MAX_VALUE:System.currentTimeMillis()+15_000);getWritableDatabase().update("online_outbox",v,"owner=? and id=? and action=?",new String[]{owner,id,action});if("send".equals(action)){ContentValues m=new ContentValues();m.put("status","send_result_unknown".equals(error)?"unknown":"error");getWritableDatabase().update("chat_messages",m,"client_message_id=?",new String[]{onlineKey(owner,id)});}}

    /**
     * Drops the outbox entry once the server has accepted it; other actions for the same id stay.
     */
    synchronized void onlineAck(String owner,String id,String action){getWritableDatabase().delete("online_outbox","owner=? and id=? and action=?",new String[]{owner,id,action});}

    /**
     * Makes a parked or failing send due at once and clears its error. Only the "send" action is
     * touched.
     */
    synchronized void retryOnlineMessage(String owner,String id){ContentValues v=new ContentValues();v.put("next_attempt_ms",0);v.put("error","");getWritableDatabase().update("online_outbox",v,"owner=? and id=? and action='send'",new String[]{owner,id});}

    /**
     * Replaces the body of a pending send. The queued chat row keeps its original payload_json.
     */
    synchronized void onlinePayload(String owner,String id,JSONObject body){ContentValues v=new ContentValues();v.put("json",body.toString());getWritableDatabase().update("online_outbox",v,"owner=? and id=? and action='send'",new String[]{owner,id});}

    /**
     * Both statements depend on order: the status update finds its chat rows by reading the outbox
     * entries that the following delete removes.
     */
    synchronized void cancelPendingLocations(){getWritableDatabase().execSQL("update chat_messages set status='stopped' where client_message_id in (select 'online:'||owner||':'||id from online_outbox where action='location.start')");getWritableDatabase().execSQL("delete from online_outbox where action='location.start'");}

    /**
     * Stores without creating a receipt waypoint.
     */
    synchronized boolean receiveOnline(String owner,String installation,JSONObject message) throws Exception { return receiveOnline(owner,installation,message,false); }

    /**
     * A receipt key is made only on request, for messages that are not archive imports, for the
     * signed-in cloud user, for text, geo, media or location kinds, and only while neither readAt
     * nor deliveredAt is set. MessageMapData.finish runs after storeOnline has committed, and it
     * is called even when the key is null.
     */
    synchronized boolean receiveOnline(String owner,String installation,JSONObject message,boolean receipt) throws Exception {
        String receiptKey=null; if(receipt&&!RadioChatArchive.imported(message)&&owner.equals(new CloudAccount(context).user())&&Arrays.asList("text","geo","media","location").contains(message.optString("kind"))&&message.isNull("readAt")&&message.isNull("deliveredAt"))
            receiptKey=ChatMessageWaypoints.receipt(owner,message.optString("from"),message.optString("id"));
        boolean inserted=storeOnline(owner,installation,message,receiptKey); MessageMapData.finish(context,this,receiptKey,owner); return inserted;}

    /**
     * Files one internet or archive-imported message, in a single transaction. Messages that are
     * already stored under another transport only get their geometry merged. For an existing row,
     * read and delivered stamps are carried over and live-location updates are kept in order.
     * Returns true only when a new incoming, non-imported message was inserted, which is the case
     * a caller would notify about.
     */
    private boolean storeOnline(String owner,String installation,JSONObject message,String receiptKey) throws Exception {
        AccountIdentities client=AccountIdentities.forOwner(context,owner,installation);
        String rawConversation=client.peer(message); String conversation=canonicalPeer(owner,rawConversation); String id=message.optString("id");
        // Messages with no conversation, or with an id that is not 8 to 80 characters of letters,
        // digits, hyphens or underscores, are rejected without touching the database.
        if(conversation.isEmpty()||!id.matches("[-a-zA-Z0-9_]{8,80}"))return false;
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{String source=message.optString("source_installation_id",message.optString("from"));String messageId=message.optString("client_message_id",id);boolean imported=RadioChatArchive.imported(message);
            // Archive imports are keyed by owner, source installation and source message id, so
            // the same archived message imported twice lands on one row. Other messages use
            // onlineKey.
            String key=imported?"archive:"+owner+":"+source+":"+messageId:onlineKey(owner,id);
            // created falls back to 0 when createdAt cannot be read. The stored created_at_ms
            // below falls back to the current time instead.
            long created=OnlineChatProtocol.time(message.optString("createdAt"),0),received=System.currentTimeMillis();
            // When this installation's own message comes back and its send is still in the outbox,
            // the map-data capture made when it was queued is confirmed.
            if(!imported&&installation.equals(message.optString("from"))) try(Cursor t=db.rawQuery("select 1 from online_outbox where owner=? and id=? and peer=? and action='send'",new String[]{owner,id,message.optString("to")})){if(t.moveToFirst())MessageMapData.confirm(db,owner,ChatMessageWaypoints.receipt(owner,installation,id),receiptKey!=null);}
            // Looks for the same logical message stored under another key, for example after it
            // arrived by radio. An import whose sourceId is "<installation>:<n>", with n a
            // positive number of up to 19 digits, is also matched to local radio chat row n.
            String alternate=logicalChatKey(db,owner,source,messageId); if(imported&&alternate==null&&message.optString("sourceId").startsWith(installation+":")){String radioId=message.optString("sourceId").substring(installation.length()+1);if(radioId.matches("[1-9][0-9]{0,18}"))try(Cursor c=db.rawQuery("select client_message_id from chat_messages where id=? and transport='radio' and (owner='' or owner=?)",new String[]{radioId,owner})){if(c.moveToFirst())alternate=c.getString(0);}}
            // A duplicate under another key only merges its geometry into that row. The
            // transaction is still committed, and false is returned so no second row is created.
            if(alternate!=null&&!key.equals(alternate)){backfillChatGeometry(db,alternate,message);db.setTransactionSuccessful();return false;}
            String previousStatus=""; JSONObject previous=null; boolean exists=false; try(Cursor c=db.rawQuery("select status,payload_json from chat_messages where client_message_id=?",new String[]{key})){if(c.moveToFirst()){exists=true;previousStatus=c.getString(0);previous=new JSONObject(c.getString(1));}}
            boolean outgoing=client.owns(message.optString("from"));
            // A re-imported message without geo keeps the geo, and any geodata, that the earlier
            // row already held, and is turned into a geo message.
            if(imported&&previous!=null&&message.optJSONObject("geo")==null&&previous.optJSONObject("geo")!=null){message.put("geo",previous.getJSONObject("geo")).put("kind","geo");if(previous.has("geodata"))message.put("geodata",previous.get("geodata"));}
            // Read and delivered stamps are never cleared by a later copy of the message that
            // lacks them.
            if(previous!=null)for(String field:new String[]{"readAt","deliveredAt"})if(previous.has(field)&&!previous.isNull(field))message.put(field,previous.get(field));
            // An out-of-order live update keeps the newer stored position and timing. Example:
            // stored sequence 5 with incoming 3 keeps sequence 5's geo, updatedAt, recordedAt and
            // idleUntil. Once a live share has been stored as inactive it stays inactive.
            if(previous!=null&&"live".equals(message.optString("kind"))){if(previous.optInt("sequence",-1)>message.optInt("sequence",-1)){if(previous.has("geo"))message.put("geo",previous.getJSONObject("geo"));message.put("sequence",previous.optInt("sequence"));for(String field:new String[]{"updatedAt","recordedAt","idleUntil"})if(previous.has(field))message.put(field,previous.get(field));}if(previous.has("active")&&!previous.optBoolean("active"))message.put("active",false);}
            // Imports keep their own status or become "archived". Outgoing messages take a status
            // that OnlineChatProtocol derives from the previous one, and incoming messages are
            // "received". Imports are filed as radio transport.
            ContentValues row=new ContentValues();row.put("client_message_id",key);row.put("conversation_kind","app");row.put("logical_source",source);row.put("logical_id",messageId);row.put("conversation_id",conversation);row.put("source_id",message.getString("from"));row.put("outgoing",outgoing?1:0);row.put("text",OnlineChatProtocol.summary(message));row.put("status",imported?message.optString("status","archived"):(outgoing?OnlineChatProtocol.status(previousStatus,message):"received"));row.put("created_at_ms",OnlineChatProtocol.time(message.optString("createdAt"),System.currentTimeMillis()));row.put("transport",imported?"radio":"internet");row.put("owner",owner);row.put("payload_json",message.toString());row.put("message_type",message.optString("kind","chat"));
            // The read flag is set only when the row is inserted: outgoing and imported messages
            // start read. Updates leave the read state alone.
            long rowId=-1;if(!exists){row.put("read",outgoing||imported?1:0);rowId=db.insertOrThrow("chat_messages",null,row);}else db.update("chat_messages",row,"client_message_id=?",new String[]{key});
            // Captures a waypoint only for a new, recent incoming message that has a receipt key.
            // It prefers an internet-derived position and falls back to a verified radio position
            // of the sender.
            if(receiptKey!=null&&!outgoing&&!exists&&ChatMessageWaypoints.recent(created,received)){double[] point=ChatMessageWaypoints.online(db,owner,conversation,message.optString("from"),client,created,received);if(point==null)point=ChatMessageWaypoints.verifiedRadio(this,message.optString("from"),created);MessageMapData.capture(context,this,rowId,receiptKey,owner,row.getAsString("text"),created,point,"",message.optString("from"),true);}
            // The server echoing this installation's own message confirms the send. Its "send" and
            // "location.start" entries leave the outbox.
            if(!imported&&installation.equals(message.optString("from"))){onlineAck(owner,id,"send");onlineAck(owner,id,"location.start");}
            db.setTransactionSuccessful(); return !exists&&!outgoing&&!imported;} finally{db.endTransaction();}
    }

    /**
     * Merges geometry from another copy of the message into the stored payload. When
     * RadioChatArchive.backfill returns null, the row is left unchanged. On success the row
     * becomes a geo message with geo_applied reset to 0, so the new geometry is applied again.
     * JSON errors are ignored.
     */
    private static void backfillChatGeometry(SQLiteDatabase db,String key,JSONObject geometry){try(Cursor c=db.rawQuery("select payload_json from chat_messages where client_message_id=?",new String[]{key})){if(!c.moveToFirst())return;JSONObject message=RadioChatArchive.backfill(new JSONObject(c.getString(0)),geometry);if(message!=null){ContentValues v=new ContentValues();v.put("payload_json",message.toString());v.put("message_type","geo");v.put("geo_applied",0);db.update("chat_messages",v,"client_message_id=?",new String[]{key});}}catch(JSONException ignored){}}

    /**
     * For each incoming internet message from this peer, queues "read" if read is requested or the
     * row is already read, otherwise "delivered". It skips messages whose payload already carries
     * the matching stamp. The peer is matched exactly as passed, not canonicalised. Duplicate
     * calls do not pile up entries, because queueOnlineAction ignores conflicts.
     */
    synchronized void onlineReceipts(String owner,String peer,boolean read) throws Exception {
        try(Cursor c=getReadableDatabase().rawQuery("select payload_json,read from chat_messages where owner=? and transport='internet' and conversation_id=? and outgoing=0",new String[]{owner,peer})){while(c.moveToNext()){JSONObject p=new JSONObject(c.getString(0));String id=p.optString("id");if(id.isEmpty())continue;String action=read||c.getInt(1)==1?"read":"delivered";if(!p.isNull("readAt")&&p.has("readAt")||"delivered".equals(action)&&p.has("deliveredAt")&&!p.isNull("deliveredAt"))continue;queueOnlineAction(owner,peer,id,action,new JSONObject().put("peer",peer).put("ids",new JSONArray().put(id)));}}
    }

    private static void createStatusSchema(SQLiteDatabase db) {
        // One row per device holding its latest status. applyParticipantStatus decides which
        // revision wins.
        db.execSQL("create table if not exists participant_status (device_id text primary key,text text not null, revision integer not null, change_id text not null)");
    }

    synchronized String phoneStatus() {
        // "" when the phone has never set a status.
        return getState(getReadableDatabase(), "phone_status");
    }

    /**
     * Runs on the writable database in a transaction because the first read may build the history
     * and save it.
     */
    synchronized List<String> phoneStatusHistory() {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { List<String> value=readPhoneStatusHistory(db); db.setTransactionSuccessful(); return value; } finally { db.endTransaction(); }
    }

    /**
     * When no history is stored, it is seeded from the current status followed by the phone's sent
     * status messages, newest first; the LinkedHashSet keeps the first copy of each text. The seed
     * is saved even when empty, as "[]", so later calls read the stored array and do not rebuild
     * it. A stored value that does not parse throws IllegalStateException.
     */
    private static List<String> readPhoneStatusHistory(SQLiteDatabase db) {
        String stored = getState(db, "phone_status_history");
        Set<String> values = new LinkedHashSet<>();
        if (stored.isEmpty()) { String current = getState(db, "phone_status"); if (!current.isEmpty()) values.add(current); try (Cursor c = db.rawQuery("select text from chat_messages where outgoing=1 and message_type='participant_status' and text<>'' order by id desc", null)) { while (c.moveToNext()) values.add(c.getString(0)); } setState(db, "phone_status_history", new JSONArray(values).toString()); return new ArrayList<>(values); }
        try { JSONArray array = new JSONArray(stored); for (int i=0;i<array.length();i++) values.add(array.getString(i)); } catch (JSONException e) { throw new IllegalStateException("Invalid status history", e); }
        return new ArrayList<>(values);
    }

    /**
     * Moves the status to the front of the history. Example: [b, a] with status a becomes [a, b].
     * Nothing is written for an empty status or one already first.
     */
    private static void rememberPhoneStatus(SQLiteDatabase db, String status) {
        List<String> values = readPhoneStatusHistory(db);
        if (!status.isEmpty() && (values.isEmpty() || !status.equals(values.get(0)))) { values.remove(status); values.add(0, status); setState(db, "phone_status_history", new JSONArray(values).toString()); }
    }

    synchronized String phoneGreeting() {
        return getState(getReadableDatabase(), "phone_greeting");
    }

    synchronized boolean notifyNewDevices() {
        // Alerts stay on unless the stored value is exactly "false", so the missing key counts as
        // on.
        return !"false".equals(getState(getReadableDatabase(), "notify_new_devices"));
    }

    /**
     * null becomes "". The text is trimmed and checked for length before characters, so over 512
     * UTF-8 bytes fails first. Control characters other than newline and tab are rejected, as is
     * any surrogate not in a proper high-low pair. A valid pair moves the index past both halves.
     */
    static String normalizeGreeting(String value) {
        String greeting = value == null ? "" : value.trim();
        if (greeting.getBytes(StandardCharsets.UTF_8).length > 512) throw new IllegalArgumentException(AppLanguage.tr(R.string.geo_greeting_must_fit_in_512_utf_8_bytes));
        for (int i = 0; i < greeting.length(); ) {
            char c = greeting.charAt(i);
            if ((Character.isISOControl(c) && c != '\n' && c != '\t')
                    || (Character.isHighSurrogate(c) && (++i >= greeting.length() || !Character.isLowSurrogate(greeting.charAt(i))))
                    || Character.isLowSurrogate(c)) throw new IllegalArgumentException(AppLanguage.tr(R.string.geo_invalid_character_in_greeting));
            i++;
        }
        return greeting;
    }

    /**
     * The greeting is checked before the transaction opens, so an invalid greeting changes
     * nothing. The profile revision is rotated only when the greeting text actually changes.
     * Turning alerts off also drops the arrival notices waiting to be shown.
     */
    synchronized void savePhoneProfile(String status, String greeting, boolean notify) {
        String normalizedGreeting = normalizeGreeting(greeting);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            saveParticipantStatus(db, status);
            // The status has already been handled by saveParticipantStatus, which rotates the
            // revision itself when the status changes.
            if (!normalizedGreeting.equals(getState(db, "phone_greeting"))) {
            setState(db, "phone_greeting", normalizedGreeting);
            setState(db, "phone_profile_revision", UUID.randomUUID().toString()); }
            setState(db, "notify_new_devices", Boolean.toString(notify));
            // The "arrival_pending:" prefix is the one queueContactChange writes and
            // pendingArrivals reads.
            if (!notify) db.delete("app_state", "key like 'arrival_pending:%'", null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Repairs the stored status wire before building the profile. A missing wire is rebuilt from
     * the newest sent status message. A navigation-only wire is replaced by the sent message with
     * the same id, or by "", and a value that does not decode becomes "". When this changes the
     * wire, the profile revision rotates and the two navigation keys are dropped. Missing owner
     * and revision ids are created on first use.
     */
    synchronized JSONObject phoneProfile(String deviceId) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            String rawWire;
            // Read directly rather than through getState, so a missing row (null) can be told
            // apart from an empty stored value.
            try (Cursor cursor = db.rawQuery("select value from app_state where key='phone_status_wire'", null)) { rawWire = cursor.moveToFirst() ? cursor.getString(0) : null; }
            ParticipantStatus wireStatus = ParticipantStatus.decode(rawWire); String wire = ""; if (rawWire == null) wire = archivedStatusWire(db, null); else if(wireStatus != null) { if(wireStatus.navigationOnly) wire = archivedStatusWire(db, wireStatus.id); else wire=wireStatus.encode(); }
            if (!wire.equals(rawWire)) { setState(db, "phone_status_wire", wire); setState(db, "phone_profile_revision", UUID.randomUUID().toString()); db.delete("app_state", "key in ('phone_navigation_receiver','phone_navigation_pending')", null); }
            for (String key : new String[]{"phone_profile_owner", "phone_profile_revision"}) if (getState(db, key).isEmpty()) setState(db, key, UUID.randomUUID().toString());
            JSONObject profile = new JSONObject().put("schema_version", 1).put("device_id", deviceId)
                    .put("profile_owner", getState(db, "phone_profile_owner"))
                    .put("profile_revision", getState(db, "phone_profile_revision"))
                    .put("status_wire", wire)
                    .put("greeting_text", getState(db, "phone_greeting"));
            db.setTransactionSuccessful(); return profile;
        } finally { db.endTransaction(); }
    }

    synchronized boolean setPhoneStatus(String status) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            // True only when the normalised status differed from the stored one.
            boolean changed = saveParticipantStatus(db, status); db.setTransactionSuccessful(); return changed;
        } finally { db.endTransaction(); }
    }

    /**
     * Without an id it takes the newest sent status message. With an id, both the message key and
     * the decoded status id must match. Anything else gives "".
     */
    private static String archivedStatusWire(SQLiteDatabase db, String id) {
        String sql = "select wire_text from chat_messages where outgoing=1 and message_type='participant_status' " + (id == null ? "" : "and client_message_id=? ") + "order by id desc limit 1";
        ParticipantStatus status = null; try (Cursor cursor = db.rawQuery(sql, id == null ? null : new String[] { id })) { if (cursor.moveToFirst()) status = ParticipantStatus.decode(cursor.getString(0)); }
        return status != null && (id == null || id.equals(status.id)) ? status.encode() : "";
    }

    /**
     * Normalises the status and records it in the history even when it is unchanged. If it
     * changed, it builds a new signed status, stores it in app_state, queues it as an outgoing
     * broadcast and applies it to the phone's own participant row.
     */
    private boolean saveParticipantStatus(SQLiteDatabase db, String status) {
        status = ParticipantStatus.normalize(status);
        rememberPhoneStatus(db, status);
        if (status.equals(getState(db, "phone_status"))) return false;
        ParticipantStatus previous = ParticipantStatus.decode(getState(db, "phone_status_wire"));
        long previousRevision = previous == null ? 0 : previous.revision;
        // The stored numeric revision also counts, so revisions keep rising. A missing or
        // malformed value ("" on first use) is ignored.
        try { previousRevision = Math.max(previousRevision, Long.parseLong(getState(db, "phone_status_revision"))); }
        catch (NumberFormatException ignored) {}
        // The revision is whichever is larger, the current time or the previous revision plus one.
        // Example: previous 1000 at a clock reading of 900 gives 1001, so a clock set back cannot
        // produce a revision that other devices would drop as older.
        ParticipantStatus update = new ParticipantStatus(UUID.randomUUID().toString(), Math.max(System.currentTimeMillis(), previousRevision + 1), status);
        String wire = update.encode();
        setState(db, "phone_status", status);
        setState(db, "phone_status_revision", Long.toString(update.revision));
        setState(db, "phone_status_wire", wire); setState(db, "phone_profile_revision", UUID.randomUUID().toString());
        // insertOutgoingMessage opens its own transaction, which nests inside this one on the same
        // connection. The chat row is then renamed to the status id so later lookups by status id
        // find it.
        String messageId = insertOutgoingMessage("broadcast", "", status);
        ContentValues values = new ContentValues();
        values.put("client_message_id", update.id); values.put("message_type", "participant_status"); values.put("wire_text", wire);
        db.update("chat_messages", values, "client_message_id=?", new String[]{messageId});
        applyParticipantStatus(db, "phone", update);
        return true;
    }

    synchronized Map<String, String> participantStatuses() {
        // Maps device id to status text for every device that has a status row.
        Map<String, String> statuses = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("select device_id,text from participant_status", null)) {
            while (c.moveToNext()) statuses.put(c.getString(0), c.getString(1));
        }
        return statuses;
    }

    synchronized String participantStatus(String deviceId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "select text from participant_status where device_id=?",
                new String[] { deviceId })) {
            // "" when the device has never reported a status.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Returns the next queued status broadcast for this radio device, or null if there is none.
     * Unclaimed messages and those already claimed by this device are read in the order they were
     * queued. Messages that do not decode or are navigation-only are marked stopped. Navigation
     * statuses already claimed are skipped. The first eligible one is claimed for the device,
     * applied to its status row and returned.
     */
    synchronized JSONObject pendingStatus(String deviceId) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            try (Cursor c = db.rawQuery("select client_message_id,wire_text,sender_device_id from chat_messages"
                    + " where message_type='participant_status' and outgoing=1 and status='queued'"
                    + " and (sender_device_id='' or sender_device_id=?) order by id", new String[] {deviceId})) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    ParticipantStatus status = ParticipantStatus.decode(c.getString(1));
                    // Marked stopped so the scan does not find the message again on the next call.
                    if (status == null || status.navigationOnly) { updateOutgoingMessage(id, "stopped", null); continue; }
                    if (status.hasNavigation && !c.getString(2).isEmpty()) continue;
                    String wire = status.encode();
                    ContentValues values = new ContentValues();
                    values.put("sender_device_id", deviceId); values.put("wire_text", wire);
                    db.update("chat_messages", values, "client_message_id=?", new String[] {id});
                    applyParticipantStatus(db, deviceId, status);
                    JSONObject request = new JSONObject()
                            .put("client_message_id", id).put("destination_kind", "broadcast")
                            .put("destination_id", "").put("unix_time", status.revision / 1000).put("text", wire);
                    // Committing before the early return keeps the claim and the status update.
                    // Without it, endTransaction in the finally block would roll them back.
                    db.setTransactionSuccessful();
                    return request;
                }
            }
            db.setTransactionSuccessful(); return null;
        } finally { db.endTransaction(); }
    }

    synchronized void statusSubmitted(String id, String status, String radioId) {
        // Records how a claimed status send went, and the radio id when one was given.
        updateOutgoingMessage(id, status, radioId);
    }

    /**
     * Last writer wins on revision, then change_id. The stored row wins when its revision is
     * higher, or equal with a change_id that sorts at or after the incoming one. Example: stored
     * (5, "b") against incoming (5, "a") keeps "b". The return value says whether the status
     * deserves a chat line. A navigation-only status never does. A status without navigation
     * always does. A navigation status does when its text changed or it is an older revision of
     * the same change. The value is returned whether or not the row was written.
     */
    private static boolean applyParticipantStatus(SQLiteDatabase db, String deviceId, ParticipantStatus status) {
        boolean chatVisible;
        try (Cursor c = db.rawQuery("select revision,change_id,text from participant_status where device_id=?", new String[] { deviceId })) {
            boolean exists = c.moveToFirst(); boolean olderSameChange = exists && status.id.equals(c.getString(1)) && status.revision < c.getLong(0);
            chatVisible = !status.navigationOnly && (!status.hasNavigation || olderSameChange || !status.text.equals(exists ? c.getString(2) : ""));
            if (exists && (c.getLong(0) > status.revision
                    || (c.getLong(0) == status.revision && c.getString(1).compareTo(status.id) >= 0))) return chatVisible;
        }
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId); values.put("text", status.text);
        values.put("revision", status.revision); values.put("change_id", status.id);
        db.insertWithOnConflict("participant_status", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return chatVisible;
    }

    /**
     * True when the status is this device's own sent broadcast, or has already been stored as a
     * received "status:<device>:<id>" message.
     */
    synchronized boolean hasStatusAnnouncement(String deviceId, ParticipantStatus status) {
        if (ownStatusAnnouncement(getReadableDatabase(), normalizedId(deviceId), status)) return true;
        try (Cursor c = getReadableDatabase().rawQuery(
                "select 1 from chat_messages where client_message_id=? limit 1",
                new String[] { "status:" + normalizedId(deviceId) + ":" + status.id })) {
            return c.moveToFirst();
        }
    }

    /**
     * Matches only the phone's own sent status messages that were claimed by the given radio
     * device.
     */
    private static boolean ownStatusAnnouncement(SQLiteDatabase db, String deviceId, ParticipantStatus status) {
        try (Cursor c = db.rawQuery(
                "select 1 from chat_messages where client_message_id=? and message_type='participant_status' and outgoing=1 and sender_device_id=? limit 1",
                new String[] { status.id, deviceId })) { return c.moveToFirst(); }
    }

    /**
     * Brings a version-1 file up to the current schema. Its points had no session, so they are
     * filed under one ended "legacy-import" session. Each legacy track id gets a hidden saved
     * track named after the largest display name seen for it. The insert-or-ignore statements
     * leave existing rows alone if this runs again.
     */
    private static void migrateFromV1(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            addColumnIfMissing(db, "track_points", "tracking_session_id", "text");
            addColumnIfMissing(db, "track_points", "source_boot_id", "text not null default ''");
            addColumnIfMissing(db, "track_points", "event_id", "text");
            createSchema(db);
            long now = System.currentTimeMillis();
            ContentValues legacySession = new ContentValues();
            legacySession.put("id", "legacy-import");
            legacySession.put("receiver_id", "legacy");
            legacySession.put("receiver_boot_id", "legacy");
            legacySession.put("started_at_ms", now);
            legacySession.put("ended_at_ms", now);
            legacySession.put("end_reason", "migration");
            legacySession.put("active", 0);
            db.insertWithOnConflict("tracking_sessions", null, legacySession, SQLiteDatabase.CONFLICT_IGNORE);
            db.execSQL("update track_points set tracking_session_id='legacy-import' where tracking_session_id is null or tracking_session_id=''");
            db.execSQL("insert or ignore into saved_tracks(tracking_session_id, source_id, display_name, visible, created_at_ms)"
                    + " select 'legacy-import', track_id, max(display_name), 0, min(received_at_ms) from track_points group by track_id");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true only when it added the column, which lets callers run one-time backfills. The
     * table name is placed into the SQL text, so it must be a fixed identifier, as at every call
     * site here.
     */
    private static boolean addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) if (column.equals(c.getString(c.getColumnIndexOrThrow("name")))) return false;
        }
        db.execSQL("alter table " + table + " add column " + column + " " + type);
        return true;
    }

    /**
     * After a restart no session can still be live, so every active session is ended with reason
     * "process_restart". All pursuit positions are cleared, ended tracks are saved and the active
     * id is reset, all in one transaction.
     */
    synchronized void closeSessionsAfterProcessRestart() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("active", 0);
            values.put("ended_at_ms", System.currentTimeMillis());
            values.put("end_reason", "process_restart");
            db.update("tracking_sessions", values, "active=1", null);
            db.delete("session_pursuit_positions", null, null);
            materializeSavedTracks(db);
            setState(db, "active_session_id", "");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Idempotent: while a session is active, its id is returned and nothing is created. A new
     * session is stamped with the active library group, and arrival notices left from earlier
     * sessions are dropped. A null receiver id is stored as "BASE" and a null boot id as "".
     */
    synchronized String startSession(String receiverId, String receiverBootId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String active = getState(db, "active_session_id");
            if (!active.isEmpty()) {
                db.setTransactionSuccessful();
                return active;
            }
            String id = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("receiver_id", receiverId == null ? "BASE" : receiverId);
            values.put("receiver_boot_id", receiverBootId == null ? "" : receiverBootId);
            values.put("started_at_ms", System.currentTimeMillis());
            values.put("group_id", GeoLibrary.active(context));
            values.put("active", 1);
            db.insertOrThrow("tracking_sessions", null, values);
            db.delete("app_state", "key like 'arrival_pending:%'", null);
            setState(db, "active_session_id", id);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    synchronized void closeActiveSession(String reason) {
        closeSession(activeSessionId(), reason);
    }

    /**
     * A null or empty id is a no-op. Only a session still marked active is ended, so a repeated
     * call keeps the first end time and reason. The active-id key is cleared only when it points
     * at this session.
     */
    synchronized void closeSession(String sessionId, String reason) {
        SQLiteDatabase db = getWritableDatabase();
        if (sessionId == null || sessionId.isEmpty()) return;
        db.beginTransaction();
        try {
            ContentValues end = new ContentValues();
            end.put("active", 0);
            end.put("ended_at_ms", System.currentTimeMillis());
            end.put("end_reason", reason);
            db.update("tracking_sessions", end, "id=? and active=1", new String[] {sessionId});
            db.delete("session_pursuit_positions", "session_id=?", new String[] {sessionId});
            materializeSavedTracks(db);
            if (sessionId.equals(getState(db, "active_session_id"))) setState(db, "active_session_id", "");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized String activeSessionId() {
        return getState(getReadableDatabase(), "active_session_id");
    }

    synchronized String receiverId() {
        // The active session's receiver comes first, then the most recently started one. rowid
        // breaks ties. "" when there are no sessions.
        try (Cursor c = getReadableDatabase().rawQuery("select receiver_id from tracking_sessions order by active desc,started_at_ms desc,rowid desc limit 1", null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    synchronized boolean isOwnDevice(String deviceId) {
        // Compares against receiverId, so with no sessions no device counts as the phone's own
        // receiver.
        return deviceId != null && !deviceId.isEmpty() && deviceId.equals(receiverId());
    }

    /**
     * Does nothing without a session or with a motion_mode that apiBoolean cannot read. The
     * receiver's device row is written as a motion sensor or a tracker, its position is cleared
     * and its battery voltage is refreshed. A local-motion snapshot is saved that storeEvents and
     * localMotionState later read for this session. The row is written with insert-ignore followed
     * by update, so a missing row is created and an existing one keeps columns not in the update.
     */
    synchronized void recordReceiverState(String sessionId,String receiverId,JSONObject state,long receivedAt)throws Exception{Boolean motionValue=apiBoolean(state.opt("motion_mode"));if(sessionId.isEmpty()||motionValue==null)return;boolean motion=motionValue;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{ContentValues row=new ContentValues();row.put("device_id",receiverId);row.put("device_type",motion?"motion_sensor":"tracker");row.put("display_name",deviceName(db,receiverId));row.put("last_seen_ms",receivedAt);row.put("current_session_id",sessionId);putBatteryVoltage(row,state);row.put("has_position",0);row.put("position_fresh",0);row.putNull("last_lat");row.putNull("last_lon");db.insertWithOnConflict("devices",null,row,SQLiteDatabase.CONFLICT_IGNORE);db.update("devices",row,"device_id=?",new String[]{receiverId});JSONObject local=new JSONObject().put("session",sessionId).put("boot",state.optString("boot_id",state.optString("receiver_boot_id"))).put("motion_mode",motion).put("motion_armed",telemetryFlag(state,"motion_armed",false)).put("motion_input_active",telemetryFlag(state,"motion_input_active",false)).put("motion_warmup_remaining_sec",state.optInt("motion_warmup_remaining_sec")).put("observed_at_ms",receivedAt);setState(db,"local-motion:"+receiverId,local.toString());db.setTransactionSuccessful();}finally{db.endTransaction();}}

    /**
     * A snapshot from another session, a missing key ("" does not parse) or broken JSON all give
     * an empty object, which callers read as "no local motion state".
     */
    synchronized JSONObject localMotionState(String sessionId,String receiverId){try{JSONObject state=new JSONObject(getState(getReadableDatabase(),"local-motion:"+receiverId));return sessionId.equals(state.optString("session"))?state:new JSONObject();}catch(JSONException ignored){return new JSONObject();}}

    /**
     * "" when the session does not belong to this receiver.
     */
    private static String sessionBoot(SQLiteDatabase db,String sessionId,String receiverId){try(Cursor c=db.rawQuery("select receiver_boot_id from tracking_sessions where id=? and receiver_id=?",new String[]{sessionId,receiverId})){return c.moveToFirst()?c.getString(0):"";}}

    /**
     * The caller must close the returned cursor. Live mode lists devices in the active session
     * other than the phone and the receiver; when there is no session, the "?<>''" test returns no
     * rows. Archive mode lists device conversations in which the phone sent at least one chat
     * message, newest first, excluding devices in the current session.
     */
    synchronized Cursor queryChatDevices(boolean archive,int colorFallback) {
        String sessionId=activeSessionId();
        if(!archive) return getReadableDatabase().rawQuery("select device_id,display_name,coalesce(color,?),last_seen_ms,heartbeat_interval_sec from devices where current_session_id=? and ?<>'' and device_id<>? and device_id<>? order by display_name collate nocase,device_id",new String[]{String.valueOf(colorFallback),sessionId,sessionId,"phone",receiverId()});
        return getReadableDatabase().rawQuery("select h.conversation_id,coalesce(nullif(d.display_name,''),h.conversation_id),coalesce(d.color,?),0,coalesce(d.heartbeat_interval_sec,60) from (select conversation_id,max(created_at_ms) as latest from chat_messages where conversation_kind='device' and conversation_id<>'' group by conversation_id having max(case when outgoing=1 and message_type='chat' then 1 else 0 end)=1) h left join devices d on d.device_id=h.conversation_id where h.conversation_id<>? and h.conversation_id<>? and (?='' or coalesce(d.current_session_id,'')<>?) order by h.latest desc,h.conversation_id",new String[]{String.valueOf(colorFallback),"phone",receiverId(),sessionId,sessionId});
    }

    /**
     * Runs once: the flag in app_state stops later calls before any work. Each saved track's
     * visibility is copied from its preference key, and a missing key means hidden.
     */
    synchronized void migrateSavedTrackVisibility(SharedPreferences preferences) {
        SQLiteDatabase db = getWritableDatabase();
        if ("1".equals(getState(db, "saved_tracks_manual_visibility_migrated"))) return;
        db.beginTransaction();
        try (Cursor saved = db.rawQuery("select tracking_session_id,source_id from saved_tracks", null)) {
            while (saved.moveToNext()) {
                String key = "saved_track_visible_db:" + saved.getString(0) + ":" + saved.getString(1);
                ContentValues row = new ContentValues(); row.put("visible", preferences.getBoolean(key, false) ? 1 : 0);
                db.update("saved_tracks", row, "tracking_session_id=? and source_id=?", new String[]{saved.getString(0), saved.getString(1)});
            }
            setState(db, "saved_tracks_manual_visibility_migrated", "1");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * An uptime of -1 means the receiver's uptime is unknown, so times are not corrected by
     * uptime.
     */
    synchronized List<String> storeEvents(String sessionId,String receiverId,JSONArray events,long receivedAt)throws Exception{return storeEvents(sessionId,receiverId,events,receivedAt,-1);}

    synchronized List<String> storeEvents(String sessionId,String receiverId,JSONArray events,long receivedAt,long receiverUptimeMs)throws Exception{return storeEvents(sessionId,receiverId,events,receivedAt,receiverUptimeMs,false);}

    /**
     * Stores a batch from one receiver in one transaction and returns every non-empty event id,
     * including duplicates and skipped events, so the caller can acknowledge the whole batch. Each
     * event goes into inbox_events first. While recording is off for its source, location and
     * heartbeat copies are saved there without coordinates. Duplicates stop at that insert. So do
     * the receiver's own events, except chat and motion. The session counts as active only if it
     * is the active session from app_state, still flagged active, and, unless the batch is legacy,
     * owned by this receiver.
     */
    private List<String> storeEvents(String sessionId,String receiverId,JSONArray events,long receivedAt,long receiverUptimeMs,boolean receivedLegacy)throws Exception{List<String>ids=new ArrayList<>();List<String>receiptKeys=new ArrayList<>();String archiveOwner=null;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{JSONObject motionState=localMotionState(sessionId,receiverId);String receiverBoot=motionState.optString("boot");String activeSql="select s.receiver_boot_id from tracking_sessions s join app_state a on a.value=s.id where a.key='active_session_id' and s.id=? and s.active=1"+(receivedLegacy?"":" and s.receiver_id=?");boolean active;try(Cursor c=db.rawQuery(activeSql,receivedLegacy?new String[]{sessionId}:new String[]{sessionId,receiverId})){active=c.moveToFirst();if(active&&receiverBoot.isEmpty())receiverBoot=c.getString(0);}for(int i=0;i<events.length();i++){JSONObject event=events.getJSONObject(i);String eventId=event.optString("event_id","");if(eventId.isEmpty())continue;ids.add(eventId);String type=event.optString("type","unknown");String receiptKey=null;if("chat_message".equals(type)&&(event.optLong("radio_unix_time")>0||receiverUptimeMs>=0&&event.optLong("received_uptime_ms",-1)>=0)){if(archiveOwner==null)archiveOwner=new CloudAccount(context).user();receiptKey=ChatMessageWaypoints.radioReceipt(archiveOwner,event);if(receiptKey!=null)receiptKeys.add(receiptKey);}String sourceId=normalizedId(event.optString("source_id","UNKNOWN"));String sourceBootId=event.optString("source_boot_id","");long sequence=event.optLong("sequence",0);ContentValues inbox=new ContentValues();inbox.put("receiver_id",receiverId);inbox.put("event_id",eventId);inbox.put("type",type);inbox.put("source_id",sourceId);inbox.put("source_boot_id",inboxBoot(receiverId,event));inbox.put("sequence",sequence);if(!recordingEnabled(db,sourceId)&&("location".equals(type)||"node_heartbeat".equals(type))){JSONObject redacted=new JSONObject(event.toString());JSONObject redactedPayload=redacted.optJSONObject("payload");if(redactedPayload!=null)for(String key:new String[]{"lat","lon","alt_m","speed_mps","course_deg"})redactedPayload.remove(key);inbox.put("raw_json",redacted.toString());}else inbox.put("raw_json",event.toString());inbox.put("received_at_ms",receivedAt);long inserted=db.insertWithOnConflict("inbox_events",null,inbox,SQLiteDatabase.CONFLICT_IGNORE);if(inserted==-1||(sourceId.equals(receiverId)&&!"chat_message".equals(type)&&!"chat_outgoing".equals(type)&&!"chat_delivery".equals(type)&&!MotionEventPolicy.motionEvent(type)))continue;
                // Best estimate of when the event happened, from the receive time, the radio clock
                // and the uptime stamps. MotionEventPolicy makes the estimate.
                long fallbackEventTime=MotionEventPolicy.eventTime(receivedAt,event.optLong("radio_unix_time"),receiverUptimeMs,event.optLong("received_uptime_ms",-1));
                boolean sameFirmwareBoot=MotionEventPolicy.sameReceiverBoot(event,receiverBoot);
                // Receiver uptime is a 32-bit counter, so the elapsed time is taken modulo 2^32.
                long radioNow=receiverUptimeMs>=0&&event.has("received_uptime_ms")?receivedAt-((receiverUptimeMs-event.optLong("received_uptime_ms"))&0xffff_ffffL):receivedAt;
                // Device state follows only events from other sources, during an active session,
                // from the receiver boot this session knows.
                boolean updatedDevice=false;if(active&&!sourceId.equals(receiverId)&&sameFirmwareBoot)updatedDevice=updateDevice(db,sessionId,event,sourceId,type,radioNow,Math.min(radioNow,fallbackEventTime),receivedAt);
                else if(active&&sourceId.equals(receiverId)&&MotionEventPolicy.motionEvent(type)&&sameFirmwareBoot&&!motionState.has("motion_mode"))updateDevice(db,sessionId,event,sourceId,type,radioNow,Math.min(radioNow,fallbackEventTime),receivedAt);
                JSONObject payload=event.optJSONObject("payload");
                // Installations seen over radio are recorded with online false, so they never
                // replace a peer already recorded online.
                if(payload!=null){String appId=payload.optString("installation_id",payload.optString("source_installation_id"));if(sameFirmwareBoot&&OnlineChatProtocol.installation(appId))rememberAppPeer(appId,sourceId,event.optString("display_name",sourceId),false);}
                // An app-addressed chat is dropped unless it comes from another valid installation
                // and is addressed to this one.
                if(payload!=null&&"app".equals(payload.optString("destination_kind"))&&"chat_message".equals(type)&&(!OnlineChatProtocol.installation(payload.optString("source_installation_id"))||AppInstallation.id(context).equals(payload.optString("source_installation_id"))||!AppInstallation.id(context).equals(payload.optString("destination_installation_id"))))continue;
                // A location whose device update was rejected, as stale, duplicate or from a
                // retired boot, adds no track point either, so the track stays in step with the
                // device row.
                if("location".equals(type)&&!updatedDevice)continue;
                // A motion alert is live only when it is fresh, from the known boot, and came
                // either from the receiver or from a device update that was accepted. For the
                // receiver's own alerts, motion mode must also not be reported as off. Example:
                // receivedAt 50,000 with event time 48,000 keeps the alert live until 58,000.
                long eventTime=fallbackEventTime;boolean fresh=MotionEventPolicy.freshAlert(receivedAt,fallbackEventTime,receiverUptimeMs,event.optLong("received_uptime_ms",-1),sourceId.equals(receiverId),sourceBootId,motionState.optString("boot",sourceBootId));boolean alertLive=fresh&&sameFirmwareBoot&&(sourceId.equals(receiverId)||updatedDevice)&&(!sourceId.equals(receiverId)||!motionState.has("motion_mode")||motionState.optBoolean("motion_mode"));
                // Locations are stamped with the corrected radio time and other events with the
                // receive time. A receipt key is passed only for recent chats from another source
                // in the same boot.
                applyEvent(db,sessionId,eventId,event,sourceId,sourceBootId,sequence,type,"location".equals(type)?Math.min(radioNow,fallbackEventTime):receivedAt,eventTime,alertLive?Math.min(receivedAt,fallbackEventTime)+10_000:0,sameFirmwareBoot&&!sourceId.equals(receiverId)&&ChatMessageWaypoints.recent(radioNow,receivedAt)?receiptKey:null,archiveOwner,receiverId);
            }db.setTransactionSuccessful();}finally{db.endTransaction();}
        // Map data is finished only after the transaction has committed, once per receipt key
        // gathered in the batch.
        for(String key:receiptKeys)MessageMapData.finish(context,this,key,archiveOwner);return ids;}

    synchronized boolean hasInboxEvent(String receiverId,String eventId){try(Cursor c=getReadableDatabase().rawQuery("select 1 from inbox_events where receiver_id=? and event_id=? limit 1",new String[]{receiverId,eventId})){return c.moveToFirst();}}

    /**
     * Checks both inbox unique keys, the same way insertion would reject the event. For a motion
     * trigger, an incident already stored under its event id also counts.
     */
    synchronized boolean hasReceivedEvent(String receiverId,JSONObject event){try(Cursor c=getReadableDatabase().rawQuery("select 1 from inbox_events where (receiver_id=? and event_id=?) or (source_id=? and source_boot_id=? and sequence=?) limit 1",new String[]{receiverId,event.optString("event_id"),normalizedId(event.optString("source_id","UNKNOWN")),inboxBoot(receiverId,event),Long.toString(event.optLong("sequence"))})){if(c.moveToFirst())return true;}if(!"motion_trigger".equals(event.optString("type")))return false;try(Cursor c=getReadableDatabase().rawQuery("select 1 from motion_events where event_id=? limit 1",new String[]{event.optString("event_id")})){return c.moveToFirst();}}

    /**
     * Legacy boot "0" carries no real boot id, so each such event gets its own synthetic boot.
     * Example: receiver R1 and event E9 give "v1:R1:E9", which stops legacy events sharing a
     * sequence from colliding on the source-boot-sequence key.
     */
    private static String inboxBoot(String receiverId,JSONObject event){String value=event.optString("source_boot_id");return"0".equals(value)?"v1:"+receiverId+":"+event.optString("event_id"):value;}

    /**
     * False for events from a retired sender boot. Otherwise the stored incident must be marked
     * live, have been triggered within 30 seconds either side of receivedAt, and come from a
     * device stored as a motion sensor.
     */
    synchronized boolean motionAlertIsLive(JSONObject event,long receivedAt){SQLiteDatabase db=getReadableDatabase();if("1".equals(getState(db,"retired-device-boot:"+event.optString("source_id")+":"+event.optString("source_boot_id"))))return false;try(Cursor c=db.rawQuery("select 1 from motion_events m join devices d on d.device_id=m.device_id where m.event_id=? and m.live_until_ms>0 and m.triggered_at_ms>=? and m.triggered_at_ms<=? and d.device_type='motion_sensor' limit 1",new String[]{event.optString("event_id"),Long.toString(receivedAt-30_000),Long.toString(receivedAt+30_000)})){return c.moveToFirst();}}

    /**
     * Tracks which devices this receiver can currently hear, in one snapshot per device under
     * "presence:<receiver>:<device>". When alerts are on, it queues arrival and departure notices.
     * Frames are dropped if they are not telemetry or chat, come from the receiver or phone, lack
     * an uptime stamp, come from another receiver boot, or are not newer than the snapshot.
     */
    synchronized void recordDeviceArrivals(String receiverId,JSONArray statuses,long radioNowMs,long receivedAt)throws Exception{
        if(radioNowMs<0)return;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
            // Returning here without marking success rolls back the empty transaction, so nothing
            // is written without an active session.
            String session=activeSessionId();if(session.isEmpty())return;String receiverBoot=sessionBoot(db,session,receiverId);
            boolean arrivalAlerts=notifyNewDevices();
            for(int i=0;i<statuses.length();i++){
                JSONObject event=statuses.optJSONObject(i);if(event==null)continue;String type=event.optString("type");String deviceId=event.optString("source_id");String boot=event.optString("source_boot_id");
                if(!MotionEventPolicy.telemetry(type)&&!"chat_message".equals(type)||deviceId.isEmpty()||deviceId.equals(receiverId)||deviceId.equals("phone")||!event.has("received_uptime_ms"))continue;
                String key="presence:"+receiverId+":"+deviceId;String stored=getState(db,key);JSONObject state=stored.isEmpty()?new JSONObject():new JSONObject(stored);
                long sequence=event.optLong("sequence");
                if(!MotionEventPolicy.sameReceiverBoot(event,receiverBoot))continue;
                // Ignore frames from a retired sender boot.
                if(!"0".equals(boot)&&"1".equals(getState(db,"retired-device-boot:"+deviceId+":"+boot)))continue;
                // Legacy boot "0" deduplicates by event id. Real boots skip any sequence not above
                // the last one stored for that boot.
                if("0".equals(boot)?event.optString("event_id").equals(state.optString("event")):boot.equals(state.optString("boot"))&&sequence<=state.optLong("sequence",-1))continue;
                JSONObject payload=event.optJSONObject("payload");long intervalSec=payload==null?state.optLong("interval",60):payload.optLong("heartbeat_interval_sec",state.optLong("interval",60));
                // The age wraps modulo 2^32 like the receiver's uptime counter, and frames older
                // than the signal timeout for their heartbeat interval are dropped.
                long signalTimeout=RadioSignal.timeout(intervalSec);long age=(radioNowMs-event.optLong("received_uptime_ms"))&0xffff_ffffL;
                // seenAt is the receive time moved back by the age. A frame heard before the last
                // stored sighting is not allowed to move the device's presence backwards.
                if(age>signalTimeout)continue;long seenAt=receivedAt-age;if(seenAt<state.optLong("seen"))continue;
                long seen=Math.max(seenAt,state.optLong("seen"));
                // PeerContactWatch decides from the previous snapshot whether this sighting is an
                // arrival worth reporting. It returns null when there is nothing to report.
                String contactEvent=PeerContactWatch.onSignal(session.equals(state.optString("session")),state.optBoolean("online"),state.optLong("seen"),seenAt,state.optLong("interval",60));
                // If the frame does not settle the device type, the type stored on its device row
                // is used.
                String eventType=MotionEventPolicy.deviceType(type,payload==null?"":payload.optString("device_type"),state.optString("device_type","unknown"));if("unknown".equals(eventType)){try(Cursor c=db.rawQuery("select device_type from devices where device_id=?",new String[]{deviceId})){if(c.moveToFirst())eventType=c.getString(0);}}
                state.put("session",session).put("online",true).put("source_id",deviceId).put("device_type",eventType).put("boot",boot).put("sequence",sequence).put("seen",seen).put("interval",intervalSec).put("event",event.optString("event_id"));
                setState(db,key,state.toString());
                if(arrivalAlerts&&contactEvent!=null)queueContactChange(db,state,contactEvent,receivedAt);
            }
            List<JSONObject>expired=new ArrayList<>();
            // The key range covers every presence key for this receiver: ';' sorts straight after
            // ':', so "presence:R1:" up to but not including "presence:R1;" takes exactly the keys
            // with that prefix.
            try(Cursor c=db.rawQuery("select value from app_state where key>=? and key<?",new String[]{"presence:"+receiverId+":","presence:"+receiverId+";"})){while(c.moveToNext()){JSONObject state=new JSONObject(c.getString(0));if(session.equals(state.optString("session"))&&state.optBoolean("online")&&PeerContactWatch.expired(state.getLong("seen"),receivedAt,state.optLong("interval",60)))expired.add(state);}}
            // Devices in this session whose last sighting has timed out are marked offline. When
            // alerts are on, each also gets a departure notice.
            for(JSONObject state:expired){state.put("online",false);setState(db,"presence:"+receiverId+":"+state.getString("source_id"),state.toString());if(arrivalAlerts)queueContactChange(db,state,"device_departure",receivedAt);}
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}}

    /**
     * The notice key combines type, session, device and triggering event. The same change queued
     * twice therefore replaces one pending entry and does not add a second.
     */
    private static void queueContactChange(SQLiteDatabase db,JSONObject state,String type,long receivedAt)throws Exception{String sourceId=state.getString("source_id");String event=type+":"+state.getString("session")+":"+sourceId+":"+state.getString("event");JSONObject notice=new JSONObject().put("source_id",sourceId).put("device_type",state.getString("device_type")).put("session",state.getString("session")).put("event_id",event).put("type",type).put("created_at_ms",receivedAt);setState(db,"arrival_pending:"+event,notice.toString());}

    /**
     * Keeps one latest-signal snapshot per source for this session, receiver and boot. Only the
     * listed event types, sent over radio to this receiver boot, with a valid 32-bit uptime and a
     * signal RadioSignal still rates at 0% or more, are considered. A packet is skipped when it
     * repeats the stored event, or when its uptime is behind the stored one in wraparound order.
     * Example: stored 100 and packet 50 give (−50) mod 2^32 ≥ 2^31, so it is skipped.
     */
    synchronized void recordRadioSignals(String session,String receiver,String boot,JSONArray events,long nowMs,long receivedAt)throws Exception{if(session.isEmpty()||boot.isEmpty()||nowMs<0||nowMs>0xffff_ffffL)return;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{for(int i=0;i<events.length();i++){JSONObject event=events.optJSONObject(i);if(event==null)continue;String type=event.optString("type");String source=event.optString("source_id");String eventId=event.optString("event_id");if(!("heartbeat".equals(type)||"node_heartbeat".equals(type)||"location".equals(type)||"motion_status".equals(type)||"motion_trigger".equals(type)||"chat_message".equals(type))||source.isEmpty()||source.equals(receiver)||source.equals("phone")||eventId.isEmpty())continue;JSONObject radio=event.optJSONObject("radio");if(radio==null||!boot.equals(radio.optString("receiver_boot_id")))continue;long packetUptime=radio.optLong("received_uptime_ms",-1);if(packetUptime<0||packetUptime>0xffff_ffffL)continue;long age=(nowMs-packetUptime)&0xffff_ffffL;JSONObject payload=event.optJSONObject("payload");long interval=payload==null?60:payload.optLong("heartbeat_interval_sec",60);long timeout=RadioSignal.timeout(interval);RadioSignal signal=new RadioSignal(radio.optDouble("rssi_dbm",Double.NaN),event.optInt("hop_count",-1),receivedAt-age,timeout);if(signal.percent(receivedAt)<0)continue;String stateKey="radio-signal:"+source;String stored=getState(db,stateKey);JSONObject state=stored.isEmpty()?new JSONObject():new JSONObject(stored);if(session.equals(state.optString("session"))&&receiver.equals(state.optString("receiver"))&&boot.equals(state.optString("boot"))&&(eventId.equals(state.optString("event"))||((packetUptime-state.optLong("uptime"))&0xffff_ffffL)>=0x8000_0000L))continue;setState(db,stateKey,new JSONObject().put("source",source).put("session",session).put("receiver",receiver).put("boot",boot).put("event",eventId).put("uptime",packetUptime).put("rssi",signal.rssi).put("hops",signal.hops).put("received_at",signal.receivedAt).put("timeout",timeout).toString());}db.setTransactionSuccessful();}finally{db.endTransaction();}}

    /**
     * Returns signals for the given session only. Entries that fail to parse are skipped, not
     * thrown.
     */
    synchronized Map<String,RadioSignal>radioSignals(String session){Map<String,RadioSignal>signals=new LinkedHashMap<>();if(session.isEmpty())return signals;try(Cursor c=getReadableDatabase().rawQuery("select value from app_state where key like 'radio-signal:%'",null)){while(c.moveToNext())try{JSONObject state=new JSONObject(c.getString(0));if(session.equals(state.optString("session")))signals.put(state.getString("source"),new RadioSignal(state.getDouble("rssi"),state.getInt("hops"),state.getLong("received_at"),state.getLong("timeout")));}catch(JSONException ignored){}}return signals;}

    /**
     * Returns up to 64 pending notices in rowid order, keyed by their app_state key. That key is
     * the one acknowledgeArrival takes.
     */
    synchronized Map<String,JSONObject>pendingArrivals()throws Exception{Map<String,JSONObject>result=new LinkedHashMap<>();try(Cursor c=getReadableDatabase().rawQuery("select key,value from app_state where key like 'arrival_pending:%' order by rowid limit 64",null)){while(c.moveToNext())result.put(c.getString(0),new JSONObject(c.getString(1)));}return result;}

    synchronized void acknowledgeArrival(String key){getWritableDatabase().delete("app_state","key=?",new String[]{key});}

    /**
     * Turns a flat legacy report into one event and stores it through the legacy path, where the
     * receiver check is skipped. The device id falls back through several fields and the sequence
     * falls back to receivedAt. The source boot is "0". A location carries coordinates only when
     * its fix flag is not false and the coordinates are valid. Only finite altitude, speed, course
     * and battery values are copied.
     */
    synchronized void storeLegacyEvent(String sessionId,JSONObject reported,long receivedAt)throws Exception{String deviceId=normalizedId(reported.optString("device_id",reported.optString("tx_id",reported.optString("id","tx_01"))));long sequence=reported.optLong("seq",receivedAt);String type="heartbeat".equals(reported.optString("type"))?"node_heartbeat":"location";JSONObject event=new JSONObject();event.put("event_id","legacy-"+sessionId+"-"+deviceId+"-"+sequence+"-"+reported.optLong("received_at_ms",reported.optLong("uptime_ms",reported.optLong("unix_time",-1))));event.put("type",type);event.put("source_id",deviceId);event.put("source_boot_id","0");event.put("sequence",sequence);if("location".equals(type)){JSONObject payload=new JSONObject();boolean fresh=telemetryFlag(reported,"fix",true)&&validCoordinate(reported.optDouble("lat"),reported.optDouble("lon"));payload.put("position_present",fresh);payload.put("fix_fresh",fresh);if(fresh){payload.put("lat",reported.getDouble("lat"));payload.put("lon",reported.getDouble("lon"));}for(String[]item:new String[][]{{"alt","alt_m"},{"speed","speed_mps"},{"course","course_deg"},{"battery","battery_v"}}){double value=reported.optDouble(item[0]);if(Double.isFinite(value))payload.put(item[1],value);}payload.put("satellites",reported.optInt("sat"));event.put("payload",payload);}JSONArray events=new JSONArray();events.put(event);storeEvents(sessionId,"legacy",events,receivedAt,-1,true);}

    /**
     * Ignored without a session. The phone's point is added only while recording is on for
     * "phone", but the phone's device row, with its last position, is always created or updated.
     * Satellites and battery are stored as 0, and the sequence is the fix time.
     */
    synchronized void storePhoneLocation(String sessionId,double lat,double lon,double alt,double speed,double course,long unixTime){if(sessionId==null||sessionId.isEmpty())return;SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{ContentValues row=pointValues(sessionId,"phone","Телефон",true,unixTime,lat,lon,alt,speed,course,0,0,unixTime,"",null,"{}");
            if(recordingEnabled(db,"phone"))db.insert("track_points",null,row);ContentValues phone=new ContentValues();phone.put("device_id","phone");phone.put("device_type","phone");phone.put("display_name","Телефон");phone.put("visible",1);db.insertWithOnConflict("devices",null,phone,SQLiteDatabase.CONFLICT_IGNORE);ContentValues update=new ContentValues();update.put("device_type","phone");update.put("last_seen_ms",unixTime);update.put("has_position",1);update.put("last_lat",lat);update.put("last_lon",lon);update.put("last_alt",alt);update.put("last_course",course);update.put("current_session_id",sessionId);db.update("devices",update,"device_id=?",new String[]{"phone"});db.setTransactionSuccessful();}finally{db.endTransaction();}}

    synchronized boolean recordingEnabled(String deviceId){return recordingEnabled(getReadableDatabase(),deviceId);}

    /**
     * Recording is off unless the stored value is exactly "1", so devices start unrecorded.
     */
    private static boolean recordingEnabled(SQLiteDatabase db,String deviceId){return "1".equals(getState(db,"track_recording:"+deviceId));}

    /**
     * A missing device id throws. Nothing changes when the switch already has the requested value.
     * Turning recording off moves the device's points in each active session into an ended segment
     * with reason "recording_disabled", then raises its track generation, so a later recording
     * starts a separate track.
     */
    synchronized void setRecordingEnabled(String deviceId,boolean enabled){if(deviceId==null||deviceId.isEmpty())throw new IllegalArgumentException("Missing device ID");SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{if(recordingEnabled(db,deviceId)!=enabled){if(!enabled){List<String>active=new ArrayList<>();try(Cursor c=db.rawQuery("select distinct s.id from tracking_sessions s join track_points p on p.tracking_session_id=s.id where s.active=1 and p.track_id=?",new String[]{deviceId})){while(c.moveToNext())active.add(c.getString(0));}for(String session:active)archiveDeviceSegment(db,session,deviceId,System.currentTimeMillis(),"recording_disabled");db.execSQL("update devices set track_generation=track_generation+1 where device_id=?",new Object[]{deviceId});}setState(db,"track_recording:"+deviceId,enabled?"1":"0");}db.setTransactionSuccessful();}finally{db.endTransaction();}}

    /**
     * Makes a random client id and stores the message without an owner, so no map data is
     * captured, then marks it "queued". It returns that client id.
     */
    synchronized String insertOutgoingMessage(String kind,String destinationId,String payload){String local=UUID.randomUUID().toString();String radio=insertOutgoingMessage(kind,destinationId,payload,local,null,payload);updateOutgoingMessage(local,"queued",null);return radio;}

    /**
     * Stores the message for the signed-in cloud user, so a new row also captures map data.
     */
    synchronized String insertOutgoingMessage(String kind,String destinationId,String payload,String clientMessageId){return insertOutgoingMessage(kind,destinationId,payload,clientMessageId,new CloudAccount(context).user(),payload);}

    /**
     * App messages record this installation as their logical source and file the conversation
     * under the canonical peer. The row starts as "submitting" and already read. A repeated client
     * id is ignored, and that skips map capture too. Either way the given client id is returned.
     */
    synchronized String insertOutgoingMessage(String kind,String destinationId,String payload,String clientMessageId,String owner,String originalPayload){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{ContentValues values=new ContentValues();values.put("client_message_id",clientMessageId);if("app".equals(kind)){values.put("logical_source",AppInstallation.id(context));values.put("logical_id",clientMessageId);}values.put("conversation_kind",kind);values.put("conversation_id",destinationId==null?"":"app".equals(kind)?canonicalPeer(new CloudAccount(context).user(),destinationId):destinationId);values.put("source_id","phone");values.put("outgoing",1);values.put("text",payload);values.put("status","submitting");long created=System.currentTimeMillis();values.put("created_at_ms",created);values.put("read",1);long messageRow=db.insertWithOnConflict("chat_messages",null,values,SQLiteDatabase.CONFLICT_IGNORE);if(messageRow!=-1&&owner!=null&&owner.equals(new CloudAccount(context).user())){String source=AppInstallation.id(context),key=ChatMessageWaypoints.receipt(owner,source,clientMessageId);MessageMapData.capture(context,this,messageRow,key,owner,originalPayload,created,ChatMessageWaypoints.own(context,this,created),"phone",source,false);}db.setTransactionSuccessful();}finally{db.endTransaction();}return clientMessageId;}

    /**
     * The radio id is written only when one is given, so a status-only update keeps the id already
     * stored.
     */
    synchronized void updateOutgoingMessage(String clientMessageId,String status,String radioMessageId){ContentValues values=new ContentValues();values.put("status",status);if(radioMessageId!=null)values.put("radio_message_id",radioMessageId);getWritableDatabase().update("chat_messages",values,"client_message_id=?",new String[]{clientMessageId});}

    /**
     * Map data is confirmed for the signed-in user only for statuses meaning the radio took the
     * message: queued, sent, delivered or read. Finishing happens after commit, and also when the
     * key is null.
     */
    synchronized void acceptRadioSend(String clientMessageId,String status,String radioMessageId,String owner)throws Exception{SQLiteDatabase db=getWritableDatabase();String key=owner==null?null:ChatMessageWaypoints.receipt(owner,AppInstallation.id(context),clientMessageId);db.beginTransaction();try{if(key!=null&&owner.equals(new CloudAccount(context).user())&&Arrays.asList("queued","sent","delivered","read").contains(status))MessageMapData.confirm(db,owner,key,true);updateOutgoingMessage(clientMessageId,status,radioMessageId);db.setTransactionSuccessful();}finally{db.endTransaction();}MessageMapData.finish(context,this,key,owner);}

    /**
     * Returns the stored payload with the status and draft text added. A missing row or a payload
     * that does not parse gives an empty object.
     */
    synchronized JSONObject outgoingAttempt(String clientMessageId){try(Cursor c=getReadableDatabase().rawQuery("select status,payload_json,text from chat_messages where client_message_id=? and outgoing=1",new String[]{clientMessageId})){if(c.moveToFirst())return new JSONObject(c.getString(1)).put("status",c.getString(0)).put("draft_text",c.getString(2));}catch(Exception ignored){}return new JSONObject();}

    synchronized void updateDevicePresentation(String deviceId,String displayName,int color,boolean visible){ContentValues values=new ContentValues();values.put("display_name",displayName);values.put("color",color);values.put("visible",visible?1:0);getWritableDatabase().update("devices",values,"device_id=?",new String[]{deviceId});}

    synchronized String deviceDisplayName(String deviceId){return deviceName(getReadableDatabase(),deviceId);}

    /**
     * Returns how many incidents were deleted.
     */
    synchronized int clearMotionHistory(String deviceId){return getWritableDatabase().delete("motion_events","device_id=?",new String[]{deviceId});}

    /**
     * Clears earlier sample data (sessions with the sample receiver id, "DEMO-" prefixed rows, and
     * the fixed sample device ids), then builds new sample data through the normal write paths. It
     * first stores a saved session and closes it, then opens a live session with trackers, a phone
     * track, two motion sensors and two chat messages. Points land in track_points only where
     * recording is on for the device.
     */
    synchronized void seedPromoData()throws Exception{closeActiveSession("demo_reset");SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.execSQL("delete from saved_tracks where tracking_session_id in (select id from tracking_sessions where receiver_id='VZ-BASE')");db.execSQL("delete from track_points where tracking_session_id in (select id from tracking_sessions where receiver_id='VZ-BASE')");db.execSQL("delete from motion_events where event_id like 'DEMO-%'");db.execSQL("delete from chat_messages where client_message_id like 'DEMO-%'");db.execSQL("delete from inbox_events where event_id like 'DEMO-%'");db.execSQL("delete from tracking_sessions where receiver_id='VZ-BASE'");db.delete("devices","device_id in (?,?,?,?,?,?,?)",new String[]{"phone","TRACKER-01","TRACKER-02","TRACKER-03","SENSOR-NORTH","SENSOR-SWAMP","TRACKER-ARCHIVE"});setState(db,"active_session_id","");db.setTransactionSuccessful();}finally{db.endTransaction();}
        // Fourteen hidden points for the archived sample tracker, stored an hour in the past.
        // Closing this session turns them into a saved track before the live session starts.
        long t=System.currentTimeMillis();String savedSession=startSession("VZ-BASE","DEMO-SAVED");JSONArray old=new JSONArray();for(int i=0;i<14;i++){JSONObject payload=new JSONObject();payload.put("position_present",true);payload.put("fix_fresh",true);payload.put("lat",56.731994+i*0.00028);payload.put("lon",64.666250+i*0.00031);payload.put("alt_m",109);payload.put("speed_mps",1.0);payload.put("course_deg",48);payload.put("satellites",9);payload.put("battery_v",3.82);JSONObject event=new JSONObject();event.put("event_id","DEMO-SAVED-"+i);event.put("type","location");event.put("source_id","TRACKER-ARCHIVE");event.put("source_boot_id","D-SAVED");event.put("sequence",i+1);event.put("payload",payload);old.put(event);}storeEvents(savedSession,"VZ-BASE",old,t-3_600_000);updateDevicePresentation("TRACKER-ARCHIVE","Утренняя разведка",-10193781,false);closeActiveSession("demo_saved");

        // Each of the three trackers gets 34 points along a drifting curve. Each batch's receive
        // time is a few seconds before now, and every tracker has its own boot id.
        String session=startSession("VZ-BASE","DEMO0001");String[] trackers={"TRACKER-01","TRACKER-02","TRACKER-03"};double[][]bases={{0.0,0.0},{0.006,-0.008},{-0.005,0.010}};for(int tracker=0;tracker<trackers.length;tracker++){JSONArray events=new JSONArray();for(int i=0;i<34;i++){double phase=0.20*i+0.8*tracker;JSONObject payload=new JSONObject();payload.put("position_present",true);payload.put("fix_fresh",true);payload.put("lat",56.743994+bases[tracker][0]+0.00020*i+Math.sin(phase)*0.00035);payload.put("lon",64.681250+bases[tracker][1]+0.00024*i+Math.cos(phase)*0.00045);payload.put("alt_m",112+tracker*3);payload.put("speed_mps",1.1+0.2*tracker);payload.put("course_deg",(i*12+tracker*70)%360);payload.put("satellites",10);payload.put("battery_v",3.90-0.08*tracker);JSONObject event=new JSONObject();event.put("event_id","DEMO-"+trackers[tracker]+"-"+i);event.put("type","location");event.put("source_id",trackers[tracker]);event.put("source_boot_id","D000000"+tracker);event.put("sequence",i+1);event.put("payload",payload);events.put(event);}storeEvents(session,"VZ-BASE",events,t-(34-tracker)*1000L);}updateDevicePresentation("TRACKER-01","Загонщик 1",-3145728,true);updateDevicePresentation("TRACKER-02","Загонщик 2",-14326805,true);updateDevicePresentation("TRACKER-03","Руководитель",-15293622,true);
        // Each sensor gets a status frame followed by a trigger frame in one batch. The status
        // comes first so the device row and position exist before the trigger is applied.
        for(int i=0;i<28;i++)storePhoneLocation(session,56.740994+i*0.00018,64.677250+i*0.00020,110,1.0,45,t-(28-i)*1000L);String[]sensors={"SENSOR-NORTH","SENSOR-SWAMP"};double[][]sensorLocations={{56.752494,64.686250},{56.737494,64.693250}};for(int sensor=0;sensor<sensors.length;sensor++){JSONObject fix=new JSONObject();fix.put("position_present",true);fix.put("fix_fresh",true);fix.put("lat",sensorLocations[sensor][0]);fix.put("lon",sensorLocations[sensor][1]);fix.put("battery_v",4.02-sensor*0.10);fix.put("heartbeat_interval_sec",60);JSONObject status=new JSONObject();status.put("event_id","DEMO-"+sensors[sensor]+"-STATUS");status.put("type","motion_status");status.put("source_id",sensors[sensor]);status.put("source_boot_id","D100000"+sensor);status.put("sequence",1);status.put("payload",fix);JSONObject trigger=new JSONObject(status.toString());trigger.put("event_id","DEMO-"+sensors[sensor]+"-TRIGGER");trigger.put("type","motion_trigger");trigger.put("sequence",2);trigger.put("radio_unix_time",t/1000);JSONArray mesh=new JSONArray();mesh.put(status);mesh.put(trigger);storeEvents(session,"VZ-BASE",mesh,t);}updateDevicePresentation("SENSOR-NORTH","Северная просека",-7130134,true);updateDevicePresentation("SENSOR-SWAMP","Край болота",-16215630,true);
        // The incoming broadcast goes through storeEvents like real radio traffic. The phone's own
        // reply is written straight in as already sent.
        JSONObject payload=new JSONObject();payload.put("destination_kind","broadcast");payload.put("destination_id","");payload.put("message_id","42");payload.put("text","Северная группа вышла на рубеж");JSONObject event=new JSONObject();event.put("event_id","DEMO-CHAT-42");event.put("type","chat_message");event.put("source_id","TRACKER-02");event.put("source_boot_id","D0000001");event.put("sequence",100);event.put("payload",payload);JSONArray mesh=new JSONArray();mesh.put(event);storeEvents(session,"VZ-BASE",mesh,t);ContentValues phone=new ContentValues();phone.put("client_message_id","DEMO-OUTGOING-43");phone.put("radio_message_id","43");phone.put("conversation_kind","broadcast");phone.put("conversation_id","");phone.put("source_id","phone");phone.put("outgoing",1);phone.put("text","Держим линию, начинаем движение");phone.put("status","sent");phone.put("created_at_ms",t+2000);phone.put("read",1);getWritableDatabase().insertWithOnConflict("chat_messages",null,phone,SQLiteDatabase.CONFLICT_REPLACE);}

    /**
     * Applies one event by type. A location adds a track point at its fix time. A motion trigger
     * adds an incident, with coordinates only for a valid reported position. A received status
     * becomes a "status:" row, and only when applyParticipantStatus marks it visible and it is not
     * the phone's own announcement. App chats already stored only merge geometry, and others get a
     * "radio-app:" key. Geodata messages become geo rows. A chat_outgoing mirrors a sent message,
     * and a chat_delivery updates its status. Map data is captured only for new, recent, addressed
     * chats.
     */
    private void applyEvent(SQLiteDatabase db,String sessionId,String eventId,JSONObject event,String sourceId,String bootId,long sequence,String type,long receivedAt,long eventTime,long alertLiveUntilMs,String receiptKey,String receiptOwner,String receiverDeviceId)throws Exception{JSONObject payload=event.optJSONObject("payload");if(payload==null)payload=new JSONObject();if("location".equals(type))insertPositionIfPresent(db,sessionId,eventId,event,payload,sourceId,bootId,sequence,type,fixTime(payload,receivedAt));
        else if("motion_trigger".equals(type)){ContentValues incident=new ContentValues();incident.put("tracking_session_id",sessionId);incident.put("device_id",sourceId);incident.put("event_id",eventId);incident.put("triggered_at_ms",eventTime);incident.put("live_until_ms",alertLiveUntilMs);if(telemetryFlag(payload,"position_present",false)&&validCoordinate(payload.optDouble("lat",Double.NaN),payload.optDouble("lon",Double.NaN))){incident.put("lat",payload.optDouble("lat"));incident.put("lon",payload.optDouble("lon"));}incident.put("raw_json",event.toString());db.insertWithOnConflict("motion_events",null,incident,SQLiteDatabase.CONFLICT_IGNORE);}
        else if("chat_message".equals(type)){ParticipantStatus status=ParticipantStatus.fromEvent(event);ContentValues chat=new ContentValues();chat.put("client_message_id",status==null?event.optString("client_message_id",eventId):"status:"+sourceId+":"+status.id);chat.put("radio_message_id",payload.optString("message_id",""));String kind=payload.optString("destination_kind","broadcast");String conversation=payload.optString("destination_id","");chat.put("conversation_kind",kind);chat.put("conversation_id","app".equals(kind)?payload.optString("source_installation_id"):"device".equals(kind)?sourceId:conversation);if("app".equals(kind)){String alternate=logicalChatKey(db,new CloudAccount(context).user(),payload.optString("source_installation_id"),payload.optString("client_message_id"));if(alternate!=null){if(payload.optJSONObject("geodata")!=null)try{backfillChatGeometry(db,alternate,new JSONObject(payload.toString()).put("geo",payload.getJSONObject("geodata")));}catch(JSONException ignored){}return;}chat.put("logical_source",payload.optString("source_installation_id"));chat.put("logical_id",payload.optString("client_message_id"));chat.put("conversation_id",canonicalPeer(new CloudAccount(context).user(),payload.optString("source_installation_id")));chat.put("client_message_id","radio-app:"+payload.optString("source_installation_id")+":"+payload.optString("client_message_id",eventId));chat.put("payload_json",payload.toString());}if(payload.optJSONObject("geodata")!=null){try{chat.put("payload_json",new JSONObject(payload.toString()).put("geo",payload.optJSONObject("geodata")).toString());}catch(JSONException ignored){}if("broadcast".equals(kind))chat.put("client_message_id","radio-geo:"+payload.optString("source_installation_id")+":"+payload.optString("client_message_id",eventId));}chat.put("source_id",sourceId);chat.put("outgoing",0);chat.put("text",status==null?payload.optString("text",""):status.text);if(payload.optJSONObject("geodata")!=null)chat.put("text",payload.optJSONObject("geodata").optString("name","Геоданные"));if(status!=null){chat.put("message_type","participant_status");chat.put("wire_text",payload.optString("text"));if(!applyParticipantStatus(db,sourceId,status)||ownStatusAnnouncement(db,sourceId,status))return;}chat.put("status","received");chat.put("created_at_ms",receivedAt);chat.put("read",0);long stored=db.insertWithOnConflict("chat_messages",null,chat,SQLiteDatabase.CONFLICT_IGNORE);if(stored!=-1&&receiptKey!=null&&status==null&&!payload.optBoolean("status_snapshot")&&!"phone".equals(sourceId)&&!payload.optString("text").startsWith("@VZSTATUS/1 ")&&("broadcast".equals(kind)||"app".equals(kind)||"device".equals(kind)&&receiverDeviceId.equals(conversation))&&ChatMessageWaypoints.recent(eventTime,System.currentTimeMillis())){String text=payload.optString("text");MessageMapData.capture(context,this,stored,receiptKey,receiptOwner,text.trim().isEmpty()?chat.getAsString("text"):text,eventTime,ChatMessageWaypoints.device(db,sessionId,sourceId,bootId,eventTime),sourceId,payload.optString("source_installation_id"),true);}}
        else if("chat_outgoing".equals(type)){String id=payload.optString("client_message_id");if(id.isEmpty())return;ContentValues outgoing=new ContentValues();outgoing.put("client_message_id",id);outgoing.put("radio_message_id",payload.optString("message_id"));outgoing.put("conversation_kind",payload.optString("destination_kind","device"));outgoing.put("conversation_id",payload.optString("destination_id"));outgoing.put("source_id","phone");outgoing.put("sender_device_id",sourceId);outgoing.put("outgoing",1);outgoing.put("read",1);outgoing.put("text",payload.optString("text"));outgoing.put("status",payload.optString("status","queued"));outgoing.put("created_at_ms",receivedAt);db.insertWithOnConflict("chat_messages",null,outgoing,SQLiteDatabase.CONFLICT_IGNORE);}
        else if("chat_delivery".equals(type)){String id=payload.optString("client_message_id","");if(!id.isEmpty()){ContentValues delivery=new ContentValues();delivery.put("status",payload.optString("status","sent"));db.update("chat_messages",delivery,"client_message_id=?",new String[]{id});}}}

    /**
     * Nothing is stored while recording is off for the source, when the fix is missing or stale,
     * or when the coordinates are invalid. position_present defaults to whether lat is present.
     * fix_fresh defaults to true.
     */
    private static void insertPositionIfPresent(SQLiteDatabase db,String sessionId,String eventId,JSONObject event,JSONObject payload,String sourceId,String bootId,long sequence,String type,long fixTimeMs){if(!recordingEnabled(db,sourceId))return;if(!telemetryFlag(payload,"position_present",payload.has("lat"))||!telemetryFlag(payload,"fix_fresh",true))return;double lat=payload.optDouble("lat",Double.NaN);double lon=payload.optDouble("lon",Double.NaN);if(!validCoordinate(lat,lon))return;db.insert("track_points",null,pointValues(sessionId,sourceId,deviceName(db,sourceId),false,fixTimeMs,lat,lon,payload.optDouble("alt_m",0),payload.optDouble("speed_mps",0),payload.optDouble("course_deg",0),payload.optInt("satellites",0),payload.optDouble("battery_v",0),sequence,bootId,eventId,event.toString()));}

    /**
     * Maps one fix onto the track_points columns. phone becomes 1 or 0, and seen is stored as
     * received_at_ms.
     */
    private static ContentValues pointValues(String sessionId,String deviceId,String displayName,boolean phone,long seen,double lat,double lon,double alt,double speed,double course,int sat,double battery,long sequence,String bootId,String eventId,String rawJson){ContentValues point=new ContentValues();point.put("tracking_session_id",sessionId);point.put("track_id",deviceId);point.put("display_name",displayName);point.put("phone",phone?1:0);point.put("received_at_ms",seen);point.put("lat",lat);point.put("lon",lon);point.put("alt",alt);point.put("speed",speed);point.put("course",course);point.put("sat",sat);point.put("battery",battery);point.put("seq",sequence);point.put("source_boot_id",bootId);point.put("event_id",eventId);point.put("raw_json",rawJson);return point;}

    /**
     * Loads the device's current row. Without one, the sequences default to -1 and the other
     * values to empty or zero, so the first frame counts as new.
     */
    private static boolean updateDevice(SQLiteDatabase db,String sessionId,JSONObject event,String sourceId,String type,long radioTimeMs,long eventTimeMs,long receivedAt){JSONObject payload=event.optJSONObject("payload");if(payload==null)payload=new JSONObject();boolean telemetry=MotionEventPolicy.telemetry(type);String storedType="unknown",oldBoot="",session=null;long sequence=-1,position=-1,interval=-1,seen=0,trackGeneration=0,fixSeen=0;try(Cursor c=db.rawQuery("select device_type,boot_id,sequence,track_generation,position_sequence,last_seen_ms,interval_sequence,current_session_id,position_updated_ms from devices where device_id=?",new String[]{sourceId})){if(c.moveToFirst()){storedType=c.getString(0);oldBoot=c.getString(1);sequence=c.getLong(2);trackGeneration=c.getLong(3);position=c.getLong(4);seen=c.getLong(5);interval=c.getLong(6);session=c.getString(7);fixSeen=c.getLong(8);}}
        // Frames from a retired boot are refused. A telemetry frame from a new boot retires the
        // old boot. A switch between motion sensor and tracker counts as a contract change and
        // archives the current segment. A repeated sequence from the same boot is a duplicate: it
        // may still update the heartbeat interval, or be accepted as a late position when its
        // sequence is above position_sequence. Example: stored sequence 10 and position sequence
        // 8, a location with sequence 9 is applied, one with 7 is refused.
        String boot=event.optString("source_boot_id");long packetSequence=event.optLong("sequence");String bootMarkerKey="retired-device-boot:"+sourceId+":";if(!"0".equals(boot)&&"1".equals(getState(db,bootMarkerKey+boot)))return false;boolean rebootedTelemetry=telemetry&&!oldBoot.isEmpty()&&!oldBoot.equals(boot);if(rebootedTelemetry&&!"0".equals(oldBoot))setState(db,bootMarkerKey+oldBoot,"1");String currentDeviceType=MotionEventPolicy.deviceType(type,payload.optString("device_type"),storedType);boolean rebootedContract=!"unknown".equals(storedType)&&"motion_sensor".equals(storedType)!="motion_sensor".equals(currentDeviceType);boolean duplicateBootFrame=telemetry&&!"0".equals(boot)&&boot.equals(oldBoot)&&packetSequence<=sequence;boolean ageStatus="location".equals(type)||MotionEventPolicy.motionEvent(type);boolean heartbeatData=telemetry&&payload.has("heartbeat_interval_sec")&&(!duplicateBootFrame||!rebootedContract&&packetSequence>interval);if(duplicateBootFrame&&heartbeatData&&!ageStatus){ContentValues intervalUpdate=new ContentValues();intervalUpdate.put("heartbeat_interval_sec",payload.optInt("heartbeat_interval_sec",60));intervalUpdate.put("interval_sequence",packetSequence);db.update("devices",intervalUpdate,"device_id=?",new String[]{sourceId});return false;}if(duplicateBootFrame&&(!ageStatus||packetSequence<=position||rebootedContract))return false;if(rebootedContract)archiveDeviceSegment(db,sessionId,sourceId,radioTimeMs);String displayName=deviceName(db,sourceId);ContentValues values=new ContentValues();values.put("device_id",sourceId);values.put("device_type",duplicateBootFrame?storedType:currentDeviceType);values.put("display_name",displayName);
        // Position is cleared on a reboot, on a contract change or when the session changes. A
        // report of no position also clears it but keeps the time it was seen. A fix is accepted
        // only when it is no older than the last accepted fix, which is reset to 0 after a clear.
        // Only headings from 0 up to but not including 360 are stored. Battery is updated only
        // from telemetry that is not a duplicate.
        if(telemetry){values.put("boot_id",boot);values.put("sequence",duplicateBootFrame?sequence:packetSequence);if(ageStatus||rebootedContract&&!rebootedTelemetry)values.put("position_sequence",packetSequence);else if(rebootedTelemetry)values.put("position_sequence",-1);}values.put("track_generation",trackGeneration+(rebootedContract?1:0));values.put("last_seen_ms",Math.max(radioTimeMs,seen));if(heartbeatData){values.put("heartbeat_interval_sec",payload.optInt("heartbeat_interval_sec",60));values.put("interval_sequence",packetSequence);}else if(rebootedTelemetry||rebootedContract){values.put("interval_sequence",rebootedContract&&!rebootedTelemetry?packetSequence:-1);values.put("heartbeat_interval_sec",60);}values.put("current_session_id",sessionId);boolean clearPosition=rebootedTelemetry||rebootedContract||!sessionId.equals(session);boolean noFix=ageStatus&&payload.has("position_present")&&!telemetryFlag(payload,"position_present",false);if(clearPosition) fixSeen=0;if(clearPosition||noFix){values.put("has_position",0);values.put("position_fresh",0);values.putNull("last_lat");values.putNull("last_lon");values.putNull("last_alt");values.putNull("last_course");values.put("position_updated_ms",noFix?Math.max(fixSeen,eventTimeMs):0);}Long acceptedFixTime=telemetry?acceptedFixTime(payload,eventTimeMs,fixSeen):null;if(acceptedFixTime!=null){values.put("has_position",1);values.put("last_lat",payload.optDouble("lat"));values.put("last_lon",payload.optDouble("lon"));values.put("last_alt",payload.optDouble("alt_m",0));double course=payload.optDouble("course_deg");if(course>=0&&course<360)values.put("last_course",course);values.put("position_updated_ms",acceptedFixTime);values.put("position_fresh",telemetryFlag(payload,"fix_fresh",true)?1:0);}if(telemetry&&!duplicateBootFrame)putBatteryVoltage(values,payload);
        // Insert-ignore followed by update creates the row if it is missing. Only a fresh accepted
        // fix is passed on as a pursuit position. The result is whether the type is telemetry, so
        // chat and other events return false even when applied.
        db.insertWithOnConflict("devices",null,values,SQLiteDatabase.CONFLICT_IGNORE);db.update("devices",values,"device_id=?",new String[]{sourceId});if(acceptedFixTime!=null&&Integer.valueOf(1).equals(values.getAsInteger("position_fresh")))RadioNavigationPeers.remember(db,sessionId,sourceId,values.getAsDouble("last_lat"),values.getAsDouble("last_lon"),acceptedFixTime,receivedAt);return telemetry;}

    /**
     * The reported fix age is clamped to 0 through 65,535 seconds. Example: event time 100,000 ms
     * with fix_age_sec 5 gives 95,000.
     */
    private static long fixTime(JSONObject payload,long eventTimeMs){return eventTimeMs-Math.min(65_535L,Math.max(0,payload.optLong("fix_age_sec")))*1_000;}

    /**
     * Returns the fix time, or null when there is no valid position or the fix is older than
     * newerThan. A newerThan of 0 accepts any valid fix.
     */
    static Long acceptedFixTime(JSONObject payload,long eventTimeMs,long newerThan){boolean present=telemetryFlag(payload,"position_present",payload.has("lat"));if(!present||!validCoordinate(payload.optDouble("lat"),payload.optDouble("lon")))return null;long fixTime=fixTime(payload,eventTimeMs);return fixTime>=newerThan?fixTime:null;}

    /**
     * A missing flag keeps the given default. A flag that is present but cannot be read counts as
     * false.
     */
    private static boolean telemetryFlag(JSONObject payload,String name,boolean current){if(!payload.has(name))return current;Boolean value=apiBoolean(payload.opt(name));return Boolean.TRUE.equals(value);}

    /**
     * Accepts Boolean values, "true" or "false" in any case, the strings "1" and "0", and numbers
     * equal to 1 or 0. Anything else, such as 2 or "yes", gives null.
     */
    private static Boolean apiBoolean(Object value){if(value instanceof Boolean)return(Boolean)value;if("true".equalsIgnoreCase(String.valueOf(value))||"1".equals(value)||value instanceof Number&&((Number)value).doubleValue()==1d)return true;if("false".equalsIgnoreCase(String.valueOf(value))||"0".equals(value)||value instanceof Number&&((Number)value).doubleValue()==0d)return false;return null;}

    private static void putBatteryVoltage(ContentValues values,JSONObject payload){
        // A missing battery_v leaves the stored voltage as it is. A value that is present but not
        // finite or not above zero clears it to null.
        if(!payload.has("battery_v"))return;
        double value=payload.optDouble("battery_v",Double.NaN);
        if(Double.isFinite(value)&&value>0)values.put("battery_v",value);
        else values.putNull("battery_v");
    }

    /**
     * The default reason is used for segments archived because the device changed between motion
     * sensor and tracker.
     */
    private static void archiveDeviceSegment(SQLiteDatabase db,String sessionId,String deviceId,long at){archiveDeviceSegment(db,sessionId,deviceId,at,"operating_mode_changed");}

    /**
     * Creates an ended session that copies the source session's receiver, boot and group, starting
     * at the device's earliest point, and moves that device's points into it. With no points,
     * "having count(*)>0" produces no row and the move matches nothing. Saved tracks are then
     * refreshed.
     */
    private static void archiveDeviceSegment(SQLiteDatabase db,String sessionId,String deviceId,long at,String reason){String id=UUID.randomUUID().toString();db.execSQL("insert into tracking_sessions(id,receiver_id,receiver_boot_id,started_at_ms,ended_at_ms,end_reason,active,group_id) select ?,s.receiver_id,s.receiver_boot_id,min(p.received_at_ms),?,?,0,s.group_id from tracking_sessions s join track_points p on p.tracking_session_id=s.id where s.id=? and p.track_id=? group by s.id having count(*)>0",new Object[]{id,at,reason,sessionId,deviceId});ContentValues move=new ContentValues();move.put("tracking_session_id",id);db.update("track_points",move,"tracking_session_id=? and track_id=?",new String[]{sessionId,deviceId});materializeSavedTracks(db);}

    /**
     * Falls back to the id itself when there is no row or the name is blank.
     */
    private static String deviceName(SQLiteDatabase db,String deviceId){try(Cursor c=db.rawQuery("select display_name from devices where device_id=?",new String[]{deviceId})){if(!c.moveToFirst())return deviceId;String name=c.getString(0);return name==null||name.trim().isEmpty()?deviceId:name;}}

    /**
     * Makes sure every ended session has one saved track for each non-receiver device with points.
     * Conflict-ignore leaves existing entries, with any visibility or colour the user chose,
     * untouched. The name comes from the device, else from its points. The title adds the start
     * time formatted in the default locale and time zone as "yyyy-MM-dd HH-mm".
     */
    private static void materializeSavedTracks(SQLiteDatabase db){try(Cursor c=db.rawQuery("select p.tracking_session_id,p.track_id,coalesce(d.display_name,max(p.display_name)),min(p.received_at_ms),d.color,s.group_id from track_points p left join devices d on d.device_id=p.track_id join tracking_sessions s on s.id=p.tracking_session_id where s.active=0 and p.track_id<>s.receiver_id group by p.tracking_session_id,p.track_id",null)){SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd HH-mm",Locale.getDefault());while(c.moveToNext()){String session=c.getString(0),device=c.getString(1),name=c.getString(2);long started=c.getLong(3);ContentValues saved=new ContentValues();saved.put("tracking_session_id",session);saved.put("source_id",device);saved.put("device_name",name);saved.put("display_name",name+" — "+date.format(new Date(started)));if(!c.isNull(4))saved.put("color",c.getInt(4));saved.put("visible",0);saved.put("created_at_ms",started);saved.put("group_id",c.getString(5));db.insertWithOnConflict("saved_tracks",null,saved,SQLiteDatabase.CONFLICT_IGNORE);}}}

    /**
     * null, empty or whitespace-only ids become "UNKNOWN", so they still fit the non-null source
     * columns and group together.
     */
    private static String normalizedId(String value){String id=value==null?"":value.trim();return id.isEmpty()?"UNKNOWN":id;}

    /**
     * Rejects NaN and infinite values and anything outside ±90 latitude or ±180 longitude.
     */
    private static boolean validCoordinate(double lat,double lon){return !Double.isNaN(lat)&&!Double.isInfinite(lat)&&!Double.isNaN(lon)&&!Double.isInfinite(lon)&&lat>=-90&&lat<=90&&lon>=-180&&lon<=180;}

    /**
     * A missing key gives "", which callers read as "not set".
     */
    private static String getState(SQLiteDatabase db,String key){try(Cursor c=db.rawQuery("select value from app_state where key=?",new String[]{key})){return c.moveToFirst()?c.getString(0):"";}}

    /**
     * Replace-on-conflict makes this an upsert keyed on the key column.
     */
    private static void setState(SQLiteDatabase db,String key,String value){ContentValues row=new ContentValues();row.put("key",key);row.put("value",value);db.insertWithOnConflict("app_state",null,row,SQLiteDatabase.CONFLICT_REPLACE);}
}
