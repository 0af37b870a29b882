/*
 * Shows a dialog for creating or editing a parametric shape centred on a point. A spinner picks
 * one of six shape types. Number fields are rebuilt for that type's parameters plus rotation and
 * center. Typed numbers are kept in a shared `values` map, so they survive switching types. Apply
 * parses every field, builds a version 1 shape object, turns it into geometry through
 * `LibraryShapes.geometry` and hands both to `Saved`. The dialog closes only when all of this
 * succeeds.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryShapeDialog {
    /**
     * It may throw. The exception's message is then shown as a toast and the dialog stays open.
     */
    interface Saved { void accept(JSONObject shape, JSONObject geometry) throws Exception; }

    static void show(Activity a, double latitude, double longitude, JSONObject existing, Saved saved) {
        try {
            LinearLayout panel=new LinearLayout(a); panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(UiKit.dp(a,20),0,UiKit.dp(a,20),0);
            Spinner shapeSpinner=new Spinner(a);
            String[] types={"circle","ellipse","square","rectangle","star","triangle"};
            String[] labels={tr(R.string.geo_circle),tr(R.string.geo_ellipse),tr(R.string.geo_square),tr(R.string.geo_rectangle),tr(R.string.geo_star),tr(R.string.geo_triangle)};
            shapeSpinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels)); panel.addView(shapeSpinner);
            // The existing shape's type is preselected. An unknown or missing type leaves index 0,
            // which is circle.
            int selectedShape=0; for(int i=0;i<types.length;i++) if(existing!=null&&types[i].equals(existing.optString("type"))) selectedShape=i; shapeSpinner.setSelection(selectedShape);
            LinearLayout fields=new LinearLayout(a); fields.setOrientation(LinearLayout.VERTICAL); panel.addView(fields);
            Map<String,EditText> boxes=new LinkedHashMap<>(); Map<String,Double> values=new HashMap<>();
            // Defaults are used for keys the existing shape lacks. The center starts at the given
            // coordinates.
            values.put("radius",100.);values.put("radiusX",150.);values.put("radiusY",100.);values.put("side",200.);values.put("width",200.);values.put("height",100.);values.put("base",200.);values.put("points",5.);values.put("innerRatio",0.5);values.put("rotation",0.);values.put("lat",latitude);values.put("lon",longitude);
            // Only keys already in `values` are copied from the existing shape. `center` is stored
            // as [lon, lat], so index 1 is latitude.
            if(existing!=null) { for(String k:values.keySet()) if(existing.has(k)) values.put(k,existing.getDouble(k)); values.put("lat",existing.getJSONArray("center").getDouble(1)); values.put("lon",existing.getJSONArray("center").getDouble(0)); }
            // Rows follow the order of `types`. For example, index 4, star, edits `radius`,
            // `points` and `innerRatio`.
            String[][] parameters={{"radius"},{"radiusX","radiusY"},{"side"},{"width","height"},{"radius","points","innerRatio"},{"base","height"}};
            Runnable render=()->{
                // Parsable text in the current boxes is saved before they are discarded. For
                // example, a radius typed for a circle is still there after switching to star.
                // Unparsable text is dropped, and the earlier value stays.
                for(Map.Entry<String,EditText>e:boxes.entrySet()) try { Double parsed=LibraryV2Codec.decimal(e.getValue().getText().toString()); if(parsed!=null) values.put(e.getKey(),parsed);}catch(Exception ignored){}
                // Each type's own fields are followed by the shared `rotation`, `lat` and `lon`
                // fields.
                boxes.clear();fields.removeAllViews(); List<String>keys=new ArrayList<>(Arrays.asList(parameters[shapeSpinner.getSelectedItemPosition()])); keys.addAll(Arrays.asList("rotation","lat","lon"));
                for(String k:keys){String name=label(k);fields.addView(UiKit.text(a,name,13,UiKit.MUTED,false));EditText box=new EditText(a);box.setContentDescription(name);box.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);box.setText(Double.toString(values.get(k)));box.setMinHeight(UiKit.dp(a,48));fields.addView(box);boxes.put(k,box);}
            };
            shapeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){render.run();}public void onNothingSelected(AdapterView<?>p){}});
            // The Apply listener is left null here and attached in the show listener. There,
            // `getButton` returns the button, and its click does not dismiss the dialog
            // automatically.
            ScrollView scroll=new ScrollView(a);scroll.addView(panel);AlertDialog dialog=new AlertDialog.Builder(a).setTitle(tr(existing==null?R.string.geo_new_shape:R.string.geo_shape_settings)).setView(scroll).setNegativeButton(tr(R.string.ui_cancel),null).setPositiveButton(tr(R.string.geo_apply),null).create();
            // Every visible field must parse, or the dialog stops with a fill-in error. The output
            // holds only the selected type's parameters, with center written as [lon, lat].
            dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{for(Map.Entry<String,EditText>e:boxes.entrySet()){Double n=LibraryV2Codec.decimal(e.getValue().getText().toString());if(n==null)throw new Exception(tr(R.string.geo_fill_in_all_parameters));values.put(e.getKey(),n);}JSONObject out=new JSONObject().put("version",1).put("type",types[shapeSpinner.getSelectedItemPosition()]).put("rotation",values.get("rotation")).put("center",new JSONArray().put(values.get("lon")).put(values.get("lat")));for(String k:parameters[shapeSpinner.getSelectedItemPosition()])out.put(k,values.get(k));saved.accept(out,LibraryShapes.geometry(out));dialog.dismiss();}catch(Exception ex){Toast.makeText(a,ex.getMessage(),Toast.LENGTH_LONG).show();}}));
            // Run after `show` so the fields exist as soon as the dialog appears.
            dialog.show();render.run();
        } catch(Exception e) { Toast.makeText(a,e.getMessage(),Toast.LENGTH_LONG).show(); }
    }
    /**
     * A key without a case falls back to the raw key as its label.
     */
    private static String label(String k) { return switch(k) {case "radius"->tr(R.string.geo_radius_m);case "radiusX"->tr(R.string.geo_horizontal_radius_m);case "radiusY"->tr(R.string.geo_vertical_radius_m);case "side"->tr(R.string.geo_side_m);case "width"->tr(R.string.geo_width_m);case "height"->tr(R.string.geo_height_m);case "base"->tr(R.string.geo_base_m);case "points"->tr(R.string.geo_number_of_points);case "innerRatio"->tr(R.string.geo_radius_ratio);case "rotation"->tr(R.string.geo_rotation_degrees);case "lat"->tr(R.string.geo_center_latitude);case "lon"->tr(R.string.geo_center_longitude);default->k;}; }
}
