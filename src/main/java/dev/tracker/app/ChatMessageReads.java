/*
 * Marks inbound chat rows as read and, for internet rows, queues a read receipt inside the same
 * transaction as the flag change. The three package-visible markRead overloads select a row by id,
 * by id limited to an owner, or by client message id, and all pass to the private version.
 * onlineKey and radioKey build identity strings for online conversations and radio events.
 * afterPlayback runs the client-id version on one background thread under a wake lock, then
 * announces the data change and wakes the online chat.
 */
package dev.tracker.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Marks inbound chat messages as read and queues online read receipts. */
final class ChatMessageReads {
    /**
     * With a single thread, background read writes run one at a time in submission order.
     */
    private static final ExecutorService WRITER =
            Executors.newSingleThreadExecutor();

    private ChatMessageReads() {}

    /** Key for an online conversation, or empty when either part is missing. */
    static String onlineKey(String owner, String conversation) {
        // For example, owner "u1" and conversation "c9" give "online:u1:c9".
        return owner.isEmpty() || conversation.isEmpty() ? ""
                : "online:" + owner + ":" + conversation;
    }

    /** Builds the identity of a radio chat event, or empty for other events. */
    static String radioKey(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        String eventId = event.optString("event_id");
        // Events that are not chat messages, have no payload or lack event_id get an empty key.
        if (!"chat_message".equals(event.optString("type")) || payload == null
                || eventId.isEmpty()) return "";
        // A missing destination counts as broadcast, and a missing client_message_id falls back to
        // the event id.
        String destination = payload.optString("destination_kind", "broadcast");
        String installation = payload.optString("source_installation_id");
        String messageId = payload.optString(
                "client_message_id", eventId);
        // App messages and broadcasts that carry geodata are keyed by source installation and
        // message id, for example "radio-app:inst:msg".
        if ("app".equals(destination))
            return "radio-app:" + installation + ":" + messageId;
        if ("broadcast".equals(destination) && payload.optJSONObject("geodata") != null)
            return "radio-geo:" + installation + ":" + messageId;
        // Status events are keyed by source and status id, with "UNKNOWN" used when the source is
        // blank.
        ParticipantStatus status = ParticipantStatus.fromEvent(event);
        if (status != null) {
            String source = event.optString("source_id").trim();
            return "status:" + (source.isEmpty() ? "UNKNOWN" : source) + ":" + status.id;
        }
        // Every other event uses the event's own top-level client_message_id, not the payload's,
        // or else the event id.
        return event.optString("client_message_id", eventId);
    }

    /** Marks one unread inbound row as read by its row id. */
    static boolean markRead(TrackerDatabase db, long rowId) {
        // A row id of zero or less returns false without querying.
        return rowId > 0L && markRead(db, "id=?", Long.toString(rowId));
    }

    /** Limits the write to the owner's rows or to unarchived ownerless radio rows. */
    static boolean markRead(TrackerDatabase db, long rowId, String owner) {
        // Matches the owner's rows only when owner is non-empty. Otherwise it matches ownerless
        // radio rows whose client id does not start with "archive:". SQL evaluates "and" before
        // "or", which gives this grouping.
        return rowId > 0L && markRead(db,
                "id=? and (owner=? and owner<>'' or owner='' and transport='radio' "
                        + "and coalesce(client_message_id,'') not like 'archive:%')",
                Long.toString(rowId), owner);
    }

    /** Marks an unread inbound message as read by its client message id. */
    static boolean markRead(TrackerDatabase db, String clientMessageId) {
        // A null or empty id returns false without querying.
        return clientMessageId != null && !clientMessageId.isEmpty()
                && markRead(db, "client_message_id=?", clientMessageId);
    }

    private static boolean markRead(TrackerDatabase db, String where,
                                    String... arguments) {
        // Calls that share one database object run one at a time.
        synchronized (db) {
            SQLiteDatabase writable = db.getWritableDatabase();
            writable.beginTransaction();
            // Only the first matching unread inbound row is handled, even when the where clause
            // matches several.
            try (Cursor c = writable.rawQuery("select id,transport,owner,"
                    + "conversation_id,payload_json from chat_messages where "
                    + "outgoing=0 and read=0 and " + where, arguments)) {
                if (!c.moveToFirst()) return false;
                // Only internet rows get a receipt. Radio rows only have their read flag set.
                if ("internet".equals(c.getString(1))) {
                    JSONObject payload = new JSONObject(c.getString(4));
                    String id = payload.getString("id");
                    String peer = c.getString(3);
                    // A payload that already has a readAt value is not receipted again.
                    if (payload.isNull("readAt"))
                        db.queueOnlineAction(c.getString(2), peer, id, "read",
                                new JSONObject().put("peer", peer)
                                        .put("ids", new JSONArray().put(id)));
                }
                ContentValues values = new ContentValues();
                values.put("read", 1);
                // The update checks read=0 again. When it does not change exactly one row,
                // returning before setTransactionSuccessful makes endTransaction roll back this
                // transaction.
                if (writable.update("chat_messages", values,
                        "id=? and outgoing=0 and read=0",
                        new String[] {Long.toString(c.getLong(0))}) != 1)
                    return false;
                writable.setTransactionSuccessful();
                return true;
            } catch (JSONException e) {
                // A malformed payload or a missing id returns false, and the transaction rolls
                // back.
                return false;
            } finally {
                writable.endTransaction();
            }
        }
    }

    /** Marks a played message read off the main thread while holding a wake lock. */
    static void afterPlayback(Context context, String clientMessageId) {
        if (clientMessageId == null || clientMessageId.isEmpty()) return;
        PowerManager.WakeLock lock = context.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vzagone:spoken-read");
        // Because the lock is not reference counted, one release frees it. The 15-second timeout
        // frees it even if the task never runs.
        lock.setReferenceCounted(false);
        lock.acquire(15_000);
        WRITER.execute(() -> {
            // The task opens its own database instance, and try-with-resources closes it.
            try (TrackerDatabase db = new TrackerDatabase(context)) {
                if (markRead(db, clientMessageId)) {
                    // Only a successful mark broadcasts the change, limited to this package, and
                    // wakes the online chat.
                    context.sendBroadcast(new Intent("dev.tracker.app.DATA_CHANGED")
                            .setPackage(context.getPackageName()));
                    OnlineChat chat = OnlineChat.current();
                    if (chat != null) chat.wake();
                }
            } catch (SQLException e) {
                Log.w("Vzagone", "Could not persist spoken message receipt");
            } finally {
                // The timeout may already have released the lock, hence the isHeld check.
                if (lock.isHeld()) lock.release();
            }
        });
    }
}
