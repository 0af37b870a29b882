/*
 * Provides marker icons for the map and a dialog for picking one. icon turns a marker id into a
 * drawable resource by name and tints it. show reads a marker manifest from assets, builds a
 * search field, a group spinner and a five-column grid, and rebuilds the grid through one render
 * routine whenever the group or the search text changes. Tapping a cell records it in the
 * account's recent list, passes a plain marker object to the callback and closes the dialog.
 * Long-pressing toggles it in favorites, and both lists live in per-account SharedPreferences.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryMarkerPicker {
    interface Chosen { void accept(JSONObject marker) throws Exception; }
    /**
     * Internal group keys, matched by position to the translated spinner labels in show and
     * compared with the group field of manifest icons. The second and third select the saved
     * recent and favorite lists, and the last adds the emoji set.
     */
    private static final String[] GROUP_KEYS = {
            "Все", "Недавние", "Избранное", "Основные", "Стоянки", "Природа", "Маршрут", "Смайлы"
    };
    static Drawable icon(Context context, JSONObject marker, int color) {
        // A null marker or one without an id falls back to map-pin. Hyphens become underscores, so
        // "map-pin" looks up ic_library_map_pin_24.
        String id = marker != null ? marker.optString("id", "map-pin") : "map-pin";
        int resource = context.getResources().getIdentifier("ic_library_" + id.replace('-', '_') + "_24", "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which falls back to the map pin drawable.
        // mutate keeps the tint from reaching other users of the same drawable.
        Drawable drawable = context.getDrawable(resource != 0 ? resource : R.drawable.ic_library_map_pin_24).mutate();
        drawable.setTint(color);
        return drawable;
    }
    static void show(Activity activity, JSONObject area, int color, Chosen chosen) {
        try {
            // The manifest must hold an icons array and an emojis array, both read later by
            // render.
            JSONObject manifest = new JSONObject(new String(CloudClient.read(activity.getAssets().open("library-markers.json"), 65_536), "UTF-8"));
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(UiKit.dp(activity, 16), 0, UiKit.dp(activity, 16), UiKit.dp(activity, 16));
            EditText search = new EditText(activity); search.setHint(AppLanguage.tr(R.string.geo_find_icon)); search.setSingleLine(); root.addView(search);
            Spinner group = new Spinner(activity); String[] groups = {
                AppLanguage.tr(R.string.geo_all), AppLanguage.tr(R.string.geo_recent), AppLanguage.tr(R.string.geo_favorites),
                AppLanguage.tr(R.string.geo_basic), AppLanguage.tr(R.string.geo_camps), AppLanguage.tr(R.string.geo_nature),
                AppLanguage.tr(R.string.geo_route), AppLanguage.tr(R.string.geo_emoji)
            };
            group.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, groups)); root.addView(group);
            // The grid scrolls inside a fixed area 290 dp tall below the controls.
            ScrollView scroller = new ScrollView(activity); GridLayout grid = new GridLayout(activity); grid.setColumnCount(5); scroller.addView(grid); root.addView(scroller, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 290)));
            // Recent and favorite lists are stored per account, keyed by the current user.
            SharedPreferences preferences = activity.getSharedPreferences("library-markers:" + new CloudAccount(activity).user(), Context.MODE_PRIVATE);
            // A one-element array lets the click handlers reach the dialog, which is only created
            // after render is defined.
            AlertDialog[] holder = new AlertDialog[1];
            Runnable render = () -> {
                try {
                    // The spinner position indexes GROUP_KEYS, so both arrays must keep the same
                    // order and length.
                    grid.removeAllViews(); String selected = GROUP_KEYS[group.getSelectedItemPosition()]; String query = search.getText().toString().toLowerCase(AppLanguage.locale());
                    List<JSONObject> entries = new ArrayList<>();
                    if ("Недавние".equals(selected) || "Избранное".equals(selected)) {
                        // Saved lists are shown as stored and ignore the search text.
                        JSONArray saved = new JSONArray(preferences.getString("Недавние".equals(selected) ? "recent" : "favorites", "[]"));
                        for (int index = 0; index < saved.length(); index++) entries.add(saved.getJSONObject(index));
                    } else {
                        JSONArray icons = manifest.getJSONArray("icons");
                        for (int index = 0; index < icons.length(); index++) {
                            JSONObject item = icons.getJSONObject(index);
                            // An icon is listed when the first key is selected or its group
                            // matches, and its localized name contains the query; an empty query
                            // matches every name.
                            if (("Все".equals(selected) || selected.equals(item.getString("group"))) && iconName(item).toLowerCase(AppLanguage.locale()).contains(query))
                                entries.add(new JSONObject().put("type", "icon").put("id", item.getString("id")).put("_name", iconName(item)));
                        }
                        // Emojis have no names to search, so they are listed only while the search
                        // is empty, under the first or last group.
                        if (("Все".equals(selected) || "Смайлы".equals(selected)) && query.isEmpty()) {
                            JSONArray emoji = manifest.getJSONArray("emojis");
                            for (int index = 0; index < emoji.length(); index++) entries.add(new JSONObject().put("type", "emoji").put("value", emoji.getString(index)));
                        }
                    }
                    for (JSONObject entry : entries) {
                        // The marker handed out is a copy without the display-only _name field, so
                        // stored and returned markers hold only type and id or value.
                        JSONObject marker = new JSONObject(entry.toString()); marker.remove("_name");
                        // The accessible label is the icon name, the emoji itself, or the id for
                        // saved icon entries that carry no name.
                        String label = entry.optString("_name", entry.optString("value", entry.optString("id")));
                        View view = "emoji".equals(entry.optString("type")) ? new TextView(activity) : new ImageButton(activity);
                        if (view instanceof TextView) { ((TextView) view).setText(entry.optString("value")); ((TextView) view).setTextSize(25); ((TextView) view).setGravity(Gravity.CENTER); }
                        else ((ImageButton) view).setImageDrawable(icon(activity, entry, color));
                        view.setContentDescription(label); view.setBackground(UiKit.background(UiKit.PAPER, 6, activity));
                        GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = UiKit.dp(activity, 48); params.height = UiKit.dp(activity, 48); params.setMargins(2, 2, 2, 2);
                        grid.addView(view, params);
                        view.setOnClickListener(click -> {
                            // recent is updated before the callback. If the callback throws, the
                            // dialog stays open and the message is toasted, but the recent list
                            // has already changed.
                            try { remember(preferences, "recent", marker, false); chosen.accept(marker); holder[0].dismiss(); }
                            catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); }
                        });
                        view.setOnLongClickListener(click -> {
                            try { remember(preferences, "favorites", marker, true); Toast.makeText(activity, AppLanguage.tr(R.string.geo_favorites_updated), Toast.LENGTH_SHORT).show(); }
                            catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); }
                            // Returning true consumes the long press so it does not also fire the
                            // click.
                            return true;
                        });
                    }
                } catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); }
            };
            group.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { render.run(); }
                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render.run(); }
                @Override public void afterTextChanged(Editable value) {}
            });
            holder[0] = new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_point_marker)).setView(root).setNegativeButton(AppLanguage.tr(R.string.ui_close), null).create();
            // render runs once after show to fill the grid; the spinner's first selection can run
            // it again.
            holder[0].show(); render.run();
        } catch (Exception error) { Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    private static String iconName(JSONObject icon) throws org.json.JSONException {
        // An English locale reads nameEn; any other language reads name.
        return icon.getString("en".equals(AppLanguage.locale().getLanguage()) ? "nameEn" : "name");
    }
    // Recents move the marker to the front; favorites toggle it in or out.
    private static void remember(SharedPreferences preferences, String key, JSONObject marker, boolean favorites) throws Exception {
        JSONArray source = new JSONArray(preferences.getString(key, "[]")); JSONArray next = new JSONArray(); boolean repeated = false;
        // repeated is true when any stored entry equals the marker by LibraryV2Codec.equal.
        for (int index = 0; index < source.length(); index++) repeated |= LibraryV2Codec.equal(marker, source.getJSONObject(index));
        // For recents the marker always goes first; for favorites it is added only when absent, so
        // a second long press removes it.
        if (!favorites || !repeated) next.put(marker);
        // Copies the old entries except the marker itself, stopping at 12 recents or 64 favorites.
        // Example: recents [A,B,C] with B chosen become [B,A,C]; favorites [A,B] with B
        // long-pressed become [A].
        for (int index = 0; index < source.length() && next.length() < (favorites ? 64 : 12); index++) if (!LibraryV2Codec.equal(marker, source.getJSONObject(index))) next.put(source.get(index));
        preferences.edit().putString(key, next.toString()).apply();
    }
}
