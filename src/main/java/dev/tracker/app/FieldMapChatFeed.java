/*
 * Builds a cursor of up to five of the newest chat messages from the last minute, combining rows
 * from the local chat database with an in-memory cache of cloud archive messages. newest refreshes
 * that cache incrementally by rowid, filters both sources to the time window and turns each
 * message into a Row with a priority. merge then collapses rows that describe the same message
 * before sorting and trimming. The cache, its owner and the last archive rowid read persist
 * between calls, so a change of owner or a shrinking archive table resets them.
 */
package dev.tracker.app;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class FieldMapChatFeed {
    /**
     * One candidate message. fields holds the values in COLUMNS order, and priority decides which
     * duplicate survives: 3 for local internet rows, 2 for other local rows, 1 for local archive
     * copies and 0 for cloud archive rows.
     */
    static final class Row {
        final Object[] fields;
        final long time;
        final long id;
        final int priority;
        final String sourceRef;
        final String logical;

        Row(Object[] fields, int priority, String sourceRef, String logical) {
            this.fields = fields;
            // fields[3] must be a Long creation time and fields[6] a Long id, or these casts
            // throw.
            this.time = (Long) fields[3];
            this.id = (Long) fields[6];
            this.priority = priority;
            this.sourceRef = sourceRef;
            this.logical = logical;
        }
    }
    private static final String[] COLUMNS = {
            "outgoing", "name", "text", "created_at_ms", "message_type", "status", "id",
            "source_id", "logical_source", "read", "client_message_id"};
    /**
     * Sorts newest first, breaking equal times by the larger id.
     */
    private static final Comparator<Row> NEWEST = (left, right) -> {
        int time = Long.compare(right.time, left.time);
        return time != 0 ? time : Long.compare(right.id, left.id);
    };
    /**
     * Cloud archive rows keyed by the archive message id, kept between calls and pruned to the
     * time window.
     */
    private final Map<String, Row> archive = new HashMap<>();
    private String cachedOwner;
    /**
     * Highest cloud_messages rowid already read, so each call queries only rows added since then.
     */
    private long lastRow;

    /**
     * Returns empty unless both parts are present, so a half-known identity never matches
     * anything; otherwise it joins them with a newline.
     */
    private static String logical(String installation, String client) {
        return installation.isEmpty() || client.isEmpty()
                ? "" : installation + "\n" + client;
    }

    /**
     * Reads columns by position from the query in newest: 11 is the transport, 12 the logical id
     * and 13 the payload JSON of archive copies.
     */
    private static Row local(Cursor row, String viewerInstallation) {
        long id = row.getLong(6);
        String stored = row.getString(11);
        // Non-internet rows get a reference built from the viewer installation and the local id,
        // so installation X with id 42 gives X:42. Internet rows, and rows read with an unknown
        // viewer, get none.
        String sourceRef = !"internet".equals(stored) && !viewerInstallation.isEmpty()
                ? viewerInstallation + ":" + id : "";
        String clientMessageId = row.getString(10);
        boolean archived = clientMessageId != null && clientMessageId.startsWith("archive:");
        if (archived) {
            // Archive copies take their reference from the payload's sourceId, keeping the
            // computed one when that key is absent or the JSON does not parse.
            try {
                sourceRef = new JSONObject(row.getString(13)).optString("sourceId", sourceRef);
            } catch (JSONException ignored) {
            }
        }
        Object[] fields = {
                row.getInt(0), row.getString(1), row.getString(2), row.getLong(3),
                row.getString(4), row.getString(5), id, row.getString(7),
                row.getString(8), row.getInt(9), clientMessageId
        };
        int priority = "internet".equals(stored) ? 3
                : archived ? 1 : 2;
        return new Row(fields, priority, sourceRef, logical(row.getString(8), row.getString(12)));
    }

    /**
     * Returns null for messages at or before since, for chats other than broadcast or a device or
     * app chat with a non-empty suffix, and for directions other than in or out.
     */
    static Row archived(long row, JSONObject object, long since) {
        long time = OnlineChatProtocol.time(object.optString("time"), 0);
        String chat = object.optString("chat");
        String direction = object.optString("direction");
        if (time <= since || !("broadcast:".equals(chat)
                || chat.startsWith("device:") && chat.length() > 7
                || chat.startsWith("app:") && chat.length() > 4)
                || !("out".equals(direction) || "in".equals(direction))) return null;
        String sender = object.optString("sender");
        String archivePeer = object.optString("source_installation_id", object.optString("archivePeer"));
        String text = object.optString("text");
        JSONObject geodata = object.optJSONObject("geodata");
        // A message with no text but with geodata shows the geodata name, or a generic label.
        if (text.isEmpty() && geodata != null) text = geodata.optString("name", AppLanguage.tr(R.string.ui_geodata));
        Object[] fields = {
                "out".equals(direction) ? 1 : 0, sender, text, time, "chat",
                object.optString("status"), -row, sender, archivePeer, 1, ""};
        String sourceRef = object.optString("sourceId");
        String logical = logical(object.optString("source_installation_id"), object.optString("client_message_id"));
        return new Row(fields, 0, sourceRef, logical);
    }

    /**
     * Groups duplicates with a small union-find. Rows sharing a sourceRef are joined, then each
     * row's group is joined with earlier rows sharing its logical id. For example, a local radio
     * row of priority 2 and a cloud row with the same sourceRef merge, and the local row
     * represents both. One row per group is kept, sorted newest first and cut to five.
     */
    static List<Row> merge(List<Row> rows) {
        // Compare only meaningful references. The empty logical
        // identifier must never group unrelated local and archive records.
        Map<String, Row> bySource = new HashMap<>();
        Map<String, Row> byLogical = new HashMap<>();
        Map<Row, Row> representative = new HashMap<>();
        for (Row row : rows) {
            // put returns the earlier row with the same reference, which join merges with this
            // one; a row without a reference stands for itself.
            Row source = row.sourceRef.isEmpty() ? row : join(row, bySource.put(row.sourceRef, row), representative);
            if (!row.logical.isEmpty()) join(source, byLogical.put(row.logical, row), representative);
        }
        Set<Row> unique = new HashSet<>();
        for (Row row : rows) unique.add(root(row, representative));
        List<Row> out = new ArrayList<>(unique);
        Collections.sort(out, NEWEST);
        // The returned list is a view of at most five entries.
        return out.subList(0, Math.min(out.size(), 5));
    }

    /**
     * Follows loser-to-winner links until it reaches an unmapped row, which is the group's
     * representative.
     */
    private static Row root(Row row, Map<Row, Row> representative) {
        while (representative.containsKey(row)) row = representative.get(row);
        return row;
    }

    /**
     * Works on group representatives and maps the losing one to the winner. Row does not override
     * equals, so rows are matched by identity.
     */
    private static Row join(Row left, Row right, Map<Row, Row> representative) {
        if (right == null) return left;
        left = root(left, representative);
        right = root(right, representative);
        if (left == right) return left;
        // Keep the higher-priority row, or the newer one when priorities match.
        boolean leftKept = left.priority != right.priority
                ? left.priority > right.priority : NEWEST.compare(left, right) < 0;
        representative.put(leftKept ? right : left, leftKept ? left : right);
        return leftKept ? left : right;
    }

    /** Opens the chat database read-only, if it exists, and reads the newest messages. */
    Cursor newestExisting(File chatDatabase, GeoLibrary geoset, String chatOwner,
            String viewerInstallation, long now) {
        // A missing file still yields archive rows. The database is closed when newest returns,
        // which does not affect the result because it is an in-memory cursor that is already
        // filled.
        if (chatDatabase.isFile())
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(chatDatabase.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
                return newest(database, geoset, chatOwner, viewerInstallation, now);
            }
        return newest(null, geoset, chatOwner, viewerInstallation, now);
    }

    Cursor newest(SQLiteDatabase readable, GeoLibrary geoset, String owner,
            String viewerInstallation, long now) {
        // Only messages created within the 60 seconds up to now are shown.
        long since = now - 60_000;
        // A different owner invalidates the whole cache, including the rowid high-water mark.
        if (!owner.equals(cachedOwner)) {
            archive.clear();
            lastRow = 0;
            cachedOwner = owner;
        }
        Iterator<Row> stale = archive.values().iterator();
        while (stale.hasNext()) if (stale.next().time <= since) stale.remove();
        if (geoset != null && !owner.isEmpty()) {
            SQLiteDatabase archiveDb = geoset.getReadableDatabase();
            long newestRow = DatabaseUtils.longForQuery(archiveDb,
                    "select ifnull(max(rowid),0) from cloud_messages", null);
            // A maximum below the mark means rows were removed or the table was rebuilt, so the
            // cache is rebuilt from the start.
            if (newestRow < lastRow) {
                archive.clear();
                lastRow = 0;
            }
            if (newestRow > lastRow) {
                // Reads only rows added since the last call, capped at the maximum just read, so
                // rows inserted in the meantime wait for the next call.
                try (Cursor changed = archiveDb.rawQuery("select rowid,id,json from cloud_messages where owner=? and rowid>? and rowid<=?",
                        new String[]{owner, Long.toString(lastRow), Long.toString(newestRow)})) {
                    while (changed.moveToNext()) {
                        String id = changed.getString(1);
                        // Removing first lets a newer version of the same message replace the
                        // cached one, and drops one that no longer qualifies.
                        archive.remove(id);
                        try {
                            Row archived = archived(changed.getLong(0), new JSONObject(changed.getString(2)), since);
                            if (archived != null) archive.put(id, archived);
                        } catch (JSONException ignored) {
                        }
                    }
                    // The mark advances only after the cursor has been fully read.
                    lastRow = newestRow;
                }
            }
        }
        List<Row> rows = new ArrayList<>();
        // Excludes rows stamped later than now.
        for (Row row : archive.values()) if (row.time <= now) rows.add(row);
        // Local rows qualify if they belong to the non-empty owner, or are ownerless radio
        // messages that are not archive copies. They must also be in a broadcast conversation or a
        // device or app conversation.
        if (readable != null)
            try (Cursor row = readable.rawQuery("select m.outgoing,coalesce(nullif(d.display_name,''),m.source_id),m.text,m.created_at_ms,m.message_type,m.status,m.id,m.source_id,m.logical_source,m.read,m.client_message_id,m.transport,m.logical_id,case when m.client_message_id like 'archive:%' then m.payload_json else '' end from chat_messages m left join devices d on d.device_id=m.source_id where m.created_at_ms>? and m.created_at_ms<=? and (m.owner=? and m.owner<>'' or m.owner='' and m.transport='radio' and coalesce(m.client_message_id,'') not like 'archive:%') and (m.conversation_kind='broadcast' and m.conversation_id='' or m.conversation_kind in ('device','app') and m.conversation_id<>'')",
                    new String[]{Long.toString(since), Long.toString(now), owner})) {
                while (row.moveToNext()) rows.add(local(row, viewerInstallation));
            }
        MatrixCursor result = new MatrixCursor(COLUMNS, 5);
        for (Row row : merge(rows)) result.addRow(row.fields);
        return result;
    }
}
