/*
 * Builds the map library's dialogs, each reading from and writing to a LibraryV2Store and then
 * calling the caller's refresh callback after a successful change. Reuse offers a saved entry to
 * another map as a copy or, when ownership allows, as shared geometry. Selection picks the maps
 * for automatic sync. Conflicts lists outbox work in the conflict state and opens a resolver. In
 * the resolver the user can keep their own value per field group, take the server version, save a
 * local copy or export the edit. Every failure is routed to one error dialog instead of being
 * thrown.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class LibraryV2Dialogs {
  /**
   * Runs as three nested dialogs: pick a target map, pick a mode, then confirm; nothing is written
   * until the final Add.
   */
  static void reuse(Activity activity, LibraryV2Store store, JSONObject saved, Runnable refresh) {
    try {
      List<JSONObject> maps=store.maps();
      String[] names=new String[maps.size()];
      // The names array is built in the same order as maps, so the clicked index n selects the
      // matching map object.
      for(int n=0;n<names.length;n++)names[n]=maps.get(n).getString("name");
      new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_add_to_map)).setItems(names,(d,n)-> {
        try {
          JSONObject to=maps.get(n), source=store.map(saved.getString("groupId"));
          String toId=to.getString("id");
          // Linking is offered only when the target is a different map from the entry's own, and
          // both the target and the source map are owned by store.owner; otherwise only the copy
          // choice is listed.
          boolean link=!toId.equals(saved.getString("groupId"))&&store.owner.equals(to.optString("ownerId"))&&source!=null&&store.owner.equals(source.optString("ownerId"));
          String[] choices=link?new String[]{AppLanguage.tr(R.string.geo_independent_copy),AppLanguage.tr(R.string.geo_shared_geometry)}:new String[]{AppLanguage.tr(R.string.geo_independent_copy)};
          new AlertDialog.Builder(activity).setTitle(to.getString("name")).setItems(choices,(c,mode)->
              new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(mode==1?R.string.geo_link_geometry:R.string.geo_create_a_copy)).setMessage(AppLanguage.tr(mode==1?R.string.geo_outline_changes_will_appear_on_both_maps_labels_and:R.string.geo_future_changes_to_the_original_wont_affect_the_copy)).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).setPositiveButton(AppLanguage.tr(R.string.geo_add),(ok,x)->{
                // Mode 1 is the shared-geometry choice and is passed as true; with a single choice
                // the index is always 0, so a copy is made.
                try {store.reuse(saved,toId,mode==1);refresh.run();}catch(Exception e){error(activity,e);}
              }).show()).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).show();
        }catch(Exception e){error(activity,e);}
      }).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).show();
    } catch(Exception e){error(activity,e);}
  }

  static void selection(Activity activity, LibraryV2Store store, Runnable refresh) {
    try {
      // The selected flags start from the store's current state, and the checkbox callback updates
      // this array in place.
      List<JSONObject> maps=store.maps(); String[] names=new String[maps.size()]; boolean[] selected=new boolean[maps.size()];
      for(int n=0;n<maps.size();n++){names[n]=maps.get(n).getString("name");selected[n]=store.selected(maps.get(n).getString("id"));}
      new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_maps_for_automatic_sync)).setMultiChoiceItems(names,selected,(d,n,c)->selected[n]=c).setNegativeButton(AppLanguage.tr(R.string.ui_later),null).setPositiveButton(AppLanguage.tr(R.string.geo_confirm),(d,n)->{
        // The store is only written on Confirm, and every map is written whether or not its flag
        // changed; Later leaves the store and the confirmation marker untouched.
        try {for(int i=0;i<maps.size();i++) store.select(maps.get(i).getString("id"),selected[i]); store.meta("selection-confirmation","done"); refresh.run();}catch(Exception e){error(activity,e);}
      }).show();
    } catch(Exception e){error(activity,e);}
  }

  static void conflicts(Activity activity, LibraryV2Store store, Runnable refresh) {
    try {
      // Only outbox items whose state is exactly "conflict" are shown, and list keeps their order
      // so a clicked label index maps back to its work item.
      List<JSONObject> list=new ArrayList<>(); for(JSONObject w:store.outbox())if("conflict".equals(w.optString("state")))list.add(w);
      String[] labels=new String[list.size()]; for(int i=0;i<labels.length;i++)labels[i]=list.get(i).optString("error",AppLanguage.tr(R.string.geo_edit_conflict));
      new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_edit_conflicts_2)).setItems(labels,(d,i)->resolve(activity,store,list.get(i),refresh)).setNegativeButton(AppLanguage.tr(R.string.ui_close),null).show();
    } catch(Exception e){error(activity,e);}
  }

  private static void resolve(Activity activity, LibraryV2Store store, JSONObject work, Runnable refresh) {
    try {
      // The server copy's revision is captured when the dialog opens, or -1 when there is no
      // server copy; Apply compares against it later.
      JSONObject operation=work.getJSONObject("op"); JSONObject current=LibraryV2Conflicts.current(store,operation); long revision=current==null?-1:current.optLong("revision");
      LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); int p=UiKit.dp(activity,20); root.setPadding(p,p,p,p);
      root.addView(UiKit.text(activity,work.optString("error"),14,UiKit.ERROR,false));
      // The local object must match both the entry id and the map id of the operation; if several
      // match, the last one is used.
      JSONObject local=null; for(JSONObject object:store.objects(true))if(object.optString("id").equals(operation.optString("entryId"))&&object.optString("groupId").equals(operation.optString("mapId")))local=object;
      // The copy button appears only when a local object was found.
      if(local!=null) { final JSONObject object=local; Button copy=new Button(activity); copy.setText(AppLanguage.tr(R.string.geo_independent_copy)); root.addView(copy); copy.setOnClickListener(v->{ try{
        // ensureWritableMap is called before the list of maps owned by store.owner is built, and
        // only those maps are offered as destinations.
        store.ensureWritableMap(); List<JSONObject> maps=new ArrayList<>(); for(JSONObject m:store.maps()) if(store.owner.equals(m.optString("ownerId")))maps.add(m); String[] labels=new String[maps.size()]; for(int i=0;i<labels.length;i++)labels[i]=maps.get(i).getString("name");
        new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_save_copy_to_map)).setItems(labels,(d,i)->new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_save_local_version)).setMessage(AppLanguage.tr(R.string.geo_geometry_and_styling_will_be_kept_photos_belonging_to)).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).setPositiveButton(AppLanguage.tr(R.string.ui_save),(dd,x)->{ try{store.recoverObject(object,maps.get(i).getString("id"),operation.getString("operationId"));refresh.run();Toast.makeText(activity,AppLanguage.tr(R.string.geo_copy_saved_on_phone),Toast.LENGTH_LONG).show();}catch(Exception e){error(activity,e);} }).show()).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).show();
      }catch(Exception e){error(activity,e);}}); }

      // Export is always shown; object may be null here when no local entry matched the operation.
      Button export=new Button(activity); export.setText(AppLanguage.tr(R.string.geo_export_local_edit)); root.addView(export); final JSONObject object=local; export.setOnClickListener(v->{ try{
        // The file is written under the cache directory with a version 2 wrapper holding the
        // operation and the local object.
        File dir=new File(activity.getCacheDir(),"library-recovery"); if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException(AppLanguage.tr(R.string.geo_couldnt_prepare_file)); File out=File.createTempFile("vzagone-change-", ".json", dir); try(FileOutputStream o=new FileOutputStream(out)){o.write(new JSONObject().put("version",2).put("operation",operation).put("object",object).toString().getBytes(StandardCharsets.UTF_8));}
        // The authority must match a FileProvider declared for the package with the ".files"
        // suffix, and the read grant lets the receiving app open the URI.
        Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".files",out); activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),AppLanguage.tr(R.string.geo_local_edit)));
      }catch(Exception e){error(activity,e);}});

      List<List<String>> groups=LibraryV2Conflicts.groups(operation); List<CheckBox> boxes=new ArrayList<>();
      // Each group gets one checkbox labelled from its first key; the boxes list is index-aligned
      // with groups for use by Apply.
      for(List<String> group:groups){ CheckBox box=new CheckBox(activity); box.setText(AppLanguage.tr(R.string.geo_my_version)+LibraryV2Conflicts.label(group.get(0))); box.setMinHeight(UiKit.dp(activity,48)); boxes.add(box); root.addView(box);
        // The phone value comes from changes.set for that key; when changes or its set is missing,
        // the whole operation data is shown instead.
        String key=group.get(0); JSONObject set=operation.optJSONObject("changes")==null?null:operation.optJSONObject("changes").optJSONObject("set"); Object mine=set==null?operation.opt("data"):set.opt(key);
        root.addView(UiKit.text(activity,AppLanguage.tr(R.string.geo_on_server)+preview(current==null?null:current.opt(key))+AppLanguage.tr(R.string.geo_on_phone)+preview(mine),13,UiKit.MUTED,false));
      }
      ScrollView scroll=new ScrollView(activity); scroll.addView(root);
      AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_choose_edits)).setView(scroll).setNegativeButton(AppLanguage.tr(R.string.ui_later),null).setNeutralButton(AppLanguage.tr(R.string.geo_server_version),null).setPositiveButton(AppLanguage.tr(R.string.geo_apply),null).create();
      // Button handlers are attached on show because getButton only returns the buttons after the
      // dialog is shown. Replacing the click listener also stops automatic dismissal, so a failed
      // apply keeps the dialog open.
      dialog.setOnShowListener(dlg->{
        // Apply is enabled only when the map is available, the server copy exists and is not
        // deleted, and there is at least one field group.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(store.available(operation.optString("mapId"))&&current!=null&&!current.optBoolean("deleted")&&!groups.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{
          // The server copy must still be at the revision the dialog was opened with
          JSONObject latest=LibraryV2Conflicts.current(store,operation); if(latest==null||latest.optLong("revision")!=revision)throw new Exception(AppLanguage.tr(R.string.geo_data_changed_reopen_the_conflict)); Set<String> keep=new HashSet<>(); for(int i=0;i<groups.size();i++) if(boxes.get(i).isChecked())keep.addAll(groups.get(i));
          // keep holds every key from all checked groups; an unchecked group means the server
          // value for those keys is taken.
          JSONObject resolved=LibraryV2Conflicts.resolve(operation,latest,keep); store.resolve(operation.getString("operationId"),resolved); dialog.dismiss();refresh.run();
        }catch(Exception e){error(activity,e);}});
        // Server version asks for confirmation, then resolves the operation with null, which drops
        // the local edit.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_discard_this_local_edit)).setNegativeButton(AppLanguage.tr(R.string.ui_cancel),null).setPositiveButton(AppLanguage.tr(R.string.geo_discard),(d,x)->{try{store.resolve(operation.getString("operationId"),null);dialog.dismiss();refresh.run();}catch(Exception e){error(activity,e);}}).show());
      }); dialog.show();
    } catch(Exception e){error(activity,e);}
  }
  /**
   * Long values are cut for display, for example a 400-character value shows its first 350
   * characters followed by an ellipsis.
   */
  private static String preview(Object value){ if(value==null||value==JSONObject.NULL)return AppLanguage.tr(R.string.geo_not_set); String text=value.toString(); return text.length()>350?text.substring(0,350)+"…":text; }
  /**
   * Shows the exception message in a closable dialog.
   */
  private static void error(Activity activity, Exception e){ new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.geo_couldnt_apply)).setMessage(e.getMessage()).setPositiveButton(AppLanguage.tr(R.string.ui_close),null).show(); }
}
