/*
 * Unit checks for the rules under internet chat, with no server involved. They cover
 * OnlineChatProtocol's id, peer, status, time, presence and geodata helpers, and
 * OnlineChatAttachments' size limits and outbox path checks. They also cover ChatMessageReads'
 * read marking and message keys against a real TrackerDatabase. Inputs are built as JSON in place
 * and results compared exactly, so the expected strings record the formats each helper produces.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules internet chat rests on: the protocol's checks, attachment limits, read receipts. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChatRulesTest {
    /**
     * Installation ids in these tests are 64 lowercase characters; the first assertion shows that
     * uppercase ids and 63-character ids are not accepted.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void protocolPeersStatusesTimesAndGeodata() throws Exception {
        assertFalse(OnlineChatProtocol.installation("A".repeat(64)) || OnlineChatProtocol.installation("a".repeat(63)));
        JSONObject message = new JSONObject().put("from", A).put("to", B);
        assertEquals(B, OnlineChatProtocol.peer(message, A));
        assertEquals(A, OnlineChatProtocol.peer(message, B));
        // An id that is neither sender nor recipient yields an empty peer, and so does a message
        // from an installation to itself.
        assertEquals("", OnlineChatProtocol.peer(message, "c".repeat(64)));
        assertEquals("", OnlineChatProtocol.peer(new JSONObject().put("from", A).put("to", A), A));
        // Statuses only move forward; a JSON null is no timestamp.
        assertEquals("read", OnlineChatProtocol.status("read", new JSONObject().put("deliveredAt", "2024-01-01T00:00:00Z")));
        assertEquals("delivered", OnlineChatProtocol.status("delivered", new JSONObject().put("readAt", JSONObject.NULL)));
        assertEquals("sent", OnlineChatProtocol.status("", new JSONObject().put("deliveredAt", JSONObject.NULL)));
        // The fractional .250 s gives 250 ms since the epoch; an impossible date such as 30
        // February returns the fallback -1 that was passed in.
        assertEquals(250, OnlineChatProtocol.time("1970-01-01T00:00:00.250Z", -1));
        assertEquals(-1, OnlineChatProtocol.time("2024-02-30T00:00:00Z", -1));
        // The expiry 00:02:30 is 150000 ms; the expected 85000 lies 65000 ms before it, while an
        // offline peer gives 0.
        assertEquals(85000, OnlineChatProtocol.presenceSeen(new JSONObject().put("online", true)
                .put("presence_expires_at", "1970-01-01T00:02:30Z"), 100000));
        assertEquals(0, OnlineChatProtocol.presenceSeen(new JSONObject().put("online", false), 100000));
        // A message with only an attachment is summarised by the Russian word for attachment
        // instead of an empty text.
        assertEquals("Вложение", OnlineChatProtocol.summary(new JSONObject().put("attachments", new JSONArray().put("f"))));
        // Radio takes four geometry types; timestamps go with tracks only.
        JSONArray times = new JSONArray().put(1).put(2);
        JSONObject track = new JSONObject().put("times", times).put("geometry", new JSONObject().put("type", "LineString")
                .put("coordinates", new JSONArray().put(new JSONArray().put(1).put(2)).put(new JSONArray().put(3).put(4))));
        // A LineString comes out as a track and keeps the times as timestamps, while a Point drops
        // them.
        assertEquals("track", OnlineChatProtocol.radioGeo(track).getString("type"));
        assertEquals(times.toString(), OnlineChatProtocol.radioGeo(track).getJSONArray("timestamps").toString());
        JSONObject point = new JSONObject().put("times", times).put("geometry", new JSONObject().put("type", "Point")
                .put("coordinates", new JSONArray().put(1).put(2)));
        assertFalse(OnlineChatProtocol.radioGeo(point).has("timestamps"));
        point.getJSONObject("geometry").put("type", "MultiPoint");
        // MultiPoint is outside the accepted types and throws; internetGeo throws for an object
        // with no geometry at all.
        assertThrows(IllegalArgumentException.class, () -> OnlineChatProtocol.radioGeo(point));
        assertThrows(Exception.class, () -> OnlineChatProtocol.internetGeo(new JSONObject().put("name", "No shape")));
    }

    @Test public void attachmentsAreStagedWithinTheLimitAndInsideTheirOutbox() throws Exception {
        File empty = new File(app.getCacheDir(), "empty.txt"), big = new File(app.getCacheDir(), "big.bin");
        empty.createNewFile();
        // A sparse file one byte past LIMIT reaches the size check without writing the full amount
        // to disk.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) { file.setLength(OnlineChatAttachments.LIMIT + 1); }
        assertEquals(tr(R.string.ui_empty_file), assertThrows(Exception.class,
                () -> OnlineChatAttachments.stage(app, Uri.fromFile(empty), "message-1")).getMessage());
        assertEquals(tr(R.string.ui_file_exceeds_100_mb), assertThrows(Exception.class,
                () -> OnlineChatAttachments.stage(app, Uri.fromFile(big), "message-1")).getMessage());
        // After both refusals the message's outbox directory is empty, so failed staging leaves
        // nothing behind.
        assertEquals(0, OnlineChatAttachments.directory(app, "message-1").list().length);
        // A message id that steps up a directory is refused instead of resolving outside the
        // outbox.
        assertThrows(IllegalArgumentException.class, () -> OnlineChatAttachments.directory(app, "../outbox"));
        // A stored name that leaves the outbox is refused before any upload; uploaded files are not sent again.
        JSONObject escaping = new JSONObject().put("_localFiles", new JSONArray().put(new JSONObject().put("file", "../x")));
        // prepare gets nulls where its upload collaborators would go, so reaching this error shows
        // the stored name is checked before any upload.
        assertEquals(tr(R.string.ui_invalid_file), assertThrows(Exception.class, () -> OnlineChatAttachments.prepare(app,
                null, null, "u1", "t", A, B, "message-1", escaping)).getMessage());
        JSONObject sent = new JSONObject().put("attachments", new JSONArray().put("f1"))
                .put("_localFiles", new JSONArray().put(new JSONObject().put("file", "x").put("uploaded", "f1")));
        // A local file already marked as uploaded under f1 is not sent again; the result keeps
        // only the server ids and has no _localFiles, while the input still has them.
        JSONObject clean = OnlineChatAttachments.prepare(app, null, null, "u1", "t", A, B, "message-1", sent);
        assertEquals("[\"f1\"]", clean.getJSONArray("attachments").toString());
        assertFalse(clean.has("_localFiles") || !sent.has("_localFiles"));
    }

    @Test public void readingAnInternetMessageQueuesOneReceiptForItsOwner() throws Exception {
        try (TrackerDatabase db = new TrackerDatabase(app)) {
            // receiveOnline stores each message under the key online:user:id, which row() looks up
            // below.
            assertTrue(db.receiveOnline("u1", A, new JSONObject().put("id", "message-1").put("from", B).put("to", A).put("text", "Hi")));
            assertTrue(db.receiveOnline("u1", A, new JSONObject().put("id", "message-2").put("from", B).put("to", A).put("text", "Seen")
                    .put("readAt", "2024-01-01T00:00:00Z")));
            long first = row(db, "online:u1:message-1"), second = row(db, "online:u1:message-2");
            // Marking is refused for another user and for row id 0, the value row() gives when
            // nothing matches.
            assertFalse(ChatMessageReads.markRead(db, first, "u2") || ChatMessageReads.markRead(db, 0, "u1"));
            assertTrue(ChatMessageReads.markRead(db, first, "u1"));
            // A second mark of the same message returns false, so no duplicate receipt is queued.
            assertFalse(ChatMessageReads.markRead(db, first, "u1"));
            // A message the server already has as read is marked here without a new receipt.
            assertTrue(ChatMessageReads.markRead(db, second, "u1"));
            JSONObject receipt = db.onlinePending("u1").get(0);
            // Exactly one receipt is pending, for message-1 only, addressed to its sender B.
            assertEquals(1, db.onlinePending("u1").size());
            assertEquals("read", receipt.getString("action"));
            assertEquals("{\"peer\":\"" + B + "\",\"ids\":[\"message-1\"]}", receipt.getJSONObject("body").toString());
        }
        assertEquals("online:u1:c9", ChatMessageReads.onlineKey("u1", "c9"));
        // Without a user there is no key.
        assertEquals("", ChatMessageReads.onlineKey("", "c9"));
        JSONObject event = new JSONObject().put("type", "chat_message").put("event_id", "e1").put("payload", new JSONObject()
                .put("destination_kind", "app").put("source_installation_id", A).put("client_message_id", "m1"));
        // A radio key joins a kind prefix, the source installation and the client message id: app
        // for a message to an app, and geo once the event is a broadcast with geodata. Events that
        // are not chat messages, such as location, get no key.
        assertEquals("radio-app:" + A + ":m1", ChatMessageReads.radioKey(event));
        event.getJSONObject("payload").put("destination_kind", "broadcast").put("geodata", new JSONObject());
        assertEquals("radio-geo:" + A + ":m1", ChatMessageReads.radioKey(event));
        assertEquals("", ChatMessageReads.radioKey(event.put("type", "location")));
    }

    private static long row(TrackerDatabase db, String key) {
        try (Cursor c = db.getReadableDatabase().rawQuery("select id from chat_messages where client_message_id=?", new String[]{key})) {
            // Returns 0 when no row matches.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
