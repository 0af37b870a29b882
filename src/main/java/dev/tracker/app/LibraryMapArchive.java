/*
 * Reads and writes a single-map zip archive made of manifest.json, numbered geodata/N.geojson
 * FeatureCollection parts and media/<id>.webp photos. The constructor checks the whole archive
 * before returning: entry count, names, declared sizes, the manifest's shape, each listed file's
 * size and SHA-256, and then every feature via each(). The zip stays open so later each() and
 * photo() calls can read entries until close(). write() builds the same layout from features and a
 * Photos source, hashing entries as they stream and adding the manifest last. Failures surface as
 * IOException carrying a localized message.
 */
package dev.tracker.app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.json.JSONObject;

/** Safe carrier for one map: manifest v1, chunked GeoJSON and optional photos. */
final class LibraryMapArchive implements AutoCloseable {
    /**
     * Cap of 100 MiB, used for the archive file on disk, for the summed uncompressed entry sizes
     * on read, and for total bytes written.
     */
    static final long LIMIT = 100L * 1024 * 1024;
    /**
     * Per-entry cap of 10 MiB; on read it applies to every entry, and it also bounds the manifest
     * and each geodata part.
     */
    static final int PART = 10 * 1024 * 1024;
    static final int PHOTO = 8 * 1024 * 1024;
    /**
     * Maximum entry count, checked through the JDK reader, again while indexing headers, and in
     * put() while writing.
     */
    static final int FILES = 10_000;

    /**
     * Supplies photo bytes by id for write(); write() closes each returned stream after copying
     * it.
     */
    interface Photos { InputStream open(String id) throws Exception; }
    interface ObjectConsumer { void accept(JSONObject source, JSONObject entry, String sourceId, String entryId) throws Exception; }

    /**
     * Maps each accepted entry name to its header in archive order; required() looks names up
     * here, so only entries that passed the constructor's checks can be opened.
     */
    private final ZipFile zip; private final Map<String, FileHeader> files = new LinkedHashMap<>();
    /**
     * count is the number of features seen by the constructor's pass over each(), and hash is the
     * SHA-256 hex of the whole archive file.
     */
    final JSONObject manifest; final int count; final String hash;

    LibraryMapArchive(File file) throws Exception {
        // The size is checked before any zip parsing, so an oversized file is rejected without
        // being opened.
        if (file.length() > LIMIT)
            throw fail(AppLanguage.tr(R.string.geo_archive_exceeds_100_mb));
        // The JDK reader counts entries from the central directory before zip4j builds its header
        // list; try-with-resources closes it right away.
        try (java.util.zip.ZipFile raw = new java.util.zip.ZipFile(file)) {
            if (raw.size() > FILES)
                throw fail(AppLanguage.tr(R.string.geo_too_many_files));
        }
        // On any failure after this point the catch at the end closes the zip before rethrowing,
        // because no object is returned to close it.
        zip = new ZipFile(file);
        try {
            if (zip.isSplitArchive()) throw fail(AppLanguage.tr(R.string.geo_multipart_zips_are_not_supported));
            long total = 0;
            for (FileHeader h : zip.getFileHeaders()) {
                String name = h.getFileName(); byte[] e = h.getExternalFileAttributes();
                // Bytes 2 and 3 of the external attributes, read little-endian, hold the Unix
                // mode. For a symbolic link with mode 0120777 (0xA1FF), byte 3 is 0xA1 and byte 2
                // is 0xFF, so the type bits give 0xA000 and the entry is rejected. Missing or
                // short attributes yield 0.
                int unixType = e != null && e.length >= 4 ? ((e[3] & 0xff) << 8) | (e[2] & 0xff) : 0;
                // The allowed patterns leave no room for extra separators or dots in the variable
                // part, so every accepted name is one of the three fixed shapes.
                if (h.isEncrypted() || h.isDirectory() || (unixType & 0xf000) == 0xa000 || name.length() > 240
                        || !name.matches("(?:manifest\\.json|geodata/[0-9]+\\.geojson|media/[-a-zA-Z0-9_]{8,80}\\.webp)"))
                    throw fail(AppLanguage.tr(R.string.geo_invalid_file_in_archive));
                // put() returns the previous header, so a repeated name fails here.
                if (files.put(name, h) != null || files.size() > FILES) throw fail(AppLanguage.tr(R.string.geo_duplicate_or_too_many_files));
                // These are header sizes; actual reads are bounded separately by copy(). The total
                // only grows once the size passes the PART check. Ten 10 MiB entries add up to
                // exactly LIMIT and are allowed, while one more byte fails.
                if (h.getUncompressedSize() < 0 || h.getUncompressedSize() > PART || (total += h.getUncompressedSize()) > LIMIT)
                    throw fail(AppLanguage.tr(R.string.geo_unpacked_size_limit_exceeded));
            }
            manifest = json(read("manifest.json", PART));
            // exact() rejects only extra keys; a missing required key fails later, when
            // getJSONObject or getJSONArray is called.
            exact(manifest, "format", "version", "map", "theme", "view", "geodata", "media");
            // The version must be a JSON number equal to 1.0, so 1 and 1.0 pass, while "1" as a
            // string or 1.5 fails.
            if (!"vzagone-map".equals(manifest.optString("format")) || !(manifest.opt("version") instanceof Number)
                    || manifest.getDouble("version") != 1.0)
                throw fail(AppLanguage.tr(R.string.geo_unsupported_archive_version));
            JSONObject mapMeta = manifest.getJSONObject("map"); exact(mapMeta, "name", "description");
            text(mapMeta, "name", 1, 160); text(mapMeta, "description", 0, 4000);
            JSONObject theme = manifest.getJSONObject("theme"); exact(theme, "mode", "indicator", "palette", "labelMode");
            LibraryThemes.validate(theme); nullableObject(theme, "indicator"); nullableObject(manifest, "view");
            exact(theme.getJSONObject("palette"), "breaks", "colors", "noDataColor", "fillOpacity", "strokeColor", "strokeOpacity", "strokeWidth");
            if (theme.optJSONObject("indicator") != null) exact(theme.getJSONObject("indicator"), "id", "name", "unit");
            JSONObject view = manifest.optJSONObject("view"); if (view != null) {
                exact(view, "center", "zoom"); JSONArray center = view.getJSONArray("center");
                // The center's element at index 1 is passed to validCenter first and index 0
                // second. Zoom may be any finite non-negative number.
                if (center.length() != 2 || !CloudActivity.validCenter(center.getDouble(1), center.getDouble(0)))
                    throw fail(AppLanguage.tr(R.string.geo_invalid_initial_view_2)); number(view, "zoom", 0, Double.MAX_VALUE);
            }
            Set<String> declared = new HashSet<>(); declared.add("manifest.json");
            JSONArray parts = manifest.getJSONArray("geodata"), media = manifest.getJSONArray("media");
            // At least one geodata part is required. photoIds gathers media ids so feature photo
            // references can be checked in the pass below.
            if (parts.length() == 0) throw fail(AppLanguage.tr(R.string.geo_no_geodata)); Set<String> photoIds = new HashSet<>();
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.getJSONObject(i); exact(item, "id", "path", "bytes", "sha256"); String id = id(item.getString("id"));
                if (!photoIds.add(id) || !item.getString("path").equals("media/" + id + ".webp")) throw fail(AppLanguage.tr(R.string.geo_invalid_photo));
                // checkFile hashes the whole file, so the constructor reads every listed photo and
                // part once here.
                checkFile(item, PHOTO, declared);
            }
            for (int i = 0; i < parts.length(); i++) {
                JSONObject item = parts.getJSONObject(i); exact(item, "path", "bytes", "sha256");
                // Part paths must only match the numeric pattern; they need not be sequential or
                // start at 0.
                if (!item.getString("path").matches("geodata/[0-9]+\\.geojson")) throw fail(AppLanguage.tr(R.string.geo_invalid_geodata_part));
                checkFile(item, PART, declared);
            }
            if (!files.keySet().equals(declared)) throw fail(AppLanguage.tr(R.string.geo_archive_contains_undeclared_files));
            Set<String> entryIds = new HashSet<>(), sourceIds = new HashSet<>();
            // A second pass parses every part again through each(). Entry ids and source ids must
            // each be unique across the whole archive, and every photo reference must name a
            // listed media id. count lives in a one-element array because a lambda cannot assign a
            // local.
            int[] count = new int[1]; each((source, entry, sourceId, entryId) -> {
                if (!entryIds.add(entryId) || !sourceIds.add(sourceId))
                    throw fail(AppLanguage.tr(R.string.geo_duplicate_object_or_source)); JSONArray ids = entry.getJSONArray("photos");
                for (int p = 0; p < ids.length(); p++) if (!photoIds.contains(ids.getString(p)))
                    throw fail(AppLanguage.tr(R.string.geo_missing_object_photos)); count[0]++;
            });
            // The hash covers the raw archive bytes, read at most up to LIMIT.
            this.count = count[0]; try (InputStream in = new FileInputStream(file)) { hash = digest(in, LIMIT); }
        } catch (Exception e) { zip.close(); throw e; }
    }

    /**
     * Parses the parts in manifest order, each read at most up to PART, and hands every feature to
     * the consumer only after validateObject accepts it. It needs the zip to be open. Each call
     * reads and parses every part again.
     */
    void each(ObjectConsumer consumer) throws Exception {
        JSONArray parts = manifest.getJSONArray("geodata");
        for (int i = 0; i < parts.length(); i++) {
            interrupted(); JSONObject part = json(read(parts.getJSONObject(i).getString("path"), PART));
            if (!"FeatureCollection".equals(part.optString("type")))
                throw fail(AppLanguage.tr(R.string.geo_expected_a_featurecollection)); JSONArray features = part.getJSONArray("features");
            for (int j = 0; j < features.length(); j++) {
                interrupted(); JSONObject feature = features.getJSONObject(j);
                if (!"Feature".equals(feature.optString("type")))
                    throw fail(AppLanguage.tr(R.string.geo_expected_a_feature)); JSONObject properties = feature.getJSONObject("properties");
                // Properties may hold only these four keys. The source is given the feature's
                // geometry so it can be validated and consumed as one object.
                exact(properties, "entryId", "sourceId", "source", "entry");
                JSONObject source = LibraryV2Codec.copy(properties.getJSONObject("source"));
                source.put("geometry", feature.getJSONObject("geometry"));
                JSONObject entry = properties.getJSONObject("entry");
                validateObject(source, entry);
                // Both ids pass the id() pattern before the consumer sees them.
                consumer.accept(source, entry, id(properties.getString("sourceId")), id(properties.getString("entryId")));
            }
        }
    }

    /**
     * The id is checked against the media pattern and must name an entry accepted by the
     * constructor. The caller closes the returned stream.
     */
    InputStream photo(String id) throws Exception { return zip.getInputStream(required("media/" + id(id) + ".webp")); }
    private FileHeader required(String name) throws Exception {
        FileHeader header = files.get(name); if (header == null)
            throw fail(AppLanguage.tr(R.string.geo_missing_file) + name); return header;
    }
    /**
     * Buffers the whole entry in memory; an entry longer than max throws through copy().
     */
    private byte[] read(String name, int max) throws Exception {
        try (InputStream in = zip.getInputStream(required(name)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out, max); return out.toByteArray();
        }
    }
    /**
     * The path must be listed once. bytes must be a JSON number equal to the header's uncompressed
     * size and no more than max. The checksum must be 64 lowercase hex characters and must match
     * the hash of the entry's content.
     */
    private void checkFile(JSONObject info, int max, Set<String> declared) throws Exception {
        String path = info.getString("path"); if (!declared.add(path)) throw fail(AppLanguage.tr(R.string.geo_file_listed_twice));
        FileHeader header = required(path); if (!(info.opt("bytes") instanceof Number) ||
                info.getDouble("bytes") != header.getUncompressedSize() || header.getUncompressedSize() > max)
            throw fail(AppLanguage.tr(R.string.geo_file_size_mismatch));
        String expected = info.getString("sha256"); if (!expected.matches("[a-f0-9]{64}")) throw fail(AppLanguage.tr(R.string.geo_invalid_checksum));
        try (InputStream in = zip.getInputStream(header)) { if (!expected.equals(digest(in, max))) throw fail(AppLanguage.tr(R.string.geo_file_checksum_mismatch)); }
    }

    /**
     * Used both when reading and before writing each feature, so write() applies the same
     * per-object checks that each() does.
     */
    static void validateObject(JSONObject source, JSONObject entry) throws Exception {
        exact(source, LibraryV2Codec.SOURCE_FIELDS); exact(entry, LibraryV2Codec.ENTRY_FIELDS);
        // Text limits: canonicalName needs 1 to 160 characters and at least one non-blank,
        // originLabel up to 100, comment up to 4000. titleOverride may be null.
        text(source, "canonicalName", 1, 160); text(source, "originLabel", 0, 100); text(entry, "comment", 0, 4000);
        if (!entry.isNull("titleOverride")) text(entry, "titleOverride", 1, 160);
        GeoFormats.validate(new JSONObject().put("name", source.getString("canonicalName"))
                .put("geometry", source.getJSONObject("geometry")).put("times", source.opt("times")));
        nullableObject(source, "primitive"); JSONObject p = source.optJSONObject("primitive");
        // The primitive's type selects which parameter keys are allowed. The polygon is then
        // rebuilt from those parameters and must match the stored geometry.
        if (p != null) { switch (p.getString("type")) {
            case "circle": exact(p, "version,type,center,rotation,radius".split(",")); break;
            case "ellipse": exact(p, "version,type,center,rotation,radiusX,radiusY".split(",")); break;
            case "rectangle": exact(p, "version,type,center,rotation,width,height".split(",")); break;
            case "square": exact(p, "version,type,center,rotation,side".split(",")); break;
            case "triangle": exact(p, "version,type,center,rotation,base,height".split(",")); break;
            case "star": exact(p, "version,type,center,rotation,radius,points,innerRatio".split(",")); break;
            default: throw fail(AppLanguage.tr(R.string.geo_unknown_shape_2)); }
            JSONArray shape = LibraryShapes.geometry(p).getJSONArray("coordinates"), actual = source.getJSONObject("geometry").getJSONArray("coordinates");
            // The stored geometry must be a Polygon whose coordinates match the rebuilt shape
            // within near()'s tolerance.
            if (!"Polygon".equals(source.getJSONObject("geometry").getString("type")) || !near(shape, actual))
                throw fail(AppLanguage.tr(R.string.geo_geometry_doesnt_match_shape_parameters)); }
        JSONObject style = entry.getJSONObject("manualStyle"); exact(style, "color", "fillOpacity", "strokeColor", "strokeOpacity", "strokeWidth");
        // color is required; strokeColor may be null. Both opacities must lie in 0..1 and
        // strokeWidth in 0..32, bounds included.
        color(style, "color"); if (!style.isNull("strokeColor")) color(style, "strokeColor"); number(style, "fillOpacity", 0, 1);
        number(style, "strokeOpacity", 0, 1); number(style, "strokeWidth", 0, 32); JSONObject marker = entry.getJSONObject("marker");
        // An icon marker needs an id of lowercase letters, digits and dashes that starts with a
        // letter and is at most 64 characters. An emoji value must be 1 to 64 chars with no angle
        // brackets or control characters.
        String type = marker.getString("type"); if (type.equals("icon")) { exact(marker, "type", "id"); if (!marker.getString("id").matches("[a-z][a-z0-9-]{0,63}")) throw fail(AppLanguage.tr(R.string.geo_invalid_marker)); }
        else if (type.equals("emoji")) { exact(marker, "type", "value"); String emoji = marker.getString("value"); if (emoji.isEmpty() || emoji.length() > 64 || emoji.matches("(?s).*[<>\\p{Cntrl}].*")) throw fail(AppLanguage.tr(R.string.geo_invalid_emoji)); }
        else throw fail(AppLanguage.tr(R.string.geo_unsupported_marker)); if (!entry.isNull("indicatorId")) id(entry.getString("indicatorId"));
        // A value may be any finite number, but only when an indicatorId is present.
        if (!entry.isNull("value")) { number(entry, "value", -Double.MAX_VALUE, Double.MAX_VALUE); if (entry.isNull("indicatorId")) throw fail(AppLanguage.tr(R.string.geo_value_without_an_indicator)); }
        JSONArray photos = entry.getJSONArray("photos"); Set<String> ids = new HashSet<>();
        // At most 12 photo ids, each unique and id-shaped. Whether they exist in media is checked
        // by the constructor, not here.
        if (photos.length() > 12) throw fail(AppLanguage.tr(R.string.geo_more_than_12_photos));
        for (int i = 0; i < photos.length(); i++) if (!ids.add(id(photos.getString(i)))) throw fail(AppLanguage.tr(R.string.geo_duplicate_photo));
    }
    /**
     * Walks both arrays recursively, so nesting and lengths must agree and numbers may differ by
     * at most 1e-7. For example, 30.0 and 30.00000005 pass, while 30.0 and 30.0000002 fail.
     */
    private static boolean near(JSONArray left, JSONArray right) throws Exception {
        if (left.length() != right.length()) return false; for (int i = 0; i < left.length(); i++) {
            if (left.opt(i) instanceof JSONArray) { if (!(right.opt(i) instanceof JSONArray) || !near(left.getJSONArray(i), right.getJSONArray(i))) return false; }
            else if (!(right.opt(i) instanceof Number) || Math.abs(left.getDouble(i) - right.getDouble(i)) > 1e-7) return false; }
        return true;
    }

    /**
     * Validates each feature, packs features into parts of at most PART bytes, collects photo ids
     * in first-seen order, writes those photos, and writes the manifest last.
     */
    static void write(File file, JSONObject map, JSONObject theme, JSONObject view, List<JSONObject> features, Photos photos) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            JSONArray parts = new JSONArray(), media = new JSONArray(); LinkedHashSet<String> photoIds = new LinkedHashSet<>(); long[] total = {0};
            int[] entries = {0}; ByteArrayOutputStream feature = new ByteArrayOutputStream(); feature.write("{\"type\":\"FeatureCollection\",\"features\":[".getBytes(StandardCharsets.UTF_8)); int inPart = 0;
            for (JSONObject item : features) {
                interrupted(); JSONObject properties = item.getJSONObject("properties"); validateObject(LibraryV2Codec.copy(properties.getJSONObject("source")).put("geometry", item.getJSONObject("geometry")), properties.getJSONObject("entry"));
                JSONArray ids = properties.getJSONObject("entry").getJSONArray("photos"); for (int i = 0; i < ids.length(); i++) photoIds.add(ids.getString(i));
                byte[] bytes = item.toString().getBytes(StandardCharsets.UTF_8);
                // The 64 reserved bytes cover the 40-byte collection header plus the comma and
                // closing "]}", so a single object always fits alone in a part.
                if (bytes.length + 64 > PART) throw fail(AppLanguage.tr(R.string.geo_object_exceeds_10_mb));
                // The 3 bytes are a comma plus the closing "]}". A 10,000,000-byte buffer with a
                // 500,000-byte feature gives 10,500,003, which exceeds 10,485,760, so the part is
                // closed first.
                if (feature.size() + bytes.length + 3 > PART) {
                    // Parts are named from the current part count, giving 0, 1, 2 and so on.
                    feature.write(']'); feature.write('}'); parts.put(put(out, "geodata/" + parts.length() + ".geojson", new ByteArrayInputStream(feature.toByteArray()), PART, total, entries));
                    feature.reset(); feature.write("{\"type\":\"FeatureCollection\",\"features\":[".getBytes(StandardCharsets.UTF_8)); inPart = 0;
                }
                // A comma goes before every feature except the first in a part.
                if (inPart++ > 0) feature.write(',');
                feature.write(bytes);
            }
            // The last part is always written, so an empty feature list still yields one empty
            // FeatureCollection and satisfies the reader's non-empty geodata rule.
            feature.write(']'); feature.write('}'); parts.put(put(out, "geodata/" + parts.length() + ".geojson", new ByteArrayInputStream(feature.toByteArray()), PART, total, entries));
            // Each photo entry is given its id after put() adds path, bytes and sha256, which
            // matches the four keys the reader allows.
            for (String id : photoIds) try (InputStream in = photos.open(id)) { media.put(put(out, "media/" + id(id) + ".webp", in, PHOTO, total, entries).put("id", id)); }
            JSONObject manifest = new JSONObject().put("format", "vzagone-map").put("version", 1).put("map", map).put("theme", theme)
                    .put("view", view == null ? JSONObject.NULL : view).put("geodata", parts).put("media", media);
            // The manifest comes last because it records the sizes and hashes of the bytes put()
            // actually wrote.
            put(out, "manifest.json", new ByteArrayInputStream(manifest.toString().getBytes(StandardCharsets.UTF_8)), PART, total, entries);
        } catch (Exception e) { file.delete(); throw e; }
        // This checks the compressed size on disk, which is only known once the stream is closed.
        if (file.length() > LIMIT) { file.delete(); throw fail(AppLanguage.tr(R.string.geo_archive_exceeds_100_mb)); }
    }
    /**
     * Counts entries, streams the input with both a per-entry cap and the shared running total,
     * and hashes exactly the bytes written. It returns the path, size and hash descriptor that
     * goes into the manifest.
     */
    private static JSONObject put(ZipOutputStream out, String name, InputStream in, int max, long[] total, int[] entries) throws Exception {
        if (++entries[0] > FILES) throw fail(AppLanguage.tr(R.string.geo_too_many_files));
        MessageDigest hash = MessageDigest.getInstance("SHA-256"); out.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[32 * 1024]; long size = 0; for (int read; (read = in.read(buffer)) != -1;) {
            interrupted(); size += read; total[0] += read; if (size > max || total[0] > LIMIT) throw fail(AppLanguage.tr(R.string.geo_archive_size_limit_exceeded));
            hash.update(buffer, 0, read); out.write(buffer, 0, read); }
        out.closeEntry(); return new JSONObject().put("path", name).put("bytes", size).put("sha256", hex(hash.digest()));
    }
    /** Copies in bounded chunks so cancellation reaches the archive reader/writer. */
    static long copy(InputStream input, OutputStream output, long maximum) throws Exception {
        // The running total is checked after each read, so a chunk that would pass maximum throws
        // before it is written. It returns the number of bytes copied.
        byte[] buffer = new byte[32 * 1024]; long total = 0; for (int read; (read = input.read(buffer)) != -1;) {
            interrupted(); total += read; if (total > maximum) throw fail(AppLanguage.tr(R.string.geo_file_size_limit_exceeded));
            output.write(buffer, 0, read);
        }
        return total;
    }
    /**
     * The sink discards all bytes, so only the digest is computed, over at most maximum bytes.
     */
    private static String digest(InputStream in, long maximum) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256"); copy(in, new DigestOutputStream(new OutputStream() {
            @Override public void write(byte[] b, int o, int l) {}
            @Override public void write(int b) {}
        }, hash), maximum); return hex(hash.digest());
    }
    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives the 64 characters
     * that checkFile expects.
     */
    private static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
    private static JSONObject json(byte[] data) throws Exception { return (JSONObject) GeoFormats.json(new String(data, StandardCharsets.UTF_8)); }
    /**
     * The same pattern bounds media file names, so a valid id always maps to a valid entry name.
     */
    private static String id(String value) throws Exception { if (!value.matches("[-a-zA-Z0-9_]{8,80}")) throw fail(AppLanguage.tr(R.string.geo_invalid_archive_identifier)); return value; }
    /**
     * The minimum is checked on the trimmed length and the maximum on the raw length. "   " fails
     * with min 1 but passes with min 0.
     */
    private static void text(JSONObject object, String key, int min, int max) throws Exception { if (!(object.opt(key) instanceof String) || object.getString(key).trim().length() < min || object.getString(key).length() > max) throw fail(AppLanguage.tr(R.string.geo_invalid_field) + key); }
    /**
     * The value must be a JSON number, finite, and within min..max with both bounds included.
     */
    private static void number(JSONObject object, String key, double min, double max) throws Exception { if (!(object.opt(key) instanceof Number) || !Double.isFinite(object.getDouble(key)) || object.getDouble(key) < min || object.getDouble(key) > max) throw fail(AppLanguage.tr(R.string.geo_invalid_number) + key); }
    /**
     * A missing key or a JSON null is accepted; any other value must be an object.
     */
    private static void nullableObject(JSONObject object, String key) throws Exception { if (!object.isNull(key) && !(object.opt(key) instanceof JSONObject)) throw fail(AppLanguage.tr(R.string.geo_invalid_object) + key); }
    private static void color(JSONObject object, String key) throws Exception { if (!object.getString(key).matches("#[a-fA-F0-9]{6}")) throw fail(AppLanguage.tr(R.string.geo_invalid_color_2)); }
    private static void exact(JSONObject object, String... names) throws Exception { Set<String> allowed = new HashSet<>(Arrays.asList(names)); for (Iterator<String> keys = object.keys(); keys.hasNext();) if (!allowed.contains(keys.next())) throw fail(AppLanguage.tr(R.string.geo_archive_contains_an_unsupported_field)); }
    /**
     * Reads the interrupt flag without clearing it, so callers further up still see the
     * interruption.
     */
    private static void interrupted() throws InterruptedException { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); }
    private static IOException fail(String message) { return new IOException(message); }
    @Override public void close() throws IOException { zip.close(); }
}
