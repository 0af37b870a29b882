/*
 * Keeps a per-owner table of chat message positions, keyed by chat row id, and publishes them as
 * waypoints in the user's map library. capture stores a point for a recent message, or copies an
 * existing point with the same identity; confirm marks unconfirmed points as confirmed. A
 * confirmed row with auto_group set is waiting for automatic publication. finish tries one
 * identity at once, while recover handles up to eight waiting rows. A failed publish backs off per
 * group, using due and delay entries in app_state. The entry points check that the account is
 * still current, several of them again after querying, so results for an account that has since
 * changed are thrown away.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Stores chat message coordinates and publishes them as map waypoints. */
final class MessageMapData {
    /**
     * TOKEN matches runs of characters that are neither whitespace nor Unicode separators; WORD
     * finds any letter or digit.
     */
    private static final Pattern TOKEN = Pattern.compile("[^\\s\\p{Z}]+");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]");
    /**
     * Columns 0–7 feed the Snapshot constructor, and auto_group is column 8. Only the owner's
     * confirmed points whose chat message has the same owner, or is an ownerless radio message,
     * are returned. The query ends with a space so callers can append "and …".
     */
    private static final String SELECT = "select p.row_id,p.at,p.text,p.author,p.lat,p.lon,p.color,"
            + "p.identity,p.auto_group from message_map p join chat_messages m on m.id=p.row_id "
            + "where p.confirmed=1 and p.owner=? and (m.owner=p.owner or (m.owner='' and m.transport='radio')) ";
    static final String CHAT_ICON = "message-circle";

    /** Builds a title from the first three word-bearing tokens, capped at 160 characters. */
    static String waypointTitle(String text) {
        Matcher words = TOKEN.matcher(text == null ? "" : text);
        StringBuilder title = new StringBuilder();
        // Tokens with no letter or digit are kept but do not count toward the three. For example,
        // "Meet — at 5 pm" becomes "Meet — at 5".
        for (int count = 0; count < 3 && title.length() < 160 && words.find();) {
            String word = words.group();
            if (title.length() > 0) title.append(' ');
            title.append(word);
            if (WORD.matcher(word).find()) count++;
        }
        // Empty text, or text made only of separators, gets a fixed fallback title.
        if (title.length() == 0) return "Сообщение";
        if (title.length() <= 160) return title.toString();
        // The length check runs before a token is appended, so the title can go past 160. It is
        // cut at 160, or at 159 when character 159 is a high surrogate, so a surrogate pair is
        // never split.
        int end = Character.isHighSurrogate(title.charAt(159)) ? 159 : 160;
        return title.substring(0, end).trim();
    }

    /**
     * Retry delays start at one minute and are capped at six hours.
     */
    private static final long FIRST_RETRY_MS = 60_000L;
    private static final long MAX_RETRY_MS = 6L * 3_600_000L;
    private static final int RECOVERY_BATCH = 8;
    /**
     * A partial index over waiting rows; recover creates it before scanning.
     */
    private static final String PENDING_INDEX =
            "create index if not exists idx_message_map_pending on message_map("
                    + "owner,row_id) where confirmed=1 and auto_group is not null";

    private MessageMapData() {
    }

    /** Creates the message map table, its index and the cleanup trigger. */
    static void schema(SQLiteDatabase db) {
        db.execSQL("create table if not exists message_map("
                + "row_id integer primary key,owner text not null,identity text not null,"
                + "at integer not null,text text not null,author text not null,"
                + "lat real not null,lon real not null,color integer not null,"
                + "confirmed integer not null,auto_group text)");
        db.execSQL("create index if not exists idx_message_map_identity "
                + "on message_map(owner,identity)");
        // The point's row_id is the chat message id, so deleting a message removes its point.
        db.execSQL("create trigger if not exists delete_message_map "
                + "after delete on chat_messages begin delete from message_map where row_id=old.id; end");
    }

    private static boolean current(Context context, String user) {
        return user != null && user.equals(new CloudAccount(context).user());
    }

    static Snapshot find(Context context, TrackerDatabase db, long rowId, String user) {
        if (rowId <= 0L || !current(context, user)) return null;
        try (Cursor row = db.getReadableDatabase().rawQuery(
                SELECT + "and p.row_id=?", new String[]{user, Long.toString(rowId)})) {
            // The account is checked again after the query, so a row read for an account that has
            // since been replaced is dropped.
            return row.moveToFirst() && current(context, user) ? new Snapshot(row) : null;
        }
    }

    static List<Snapshot> forChat(Context context, TrackerDatabase db, String user,
                                  String kind, String conversationId) {
        return forChat(context, db, user, kind, conversationId, -1L);
    }

    static List<Snapshot> forChat(Context context, TrackerDatabase db, String user,
                                  String kind, String conversationId, long focusedRowId) {
        if (!current(context, user) || conversationId == null || kind == null)
            return Collections.emptyList();
        // App conversations are stored under the canonical peer id.
        String id = "app".equals(kind) ? db.canonicalPeer(user, conversationId)
                : conversationId;
        Map<String, Snapshot> rows = new LinkedHashMap<>();
        try (Cursor cursor = db.getReadableDatabase().rawQuery(
                SELECT + "and m.conversation_kind=? and m.conversation_id=? "
                        + "order by p.at,p.row_id",
                new String[]{user, kind, id})) {
            while (cursor.moveToNext()) {
                // Keeps one snapshot per identity: the earliest by (at, row_id), unless the
                // focused row appears, which replaces it. A replaced entry keeps its first
                // position in the LinkedHashMap, so the list is sorted again by at and then row id
                // when there is a focus.
                if (rows.containsKey(cursor.getString(7))
                        && cursor.getLong(0) != focusedRowId) continue;
                rows.put(cursor.getString(7), new Snapshot(cursor));
            }
        }
        List<Snapshot> snapshots = new ArrayList<>(rows.values());
        if (focusedRowId > 0)
            Collections.sort(snapshots, (first, second) -> Long.compare(
                    first.at != second.at ? first.at : first.rowId,
                    first.at != second.at ? second.at : second.rowId));
        return current(context, user) ? snapshots : Collections.emptyList();
    }

    /** Publishes the message's coordinates to the user's active map group. */
    static boolean addToActiveMap(Context context, TrackerDatabase db, long rowId, String user)
            throws Exception {
        Snapshot snapshot = find(context, db, rowId, user);
        if (snapshot == null)
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_message_coordinates_unavailable));
        // Publishes to the active group, stored as "active:" plus the user in the "cloud"
        // preferences, with "default" when unset.
        return publish(context, user, group(context, user), snapshot);
    }

    private static String group(Context context, String user) {
        return context.getSharedPreferences("cloud", 0).getString("active:" + user, "default");
    }

    private static boolean publish(Context context, String user, String groupId, Snapshot snapshot)
            throws Exception {
        if (!current(context, user))
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_account_changed));
        // The waypoint id is the receipt after its first colon. The change broadcast and the sync
        // request are sent only when saveChatWaypoint succeeds.
        String receipt = ChatMessageWaypoints.receipt(user, snapshot.identity, groupId);
        try (GeoLibrary library = new GeoLibrary(context)) {
            if (!library.saveChatWaypoint(
                    receipt, user, library.point(snapshot.lat, snapshot.lon,
                            waypointTitle(snapshot.text),
                            String.format(Locale.ROOT, "#%06x",
                                    snapshot.color & 0xFFFFFF))
                            .put("id", receipt.substring(receipt.indexOf(':') + 1))
                            .put("groupId", groupId)
                            .put("description", snapshot.text)
                            .put("marker", new JSONObject().put("type", "icon")
                                    .put("id", CHAT_ICON))))
                return false;
        }
        context.sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED")
                .setPackage(context.getPackageName()).putExtra("geo_changed", true));
        CloudSynchronizer.request();
        return true;
    }

    static void capture(Context context, TrackerDatabase db, long rowId, String identity,
                        String user, String text, long at, double[] coordinates,
                        String senderId, String senderName, boolean confirmed) {
        // Ignores row ids below 1, a null identity, a replaced account, and messages that
        // ChatMessageWaypoints.recent rejects.
        if (rowId < 1L || identity == null || !current(context, user)
                || !ChatMessageWaypoints.recent(at, System.currentTimeMillis())) return;
        SQLiteDatabase out = db.getWritableDatabase();
        try (Cursor existing = out.rawQuery(
                "select row_id from message_map where owner=? and identity=? "
                        + "order by confirmed desc,row_id limit 1",
                new String[]{user, identity})) {
            // Copies the stored point, preferring a confirmed row and then the lowest row id,
            // under the new row id with the new confirmed flag. This happens even when coordinates
            // is null, and insert-or-ignore leaves an existing row for rowId untouched.
            if (existing.moveToFirst()) {
                // Reuse the stored point for this identity under the new row id.
                out.execSQL("insert or ignore into message_map(row_id,owner,identity,at,text,author,"
                                + "lat,lon,color,confirmed,auto_group) select ?,owner,identity,at,text,"
                                + "author,lat,lon,color,?,auto_group from message_map where row_id=?",
                        new Object[]{rowId, confirmed ? 1 : 0, existing.getLong(0)});
                return;
            }
        }
        if (coordinates == null) return;
        SenderPresentation sender = SenderPresentation.resolve(
                context, db, senderId, senderName, "");
        ContentValues values = new ContentValues();
        values.put("row_id", rowId);
        values.put("owner", user);
        values.put("identity", identity);
        values.put("at", at);
        // coordinates is read as [lat, lon].
        values.put("lat", coordinates[0]);
        values.put("lon", coordinates[1]);
        values.put("text", text);
        values.put("author", sender.name);
        values.put("color", sender.color);
        values.put("confirmed", confirmed ? 1 : 0);
        // auto_group is set only while automatic waypoints are enabled, which makes the row wait
        // for publication once it is confirmed.
        if (ChatMessageWaypoints.enabled(context))
            values.put("auto_group", group(context, user));
        out.insertWithOnConflict("message_map", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Affects only rows that are still unconfirmed. When the message is not a duplicate,
     * auto_group is cleared so the point is not published automatically; a duplicate keeps its
     * group.
     */
    static void confirm(SQLiteDatabase out, String user, String identity,
                        boolean duplicate) {
        ContentValues point = new ContentValues();
        point.put("confirmed", 1);
        if (!duplicate) point.putNull("auto_group");
        out.update("message_map", point, "owner=? and identity=? and confirmed=0",
                new String[]{user, identity});
    }

    /** Attempts to publish the pending automatic waypoint of the given message. */
    static void finish(Context context, TrackerDatabase db, String identity, String user) {
        if (identity == null || !current(context, user)) return;
        try {
            // Database runtime failures are logged. Publish failures are handled inside attempt
            // through the backoff.
            attempt(context, db.getWritableDatabase(), identity, user,
                    System.currentTimeMillis());
        } catch (RuntimeException exception) {
            Log.w("Vzagone", "Chat waypoint retry state unavailable", exception);
        }
    }

    static void recover(Context context, TrackerDatabase db, long now) {
        try {
            String user = new CloudAccount(context).user();
            SQLiteDatabase out = db.getWritableDatabase();
            out.execSQL(PENDING_INDEX);
            if (!ChatMessageWaypoints.enabled(context)) {
                cancelConfirmed(context, out, user);
                return;
            }
            // Stops after eight rows, on thread interruption, or when attempt finds nothing due. A
            // failed publish still returns true, but it pushes that group's due time forward, so
            // the next pass moves on to another row.
            for (int index = 0; index < RECOVERY_BATCH
                    && !Thread.currentThread().isInterrupted()
                    && attempt(context, out, null, user, now); index++) {
            }
        } catch (RuntimeException exception) {
            Log.w("Vzagone", "Chat waypoint recovery unavailable", exception);
        }
    }

    /** Clears pending automatic groups when automatic chat waypoints are disabled. */
    private static void cancelConfirmed(Context context, SQLiteDatabase out, String user) {
        if (!current(context, user) || ChatMessageWaypoints.enabled(context)) return;
        out.execSQL("update message_map set auto_group=null "
                        + "where owner=? and confirmed=1 and auto_group is not null",
                new Object[]{user});
    }

    /** Publishes the first due pending row; returns whether a row was handled. */
    private static boolean attempt(Context context, SQLiteDatabase out, String selectedIdentity,
                                  String user, long now) {
        // Including the user's length keeps the prefix unambiguous. For example, user "ann" gives
        // "message-map:3:ann:due:" followed by the group.
        String prefix = "message-map:" + user.length() + ":" + user + ":";
        String dueKey = prefix + "due:";
        String delayKey = prefix + "delay:";
        Snapshot next;
        String group;
        String identityFilter = selectedIdentity == null ? "" : "and p.identity=? ";
        String[] args = selectedIdentity == null
                ? new String[]{user, dueKey, Long.toString(now + 1L), Long.toString(now + MAX_RETRY_MS)}
                : new String[]{user, selectedIdentity, dueKey,
                Long.toString(now + 1L), Long.toString(now + MAX_RETRY_MS)};
        // A row is due when its group has no due time (coalesced to 0) or a due time outside (now,
        // now + 6 h]. A stored time that is already past, or further out than the maximum delay,
        // therefore counts as due. The lowest row id is picked first.
        try (Cursor row = out.rawQuery(SELECT
                        + "and p.auto_group is not null " + identityFilter
                        + "and coalesce((select cast(value as integer) from app_state "
                        + "where key=(? || p.auto_group)),0) not between cast(? as integer) "
                        + "and cast(? as integer) order by p.row_id limit 1",
                args)) {
            if (!row.moveToFirst()) return false;
            next = new Snapshot(row);
            group = row.getString(8);
        }
        if (!current(context, user)) return false;
        // Checked again because the setting can change between query and publish; when it is off,
        // all waiting rows are cancelled.
        if (!ChatMessageWaypoints.enabled(context)) {
            cancelConfirmed(context, out, user);
            return false;
        }
        try {
            publish(context, user, group, next);
        } catch (Exception exception) {
            if (!current(context, user)) return false;
            long delay;
            out.beginTransaction();
            try {
                try (Cursor state = out.rawQuery(
                        "select cast(value as integer) from app_state where key=?",
                        new String[]{delayKey + group})) {
                    delay = state.moveToFirst() ? state.getLong(0) : 0L;
                }
                // Doubles the stored delay with a one-minute floor and a six-hour ceiling: 0
                // becomes 60 s, then 120 s, and so on; 3 h or more becomes 6 h.
                delay = Math.max(FIRST_RETRY_MS,
                        Math.min(delay, MAX_RETRY_MS / 2L) * 2L);
                // The due time and delay are written in one transaction, so they always change
                // together.
                out.execSQL("insert or replace into app_state(key,value) values(?,?),(?,?)",
                        new Object[]{dueKey + group, Long.toString(now + delay),
                                delayKey + group, Long.toString(delay)});
                out.setTransactionSuccessful();
            } finally {
                out.endTransaction();
            }
            Log.w("Vzagone", "Automatic chat waypoint unavailable; retry in "
                    + delay / 1_000L + " s", exception);
            return true;
        }
        out.beginTransaction();
        try {
            // Success clears waiting state for every confirmed row with this identity and group,
            // and removes the group's backoff entries.
            out.execSQL("update message_map set auto_group=null "
                            + "where confirmed=1 and owner=? and identity=? and auto_group=?",
                    new Object[]{user, next.identity, group});
            out.delete("app_state", "key in (?,?)",
                    new String[]{dueKey + group, delayKey + group});
            out.setTransactionSuccessful();
        } finally {
            out.endTransaction();
        }
        return true;
    }

    /**
     * Holds one row of SELECT; identity is private to this class, which uses it for receipts and
     * updates.
     */
    static final class Snapshot {
        final long rowId;
        final long at;
        final String text;
        final String author;
        final double lat;
        final double lon;
        final int color;
        private final String identity;

        private Snapshot(Cursor row) {
            rowId = row.getLong(0);
            at = row.getLong(1);
            text = row.getString(2);
            author = row.getString(3);
            lat = row.getDouble(4);
            lon = row.getDouble(5);
            color = row.getInt(6);
            identity = row.getString(7);
        }
    }
}
