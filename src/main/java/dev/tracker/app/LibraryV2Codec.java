/*
 * Converts between the flat object JSON used for display and the v2 library's separate source and
 * entry records, and builds pieces of v2 edit operations. source and entry split an object into
 * the SOURCE_FIELDS and ENTRY_FIELDS shapes, and object rebuilds a displayable object from an
 * entry and its source. changes diffs records field by field through canonical, so key order and
 * missing-versus-null do not count as edits. The class also supplies default styles and themes,
 * random and deterministic ids, and parsing of typed decimals.
 */
package dev.tracker.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryV2Codec {
    /**
     * Keys of a source record, matching what source builds below.
     */
    static final String[] SOURCE_FIELDS = {"canonicalName", "originLabel", "geometry", "primitive", "times"};
    /**
     * Keys of an entry record, matching what entry builds below.
     */
    static final String[] ENTRY_FIELDS = {"titleOverride", "comment", "manualStyle", "marker", "photos", "value", "indicatorId"};

    /**
     * Deep copy by serializing and reparsing, so edits to the result leave the input untouched.
     */
    static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }
    static String id() { return UUID.randomUUID().toString(); }

    // Deterministic id derived from the legacy identifiers, so repeated migrations yield the same id.
    static String migrationId(String libraryId, String groupId, String localId) throws Exception {
        // Hashing a JSON array text keeps the parts apart, so ids ("a", "bc") and ("ab", "c") hash
        // differently; the result is "legacy-" followed by 64 lowercase hex digits.
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(new JSONArray().put("library-v2").put(libraryId).put(groupId).put(localId).toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("legacy-");
        // Masking with 255 turns a signed byte into 0..255, so byte -1 prints as "ff".
        for (byte b : bytes) id.append(String.format(Locale.ROOT, "%02x", b & 255));
        return id.toString();
    }

    // Serializes JSON with sorted object keys so equal values compare equal as strings.
    static String canonical(Object value) throws Exception {
        // Java null and JSONObject.NULL both print as null, so a missing field and an explicit
        // null compare equal.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext();) names.add(iterator.next());
            // Sorting makes {"b":1,"a":2} and {"a":2,"b":1} both produce {"a":2,"b":1}; array
            // order is kept as is.
            Collections.sort(names);
            StringBuilder result = new StringBuilder("{");
            for (String name : names) { if (result.length() > 1) result.append(','); result.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))); }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) { if (i > 0) result.append(','); result.append(canonical(array.get(i))); }
            return result.append(']').toString();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // NaN or infinity throws instead of producing text that is not valid JSON.
            if (!Double.isFinite(number.doubleValue())) throw new Exception(AppLanguage.tr(R.string.geo_invalid_number_2));
            return JSONObject.numberToString(number);
        }
        if (value instanceof Boolean) return value.toString();
        // Strings and any other value type are written as quoted strings.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Can throw for a non-finite number on either side; two nulls compare equal.
     */
    static boolean equal(Object left, Object right) throws Exception { return canonical(left).equals(canonical(right)); }

    static JSONObject style(JSONObject style) throws Exception {
        // Only missing keys get defaults, so explicit values, including explicit nulls, survive;
        // the copy keeps the caller's style unchanged.
        JSONObject result = style == null ? new JSONObject() : copy(style);
        if (!result.has("color")) result.put("color", "#c92825");
        if (!result.has("fillOpacity")) result.put("fillOpacity", .2);
        if (!result.has("strokeColor")) result.put("strokeColor", JSONObject.NULL);
        if (!result.has("strokeOpacity")) result.put("strokeOpacity", 1);
        if (!result.has("strokeWidth")) result.put("strokeWidth", 2);
        return result;
    }

    /**
     * Manual colors with name labels and three colors split at 10 and 30, a shape that passes
     * LibraryThemes.validate.
     */
    static JSONObject emptyTheme() throws Exception { return new JSONObject().put("mode", "manual").put("indicator", JSONObject.NULL).put("labelMode", "name").put("palette", new JSONObject().put("breaks", new JSONArray().put(10).put(30)).put("colors", new JSONArray().put("#fee08b").put("#f46d43").put("#a50026"))); }

    static JSONObject source(JSONObject object) throws Exception {
        // An archived source's canonicalName takes precedence over the object's current name;
        // without either a fixed fallback name is used.
        JSONObject archive = object.optJSONObject("_archiveSource");
        // Geometry is required and throws when missing, while absent primitive and times become
        // explicit nulls so every SOURCE_FIELDS key exists.
        return new JSONObject().put("canonicalName", archive == null ? object.optString("name", "Объект") : archive.getString("canonicalName")).put("originLabel", object.optString("source", "")).put("geometry", object.getJSONObject("geometry")).put("primitive", object.opt("primitive") == null ? JSONObject.NULL : object.get("primitive")).put("times", object.opt("times") == null ? JSONObject.NULL : object.get("times"));
    }

    static JSONObject entry(JSONObject object, JSONObject knownEntry) throws Exception {
        // A given knownEntry serves as the archive and the object is used unchanged; otherwise an
        // "_archiveEntry" on the object is used, and a copy gets _displayName set to the archive's
        // title override or, when that is null, the archived source's canonical name.
        JSONObject entryArchive = knownEntry == null ? object.optJSONObject("_archiveEntry") : knownEntry, entryObject = object;
        if (knownEntry == null && entryArchive != null) entryObject = copy(object).put("_displayName", entryArchive.isNull("titleOverride") ? object.getJSONObject("_archiveSource").getString("canonicalName") : entryArchive.getString("titleOverride"));
        // _manualColor wins; otherwise a manualStyle keeps its own color, and without one the
        // object's "color" is used, so {color:"#00ff00"} with no manualStyle gives a style color
        // of #00ff00.
        JSONObject style = style(entryObject.optJSONObject("manualStyle")); String legacy = entryObject.has("manualStyle") ? style.optString("color") : entryObject.optString("color", style.optString("color")); style.put("color", entryObject.has("_manualColor") ? entryObject.getString("_manualColor") : legacy);
        // The archived override is kept unless the current name differs from the display name,
        // meaning the object was renamed; the new name then becomes the override, and with no
        // archive the title stays null.
        Object title = entryArchive == null ? JSONObject.NULL : entryArchive.opt("titleOverride"); if (entryArchive != null && !entryObject.optString("name").equals(entryObject.optString("_displayName", entryObject.optString("name")))) title = entryObject.optString("name");
        // A missing marker defaults to icon "map-pin", photos to an empty array, and value and
        // indicatorId to null; the description is stored as comment.
        return new JSONObject().put("titleOverride", title == null ? JSONObject.NULL : title).put("comment", entryObject.optString("description", "")).put("manualStyle", style).put("marker", entryObject.optJSONObject("marker") == null ? new JSONObject().put("type", "icon").put("id", "map-pin") : entryObject.getJSONObject("marker")).put("photos", entryObject.optJSONArray("photos") == null ? new JSONArray() : entryObject.getJSONArray("photos")).put("value", entryObject.opt("value") == null ? JSONObject.NULL : entryObject.get("value")).put("indicatorId", entryObject.opt("indicatorId") == null ? JSONObject.NULL : entryObject.get("indicatorId"));
    }

    /**
     * Every listed field appears in the result, as null when the object lacks it.
     */
    static JSONObject fields(JSONObject object, String[] fields) throws Exception { JSONObject result = new JSONObject(); for (String field : fields) result.put(field, object.has(field) ? object.get(field) : JSONObject.NULL); return result; }

    /**
     * Only fields present in current are compared; base {comment:"a"} against current
     * {comment:"b", photos:[]} reports both, since absent base photos is "null" versus "[]".
     */
    static JSONObject changes(JSONObject base, JSONObject current, String[] fields) throws Exception { JSONObject changes = new JSONObject(); for (String field : fields) if (current.has(field) && !equal(base.opt(field), current.get(field))) changes.put(field, current.get(field)); return changes; }

    /**
     * Each call yields a fresh random operationId.
     */
    static JSONObject operation(String clientId, String mapId, String type) throws Exception { return new JSONObject().put("schemaVersion", 2).put("operationId", id()).put("clientId", clientId).put("mapId", mapId).put("type", type); }

    static JSONObject object(JSONObject entry, JSONObject source, String owner, boolean visible) throws Exception {
        // A null titleOverride falls back to the source's canonical name.
        String name = entry.isNull("titleOverride") ? source.getString("canonicalName") : entry.getString("titleOverride");
        JSONObject geometry = source.getJSONObject("geometry"), style = style(entry.optJSONObject("manualStyle"));
        String type = geometry.getString("type");
        JSONArray photos = entry.optJSONArray("photos") == null ? new JSONArray() : entry.optJSONArray("photos");
        // Kind is "polygon" for any geometry type containing Polygon, "photo" for a Point with
        // photos, "point" for a bare Point, and "track" otherwise; revisions default to 1,
        // updatedAt falls back to createdAt, and _library keeps the ids and revisions of both
        // records.
        return new JSONObject().put("id", entry.getString("id")).put("groupId", entry.getString("mapId")).put("name", name).put("_displayName", name).put("revision", entry.optInt("revision", 1)).put("deleted", entry.optBoolean("deleted")).put("description", entry.optString("comment")).put("kind", type.contains("Polygon") ? "polygon" : type.equals("Point") ? photos.length() > 0 ? "photo" : "point" : "track").put("geometry", geometry).put("photos", photos).put("color", style.getString("color")).put("manualStyle", style(entry.optJSONObject("manualStyle"))).put("renderStyle", style).put("marker", entry.optJSONObject("marker")).put("primitive", source.opt("primitive")).put("times", source.opt("times")).put("source", source.optString("originLabel")).put("updatedAt", entry.optString("updatedAt", entry.optString("createdAt"))).put("value", entry.opt("value")).put("indicatorId", entry.opt("indicatorId")).put("_visible", visible).put("_owner", owner).put("_library", new JSONObject().put("mapId", entry.getString("mapId")).put("sourceId", source.getString("id")).put("sourceRevision", source.optInt("revision", 1)).put("entryRevision", entry.optInt("revision", 1)).put("sharedSource", source.optBoolean("sharedSource")).put("sourceEditable", source.optBoolean("editable", true))).put("label", name);
    }

    /**
     * Blank text gives null; "1,5", ".5" and "3." parse as 1.5, 0.5 and 3, and "1e400" passes the
     * pattern but overflows to infinity, which throws the range error.
     */
    static Double decimal(String value) throws Exception { String text = value.trim(); if (text.isEmpty()) return null; if (!text.matches("[+-]?(?:[0-9]+(?:[.,][0-9]*)?|[.,][0-9]+)(?:[eE][+-]?[0-9]+)?")) throw new Exception(AppLanguage.tr(R.string.geo_enter_a_number_a_decimal_comma_is_accepted)); double result = Double.parseDouble(text.replace(',', '.')); if (!Double.isFinite(result)) throw new Exception(AppLanguage.tr(R.string.geo_number_outside_allowed_range)); return result; }
}
