/*
 * Helpers for device configuration JSON: reading flags and limits, building a save payload, and
 * checking what the device reports afterwards. prepare merges a draft onto the canonical snapshot,
 * and afterSave projects the snapshot the save should produce. unconfirmedFields and
 * savedRevisionMatches compare the request with what was read back, and rebootConfirmed compares
 * boot ids. EDITABLE is used both to choose which requested keys to compare and as the fallback
 * field set for a full payload.
 */
package dev.tracker.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigCompatibility {
    /**
     * Fields that unconfirmedFields compares, and that prepare copies when the receiver declares
     * no "writable_fields".
     */
    private static final String[] EDITABLE = {"device_id", "radio_functions",
            "coordinate_interval_sec", "heartbeat_interval_sec", "radio_repeats", "radio_lbt",
            "hide_coordinates", "motion_mode", "led_indication", "wifi_idle_timeout_min",
            "radio_frequency_hz", "radio_power_dbm", "tx_code", "rx_codes"};

    /** Motion mode is off when the flag is missing. */
    static boolean motionMode(JSONObject config) {
        return config != null && config.optBoolean("motion_mode", false);
    }

    static boolean ledIndication(JSONObject config) {
        // The defaults are opposite: LED indication counts as on when the config is null or has no
        // flag, while motion mode counts as off.
        return config == null || config.optBoolean("led_indication", true);
    }

    /**
     * Lists the requested EDITABLE keys that are missing from canonical or hold a different value
     * there. Requested keys outside EDITABLE are never reported. A null canonical reports every
     * requested editable key, and requested must not be null.
     */
    static List<String> unconfirmedFields(JSONObject requested, JSONObject canonical) {
        List<String> changes = new ArrayList<>();
        for (String key : EDITABLE) {
            if (!requested.has(key)) continue;
            if (canonical == null || !canonical.has(key)
                    || !sameValue(requested.opt(key), canonical.opt(key))) {
                changes.add(key);
            }
        }
        return changes;
    }

    /**
     * Structural comparison: objects are checked by the keys of the first value, arrays element by
     * element, and numbers by their double value.
     */
    private static boolean sameValue(Object requested, Object canonical) {
        // The check only goes one way: extra keys in canonical are ignored, so {"a":1} matches
        // {"a":1,"b":2} but not the other way round.
        if (requested instanceof JSONObject && canonical instanceof JSONObject) {
            JSONObject left = (JSONObject) requested;
            JSONObject right = (JSONObject) canonical;
            for (Iterator<String> keys = left.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!right.has(key) || !sameValue(left.opt(key), right.opt(key))) return false;
            }
            return true;
        }
        if (requested instanceof JSONArray && canonical instanceof JSONArray) {
            JSONArray left = (JSONArray) requested;
            JSONArray right = (JSONArray) canonical;
            if (left.length() != right.length()) return false;
            for (int i = 0; i < left.length(); i++) {
                if (!sameValue(left.opt(i), right.opt(i))) return false;
            }
            return true;
        }
        // An Integer 5 and a Double 5.0 count as equal here.
        if (requested instanceof Number && canonical instanceof Number) {
            return Double.compare(((Number) requested).doubleValue(),
                    ((Number) canonical).doubleValue()) == 0;
        }
        // A null requested value never matches. Values of mixed types, such as "5" against 5,
        // never match.
        return requested != null && requested.equals(canonical);
    }

    /**
     * Checks that the read-back configuration carries the saved device id, the previous schema
     * version and the expected next revision.
     */
    static boolean savedRevisionMatches(JSONObject previous, JSONObject request,
                                        JSONObject acceptance, JSONObject read) {
        // Uses the revision from acceptance when one is given, otherwise the previous revision
        // plus one. For example, previous 7 with no acceptance expects 8, and read must then
        // report exactly 8.
        long expectedRevision = acceptance == null
                ? previous.optLong("config_revision") + 1
                : acceptance.optLong("config_revision",
                        previous.optLong("config_revision") + 1);
        // Also requires a non-empty device id that matches the read-back one, and an unchanged
        // schema version. An acceptance revision that is not above the previous one fails the
        // check.
        return read != null
                && !request.optString("device_id").isEmpty()
                && request.optString("device_id").equals(read.optString("device_id"))
                && read.has("schema_version")
                && previous.optInt("schema_version") == read.optInt("schema_version")
                && expectedRevision > previous.optLong("config_revision")
                && read.has("config_revision")
                && expectedRevision == read.optLong("config_revision");
    }

    /**
     * A reboot is confirmed when the boot id read afterwards differs from the one seen before.
     */
    static boolean rebootConfirmed(JSONObject before, JSONObject after,
                                   boolean legacyReadAvailable) {
        // A null snapshot or a missing boot_id becomes an empty string.
        String previous = before == null ? "" : before.optString("boot_id");
        String current = after == null ? "" : after.optString("boot_id");
        // When a previous id exists, the reboot is confirmed only if the new id is non-empty and
        // different.
        if (!previous.isEmpty()) return !current.isEmpty() && !previous.equals(current);
        // Without a previous boot id, fall back to the caller's flag.
        return legacyReadAvailable;
    }

    /**
     * Reads config.limits[group][key]. It returns the fallback when any level is missing or the
     * value is not a number.
     */
    static int limit(JSONObject config, String group, String key, int fallback) {
        JSONObject limits = config == null ? null : config.optJSONObject("limits");
        JSONObject groupLimits = limits == null ? null : limits.optJSONObject(group);
        return groupLimits == null ? fallback : groupLimits.optInt(key, fallback);
    }

    /**
     * canonical must carry both schema_version and config_revision, otherwise a JSONException is
     * thrown before anything is built.
     */
    static JSONObject prepare(JSONObject canonical, JSONObject draft) throws JSONException {
        if (canonical == null || !canonical.has("schema_version")
                || !canonical.has("config_revision")) {
            throw new JSONException("Receiver did not provide configuration schema/revision");
        }
        JSONObject payload = new JSONObject();
        payload.put("schema_version", canonical.get("schema_version"));
        payload.put("config_revision", canonical.get("config_revision"));

        // Without patch support the payload starts from the current writable fields.
        if (!canonical.optBoolean("config_patch_supported", false)) {
            // Copies only the declared fields that canonical actually holds. Without a declared
            // list, it copies EDITABLE plus device_type and hop_limit.
            JSONArray declared = canonical.optJSONArray("writable_fields");
            if (declared != null) {
                for (int i = 0; i < declared.length(); i++) {
                    String key = declared.getString(i);
                    if (canonical.has(key)) payload.put(key, canonical.get(key));
                }
            } else {
                for (String key : EDITABLE) {
                    if (canonical.has(key)) payload.put(key, canonical.get(key));
                }
                if (canonical.has("device_type")) payload.put("device_type", canonical.get("device_type"));
                if (canonical.has("hop_limit")) payload.put("hop_limit", canonical.get("hop_limit"));
            }
        }
        // Draft values override the copied fields. "radio_functions" is merged key by key instead:
        // current {"a":true,"b":false} with draft {"b":true} gives {"a":true,"b":true}. The draft
        // value for it must be a JSON object, or getJSONObject throws.
        for (Iterator<String> keys = draft.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if ("radio_functions".equals(key)) {
                JSONObject current = canonical.optJSONObject(key);
                JSONObject merged = current == null ? new JSONObject()
                        : new JSONObject(current.toString());
                JSONObject requested = draft.getJSONObject(key);
                for (Iterator<String> bits = requested.keys(); bits.hasNext(); ) {
                    String bit = bits.next();
                    merged.put(bit, requested.get(bit));
                }
                payload.put(key, merged);
            } else {
                payload.put(key, draft.get(key));
            }
        }
        // Schema and revision always come from the snapshot being changed.
        payload.put("schema_version", canonical.get("schema_version"));
        // Written again after the draft loop, because a draft containing these keys would
        // otherwise have overwritten them.
        payload.put("config_revision", canonical.get("config_revision"));
        return payload;
    }

    /**
     * Applies the saved config fields and revision from the save response onto a copy of the
     * previous snapshot.
     */
    static JSONObject afterSave(JSONObject before, JSONObject save) throws JSONException {
        // Copied through toString, so the projection never changes before.
        JSONObject projected = new JSONObject(before.toString());
        JSONObject expectedObservation = save.optJSONObject("config");
        if (expectedObservation != null) {
            for (Iterator<String> keys = expectedObservation.keys(); keys.hasNext(); ) {
                String field = keys.next();
                projected.put(field, expectedObservation.get(field));
            }
        }
        // Falls back to the revision already in before, or to 0 if neither object has one.
        projected.put("config_revision", save.optLong("config_revision",
                projected.optLong("config_revision")));
        return projected;
    }
}
