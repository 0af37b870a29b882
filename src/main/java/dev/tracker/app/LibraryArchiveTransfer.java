/*
 * Imports and exports map archives for one account, with import split into staged steps. stage
 * copies an archive into a per-account folder, checks that it opens, and records its file name in
 * the "library-imports" preferences under the owner. preview summarises that staged job. apply
 * copies its photos, then writes the map group, theme, view and objects in one database
 * transaction that also stores the "archive:<jobId>" marker. cancel deletes the job file and its
 * record. export collects one map's objects, theme, view and photos into a new archive. Almost
 * every step calls account(), so work stops once the signed-in account is no longer the owner.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryArchiveTransfer {
  private final Context context;
  private final GeoLibrary library;
  private final String owner;

  LibraryArchiveTransfer(Context appContext, GeoLibrary activeLibrary, String account) {
    context = appContext;
    library = activeLibrary;
    owner = account;
  }

  /**
   * Throws when the signed-in account differs from the owner this transfer was built for; it is
   * also called inside long loops, so a switch in mid-operation stops the work.
   */
  private void account() throws Exception {
    if (!owner.equals(new CloudAccount(context).user()))
      throw new Exception(AppLanguage.tr(R.string.geo_account_changed_operation_stopped));
  }

  /**
   * Each owner gets its own folder, named with an id that LibraryV2Codec.migrationId derives from
   * the owner; it is created on demand, and an IOException is thrown if it cannot be created.
   */
  private File directory() throws Exception {
    File out =
        new File(
            context.getFilesDir(),
            "library-imports/" + LibraryV2Codec.migrationId(owner, "archive", "jobs"));
    if (!out.isDirectory() && !out.mkdirs())
      throw new IOException(AppLanguage.tr(R.string.geo_no_import_directory));
    return out;
  }

  /**
   * Returns the staged job file, or null when nothing is recorded; it does not check that the file
   * exists. A recorded name other than 36 lowercase-hex or hyphen characters followed by ".zip"
   * throws instead of being used as a path.
   */
  File pending() throws Exception {
    String name = context.getSharedPreferences("library-imports", 0).getString(owner, "");
    if (name.isEmpty()) return null;
    if (!name.matches("[a-f0-9-]{36}\\.zip"))
      throw new IOException(AppLanguage.tr(R.string.geo_damaged_import_record));
    return new File(directory(), name);
  }

  /**
   * Only one job per owner may be pending, so a second stage fails until the first is applied or
   * cancelled.
   */
  File stage(InputStream source) throws Exception {
    account();
    if (pending() != null)
      throw new Exception(AppLanguage.tr(R.string.geo_complete_or_cancel_the_previous_map_import_first));
    File staged = new File(directory(), LibraryV2Codec.id() + ".zip");
    try (InputStream input = source;
        OutputStream output = new FileOutputStream(staged)) {
      // The copy is given a cap of 100 × 1024 × 1024 = 104,857,600 bytes; a failed or partial copy
      // deletes the file.
      LibraryMapArchive.copy(input, output, 100L * 1024 * 1024);
    } catch (Exception error) {
      //noinspection ResultOfMethodCallIgnored
      staged.delete();
      throw error;
    }
    // Opening and closing the archive once checks that it can be read; on failure the staged file
    // is deleted so no unrecorded file stays behind.
    try (LibraryMapArchive ignored = new LibraryMapArchive(staged)) {
    } catch (Exception error) {
      //noinspection ResultOfMethodCallIgnored
      staged.delete();
      throw error;
    }
    try {
      // The account is checked again just before recording. commit writes synchronously and its
      // false result is treated as failure, so the record exists before the file is returned.
      account();
      if (!context
          .getSharedPreferences("library-imports", 0)
          .edit()
          .putString(owner, staged.getName())
          .commit())
        throw new IOException(AppLanguage.tr(R.string.geo_couldnt_save_the_import_job));
    } catch (Exception error) {
      //noinspection ResultOfMethodCallIgnored
      staged.delete();
      throw error;
    }
    return staged;
  }

  /**
   * Gives the map name, the object count and the number of media entries without applying
   * anything.
   */
  JSONObject preview() throws Exception {
    account();
    File pending = pending();
    if (pending == null) throw new Exception(AppLanguage.tr(R.string.geo_no_import_job));
    try (LibraryMapArchive archive = new LibraryMapArchive(pending)) {
      return new JSONObject()
          .put("name", archive.manifest.getJSONObject("map").getString("name"))
          .put("objects", archive.count)
          .put("photos", archive.manifest.getJSONArray("media").length());
    }
  }

  void cancel() throws Exception {
    account();
    File pending = pending();
    if (pending != null) {
      // Photos copied for this job are removed only while the job has not been applied.
      String jobId = pending.getName().replace(".zip", "");
      // A non-empty "archive:<jobId>" marker means apply already committed the job, so its photos
      // now belong to the imported objects.
      if (library.v2(owner).meta("archive:" + jobId).isEmpty()) {
        File[] orphans =
            new File(context.getFilesDir(), "geo-photos")
                .listFiles((dir, name) -> name.matches("import-" + jobId + "-[0-9]+\\.jpg"));
        if (orphans != null) for (File orphan : orphans) orphan.delete();
      }
      //noinspection ResultOfMethodCallIgnored
      pending.delete();
      // The record goes after the file, so pending() returns null for this owner from now on.
      context.getSharedPreferences("library-imports", 0).edit().remove(owner).commit();
    }
  }

  /**
   * Returns the job id, which also becomes the id of the imported map group. If the marker is
   * already set, the job only needs cleaning up, so a repeated apply does not import twice.
   */
  String apply() throws Exception {
    account();
    File pending = pending();
    if (pending == null) throw new Exception(AppLanguage.tr(R.string.geo_no_import_job));
    String jobId = pending.getName().replace(".zip", "");
    LibraryV2Store store = library.v2(owner);
    if (!store.meta("archive:" + jobId).isEmpty()) {
      cancel();
      return jobId;
    }
    try (LibraryMapArchive archive = new LibraryMapArchive(pending)) {
      Map<String, String> localPhotos = new HashMap<>();
      JSONArray media = archive.manifest.getJSONArray("media");
      // Photos are written before the transaction opens. Each goes to the fixed name
      // import-<jobId>-<index>.jpg, and a file already present there is reused, so a retried apply
      // does not extract it again and cancel can find it by pattern.
      for (int i = 0; i < media.length(); i++) {
        account();
        String photoId = media.getJSONObject(i).getString("id");
        File fallback = new File(context.getFilesDir(), "geo-photos/import-" + jobId + "-" + i + ".jpg");
        if (!fallback.isFile()) {
          String exported;
          try (InputStream stream = archive.photo(photoId)) {
            // stripGps returns the name of the copy it wrote into geo-photos, which is then
            // renamed to the fixed name; if the rename fails the copy is deleted and apply stops.
            exported = CloudActivity.stripGps(context, stream);
          }
          File photo = new File(context.getFilesDir(), "geo-photos/" + exported);
          if (!photo.renameTo(fallback)) {
            //noinspection ResultOfMethodCallIgnored
            photo.delete();
            throw new IOException(AppLanguage.tr(R.string.geo_couldnt_save_imported_photo));
          }
        }
        // Maps each archive photo id to its local file name for the object loop below.
        localPhotos.put(photoId, fallback.getName());
      }

      SQLiteDatabase database = library.getWritableDatabase();
      // The group, every object and the marker commit together, so an exception anywhere below
      // rolls the whole import back.
      database.beginTransaction();
      try {
        account();
        // Checked again inside the transaction: if the marker appeared since the check above,
        // nothing is written and the empty transaction commits.
        if (!store.meta("archive:" + jobId).isEmpty()) {
          database.setTransactionSuccessful();
        } else {
          JSONObject map = archive.manifest.getJSONObject("map");
          JSONObject theme = archive.manifest.getJSONObject("theme");
          JSONObject view = archive.manifest.optJSONObject("view");
          // The new group is a copy of the archive's map with id set to jobId and revision 0.
          JSONObject group = LibraryV2Codec.copy(map).put("id", jobId).put("revision", 0);
          // When the store is not ready, theme and start view are kept on the group itself; when
          // it is ready they go through the store below.
          if (!store.ready()) group.put("_archiveTheme", theme);
          if (!store.ready() && view != null) group.put("_startView", view);
          library.group(group, owner, true);
          if (store.ready()) {
            restoreLegacyTheme(store, jobId, theme);
            if (view != null) {
              JSONArray center = view.getJSONArray("center");
              // The archive holds the shared zoom, and saveView takes the map view's zoom.
              store.saveView(
                  jobId, center.getDouble(1), center.getDouble(0),
                  OnlineBasemap.nativeZoom(context, view.getDouble("zoom")));
            }
          }
          archive.each(
              (source, entry, sourceId, entryId) -> {
                account();
                // Entry ids are derived from jobId, and jobId comes from a new LibraryV2Codec.id()
                // at every stage, so importing the same archive twice gives distinct objects.
                String newEntryId = LibraryV2Codec.migrationId(jobId, "entry", entryId);
                JSONObject imported =
                    LibraryV2Codec.copy(source).put("id", sourceId);
                JSONObject combined =
                    LibraryV2Codec.object(
                        LibraryV2Codec.copy(entry).put("id", newEntryId).put("mapId", jobId),
                        imported,
                        owner,
                        true);
                for (String key :
                    new String[] {
                      "_library",
                      "_baseEntry",
                      "_baseSource",
                      "_theme",
                      "renderStyle",
                      "_displayName"
                    }) combined.remove(key);
                // An entry without manualStyle.color throws here and aborts the whole import.
                combined.put("color", entry.getJSONObject("manualStyle").getString("color"));
                combined.put("photos", new JSONArray()).put("revision", 0);
                JSONArray oldPhotos = entry.getJSONArray("photos");
                JSONArray imageIds = new JSONArray();
                for (int index = 0; index < oldPhotos.length(); index++) {
                  imageIds.put(localPhotos.get(oldPhotos.getString(index)));
                }
                if (imageIds.length() > 0) {
                  // The first imported photo becomes localPhoto, and all of them are kept in
                  // localPhotos.
                  combined.put("localPhoto", imageIds.getString(0)).put("localPhotos", imageIds);
                }
                // With a ready store the object is queued as an object.create operation, with a
                // derived sourceId and the entry stripped of photos, and its photos are attached
                // through photoSet; otherwise the archive source and entry stay on the object,
                // which is saved locally.
                if (store.ready()) {
                  JSONObject draft =
                      LibraryV2Codec.copy(entry).put("photos", new JSONArray());
                  store.enqueue(
                      LibraryV2Codec.operation(store.client(), jobId, "object.create")
                          .put("entryId", newEntryId)
                          .put("sourceId", LibraryV2Codec.migrationId(jobId, "source", sourceId))
                          .put("source", source)
                          .put("entry", draft));
                  if (imageIds.length() > 0) store.photoSet(jobId, newEntryId, imageIds);
                } else {
                  combined
                      .put("_archiveSource", source)
                      .put(
                          "_archiveEntry",
                          LibraryV2Codec.copy(entry).put("photos", new JSONArray()));
                  library.save(combined, owner);
                }
              });
          // The marker holds the archive hash and is the record that the job has been applied;
          // apply and cancel both read it.
          store.meta("archive:" + jobId, archive.hash);
          database.setTransactionSuccessful();
        }
      } finally {
        database.endTransaction();
      }
    }
    // If the account changed after the commit, this throws and the job stays recorded; a later
    // apply for this owner finds the marker and only cleans up.
    account();
    GeoLibrary.active(context, jobId);
    cancel();
    return jobId;
  }

  /**
   * Throws when no group of the owner has the given map id.
   */
  void export(File output, String mapId, boolean includePhotos) throws Exception {
    account();
    LibraryV2Store store = library.v2(owner);
    JSONObject map = null;
    for (JSONObject group : library.groups(owner))
      if (mapId.equals(group.optString("id"))) map = group;
    if (map == null) throw new Exception(AppLanguage.tr(R.string.geo_map_unavailable));
    // Only these four theme keys are exported, the same four that restoreLegacyTheme compares on
    // import.
    JSONObject theme =
        LibraryV2Codec.fields(
            LibraryThemes.read(context, library, owner, mapId),
            new String[] {"mode", "indicator", "palette", "labelMode"});
    // The view comes from the store when it is ready, otherwise from _startView on the group, and
    // is cut down to center and zoom.
    JSONObject view = store.ready() ? store.view(mapId) : map.optJSONObject("_startView");
    if (view != null) view = LibraryV2Codec.fields(view, new String[] {"center", "zoom"});
    List<JSONObject> features = new ArrayList<>();
    Map<String, String> photos = new HashMap<>();
    // Only non-deleted objects of this map are exported; a missing groupId counts as "default".
    for (JSONObject visible : library.list(owner, false)) {
      if (!mapId.equals(visible.optString("groupId", "default")) || visible.optBoolean("deleted")) continue;
      JSONObject source = LibraryV2Codec.source(visible);
      JSONObject entry =
          LibraryV2Codec.entry(visible, visible.optJSONObject("_baseEntry"));
      String objectId = visible.getString("id");
      // canonicalName is taken from _baseSource when present, otherwise from _archiveSource.
      if (visible.optJSONObject("_baseSource") != null) {
        source.put(
            "canonicalName",
            visible.getJSONObject("_baseSource").getString("canonicalName"));
      } else if (visible.optJSONObject("_archiveSource") != null) {
        source.put("canonicalName", visible.getJSONObject("_archiveSource").getString("canonicalName"));
      }
      // Objects that carry _library keep its sourceId; the others get an id derived from the map
      // and object ids.
      String sourceId =
          visible.optJSONObject("_library") == null
              ? LibraryV2Codec.migrationId(mapId, "source", objectId)
              : visible.getJSONObject("_library").getString("sourceId");
      // An object id of 8 to 80 letters, digits, hyphens or underscores is reused as the entry id;
      // a 3-character id such as "abc" gets a derived one.
      String entryId =
          objectId.matches("[-a-zA-Z0-9_]{8,80}")
              ? objectId
              : LibraryV2Codec.migrationId(mapId, "entry", objectId);
      JSONArray exportedPhotos = new JSONArray();
      if (includePhotos) {
        // Uploaded photos keep their server ids; local ones get ids derived from the map.
        JSONArray committed = entry.getJSONArray("photos");
        if (committed.length() > 0) {
          for (int index = 0; index < committed.length(); index++) {
            String serverId = committed.getString(index);
            String local = store.photoFile(serverId);
            // When the store knows no local file for a server photo, the file is assumed to be
            // serverId plus ".webp".
            if (local.isEmpty()) local = serverId + ".webp";
            photos.put(serverId, local);
            exportedPhotos.put(serverId);
          }
        } else {
          // Local photos come from the store's pending list when it is ready, else from
          // localPhotos, and finally from the single localPhoto field.
          JSONArray localPhotos =
              store.ready()
                  ? store.pendingPhotos(objectId)
                  : visible.optJSONArray("localPhotos");
          if (localPhotos == null || localPhotos.length() == 0) {
            localPhotos = new JSONArray();
            if (!visible.optString("localPhoto").isEmpty()) {
              localPhotos.put(visible.getString("localPhoto"));
            }
          }
          for (int index = 0; index < localPhotos.length(); index++) {
            String local = localPhotos.getString(index);
            String mediaId = LibraryV2Codec.migrationId(mapId, "media", local);
            photos.put(mediaId, local);
            exportedPhotos.put(mediaId);
          }
        }
      }
      entry.put("photos", exportedPhotos);
      // The geometry moves from the source into the Feature's top-level geometry, and properties
      // carry the ids, source and entry.
      JSONObject shape = source.getJSONObject("geometry");
      source.remove("geometry");
      features.add(
          new JSONObject()
              .put("type", "Feature")
              .put("id", entryId)
              .put("geometry", shape)
              .put(
                  "properties",
                  new JSONObject()
                      .put("entryId", entryId)
                      .put("sourceId", sourceId)
                      .put("source", source)
                      .put("entry", entry)));
    }
    // The archive's map keeps only name and description, with a missing description written as
    // optString's empty default. The callback opens each photo by media id as the writer asks for
    // it.
    LibraryMapArchive.write(
        output,
        LibraryV2Codec.fields(map, new String[] {"name", "description"})
            .put("description", map.optString("description")),
        theme,
        view,
        features,
        mediaId -> {
          account();
          String local = photos.get(mediaId);
        // Only plain file names with these image extensions are accepted, so the path stays a
        // direct child of geo-photos.
        if (local == null || !local.matches("[a-zA-Z0-9_-]+\\.(jpg|jpeg|png|webp)"))
          throw new IOException(AppLanguage.tr(R.string.geo_photo_unavailable));
        File photo = new File(context.getFilesDir(), "geo-photos/" + local);
        if (!photo.isFile())
          throw new IOException(
              AppLanguage.tr(R.string.geo_some_photos_havent_downloaded_wait_for_sync_or_export));
        // WEBP files are passed through unchanged; other formats are decoded and re-encoded as
        // WEBP at quality 90.
        if (local.endsWith(".webp")) return new FileInputStream(photo);
        BitmapFactory.Options sized = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating pixels.
        sized.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), sized);
        if (sized.outWidth <= 0 || sized.outHeight <= 0)
          throw new IOException(AppLanguage.tr(R.string.geo_photo_damaged));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize starts at 0, so Math.max treats it as 1, and it doubles until the longest
        // side divided by it is at most 4096. For a 10000 px side it goes 1, 2, 4, since 10000/2 =
        // 5000 > 4096 and 10000/4 = 2500.
        while (Math.max(sized.outWidth, sized.outHeight)
                / Math.max(1, options.inSampleSize)
            > 4096) options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException(AppLanguage.tr(R.string.geo_photo_damaged));
        try {
          ByteArrayOutputStream converted = new ByteArrayOutputStream();
          if (!bitmap.compress(Bitmap.CompressFormat.WEBP, 90, converted))
            throw new IOException(AppLanguage.tr(R.string.geo_couldnt_prepare_photo));
          return new ByteArrayInputStream(converted.toByteArray());
        } finally {
          // The bitmap is recycled after compressing, because the returned stream already holds
          // the encoded bytes.
          bitmap.recycle();
        }
        });
    // The export fails if the account changed while the archive was being written.
    account();
  }

  /**
   * Compares the archive theme with the empty theme over the four theme keys and queues a
   * theme.patch with baseRevision 1 only when at least one key differs.
   */
  private static void restoreLegacyTheme(
      LibraryV2Store store, String mapId, JSONObject theme) throws Exception {
    JSONObject changes =
        LibraryV2Codec.changes(
            LibraryV2Codec.emptyTheme(),
            theme,
            new String[] {"mode", "indicator", "palette", "labelMode"});
    if (changes.length() > 0) {
      store.enqueue(
          LibraryV2Codec.operation(store.client(), mapId, "theme.patch")
              .put("baseRevision", 1)
              .put("changes", new JSONObject().put("set", changes)));
    }
  }
}
