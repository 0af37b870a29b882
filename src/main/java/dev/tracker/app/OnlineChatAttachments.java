/*
 * Copies a picked content URI into a per-message outbox directory, uploads those staged files
 * before a chat message is sent, and later deletes the directory. stage reads the display name and
 * MIME type, then streams the content to a randomly named file, capped at LIMIT. Anything that
 * decodes as an image is re-encoded to JPEG through CloudActivity.stripGps. stage returns a
 * descriptor holding the stored file name, display name and MIME type. prepare walks the payload's
 * _localFiles descriptors and uploads each one that has no uploaded id yet, saving the payload
 * after every upload. directory validates the local id and is used by all three steps.
 */
package dev.tracker.app;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChatAttachments {
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; a copy that grows past this is aborted and its
     * partial file deleted.
     */
    static final long LIMIT = 100L * 1024 * 1024;

    static JSONObject stage(android.content.Context context, Uri uri, String localId) throws Exception {
        // These are fallbacks: the last path segment and the resolver's type are used when the
        // provider's display-name query returns nothing.
        String name = uri.getLastPathSegment(); String mime = context.getContentResolver().getType(uri);
        // Some providers reject query with UnsupportedOperationException; it is swallowed so the
        // fallback name survives.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (UnsupportedOperationException ignored) {}
        File root = directory(context, localId); if (!root.isDirectory() && !root.mkdirs()) throw new Exception(AppLanguage.tr(R.string.ui_couldnt_save_attachment));
        // The complete flag lets the finally block delete a partial copy after any failure,
        // including an empty or oversized stream.
        File temporary = new File(root, java.util.UUID.randomUUID().toString()); boolean complete = false;
        try (InputStream input = context.getContentResolver().openInputStream(uri); java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
            if (input == null) throw new Exception(AppLanguage.tr(R.string.ui_file_unavailable)); byte[] buffer = new byte[32768]; long total = 0; int read;
            // The total is checked before writing, so the file never holds more than LIMIT bytes.
            // The thread's interrupt flag is checked once per 32 KB chunk, which lets a cancelled
            // send stop promptly.
            while ((read = input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); total += read; if (total > LIMIT) throw new Exception(AppLanguage.tr(R.string.ui_file_exceeds_100_mb)); output.write(buffer, 0, read); }
            if (total == 0) throw new Exception(AppLanguage.tr(R.string.ui_empty_file)); complete = true;
        } finally { if (!complete) temporary.delete(); }
        // With inJustDecodeBounds set, only the header is parsed; outWidth > 0 marks content as an
        // image even when the resolver reported a non-image MIME type.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(temporary.getAbsolutePath(), bounds);
        // Photos are re-encoded without location metadata and always sent as JPEG.
        if ((mime != null && mime.startsWith("image/")) || bounds.outWidth > 0) {
            File cleaned = null;
            try {
                String declared = bounds.outMimeType;
                // Only the decoder-reported type counts. An image/gif file is rejected here, and
                // the catch below deletes the staged copy.
                if (!"image/jpeg".equals(declared) && !"image/png".equals(declared) && !"image/webp".equals(declared)) throw new Exception(AppLanguage.tr(R.string.ui_use_jpeg_png_or_webp_for_photos));
                cleaned = new File(new File(context.getFilesDir(), "geo-photos"), CloudActivity.stripGps(context, new java.io.FileInputStream(temporary)));
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // The staged file is deleted and the cleaned JPEG renamed into its place, so the
                // descriptor's UUID file name stays valid.
                if (!temporary.delete() || !cleaned.renameTo(temporary)) throw new Exception(AppLanguage.tr(R.string.ui_couldnt_remove_photo_metadata)); mime = "image/jpeg";
                // Only the last extension is replaced: "trip.photo.png" becomes "trip.photo.jpg",
                // and a missing name becomes "photo.jpg".
                name = (name == null ? "photo" : name.replaceFirst("\\.[^.]*$", "")) + ".jpg";
            } catch (Exception failure) { temporary.delete(); throw failure; } finally { if (cleaned != null) cleaned.delete(); }
        }
        return new JSONObject().put("file", temporary.getName()).put("name", name == null ? "file" : name).put("mime", mime == null ? "application/octet-stream" : mime);
    }

    /**
     * Returns a copy of the payload without _localFiles, with every uploaded id appended to
     * attachments. It must run after stage has filled _localFiles and before the payload is sent.
     */
    static JSONObject prepare(android.content.Context context, CloudClient client, TrackerDatabase database, String owner, String token, String self, String peer, String localId, JSONObject payload) throws Exception {
        JSONArray staged = payload.optJSONArray("_localFiles");
        if (staged != null) {
            JSONArray attachments = payload.optJSONArray("attachments"); if (attachments == null) attachments = new JSONArray();
            for (int index = 0; index < staged.length(); index++) {
                // Items that already carry an uploaded id are skipped, so a retry after a failure
                // mid-loop uploads only the rest.
                JSONObject item = staged.getJSONObject(index); if (!item.optString("uploaded").isEmpty()) continue;
                File file = new File(directory(context, localId), item.getString("file"));
                // The canonical parent must be the message directory itself; a stored name such as
                // "../x" resolves elsewhere and is rejected.
                if (!file.getCanonicalFile().getParentFile().equals(directory(context, localId).getCanonicalFile())) throw new Exception(AppLanguage.tr(R.string.ui_invalid_file));
                JSONObject uploaded = client.uploadForAccount(owner, token, "/attachments?self=" + self + "&peer=" + peer, file, item.getString("name"), item.getString("mime"));
                // If the signed-in user changed during the upload, the returned id is not recorded
                // under the old owner.
                if (!owner.equals(new CloudAccount(context).user())) throw new InterruptedException(AppLanguage.tr(R.string.ui_account_changed));
                item.put("uploaded", uploaded.getString("id")); attachments.put(uploaded.getString("id"));
                // The payload is saved after each upload, so ids already obtained survive a later
                // failure in the loop.
                payload.put("attachments", attachments); database.onlinePayload(owner, localId, payload);
            }
        }
        // The copy is made through toString, so removing _localFiles leaves the caller's payload,
        // and what was stored, unchanged.
        JSONObject clean = new JSONObject(payload.toString()); clean.remove("_localFiles"); return clean;
    }

    static File directory(android.content.Context context, String localId) {
        // The id must be 8–80 letters, digits, dashes or underscores, so it cannot add path
        // separators to the chat-outbox path.
        if (!localId.matches("[-a-zA-Z0-9_]{8,80}")) throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_invalid_message_id));
        return new File(context.getNoBackupFilesDir(), "chat-outbox/" + localId);
    }
    /**
     * Only direct children are deleted before the directory itself; File.delete fails on a
     * directory that is not empty.
     */
    static void cleanup(android.content.Context context, String localId) { File root = directory(context, localId); File[] children = root.listFiles(); if (children != null) for (File child : children) child.delete(); root.delete(); }
}
