/*
 * Stores library drafts as one JSON file per draft in a per-account folder under app storage,
 * using AtomicFile so each write replaces the file whole. identify stamps a draft with a random id
 * and its owner. save and remove then build the file path from those two fields, and list reads
 * back every draft for a user, newest first. Files that fail to read come back as placeholder
 * entries rather than stopping the listing.
 */
package dev.tracker.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class LibraryDrafts {
    /**
     * Throws when the object is already owned by another user. Otherwise it keeps an existing id,
     * adds a fresh UUID when there is none, sets the owner and returns the same object.
     */
    static JSONObject identify(JSONObject object, String user) throws Exception {
        if (object.has("_draftOwner") && !user.equals(object.getString("_draftOwner")))
            throw new Exception(AppLanguage.tr(R.string.geo_draft_belongs_to_another_account));
        if (!object.has("_draftId")) object.put("_draftId", UUID.randomUUID().toString());
        return object.put("_draftOwner", user);
    }

    private static File directory(Context context, String user) throws Exception {
        // The folder name comes from LibraryV2Codec.migrationId of the user, so each account's
        // drafts sit in their own folder.
        File directory = new File(context.getFilesDir(), "library-drafts/" + LibraryV2Codec.migrationId(user, "drafts", "private"));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(AppLanguage.tr(R.string.geo_couldnt_create_drafts_directory));
        return directory;
    }

    private static File file(Context context, JSONObject draft) throws Exception {
        String id = draft.getString("_draftId");
        // A UUID string is 36 characters of hex digits and hyphens; any other id is refused before
        // it becomes part of a file name.
        if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException(AppLanguage.tr(R.string.geo_invalid_draft_id));
        return new File(directory(context, draft.getString("_draftOwner")), id + ".json");
    }

    static void save(Context context, JSONObject draft) throws Exception {
        // Objects that never went through identify have no id and are quietly not saved.
        if (!draft.has("_draftId")) return;
        // Refuses to write when the signed-in account is not the draft's owner.
        if (!new CloudAccount(context).user().equals(draft.getString("_draftOwner")))
            throw new Exception(AppLanguage.tr(R.string.geo_account_changed_draft_not_overwritten));
        byte[] bytes = draft.toString().getBytes(StandardCharsets.UTF_8);
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes of UTF-8 JSON.
        if (bytes.length > 10 * 1024 * 1024) throw new IOException(AppLanguage.tr(R.string.geo_draft_exceeds_10_mb_2));
        AtomicFile atomic = new AtomicFile(file(context, draft));
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(bytes);
            atomic.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial write so the previous file stays in place; it is
            // skipped when startWrite itself threw and no stream exists.
            if (stream != null) atomic.failWrite(stream);
            throw error;
        }
    }

    static void remove(Context context, JSONObject draft) throws Exception {
        if (draft.has("_draftId")) new AtomicFile(file(context, draft)).delete();
    }

    static List<JSONObject> list(Context context, String user) throws Exception {
        File directory = directory(context, user);
        // Matches both id.json and id.json.bak, because AtomicFile can leave a backup beside or
        // instead of the main file.
        File[] files = directory.listFiles((dir, name) -> name.matches("[a-fA-F0-9-]{36}\\.json(\\.bak)?"));
        List<JSONObject> drafts = new ArrayList<>();
        if (files == null) return drafts;
        // Newest modification time first, so the listing shows recently saved drafts at the top.
        Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        Set<String> seen = new HashSet<>();
        for (File file : files) {
            // A backup and its main file are the same draft; read it once through AtomicFile.
            String canonical = file.getName().replaceFirst("\\.bak$", "");
            if (!seen.add(canonical)) continue;
            File source = new File(directory, canonical);
            try (FileInputStream stream = new AtomicFile(source).openRead()) {
                JSONObject draft = new JSONObject(new String(GeoFormats.read(stream), StandardCharsets.UTF_8));
                // The content must name this user as owner and carry an id equal to the file name
                // minus ".json".
                if (!user.equals(draft.optString("_draftOwner")) || !canonical.equals(draft.optString("_draftId") + ".json"))
                    throw new IOException(AppLanguage.tr(R.string.geo_draft_data_doesnt_match_its_id));
                drafts.add(draft);
            } catch (Exception error) {
                // The first 36 characters of the file name give back the id, so the placeholder
                // can still be passed to remove; the file itself is not changed.
                drafts.add(new JSONObject().put("_draftId", canonical.substring(0, 36)).put("_draftOwner", user)
                        .put("name", AppLanguage.tr(R.string.geo_damaged_draft))
                        .put("_draftError", AppLanguage.tr(R.string.geo_couldnt_read_file_kept_unchanged) + canonical));
            }
        }
        return drafts;
    }
}
