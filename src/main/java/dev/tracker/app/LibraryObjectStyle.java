/*
 * Builds an editor for one map feature's manual style inside a parent layout: an actions row with
 * buttons to save and reuse a style template, and a details panel with an outline color switch, a
 * color button and sliders. Every control reads and writes the same JSON object `s`, which is
 * stored as the feature's `manualStyle`, so edits reach the feature directly. After each edit,
 * `changed` is run. The template is kept in the `cloud` preferences under a key that includes the
 * account user, so each account keeps its own template.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONObject;

final class LibraryObjectStyle {
    static void add(Activity a, LinearLayout parent, JSONObject feature, Runnable changed) throws Exception {
        // The style is passed through `LibraryV2Codec.style` first. If the feature had no
        // `manualStyle`, its fill color is seeded from the feature's `color`, defaulting to
        // `#c92825`. Putting `s` back on the feature is what lets later in-place edits take
        // effect.
        JSONObject s = LibraryV2Codec.style(feature.optJSONObject("manualStyle"));
        if (!feature.has("manualStyle")) s.put("color", feature.optString("color", "#c92825"));
        feature.put("manualStyle", s);
        LinearLayout actions = new LinearLayout(a), details = new LinearLayout(a);
        details.setOrientation(LinearLayout.VERTICAL); parent.addView(actions); parent.addView(details);
        // Rebuilds the details panel from the current `s`. It is rerun after a template is
        // applied, because each control reads `s` only when it is created.
        Runnable render = () -> {
            details.removeAllViews();
            LinearLayout color = new LinearLayout(a); color.setGravity(Gravity.CENTER_VERTICAL);
            color.addView(UiKit.text(a, tr(R.string.geo_outline_color), 13, UiKit.MUTED, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // A null `strokeColor` means the outline follows the fill color, so the switch starts
            // checked in that case.
            Switch same = new Switch(a); same.setText(tr(R.string.geo_match_fill)); same.setChecked(s.isNull("strokeColor")); color.addView(same);
            Button button = new Button(a); button.setText(""); button.setContentDescription(tr(R.string.geo_choose_outline_color));
            color.addView(button, new LinearLayout.LayoutParams(UiKit.dp(a, 44), UiKit.dp(a, 44)));
            // While the outline matches the fill, the swatch is disabled, dimmed to 0.4 alpha and
            // shows the fill color instead.
            Runnable paint = () -> {
                button.setEnabled(!s.isNull("strokeColor")); button.setAlpha(button.isEnabled() ? 1f : 0.4f);
                button.setBackground(UiKit.background(Color.parseColor(s.isNull("strokeColor") ? s.optString("color", "#c92825") : s.optString("strokeColor")), 6, a));
            };
            paint.run();
            // Turning the switch on stores JSON null. Turning it off copies the current fill color
            // as the starting outline color.
            same.setOnCheckedChangeListener((v, on) -> { try { s.put("strokeColor", on ? JSONObject.NULL : s.optString("color", "#c92825")); paint.run(); changed.run(); } catch (Exception ignored) {} });
            button.setOnClickListener(v -> LibraryColorDialog.color(a, s.optString("strokeColor", "#c92825"), c -> { s.put("strokeColor", c); paint.run(); changed.run(); }));
            details.addView(color);
            // The geometry type is tested with `contains`, so both Polygon and MultiPolygon get a
            // fill opacity slider.
            if (feature.optJSONObject("geometry").optString("type").contains("Polygon"))
                slider(a, details, tr(R.string.geo_fill_opacity), s, "fillOpacity", 100, 100, changed);
            // A scale of 100 maps an opacity of 0 to 1 onto slider steps 0 to 100, shown as a
            // percent. Width uses scale 1, with steps 0 to 32.
            slider(a, details, tr(R.string.geo_outline_opacity), s, "strokeOpacity", 100, 100, changed);
            slider(a, details, tr(R.string.geo_outline_width), s, "strokeWidth", 32, 1, changed);
        };
        String key="style-template:"+new CloudAccount(a).user(); SharedPreferences p=a.getSharedPreferences("cloud",0);
        ImageButton remember=UiKit.iconButton(a,R.drawable.ic_library_copy_24,UiKit.INK,UiKit.RIPPLE,false), apply=UiKit.iconButton(a,R.drawable.ic_library_palette_24,UiKit.INK,UiKit.RIPPLE,false);
        remember.setContentDescription(tr(R.string.geo_remember_style)); apply.setContentDescription(tr(R.string.geo_apply_saved_style));
        if (Build.VERSION.SDK_INT >= 26) { remember.setTooltipText(remember.getContentDescription()); apply.setTooltipText(apply.getContentDescription()); }
        actions.addView(remember,new LinearLayout.LayoutParams(UiKit.dp(a,48),UiKit.dp(a,48)));
        // Apply is enabled only once a template exists for this user.
        actions.addView(apply,new LinearLayout.LayoutParams(UiKit.dp(a,48),UiKit.dp(a,48))); apply.setEnabled(p.contains(key));
        remember.setOnClickListener(v -> { p.edit().putString(key,s.toString()).apply(); apply.setEnabled(true); Toast.makeText(a,tr(R.string.geo_style_saved),Toast.LENGTH_SHORT).show(); });
        // Template keys overwrite matching keys in `s`, and other keys are kept. The resulting
        // fill color is then mirrored into the feature's `color` and `_manualColor`. Any failure,
        // including a template without `color`, is shown as a toast.
        apply.setOnClickListener(v -> { try { JSONObject t=LibraryV2Codec.style(new JSONObject(p.getString(key,"{}"))); Iterator<String> keys=t.keys(); while(keys.hasNext()){String k=keys.next(); s.put(k,t.get(k));} feature.put("color",s.getString("color")).put("_manualColor",s.getString("color")); render.run(); changed.run(); } catch(Exception ex){Toast.makeText(a,ex.getMessage(),Toast.LENGTH_LONG).show();}});
        render.run();
    }
    /**
     * Converts between the stored value and slider steps. For example, `strokeOpacity` 0.75 times
     * 100 gives progress 75, labelled "75%", and `strokeWidth` 3 times 1 gives "3".
     */
    private static void slider(Activity a, LinearLayout parent, String label, JSONObject s, String key, int max, int scale, Runnable changed) {
        int value=(int)Math.round(s.optDouble(key)*scale); TextView text=UiKit.text(a,label+": "+(scale==100?value+"%":Integer.toString(value)),13,UiKit.MUTED,false); parent.addView(text);
        SeekBar bar=new SeekBar(a); bar.setMax(max); bar.setProgress(value); bar.setContentDescription(label);
        parent.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiKit.dp(a,48)));
        // Only moves made by the user write `v/scale` back into `s`, while the label follows every
        // progress change. `changed` runs on each user move and once more when the touch ends.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int v,boolean user){if(user){try{s.put(key,(double)v/scale);changed.run();}catch(Exception ignored){}}text.setText(label+": "+(scale==100?v+"%":Integer.toString(v)));}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){changed.run();}});
    }
}
