/*
 * Loads, checks and prepares map theme and object JSON for the geo library. read takes a theme
 * from the first place that has one: the v2 library when it reports ready, then a per-map
 * preference string, then an archived theme on a matching group, and finally the codec's default
 * theme. validate throws a localized exception at the first rule a theme breaks. decorate fills an
 * object's style, color and label fields from its manual style.
 */
package dev.tracker.app;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryThemes {
    static JSONObject read(Context context, GeoLibrary library, String mapId, String themeId) throws Exception {
        // When the v2 library is ready its theme is returned as is, and the preference and
        // archived group themes are not consulted.
        if (library.v2(mapId).ready()) return library.v2(mapId).theme(themeId);
        // The preference key joins map and theme ids with a colon, so map "m1" and theme "t1" read
        // key "m1:t1"; a missing key gives the empty default and the next fallback runs.
        String raw = context.getSharedPreferences("library-themes", Context.MODE_PRIVATE).getString(mapId + ":" + themeId, "");
        if (!raw.isEmpty()) return new JSONObject(raw);
        // Only a group whose "id" equals themeId and that carries an "_archiveTheme" object
        // counts, and the first such group wins.
        for (JSONObject theme : library.allGroups(mapId)) if (themeId.equals(theme.optString("id")) && theme.optJSONObject("_archiveTheme") != null) return theme.getJSONObject("_archiveTheme");
        return LibraryV2Codec.emptyTheme();
    }

    static void validate(JSONObject theme) throws Exception {
        if (!Arrays.asList("manual", "value").contains(theme.optString("mode"))) throw new Exception(AppLanguage.tr(R.string.geo_unknown_color_mode));
        if (!Arrays.asList("name", "value", "both", "none").contains(theme.optString("labelMode"))) throw new Exception(AppLanguage.tr(R.string.geo_unknown_label_mode));
        JSONObject indicator = theme.optJSONObject("indicator");
        // The indicator is optional, but when present its id must be 8 to 80 letters, digits,
        // dashes or underscores, its name non-blank and at most 160 characters, and its unit at
        // most 32.
        if (indicator != null && (!indicator.optString("id").matches("[-a-zA-Z0-9_]{8,80}") || indicator.optString("name").trim().isEmpty() || indicator.optString("name").length() > 160 || indicator.optString("unit").length() > 32)) throw new Exception(AppLanguage.tr(R.string.geo_check_the_indicator_name_and_unit));
        if ("value".equals(theme.optString("mode")) && (theme.optJSONObject("indicator") == null || theme.getJSONObject("indicator").optString("name").trim().isEmpty())) throw new Exception(AppLanguage.tr(R.string.geo_enter_an_indicator_name));
        JSONObject palette = theme.getJSONObject("palette");
        JSONArray colors = palette.getJSONArray("colors"), breaks = palette.getJSONArray("breaks");
        // A missing palette, colors or breaks array throws from the getters before this check; 3
        // colors need exactly 2 breaks, as in the default theme's 10 and 30.
        if (colors.length() < 1 || colors.length() > 32 || breaks.length() != colors.length() - 1) throw new Exception(AppLanguage.tr(R.string.geo_palette_1_32_colors_and_one_fewer_boundary));
        for (int i = 0; i < colors.length(); i++) if (!colors.getString(i).matches("#[a-fA-F0-9]{6}")) throw new Exception(AppLanguage.tr(R.string.geo_invalid_palette_color));
        // Breaks [10, 30] pass, while [10, 10] fails at i = 1 because each break must exceed the
        // one before.
        for (int i = 0; i < breaks.length(); i++) if (!Double.isFinite(breaks.getDouble(i)) || i > 0 && breaks.getDouble(i) <= breaks.getDouble(i - 1)) throw new Exception(AppLanguage.tr(R.string.geo_boundaries_must_be_strictly_increasing));
        for (String name : new String[]{"noDataColor", "strokeColor"}) if (palette.has(name) && !palette.isNull(name) && !palette.getString(name).matches("#[a-fA-F0-9]{6}")) throw new Exception(AppLanguage.tr(R.string.geo_invalid_palette_color));
        // Opacities must lie in 0..1 and stroke width in 0..32; absent or null fields are skipped,
        // and the message ends with the offending field name.
        for (String name : new String[]{"fillOpacity", "strokeOpacity", "strokeWidth"}) if (palette.has(name) && !palette.isNull(name)) { double value = palette.getDouble(name), maximum = "strokeWidth".equals(name) ? 32 : 1; if (!Double.isFinite(value) || value < 0 || value > maximum) throw new Exception(AppLanguage.tr(R.string.geo_invalid_style_value) + name); }
    }

    static JSONObject decorate(JSONObject object) throws Exception {
        JSONObject style = LibraryV2Codec.style(object.optJSONObject("manualStyle"));
        // Without a manualStyle key the object's own color, or red #c92825, replaces the style's
        // color; with one, the style's color is kept.
        if (!object.has("manualStyle")) style.put("color", object.optString("color", "#c92825"));
        // Mutates and returns the same object, with manualStyle and renderStyle holding the same
        // style instance.
        return object.put("manualStyle", style).put("renderStyle", style).put("color", style.getString("color")).put("label", object.optString("name"));
    }
}
