/*
 * Works out which fields of a v2 edit operation must be resolved as units and builds a retry that
 * carries only the fields the user selected. groups splits an operation's set and unset fields
 * into groups, keeping each type's linked fields together; resolve uses those groups to rebuild
 * the changes on top of the current row's revision. current loads that row from the store
 * according to the operation type's prefix, and label gives a localized display name per field.
 */
package dev.tracker.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryV2Conflicts {
    static List<List<String>> groups(JSONObject operation) throws Exception {
        // A view.set operation is always one center-and-zoom group, whatever its changes hold.
        if ("view.set".equals(operation.optString("type"))) return Collections.singletonList(Arrays.asList("center", "zoom"));
        JSONObject changes = operation.optJSONObject("changes");
        if (changes == null) return Collections.emptyList();
        // Insertion order keeps set keys before unset names and drops a field listed in both.
        Set<String> fields = new LinkedHashSet<>();
        JSONObject set = changes.optJSONObject("set");
        if (set != null) for (Iterator<String> iterator = set.keys(); iterator.hasNext();) fields.add(iterator.next());
        JSONArray unset = changes.optJSONArray("unset");
        if (unset != null) for (int i = 0; i < unset.length(); i++) fields.add(unset.getString(i));
        // Fields that must be resolved together for this operation type.
        List<String> linked = "source.patch".equals(operation.optString("type")) ? Arrays.asList("geometry", "primitive", "times")
                : "theme.patch".equals(operation.optString("type")) ? Arrays.asList("mode", "indicator", "palette")
                : "entry.patch".equals(operation.optString("type")) ? Arrays.asList("value", "indicatorId") : Collections.emptyList();
        List<List<String>> result = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // The first linked field seen pulls in the whole linked list, even untouched fields; an
        // entry.patch changing comment and value yields [comment] and [value, indicatorId].
        for (String field : fields) if (!used.contains(field)) {
            List<String> declared = linked.contains(field) ? linked : Collections.singletonList(field);
            result.add(declared);
            used.addAll(declared);
        }
        return result;
    }

    static JSONObject resolve(JSONObject operation, JSONObject current, Set<String> selected) throws Exception {
        // A missing or deleted current row throws instead of producing a retry.
        if (current == null || current.optBoolean("deleted")) throw new Exception(AppLanguage.tr(R.string.geo_object_deleted_or_unavailable_save_an_independent_copy));
        if (selected.isEmpty()) return null;
        // The retry gets a new operationId and is rebased onto the current revision; getLong
        // throws if current has no revision.
        JSONObject retry = LibraryV2Codec.copy(operation).put("operationId", LibraryV2Codec.id()).put("baseRevision", current.getLong("revision"));
        if ("view.set".equals(operation.optString("type"))) return retry;
        JSONObject changes = operation.optJSONObject("changes");
        if (changes == null) throw new Exception(AppLanguage.tr(R.string.geo_this_operation_cant_be_retried_as_a_field_edit));
        JSONObject set = new JSONObject();
        JSONObject sourceSet = changes.optJSONObject("set");
        JSONArray unset = new JSONArray(), sourceUnset = changes.optJSONArray("unset");
        for (List<String> group : groups(operation)) {
            // A group is kept whole when any of its fields is selected, so selecting only
            // indicatorId also brings back value.
            if (Collections.disjoint(group, selected)) continue;
            for (String field : group) {
                // Only fields the original set or unset carried are copied; linked fields it never
                // touched are skipped.
                if (sourceSet != null && sourceSet.has(field)) set.put(field, sourceSet.get(field));
                if (sourceUnset != null) for (int i = 0; i < sourceUnset.length(); i++) if (field.equals(sourceUnset.getString(i))) unset.put(field);
            }
        }
        // Null when the selected groups carried no actual changes.
        if (set.length() == 0 && unset.length() == 0) return null;
        return retry.put("changes", new JSONObject().put("set", set).put("unset", unset));
    }

    /**
     * The map id doubles as the row key for map, theme and view rows; types with other prefixes
     * give null.
     */
    static JSONObject current(LibraryV2Store store, JSONObject operation) throws Exception {
        String type = operation.getString("type"), groupId = operation.getString("mapId");
        if (type.startsWith("source.")) return store.row("source", operation.optString("sourceId"), groupId);
        if (type.startsWith("entry.")) return store.row("entry", operation.optString("entryId"), groupId);
        if (type.startsWith("map.")) return store.row("map", groupId, groupId);
        if (type.startsWith("theme.")) return store.row("theme", groupId, groupId);
        if (type.startsWith("view.")) return store.row("view", groupId, groupId);
        return null;
    }

    /**
     * Several fields share one label, such as canonicalName, titleOverride and name; the first
     * field of each linked group gets the group's label, and unknown fields show their raw name.
     */
    static String label(String field) {
        switch (field) {
            case "canonicalName": case "titleOverride": case "name": return AppLanguage.tr(R.string.geo_name);
            case "comment": case "description": return AppLanguage.tr(R.string.geo_description);
            case "manualStyle": return AppLanguage.tr(R.string.geo_color_and_style);
            case "geometry": return AppLanguage.tr(R.string.geo_geometry_shape_and_timestamps);
            case "photos": return AppLanguage.tr(R.string.geo_photos_2);
            case "marker": return AppLanguage.tr(R.string.geo_marker);
            case "value": return AppLanguage.tr(R.string.geo_value_and_indicator);
            case "mode": return AppLanguage.tr(R.string.geo_mode_and_palette);
            case "labelMode": return AppLanguage.tr(R.string.geo_labels);
            case "center": return AppLanguage.tr(R.string.geo_center_and_zoom);
            default: return field;
        }
    }
}
