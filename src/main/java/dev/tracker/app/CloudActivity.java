/*
 * Lists, edits, imports, exports and syncs geodata objects grouped into maps for the signed-in
 * account, or for on-device storage when no one is signed in. render() rebuilds the whole screen
 * from the library after every change, while loadObjects() fills the object list from a background
 * worker. edit() opens a modal form that works on a private copy of one object in `editing`, and
 * that copy is autosaved as a draft. Longer jobs go through work(), which runs one job at a time,
 * disables the screen and returns to the UI thread. Results from the camera, the geometry editor
 * and the document pickers come back through onActivityResult, matched by request code and by file
 * or draft names kept in fields that onSaveInstanceState preserves.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields from `editing` to `cameraFile` carry state across a dialog or a round trip to another
 * activity. Except where noted, they are read and written on the main thread.
 */
public final class CloudActivity extends LocalizedActivity {
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult.
     * They only need to differ from one another.
     */
    private static final int PHOTO = 7301;
    private static final int EXPORT = 7302;
    private static final int IMPORT = 7303;
    private static final int GEOMETRY = 7304;
    private static final int CAMERA_PERMISSION = 7305;
    
    /**
     * Single-thread executor shared by work() and loadObjects(), so their jobs run one at a time
     * in the order they were submitted. onDestroy shuts it down and waits for it to stop before
     * closing the library.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate executor for the storage-usage request, so a slow /usage call never delays a queued
     * work() job or a list load.
     */
    private final ExecutorService usageWorker = Executors.newSingleThreadExecutor();
    private CloudClient client;
    private GeoLibrary library;
    private CloudAccount account;
    private LinearLayout body;
    private ScrollView scroll;
    private TextView status;
    private TextView usage;
    /**
     * Deep copy of the object in the open editor, or null when no edit session is active. The
     * update receiver, work() failure handling and onPause all check it before acting.
     */
    private JSONObject editing;
    private Spinner editGroup;
    /**
     * Backs the positions of the editGroup spinner. captureFields() turns the selected position
     * into a map id through this list, so edit() always sets both together.
     */
    private List<JSONObject> editGroups;
    private EditText nameField;
    private EditText descriptionField;
    private AlertDialog editor;
    /**
     * Bare file name, not a path, of a temporary export in the cache directory. It lives between
     * writing the export and the result of the save-document picker. It is set from worker
     * threads, and it is checked against a fixed name pattern before any use.
     */
    private String exportFile;
    /**
     * Map and account captured when the import picker opens, so the file lands where the user was
     * looking at the time. Both are saved across recreation and cleared after a successful import.
     */
    private String pendingGroup;
    private String pendingOwner;
    /**
     * Id of the draft handed to GeoEditorActivity. A GEOMETRY result is accepted only if it
     * returns this same id.
     */
    private String geometryDraft;
    /**
     * Name of the temporary camera output file in cache/camera. It is only ever resolved through
     * pendingCamera().
     */
    private String cameraFile;
    /**
     * True while a work() job runs. Every button built by command() or actionIcon() ignores clicks
     * while it is set, and the update receiver skips re-rendering.
     */
    private boolean busy;
    /**
     * Prevents overlapping usage requests. It is set on the UI thread and cleared on the UI thread
     * once the request finishes, whatever the outcome.
     */
    private boolean usageBusy;
    /**
     * Main-thread handler used only to delay and cancel draft autosaves.
     */
    private final Handler draftsHandler = new Handler(Looper.getMainLooper());
    /**
     * Autosave step: copies the form fields into `editing` if the editor is visible, then stores
     * `editing` as a draft. Failures are reported but do not close the editor.
     */
    private final Runnable persistDraft = () -> {
        try {
            if (editor != null && editor.isShowing()) captureFields();
            if (editing != null) LibraryDrafts.save(this, editing);
        } catch (Exception exception) {
            error(exception);
        }
    };
    private void scheduleDraft() {
        // Removing the pending callback first turns this into a debounce. Typing "abc" quickly
        // cancels the saves queued for "a" and "b", and writes once, 300 ms after "c".
        draftsHandler.removeCallbacks(persistDraft);
        draftsHandler.postDelayed(persistDraft, 300L);
    }
    /**
     * Map centre used to place new objects and to seed the shape dialog. onCreate sets it once
     * from creationCenter(), and it does not follow later map movement.
     */
    private double centerLat;
    private double centerLon;
    /**
     * Incremented by each loadObjects() call. A background result is shown only if its generation
     * still matches, so an older, slower load cannot overwrite a newer list.
     */
    private long rowsGeneration;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiKit.configureSystemBars(this);
        library = new GeoLibrary(this);
        account = new CloudAccount(this);
        client = new CloudClient(this);
        // The centre comes from the launch intent when it is valid, otherwise from the last stored
        // centre, otherwise from the built-in fallback.
        double[] fallbackCenter = creationCenter(getIntent(), getSharedPreferences("cloud", MODE_PRIVATE));
        centerLat = fallbackCenter[0];
        centerLon = fallbackCenter[1];
        // render() runs before any editor is restored, because edit() and error() rely on body and
        // status existing.
        render();
        // On recreation, pending picker, camera and geometry state is restored. An editor that was
        // open is reopened from its staged draft file, and the file is deleted only after edit()
        // returned without throwing.
        if (saved != null) {
            exportFile = saved.getString("exportFile");
            pendingGroup = saved.getString("pendingGroup");
            pendingOwner = saved.getString("pendingOwner");
            geometryDraft = saved.getString("geometryDraft");
            cameraFile = saved.getString("cameraFile");
            String draft = saved.getString("editingDraft");
            if (draft != null) try {
                edit(GeoEditorActivity.read(this, draft));
                GeoEditorActivity.draftFile(this, draft).delete();
            } catch (Exception exception) {
                error(exception);
            }
        } else {
            // Creation requests from the intent are honoured only on first creation, so rotating
            // the screen does not create a second object. create_kind takes priority over the
            // older create_point flag, which means kind 0 (point).
            if (getIntent().hasExtra("create_kind")) createObject(getIntent().getIntExtra("create_kind", 0));
            else if (getIntent().getBooleanExtra("create_point", false)) createObject(0);
            // Opens a specific, non-deleted object when geo_id is given. If geo_owner is also
            // present, the object's _owner must match it, and a missing _owner compares as an
            // empty string.
            String requestedObject = getIntent().getStringExtra("geo_id");
            if (requestedObject != null) try {
                for (JSONObject candidate : library.list(account.user(), false)) {
                    if (requestedObject.equals(candidate.getString("id")) && !candidate.optBoolean("deleted")
                            && (!getIntent().hasExtra("geo_owner")
                            || Objects.equals(getIntent().getStringExtra("geo_owner"), candidate.optString("_owner")))) {
                        edit(candidate);
                        break;
                    }
                }
            } catch (Exception exception) {
                error(exception);
            }
        }
        // Fetches storage usage at start-up for signed-in accounts only. The call is skipped while
        // a work() job is running.
        if (!account.user().isEmpty() && !busy) refreshUsage();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Throws away and rebuilds the whole content view, replacing the body, scroll, status and
     * usage fields. Callers invoke it after every change instead of patching individual views, so
     * views captured before a call become detached afterwards.
     */
    private void render() {
        LinearLayout page = column();
        page.setBackgroundColor(Color.WHITE);
        page.addView(UiKit.topBar(this, AppLanguage.tr(R.string.ui_geodata), v -> finish()));
        scroll = new ScrollView(this);
        body = column();
        body.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        // The status line starts as a mode description: on-device when user() is empty, account
        // sync otherwise. Jobs and errors overwrite it later.
        status = UiKit.text(this, account.user().isEmpty()
                ? AppLanguage.tr(R.string.geo_on_device)
                : AppLanguage.tr(R.string.geo_account_sync), 14, UiKit.MUTED, false);
        body.addView(status);
        try {
            // If the stored active map id is no longer among the groups, the first group becomes
            // active and is persisted. With no groups at all, the stored id is kept unchanged.
            List<JSONObject> groups = library.groups(account.user());
            String selected = GeoLibrary.active(this);
            boolean found = false;
            for (JSONObject group : groups) if (selected.equals(group.getString("id"))) found = true;
            if (!found && !groups.isEmpty()) GeoLibrary.active(this,
                    selected = groups.get(0).getString("id"));
            body.addView(UiKit.text(this, AppLanguage.tr(R.string.geo_maps), 20, UiKit.INK, true));
            // An archive staged earlier but not yet applied offers two choices: continue to
            // preview() or cancel. Cancel asks for confirmation, runs the transfer's cancel on the
            // worker, then re-renders.
            LibraryArchiveTransfer archiveTransfer = new LibraryArchiveTransfer(this, library, account.user());
            if (archiveTransfer.pending() != null) body.addView(command(AppLanguage.tr(R.string.geo_unfinished_map_import), () ->
                    new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_import_map))
                            .setItems(new String[]{AppLanguage.tr(R.string.ui_continue), AppLanguage.tr(R.string.geo_cancel_import)}, (dialog, which) -> {
                                if (which == 0) previewArchive();
                                else new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_cancel_the_unfinished_import))
                                        .setNegativeButton(AppLanguage.tr(R.string.ui_none), null)
                                        .setPositiveButton(AppLanguage.tr(R.string.geo_cancel_import),
                                                (ignored, which2) -> work(new LibraryArchiveTransfer(this, library,
                                                        account.user())::cancel, this::render)).show();
                            })
                            .setNegativeButton(AppLanguage.tr(R.string.ui_close), null).show()));
            // Drafts left by interrupted edits for this account. The button label appends their
            // count, for example "… 3".
            List<JSONObject> drafts = LibraryDrafts.list(this, account.user());
            if (!drafts.isEmpty()) body.addView(command(AppLanguage.tr(R.string.geo_unsaved_drafts) + drafts.size(), () -> {
                String[] names = new String[drafts.size()];
                for (int index = 0; index < names.length; index++) names[index] =
                        drafts.get(index).optString("name", AppLanguage.tr(R.string.ui_geodata));
                new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_drafts)).setItems(names, (dialog, position) ->
                        new AlertDialog.Builder(this).setTitle(names[position]).setItems(new String[]{
                                AppLanguage.tr(R.string.geo_continue_editing), AppLanguage.tr(R.string.geo_delete_draft)
                        }, (ignored, which) -> {
                            if (which == 0) {
                                JSONObject draft = drafts.get(position);
                                // A draft that failed to load carries _draftError and only reports
                                // that error. A drawing that was never finished goes straight back
                                // to the geometry editor in drawing mode. Setting editing and
                                // geometryDraft first lets the GEOMETRY result be matched.
                                if (draft.has("_draftError")) error(new Exception(draft.optString("_draftError")));
                                else if (draft.optBoolean("_drawingIncomplete")) try {
                                    geometryDraft = GeoEditorActivity.stage(this, editing =
                                            LibraryDrafts.identify(draft, account.user()));
                                    startActivityForResult(new Intent(this, GeoEditorActivity.class)
                                            .putExtra("geo_draft", geometryDraft).putExtra("drawing", true), GEOMETRY);
                                } catch (Exception exception) { error(exception); }
                                else edit(draft);
                            } else new AlertDialog.Builder(this)
                                    .setTitle(AppLanguage.tr(R.string.geo_discard_unsaved_changes))
                                    .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                                    .setPositiveButton(AppLanguage.tr(R.string.ui_delete_2), (yes, answer) -> {
                                        try {
                                            // Deletes the chosen draft, then re-renders so the
                                            // count and the button reflect the change.
                                            LibraryDrafts.remove(this, drafts.get(position));
                                            render();
                                        } catch (Exception exception) { error(exception); }
                                    }).show();
                        }).show()).setNegativeButton(AppLanguage.tr(R.string.ui_close), null).show();
            }));
            LinearLayout selector = new LinearLayout(this);
            Spinner mapSpinner = new Spinner(this);
            List<String> titles = new ArrayList<>();
            int selectedPosition = 0;
            // The spinner position defaults to 0. For example, if the active id belongs to the
            // third group, selectedPosition becomes 2.
            for (int index = 0; index < groups.size(); index++) {
                titles.add(groups.get(index).getString("name"));
                if (groups.get(index).getString("id").equals(selected)) selectedPosition = index;
            }
            mapSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, titles));
            mapSpinner.setSelection(selectedPosition);
            mapSpinner.setContentDescription(AppLanguage.tr(R.string.geo_active_map));
            selector.addView(mapSpinner, new LinearLayout.LayoutParams(0, dp(56), 1));
            selector.addView(actionIcon(R.drawable.ic_edit_24, AppLanguage.tr(R.string.geo_rename_map), this::renameGroup),
                    new LinearLayout.LayoutParams(dp(48), dp(56)));
            selector.addView(actionIcon(R.drawable.ic_add_24, AppLanguage.tr(R.string.geo_create_map), this::createGroup),
                    new LinearLayout.LayoutParams(dp(48), dp(56)));
            selector.addView(actionIcon(R.drawable.ic_delete_24, AppLanguage.tr(R.string.geo_delete_map), this::deleteGroup),
                    new LinearLayout.LayoutParams(dp(48), dp(56)));
            body.addView(selector);
            // The equality check skips the callback for the map that is already active, so the
            // initial setSelection() does not trigger another render(). A real change stores the
            // new active id and rebuilds the screen.
            mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String chosen = groups.get(position).optString("id");
                    if (!chosen.equals(GeoLibrary.active(CloudActivity.this))) { GeoLibrary.active(CloudActivity.this, chosen); render(); }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
            CheckBox mapVisible = new CheckBox(this);
            mapVisible.setMinHeight(dp(48));
            mapVisible.setText(AppLanguage.tr(R.string.geo_show_map));
            mapVisible.setChecked(GeoLibrary.groupVisible(this, selected));
            // An effectively final copy of `selected` is needed for the lambda, because `selected`
            // may be reassigned above. The checkbox writes the preference key
            // "group-visible:<user>:<mapId>" directly.
            String selectedForVisibility = selected;
            mapVisible.setOnCheckedChangeListener((button, value) -> getSharedPreferences("cloud", MODE_PRIVATE)
                    .edit().putBoolean("group-visible:" + account.user() + ":" + selectedForVisibility, value).apply());
            body.addView(mapVisible);
            // The sync, history, view and conflict controls appear only when the account's v2
            // store reports ready().
            LibraryV2Store libraryV2 = library.v2(account.user());
            if (libraryV2.ready()) {
                // While the store's metadata marks selection confirmation as "pending", a button
                // opens the dialog that picks which maps sync automatically.
                if ("pending".equals(libraryV2.meta("selection-confirmation"))) body.addView(command(AppLanguage.tr(R.string.geo_select_maps_for_automatic_sync),
                        () -> LibraryV2Dialogs.selection(this, libraryV2, this::render)));
                Switch sync = new Switch(this);
                sync.setText(AppLanguage.tr(R.string.geo_account_sync));
                sync.setMinHeight(dp(48));
                sync.setChecked(libraryV2.selected(selected));
                String syncedMap = selected;
                // Toggling the switch updates the store's selection at once, without re-rendering.
                sync.setOnCheckedChangeListener((button, checked) -> libraryV2.select(syncedMap, checked));
                body.addView(sync);
                if (libraryV2.conflicts() > 0) body.addView(command(AppLanguage.tr(
                        R.string.geo_resolve_conflicts) + libraryV2.conflicts(),
                        () -> LibraryV2Dialogs.conflicts(this, libraryV2, this::render)));
                LinearLayout openRow = new LinearLayout(this);
                openRow.addView(command(AppLanguage.tr(R.string.geo_open_map), () -> {
                    // CLEAR_TOP with SINGLE_TOP delivers the map id to an existing MainActivity
                    // rather than stacking a new one, and this screen then closes.
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("library-open-map", syncedMap));
                    finish();
                }), new LinearLayout.LayoutParams(0, -2, 1));
                Button saveView = command(AppLanguage.tr(R.string.geo_initial_view), () ->
                        new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_save_the_current_map_view))
                                .setMessage(AppLanguage.tr(R.string.geo_this_center_and_zoom_will_be_available_to_all))
                                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                                .setPositiveButton(AppLanguage.tr(R.string.ui_save), (dialog, which) -> {
                                    try {
                                        // Saves the launch-time centre together with the zoom
                                        // extra as the map's initial view. Because the button is
                                        // disabled when the intent has no zoom, the fallback of 16
                                        // is not reached from here.
                                        libraryV2.saveView(syncedMap, centerLat, centerLon,
                                                getIntent().getDoubleExtra("zoom", 16));
                                        render();
                                    } catch (Exception exception) { error(exception); }
                                }).show());
                JSONObject syncedRecord = libraryV2.map(selected);
                // Enabled only for a synced map owned by the current user and when the launch
                // intent carried a zoom.
                saveView.setEnabled(syncedRecord != null && account.user().equals(syncedRecord.optString("ownerId"))
                        && getIntent().hasExtra("zoom"));
                openRow.addView(saveView, new LinearLayout.LayoutParams(0, -2, 1));
                body.addView(openRow);
                LinearLayout history = new LinearLayout(this);
                Button mapHistory = command(AppLanguage.tr(R.string.geo_map_history),
                        () -> showHistory(syncedMap, false));
                mapHistory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_library_history_24, 0, 0, 0);
                history.addView(mapHistory, new LinearLayout.LayoutParams(0, -2, 1));
                // The trash view passes an empty map id; showHistory() builds the trash path
                // instead whenever deleted is true.
                Button trash = command(AppLanguage.tr(R.string.geo_deleted_maps), () -> showHistory("", true));
                trash.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_library_archive_restore_24, 0, 0, 0);
                history.addView(trash, new LinearLayout.LayoutParams(0, -2, 1));
                body.addView(history);
            }
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.END);
            // Without an argument, this opens the kind chooser in createObject().
            Button create = command(AppLanguage.tr(R.string.geo_create), this::createObject);
            create.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_24, 0, 0, 0);
            create.setContentDescription(AppLanguage.tr(R.string.geo_create_geodata));
            actions.addView(create, new LinearLayout.LayoutParams(0, dp(48), 1));
            ImageButton pickFiles = actionIcon(R.drawable.ic_file_download_24,
                    AppLanguage.tr(R.string.geo_import_gpx_kml_geojson_or_zip), this::importFile);
            // Turning the download icon upside down makes it serve as the import button.
            pickFiles.setRotation(180);
            actions.addView(pickFiles, new LinearLayout.LayoutParams(dp(48), dp(48)));
            actions.addView(actionIcon(R.drawable.ic_file_download_24, AppLanguage.tr(R.string.geo_export_active_map),
                    () -> chooseExport(null)), new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Sync runs on the worker. Afterwards the screen is rebuilt, and client.lastConflicts
            // chooses between a conflict count and a success message, which is shown in both the
            // status line and a toast.
            if (!account.user().isEmpty()) actions.addView(actionIcon(R.drawable.ic_refresh_24,
                    AppLanguage.tr(R.string.geo_sync_geodata), () -> work(() -> client.sync(), () -> {
                        render();
                        String result = client.lastConflicts > 0
                                ? AppLanguage.tr(R.string.geo_edit_conflicts) + client.lastConflicts
                                : AppLanguage.tr(R.string.geo_selected_maps_synced);
                        status.setText(result);
                        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                        refreshUsage();
                    })), new LinearLayout.LayoutParams(dp(48), dp(48)));
            body.addView(actions);
            // The holder for the object list is added after the action row, so objects appear
            // below it and the usage row follows them.
            loadObjects(selected);
            // The usage row exists only for signed-in accounts. It first shows cached figures, and
            // its refresh button fetches new ones.
            if (!account.user().isEmpty()) {
                LinearLayout usageRow = new LinearLayout(this);
                usageRow.setGravity(Gravity.CENTER_VERTICAL);
                usage = UiKit.text(this, "", 13, UiKit.MUTED, false);
                usageRow.addView(usage, new LinearLayout.LayoutParams(0, -2, 1));
                usageRow.addView(actionIcon(R.drawable.ic_refresh_24, AppLanguage.tr(R.string.geo_refresh_storage),
                        this::refreshUsage), new LinearLayout.LayoutParams(dp(48), dp(48)));
                body.addView(usageRow);
                showUsage();
            }
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void loadObjects(String selected) {
        // Claims a new generation before starting, so any load still in flight becomes stale.
        long generation = ++rowsGeneration;
        String user = account.user();
        LinearLayout holder = column();
        // The holder is attached immediately with a loading message, and the background result
        // later replaces its children.
        body.addView(holder);
        holder.addView(UiKit.text(this, AppLanguage.tr(R.string.geo_loading_geodata), 14, UiKit.MUTED, false));
        worker.execute(() -> {
            // The worker opens its own GeoLibrary and closes it when the job ends, instead of
            // using the activity's instance from that thread.
            try (GeoLibrary background = new GeoLibrary(this)) {
                List<JSONObject> visible = new ArrayList<>();
                // Keeps non-deleted objects whose groupId matches the selected map. Objects
                // without a groupId count as belonging to "default".
                for (JSONObject object : background.list(user, false))
                    if (!object.optBoolean("deleted") && selected.equals(
                            object.optString("groupId", "default"))) visible.add(object);
                runOnUiThread(() -> {
                    // The result is dropped if the activity is gone, a newer load has started, or
                    // the account changed while loading.
                    if (isDestroyed() || generation != rowsGeneration || !user.equals(account.user())) return;
                    holder.removeAllViews();
                    if (visible.isEmpty()) holder.addView(UiKit.text(this, AppLanguage.tr(
                            R.string.geo_no_geodata_on_this_map_yet), 15, UiKit.MUTED, false));
                    else appendObjects(holder, visible, 0);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && generation == rowsGeneration) {
                        holder.removeAllViews();
                        holder.addView(UiKit.text(this, AppLanguage.tr(R.string.geo_couldnt_load_geodata), 14, UiKit.MUTED, false));
                        error(exception);
                    }
                });
            }
        });
    }

    /**
     * Adds at most 40 rows per call. For example, with 95 objects the first call adds 40 and a
     * "show more 55" button; that adds 40 more and "show more 15"; the last click adds 15 and no
     * button.
     */
    private void appendObjects(LinearLayout holder, List<JSONObject> objects, int firstIndex) {
        int added = 0;
        int batch = 40;
        for (int index = firstIndex; index < objects.size() && added < batch; index++) {
            JSONObject object = objects.get(index);
            addObject(holder, object);
            added++;
        }
        int nextIndex = firstIndex + added;
        if (nextIndex < objects.size()) {
            // command() gets an empty action because the real listener, set next, needs a
            // reference to the button in order to remove it before appending the next batch.
            Button more = command(AppLanguage.tr(R.string.geo_show_more) + (objects.size() - nextIndex), () -> { });
            more.setOnClickListener(v -> {
                holder.removeView(more);
                appendObjects(holder, objects, nextIndex);
            });
            holder.addView(more);
        }
    }

    private void addObject(LinearLayout list, JSONObject object) {
        TrackListDialog.Row entry = new TrackListDialog.Row(this, object.optString("name"), kind(object));
        // An object with a missing or unparseable colour still gets a colour here, through
        // safeColor().
        int color = safeColor(object);
        entry.setIcon(icon(object), color, kind(object));
        entry.details.setOnClickListener(v -> {
            // Row taps open the editor only while no job is running.
            if (!busy) edit(object);
        });
        CheckBox show = new CheckBox(this);
        show.setText(AppLanguage.tr(R.string.ui_on_map));
        show.setMinHeight(dp(48));
        show.setChecked(object.optBoolean("_visible", true));
        // The visibility toggle writes through immediately, using the object's _owner or the
        // current user when it has none.
        show.setOnCheckedChangeListener((button, value) ->
                library.visible(object.optString("id"), object.optString("_owner", account.user()), value));
        entry.addCheckBox(show);
        entry.controls.addView(actionIcon(R.drawable.ic_file_download_24, AppLanguage.tr(
                R.string.geo_export) + object.optString("name"), () -> chooseExport(object)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageButton delete = UiKit.iconButton(this, R.drawable.ic_delete_24, UiKit.MUTED, UiKit.RIPPLE, false);
        delete.setContentDescription(AppLanguage.tr(R.string.geo_delete) + object.optString("name"));
        // Deletion is soft: it sets deleted=true and saves. The list, the exports and the legacy
        // map move all skip deleted objects.
        delete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(R.string.geo_delete_object))
                .setPositiveButton(AppLanguage.tr(R.string.ui_delete_2), (dialog, which) -> {
                    try {
                        object.put("deleted", true);
                        library.save(object, object.optString("_owner", account.user()));
                        render();
                    } catch (Exception exception) {
                        error(exception);
                    }
                })
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null).show());
        entry.controls.addView(delete, new LinearLayout.LayoutParams(dp(48), dp(48)));
        list.addView(entry);
    }

    /**
     * A missing colour defaults to "#c92825". A value Color.parseColor rejects, such as "#zz",
     * throws and falls back to ACCENT_DEEP.
     */
    static int safeColor(JSONObject object) {
        try {
            return Color.parseColor(object.optString("color", "#c92825"));
        } catch (Exception exception) {
            return UiKit.ACCENT_DEEP;
        }
    }

    /**
     * Any kind other than polygon, track or photo, including a missing one, gets the point icon.
     */
    static int icon(JSONObject object) {
        String rawKind = object.optString("kind");
        return "polygon".equals(rawKind) ? R.drawable.ic_geo_polygon_24
                : "track".equals(rawKind) ? R.drawable.ic_tracks_24
                : "photo".equals(rawKind) ? R.drawable.ic_geo_camera_24 : R.drawable.ic_geo_point_24;
    }

    /**
     * Uses the same mapping as icon(): unknown kinds are labelled as points.
     */
    static String kind(JSONObject object) {
        String rawKind = object.optString("kind");
        return AppLanguage.tr("polygon".equals(rawKind) ? R.string.ui_polygon
                : "track".equals(rawKind) ? R.string.ui_track
                : "photo".equals(rawKind) ? R.string.ui_photo_pin : R.string.ui_point);
    }

    /**
     * Builds the editor dialog for one object, and rebuilds it from `editing` whenever a
     * sub-dialog changes the object. Many controls call captureFields() before leaving the form,
     * so text typed so far survives each rebuild.
     */
    private void edit(JSONObject object) {
        try {
            // Keeps a single editor on screen; reopening replaces the previous dialog.
            if (editor != null) editor.dismiss();
            // A deep copy made through a JSON round trip, so cancelling leaves the object shown in
            // the list untouched.
            editing = LibraryDrafts.identify(new JSONObject(object.toString()), account.user());
            LinearLayout form = column();
            form.setPadding(dp(20), 0, dp(20), dp(12));
            // Track statistics appear for track objects and for any object carrying per-point
            // times.
            if ("track".equals(editing.optString("kind")) || editing.has("times")) {
                TextView statistics = UiKit.text(this, TrackStatistics.describe(editing), 14, UiKit.INK_SOFT, false);
                statistics.setTag("track-statistics");
                statistics.setPadding(0, dp(12), 0, dp(16));
                form.addView(statistics);
            }
            nameField = new EditText(this);
            nameField.setHint(AppLanguage.tr(R.string.geo_name));
            nameField.setMinHeight(dp(48));
            nameField.setText(editing.optString("name"));
            // Input is capped at 160 characters for the name and 4000 for the description.
            nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
            form.addView(nameField);
            descriptionField = new EditText(this);
            descriptionField.setHint(AppLanguage.tr(R.string.geo_description));
            descriptionField.setMinHeight(dp(48));
            descriptionField.setText(editing.optString("description"));
            descriptionField.setMaxLines(4);
            descriptionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            form.addView(descriptionField);
            // Every change to the name or description restarts the 300 ms draft timer.
            TextWatcher autosave = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) { scheduleDraft(); }
                @Override public void afterTextChanged(Editable editable) { }
            };
            nameField.addTextChangedListener(autosave);
            descriptionField.addTextChangedListener(autosave);
            // The map spinner is filled from a fresh group list that is kept in editGroups for
            // captureFields().
            editGroups = library.groups(account.user());
            editGroup = new Spinner(this);
            editGroup.setContentDescription(AppLanguage.tr(R.string.geo_object_map));
            List<String> titles = new ArrayList<>();
            int titleIndex = 0;
            for (int index = 0; index < editGroups.size(); index++) {
                titles.add(editGroups.get(index).optString("name"));
                // Preselects the object's own map, or the active map when the object has no
                // groupId. If neither matches, position 0 is used.
                if (editGroups.get(index).optString("id").equals(editing.optString("groupId", GeoLibrary.active(this)))) titleIndex = index;
            }
            editGroup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
            editGroup.setSelection(titleIndex);
            // Objects carrying _library metadata cannot be moved to another map from this spinner.
            editGroup.setEnabled(!editing.has("_library"));
            form.addView(editGroup, new LinearLayout.LayoutParams(-1, dp(48)));
            HorizontalScrollView swatchScroll = new HorizontalScrollView(this);
            LinearLayout swatches = new LinearLayout(this);
            // The six swatch colours pair by index with the six accessible names below.
            String[] colors = {"#c92825", "#26734d", "#286bb5", "#a45b12", "#8356b6", "#373d46"};
            String[] colorNames = {
                    AppLanguage.tr(R.string.ui_red), AppLanguage.tr(R.string.geo_green),
                    AppLanguage.tr(R.string.ui_blue), AppLanguage.tr(R.string.geo_ochre),
                    AppLanguage.tr(R.string.ui_purple), AppLanguage.tr(R.string.ui_gray)};
            for (int colorIndex = 0; colorIndex < colors.length; colorIndex++) {
                String hex = colors[colorIndex];
                ImageButton swatch = new ImageButton(this);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(Color.parseColor(hex));
                shape.setSize(dp(28), dp(28));
                swatch.setImageDrawable(shape);
                swatch.setScaleType(ImageView.ScaleType.CENTER);
                swatch.setBackground(UiKit.background(Color.TRANSPARENT,
                        8, this));
                swatch.setContentDescription(colorNames[colorIndex]);
                // The current colour, compared case-insensitively, is fully opaque, and the others
                // are dimmed to 45%.
                swatch.setAlpha(hex.equalsIgnoreCase(editing.optString("color")) ? 1f : .45f);
                swatches.addView(swatch, new LinearLayout.LayoutParams(dp(48), dp(48)));
                swatch.setOnClickListener(v -> {
                    try {
                        // Stores the colour both as color and _manualColor, and also in
                        // manualStyle when that object exists. All swatches are then dimmed and
                        // only the clicked one is highlighted.
                        editing.put("color", hex).put("_manualColor", hex);
                        if (editing.optJSONObject("manualStyle") != null) {
                            editing.getJSONObject("manualStyle").put("color", hex);
                        }
                        for (int index = 0; index < swatches.getChildCount(); index++)
                            swatches.getChildAt(index).setAlpha(.45f);
                        v.setAlpha(1f);
                        scheduleDraft();
                    } catch (Exception exception) {
                        error(exception);
                    }
                });
            }
            swatchScroll.addView(swatches);
            form.addView(swatchScroll);
            // The style controls edit `editing` in place and call scheduleDraft on changes.
            LibraryObjectStyle.add(this, form, editing, this::scheduleDraft);
            JSONObject libraryInfo = editing.optJSONObject("_library");
            Button editOnMap = command(AppLanguage.tr(R.string.geo_edit_on_map), () -> {
                // Captures typed fields, clears the shape primitive and any timestamps, stages the
                // object as a draft file and hands that draft to the geometry editor. The result
                // returns under GEOMETRY.
                Runnable openGeometryEditor = () -> {
                    try {
                        captureFields();
                        editing.put("primitive", JSONObject.NULL);
                        if (editing.has("times")) editing.put("times", JSONObject.NULL);
                        geometryDraft = GeoEditorActivity.stage(this, editing);
                        editor.dismiss();
                        startActivityForResult(new Intent(this, GeoEditorActivity.class)
                                .putExtra("geo_draft", geometryDraft), GEOMETRY);
                    } catch (Exception exception) {
                        error(exception);
                    }
                };
                // Confirmation is asked only when something would be lost, meaning a shape
                // primitive or a times array is present.
                if (editing.optJSONObject("primitive") != null || editing.optJSONArray("times") != null) {
                    new AlertDialog.Builder(this)
                            .setTitle(AppLanguage.tr(R.string.geo_edit_vertices))
                            .setMessage(AppLanguage.tr(R.string.geo_shape_parameters_and_point_timestamps_will_be_removed_geometry))
                            .setPositiveButton(AppLanguage.tr(R.string.ui_continue), (dialog, which) -> openGeometryEditor.run())
                            .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                            .show();
                } else openGeometryEditor.run();
            });
            // Changing the lock saves it through GeoLibrary, then rebuilds the form so that the
            // "edit on map" and shape-settings controls reflect the new state.
            boolean geometryLocked = GeoLibrary.geometryLocked(this, editing);
            CheckBox lockGeometry = new CheckBox(this);
            lockGeometry.setText(AppLanguage.tr(R.string.geo_lock_geometry_to_prevent_accidental_edits));
            lockGeometry.setMinHeight(dp(48));
            lockGeometry.setChecked(geometryLocked);
            form.addView(lockGeometry);
            lockGeometry.setOnCheckedChangeListener((button, checked) -> {
                try {
                    captureFields();
                    GeoLibrary.geometryLocked(this, editing, checked);
                    edit(editing);
                } catch (Exception exception) {
                    error(exception);
                }
            });
            // Geometry can be edited when it is unlocked and its library source is editable.
            // Objects without _library, or without the flag, count as editable.
            editOnMap.setEnabled(!geometryLocked && (libraryInfo == null ||
                    libraryInfo.optBoolean("sourceEditable", true)));
            form.addView(editOnMap);
            // Shape settings appear only for objects built from a primitive, under the same lock
            // and editability rules.
            if (editing.optJSONObject("primitive") != null && !geometryLocked &&
                    (libraryInfo == null || libraryInfo.optBoolean("sourceEditable", true)))
                form.addView(command(AppLanguage.tr(R.string.geo_shape_settings), () -> {
                    try {
                        captureFields();
                        // The shape dialog's callback replaces both the primitive and the preview
                        // geometry, then reopens the editor on the result.
                        LibraryShapeDialog.show(this, centerLat, centerLon,
                                editing.getJSONObject("primitive"), (primitive, previewGeometry) -> {
                                    editing.put("primitive", primitive).put("geometry", previewGeometry);
                                    edit(editing);
                                });
                    } catch (Exception exception) {
                        error(exception);
                    }
                }));
            // Marker and photo controls appear only for Point geometry. A missing geometry or type
            // makes getJSONObject throw, and edit() then reports the error without showing a
            // dialog.
            if ("Point".equals(editing.getJSONObject("geometry").getString("type"))) {
                form.addView(command(AppLanguage.tr(R.string.geo_point_marker), () ->
                        LibraryMarkerPicker.show(this, editing.optJSONObject("marker"),
                                safeColor(editing), marker -> {
                                    captureFields();
                                    editing.put("marker", marker);
                                    edit(editing);
                                })));
                // Shows a thumbnail only when localPhoto names an existing image in geo-photos.
                addPhotoPreview(form, editing.optString("localPhoto"));
                form.addView(command(AppLanguage.tr(editing.optString("localPhoto").isEmpty()
                        ? R.string.geo_add_photo : R.string.geo_replace_photo),
                        this::takePhoto));
            }
            // Exports the edited copy, including unsaved text, rather than the stored object.
            form.addView(command(AppLanguage.tr(R.string.geo_export_object), () -> {
                try {
                    captureFields();
                    chooseExport(editing);
                } catch (Exception exception) {
                    error(exception);
                }
            }));
            if (libraryInfo != null) {
                // Reuse is given the object edit() was called with, not the `editing` copy. On
                // completion the edit session ends and the screen is rebuilt.
                form.addView(command(AppLanguage.tr(R.string.geo_add_to_another_map),
                        () -> LibraryV2Dialogs.reuse(this,
                                library.v2(account.user()), object, () -> {
                                    editor.dismiss();
                                    editing = null;
                                    render();
                                })));
                // Only a geometry source shared between maps offers detaching, which after
                // confirmation calls detach on the v2 store.
                if (libraryInfo.optBoolean("sharedSource")) form.addView(command(
                        AppLanguage.tr(R.string.geo_make_geometry_independent), () ->
                                new AlertDialog.Builder(this)
                                        .setTitle(AppLanguage.tr(R.string.geo_detach_geometry))
                                        .setMessage(AppLanguage.tr(R.string.geo_other_maps_will_keep_the_original_outline))
                                        .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                                        .setPositiveButton(AppLanguage.tr(R.string.geo_detach),
                                                (ignored, confirmed) -> {
                                                    try {
                                                        library.v2(account.user()).detach(object);
                                                        editor.dismiss();
                                                        editing = null;
                                                        render();
                                                    } catch (Exception exception) {
                                                        error(exception);
                                                    }
                                                })
                                        .show()));
            }
            // Validates, stages a draft file and passes its id with the owner to ChatActivity. The
            // editor stays open.
            form.addView(command(AppLanguage.tr(R.string.geo_send_to_a_participant_or_everyone), () -> {
                try {
                    captureFields();
                    GeoFormats.validate(editing);
                    String chatDraft = GeoEditorActivity.stage(this, editing);
                    startActivity(new Intent(this, ChatActivity.class)
                            .putExtra("share_geo_draft", chatDraft)
                            .putExtra("share_geo_owner", account.user()));
                } catch (Exception exception) {
                    error(exception);
                }
            }));
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(form);
            // The Save button gets a null listener here and its real one in the show listener,
            // because an AlertDialog button set through the builder always dismisses the dialog,
            // and a failed validation must keep it open.
            editor = new AlertDialog.Builder(this)
                    .setTitle(AppLanguage.tr(R.string.ui_geodata)).setView(scrollView)
                    .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                    .setPositiveButton(AppLanguage.tr(R.string.ui_save), null).create();
            // Back or a tap outside the dialog goes through confirmDiscard() instead of dropping
            // the edit silently.
            editor.setOnCancelListener(dialog -> confirmDiscard());
            editor.setOnShowListener(dialog -> editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    captureFields();
                    // A name that is empty after trimming marks the field with an error and leaves
                    // the dialog open.
                    if (editing.optString("name").trim().isEmpty()) {
                        nameField.setError(AppLanguage.tr(R.string.ui_enter_a_name));
                        return;
                    }
                    GeoFormats.validate(editing);
                    // Saves under the object's _owner, or the current user when it has none, then
                    // removes the draft and asks the synchronizer to run.
                    library.save(editing, editing.optString("_owner", account.user()));
                    LibraryDrafts.remove(this, editing);
                    // Cancelling the pending autosave stops a queued persistDraft from writing the
                    // draft again.
                    draftsHandler.removeCallbacks(persistDraft);
                    CloudSynchronizer.request();
                    editor.dismiss();
                    editing = null;
                    render();
                } catch (Exception exception) {
                    error(exception);
                }
            }));
            editor.show();
            // getButton() is usable only after show(). Replacing the Cancel listener makes it ask
            // for confirmation instead of closing right away.
            editor.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> confirmDiscard());
            // A draft is written as soon as the editor opens, so the object can be recovered from
            // the drafts list even if the process dies before the first keystroke.
            LibraryDrafts.save(this, editing);
        } catch (Exception exception) {
            error(exception);
        }
    }

    /**
     * Does nothing without an edit session, for example after a save has already cleared
     * `editing`.
     */
    private void confirmDiscard() {
        if (editing == null) return;
        // "Continue" and cancelling this confirmation both reopen the editor from `editing` if it
        // was closed, for example by back.
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(R.string.geo_discard_unsaved_changes_2))
                .setNegativeButton(AppLanguage.tr(R.string.ui_continue),
                        (dialog, which) -> { if (editor != null && !editor.isShowing()) edit(editing); })
                .setPositiveButton(AppLanguage.tr(R.string.geo_discard_changes), (dialog, which) -> {
                    // Discarding removes the stored draft and any pending autosave before clearing
                    // `editing`, so nothing writes the draft back afterwards.
                    try {
                        LibraryDrafts.remove(this, editing);
                        draftsHandler.removeCallbacks(persistDraft);
                        editing = null;
                        if (editor != null) editor.dismiss();
                        render();
                    } catch (Exception exception) { error(exception); }
                })
                .setOnCancelListener(dialog -> { if (editing != null && editor != null && !editor.isShowing()) edit(editing); })
                .show();
    }

    /**
     * Copies the form into `editing`: the trimmed name, the description as typed, and the map id
     * taken from the spinner position through editGroups. It does nothing when there is no edit
     * session or the form was never built.
     */
    private void captureFields() throws Exception {
        if (editing != null && nameField != null) editing.put("name", nameField.getText().toString().trim())
                .put("description", descriptionField.getText().toString())
                .put("groupId", editGroups.get(editGroup.getSelectedItemPosition()).getString("id"));
    }

    /**
     * Item order fixes the kind numbers used by createObject(int): 0 point, 1 photo pin, 2 track,
     * 3 polygon, 4 shape.
     */
    private void createObject() {
        new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_create_geodata))
                .setItems(new String[]{
                        AppLanguage.tr(R.string.ui_point), AppLanguage.tr(R.string.ui_photo_pin),
                        AppLanguage.tr(R.string.ui_track), AppLanguage.tr(R.string.ui_polygon),
                        AppLanguage.tr(R.string.geo_shape)
                }, (dialog, which) -> createObject(which)).show();
    }

    private void createObject(int kind) {
        try {
            // Kind 4 opens the shape dialog first, and the editor appears only once it returns a
            // primitive and a polygon geometry placed at the centre.
            if (kind == 4) {
                LibraryShapeDialog.show(this, centerLat, centerLon, null, (primitive, geometry) ->
                        edit(library.point(centerLat, centerLon, "Новая фигура", "#c92825")
                                .put("groupId", GeoLibrary.active(this))
                                .put("kind", "polygon").put("primitive", primitive).put("geometry", geometry)));
                return;
            }
            // Every new object starts as a point at the centre in the active map, with the default
            // red and a name chosen by kind.
            JSONObject object = library.point(centerLat, centerLon,
                    kind == 3 ? "Новый полигон"
                            : kind == 2 ? "Новый трек"
                            : kind == 1 ? "Новая фотометка" : "Новая точка", "#c92825")
                    .put("groupId", GeoLibrary.active(this));
            // Tracks and polygons get empty geometry and the _drawingIncomplete flag. For example,
            // kind 3 yields Polygon with coordinates [[]], and kind 2 yields LineString with [].
            if (kind >= 2) object.put("_drawingIncomplete", true)
                    .put("kind", kind == 3 ? "polygon" : "track")
                    .put("geometry", new JSONObject().put("type",
                            kind == 3 ? "Polygon" : "LineString")
                            .put("coordinates", kind == 3 ? new JSONArray().put(new JSONArray()) : new JSONArray()));
            // edit() runs first because it sets up `editing` and the form, which takePhoto() and
            // the drawing launch below both rely on.
            edit(object);
            // A photo pin goes straight to the camera, with the editor still open underneath.
            if (kind == 1) takePhoto();
            // Drawing kinds close the editor at once and open the geometry editor in drawing mode
            // at the centre. The editor reopens from the GEOMETRY result.
            if (kind >= 2) {
                captureFields();
                geometryDraft = GeoEditorActivity.stage(this, editing);
                editor.dismiss();
                startActivityForResult(new Intent(this, GeoEditorActivity.class)
                        .putExtra("geo_draft", geometryDraft)
                        .putExtra("lat", centerLat).putExtra("lon", centerLon)
                        .putExtra("drawing", true), GEOMETRY);
            }
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void takePhoto() {
        try {
            // Captures the form first, because the editor is rebuilt from `editing` once the photo
            // returns.
            captureFields();
            // Without camera permission the method only asks for it; the permission callback calls
            // takePhoto() again when permission is granted.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                return;
            }
            // Capture targets live in cache/camera; only the generated file name is kept in
            // cameraFile.
            File directory = new File(getCacheDir(), "camera");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception(
                    AppLanguage.tr(R.string.geo_couldnt_prepare_camera));
            File image = File.createTempFile("geo-camera-", ".jpg", directory);
            cameraFile = image.getName();
            // The camera app receives a content URI from the app's FileProvider, whose authority
            // is the package name plus ".files", rather than a file path.
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".files", image);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Clip data, together with the read and write grant flags, lets the camera app write
            // to the URI.
            camera.setClipData(ClipData.newRawUri(AppLanguage.tr(R.string.geo_photo), imageUri));
            startActivityForResult(camera, PHOTO);
        } catch (Exception exception) {
            clearCamera();
            error(exception);
        }
    }

    /**
     * Only the camera request is handled. Denial, or an empty result array, shows a hint to enable
     * the permission in settings.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePhoto();
            else error(new Exception(AppLanguage.tr(
                    R.string.geo_allow_camera_access_in_app_settings_to_take_photos)));
        }
    }

    /**
     * Resolves cameraFile only if it matches the temp-name pattern produced above, so only files
     * inside cache/camera are ever returned. Any other name yields null.
     */
    private File pendingCamera() {
        return cameraFile == null || !cameraFile.matches("geo-camera-[a-zA-Z0-9-]+\\.jpg")
                ? null : new File(new File(getCacheDir(), "camera"), cameraFile);
    }

    /**
     * Deletes the pending capture file, if any, and forgets its name.
     */
    private void clearCamera() {
        File image = pendingCamera();
        if (image != null) image.delete();
        cameraFile = null;
    }

    /**
     * Centres are stored as raw long bits because SharedPreferences has no double type.
     */
    static double[] creationCenter(Intent intent, SharedPreferences memory) {
        double savedLatitude = 61, savedLongitude = 100;
        try {
            // If a stored value has another type, getLong throws ClassCastException. Latitude
            // falls back to 61, and longitude keeps its initial 100 when the exception came from
            // the latitude read.
            savedLatitude = Double.longBitsToDouble(memory.getLong("geo-center-lat", Double.doubleToLongBits(61)));
            savedLongitude = Double.longBitsToDouble(memory.getLong("geo-center-lon", Double.doubleToLongBits(100)));
        } catch (ClassCastException ignored) {
            savedLatitude = 61;
        }
        // Stored values that are not a valid coordinate pair are replaced by the fallback pair.
        if (!validCenter(savedLatitude, savedLongitude)) {
            savedLatitude = 61;
            savedLongitude = 100;
        }
        double latitude = savedLatitude;
        double longitude = savedLongitude;
        // An intent centre applies only when both lat and lon are present. A valid pair is used
        // and remembered; an invalid one, for example lat 95, falls back to the stored pair and
        // writes nothing.
        if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
            latitude = intent.getDoubleExtra("lat", Double.NaN);
            longitude = intent.getDoubleExtra("lon", Double.NaN);
            if (validCenter(latitude, longitude)) memory.edit()
                    .putLong("geo-center-lat", Double.doubleToLongBits(latitude))
                    .putLong("geo-center-lon", Double.doubleToLongBits(longitude)).apply();
            else { latitude = savedLatitude; longitude = savedLongitude; }
        }
        return new double[]{latitude, longitude};
    }

    /**
     * Accepts finite values with |latitude| ≤ 90 and |longitude| ≤ 180. For example, (0, 180)
     * passes and (0, 180.5) fails.
     */
    static boolean validCenter(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isInfinite(latitude)
                && !Double.isNaN(longitude) && !Double.isInfinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * Returns the active map's record, or throws a localised error when the stored id matches no
     * group.
     */
    private JSONObject activeGroup() throws Exception {
        for (JSONObject candidate : library.groups(account.user()))
            if (candidate.optString("id").equals(GeoLibrary.active(this))) return candidate;
        throw new Exception(AppLanguage.tr(R.string.geo_active_map_not_found));
    }

    private void createGroup() {
        try {
            // The counter is incremented and committed synchronously before the map is created, so
            // a failed write aborts the creation instead of reusing a number. For example, a
            // stored 2 produces the name suffix 3.
            int value = getSharedPreferences("cloud", MODE_PRIVATE).getInt("group-counter", 0) + 1;
            if (!getSharedPreferences("cloud", MODE_PRIVATE).edit().putInt("group-counter", value).commit())
                throw new Exception(AppLanguage.tr(R.string.geo_couldnt_save_map_number));
            // New maps get a random UUID id and revision 0, and become the active map.
            JSONObject group = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", "Новая карта " + value).put("revision", 0);
            library.group(group, account.user(), true);
            GeoLibrary.active(this, group.getString("id"));
            render();
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void renameGroup() {
        try {
            JSONObject group = activeGroup();
            EditText name = new EditText(this);
            name.setText(group.optString("name"));
            name.setSelectAllOnFocus(true);
            name.setMinHeight(dp(48));
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            // The same show-listener pattern as the editor keeps this dialog open when the trimmed
            // name is empty. Names are capped at 100 characters.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_map_name))
                    .setView(name).setPositiveButton(AppLanguage.tr(R.string.ui_save), null)
                    .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null).create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    String value = name.getText().toString().trim();
                    if (value.isEmpty()) { name.setError(AppLanguage.tr(R.string.ui_enter_a_name)); return; }
                    group.put("name", value);
                    library.group(group, account.user(), true);
                    dialog.dismiss();
                    render();
                } catch (Exception exception) { error(exception); }
            }));
            dialog.show();
        } catch (Exception exception) {
            error(exception);
        }
    }

    /**
     * With the v2 store ready, deletion marks a copy of the map record deleted; the dialog text
     * says it moves to the trash with its objects. Otherwise the legacy path moves the objects to
     * another map first.
     */
    private void deleteGroup() {
        try {
            if (library.v2(account.user()).ready()) {
                JSONObject selected = activeGroup();
                new AlertDialog.Builder(this)
                        .setTitle(AppLanguage.tr(R.string.geo_delete_map_2))
                        .setMessage(AppLanguage.tr(R.string.geo_the_map_and_its_objects_will_move_to_the))
                        .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                        .setPositiveButton(AppLanguage.tr(R.string.ui_delete_2), (dialog, which) -> {
                            try {
                                // A copy is changed, so the cached `selected` record stays as it
                                // was if the save throws.
                                library.group(new JSONObject(selected.toString())
                                        .put("deleted", true), account.user(), true);
                                render();
                            } catch (Exception exception) { error(exception); }
                        }).show();
                return;
            }
            JSONObject selected = activeGroup();
            // In the legacy path the map with id "default" can be renamed but not deleted.
            if ("default".equals(selected.optString("id"))) {
                Toast.makeText(this, AppLanguage.tr(R.string.geo_you_can_rename_the_base_map_but_cant_delete), Toast.LENGTH_LONG).show();
                return;
            }
            // Offers every map except the one being deleted as the destination for its objects.
            List<JSONObject> targets = new ArrayList<>();
            for (JSONObject candidate : library.groups(account.user()))
                if (!candidate.getString("id").equals(selected.getString("id"))) targets.add(candidate);
            String[] names = new String[targets.size()];
            for (int index = 0; index < names.length; index++) names[index] = targets.get(index).optString("name");
            new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_delete_map_and_move_objects_to))
                    .setItems(names, (dialog, which) -> {
                        try {
                            String targetId = targets.get(which).getString("id");
                            // The object moves and the group deletion run in one transaction on
                            // the library's writable database. Any exception ends it without
                            // setTransactionSuccessful, which rolls the writes back.
                            SQLiteDatabase movedDatabase = library.getWritableDatabase();
                            movedDatabase.beginTransaction();
                            try {
                                for (JSONObject candidate : library.list(account.user(), false)) {
                                    // Moves only live objects of this map. Objects without a
                                    // groupId count as "default".
                                    if (selected.getString("id").equals(candidate.optString("groupId", "default")) &&
                                            !candidate.optBoolean("deleted")) {
                                        candidate.put("groupId", targetId);
                                        library.save(candidate, candidate.optString("_owner", account.user()));
                                    }
                                }
                                // The deleted record keeps targetId, the map its objects went to.
                                selected.put("deleted", true).put("targetId", targetId);
                                library.group(selected, account.user(), true);
                                movedDatabase.setTransactionSuccessful();
                            } finally { movedDatabase.endTransaction(); }
                            // The destination becomes the active map so the moved objects are
                            // visible after the re-render.
                            GeoLibrary.active(this, targetId);
                            render();
                        } catch (Exception exception) { error(exception); }
                    }).setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null).show();
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void importFile() {
        pendingGroup = GeoLibrary.active(this);
        pendingOwner = account.user();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/gpx+xml", "application/vnd.google-earth.kml+xml",
                        "application/geo+json", "application/json", "application/xml", "text/xml",
                        "application/octet-stream"
                }), IMPORT);
    }

    /**
     * Reads the staged archive's summary on the worker, then offers three buttons: later, cancel
     * the import, or apply it.
     */
    private void previewArchive() {
        String user = account.user();
        LibraryArchiveTransfer transport = new LibraryArchiveTransfer(this, library, user);
        JSONObject[] preview = new JSONObject[1];
        work(() -> preview[0] = transport.preview(), () -> {
            // The dialog is skipped if the account changed while the preview was loading.
            if (!user.equals(account.user())) return;
            new AlertDialog.Builder(this).setTitle(preview[0].optString("name"))
                    .setMessage(AppLanguage.tr(R.string.geo_independent_map_objects) + preview[0].optInt("objects")
                            + AppLanguage.tr(R.string.geo_photos) + preview[0].optInt("photos")
                            + AppLanguage.tr(R.string.geo_styling_and_the_initial_view_will_be_kept_access))
                    .setNegativeButton(AppLanguage.tr(R.string.ui_later), null)
                    .setNeutralButton(AppLanguage.tr(R.string.geo_cancel_import),
                            (dialog, which) -> work(transport::cancel, this::render))
                    .setPositiveButton(AppLanguage.tr(R.string.geo_import),
                            (dialog, which) -> work(transport::apply, () -> {
                                render();
                                status.setText(AppLanguage.tr(R.string.geo_map_imported_to_phone));
                            })).show();
        });
    }

    /**
     * The map id and the user are captured when the chooser opens, so the archive covers the map
     * active at that moment.
     */
    private void exportArchive() {
        String user = account.user();
        String groupId = GeoLibrary.active(this);
        new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_vzagone_map_zip))
                .setItems(new String[]{AppLanguage.tr(R.string.geo_include_photos),
                                AppLanguage.tr(R.string.geo_without_photos)},
                        (dialog, which) -> work(() -> {
                            // Writes the ZIP to a cache temp file, with photos when the first item
                            // was picked, then asks the user where to save it. Copying happens in
                            // onActivityResult under EXPORT.
                            File out = File.createTempFile("geo-export-", ".zip", getCacheDir());
                            new LibraryArchiveTransfer(this, library, user)
                                    .export(out, groupId, which == 0);
                            exportFile = out.getName();
                        }, () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE, "vzagone-map.zip"), EXPORT)))
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null).show();
    }

    /**
     * Shows one map's change history, or the trash when deleted is true, in pages of 50. The
     * one-element arrays hold state that the lambdas must change, and loadPage refers to itself
     * through its array.
     */
    private void showHistory(String groupId, boolean deleted) {
        final String user = account.user();
        final String token = account.read().optString("token");
        LinearLayout list = column();
        list.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        AlertDialog history = new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(deleted ? R.string.geo_deleted_maps : R.string.geo_map_history))
                .setView(scrollView).setNegativeButton(AppLanguage.tr(R.string.ui_close), null).create();
        // A holder array lets the page loader add a "more" button that runs the loader again.
        Runnable[] loadPage = new Runnable[1];
        // An empty cursor means the first page was requested, or there are no further pages.
        final String[] nextCursor = {""};
        // Cursors already requested; the server repeating one stops the paging with an error
        // instead of looping.
        final Set<String> seenCursors = new HashSet<>();
        final boolean[] firstPage = {true};
        loadPage[0] = () -> {
            final JSONObject[] page = new JSONObject[1];
            work(() -> {
                // The trash pages with a cursor parameter and history pages with before. The value
                // is URL-encoded, so characters such as "&" cannot break the query.
                String path = deleted ? "trash?limit=50" : "maps/" + groupId + "/history?limit=50";
                if (!nextCursor[0].isEmpty()) path += (deleted ? "&cursor=" : "&before=") +
                        URLEncoder.encode(nextCursor[0], "UTF-8");
                page[0] = client.requestForAccount(user, token, "/library/v2/" + path, null);
                // A null or missing next ends the paging.
                String parsedNextCursor = page[0].isNull("next") ? "" : page[0].optString("next");
                // For example, if page 1 returns next "A" and page 2 again returns "A", Set.add
                // returns false and the load fails.
                if (!parsedNextCursor.isEmpty() && !seenCursors.add(parsedNextCursor))
                    throw new Exception(AppLanguage.tr(R.string.geo_server_repeated_a_history_page));
                nextCursor[0] = parsedNextCursor;
            }, () -> {
                // The page is dropped if the dialog was closed or the account changed during the
                // request.
                if (!history.isShowing() || !user.equals(account.user())) return;
                try {
                    // The first successful page clears the placeholder "load history" button. If
                    // that first load fails, the button stays and serves as a retry.
                    if (firstPage[0]) {
                        list.removeAllViews();
                        firstPage[0] = false;
                    }
                    // The old "more" button is removed before new rows are appended, so at most
                    // one sits at the end.
                    View previousMore = list.findViewWithTag("more");
                    if (previousMore != null) list.removeView(previousMore);
                    JSONArray entries = page[0].getJSONArray("items");
                    // The empty message appears only when nothing has been listed at all.
                    if (entries.length() == 0 && list.getChildCount() == 0) list.addView(UiKit.text(this,
                            AppLanguage.tr(deleted ? R.string.geo_trash_is_empty : R.string.geo_no_history_yet),
                            15, UiKit.MUTED, false));
                    for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
                        JSONObject entry = entries.getJSONObject(entryIndex);
                        // Trash rows show the map name and its update time. History rows show the
                        // changed part and its revision number with the change time.
                        String title = deleted ? entry.getString("name")
                                : historyEntity(entry.optString("entity")) +
                                AppLanguage.tr(R.string.geo_version) + entry.getLong("revision");
                        TrackListDialog.Row row = new TrackListDialog.Row(this, title,
                                historyDate(entry.optString(deleted ? "updatedAt" : "at")));
                        row.setIcon(deleted ? R.drawable.ic_library_archive_restore_24
                                : R.drawable.ic_library_history_24, UiKit.MUTED, title);
                        // Tapping a trash row opens that map's own history.
                        if (deleted) row.details.setOnClickListener(view ->
                                showHistory(entry.optString("id"), false));
                        // Every trash row can be restored; a history row only when the server
                        // marks it restorable.
                        if (deleted || entry.optBoolean("restorable"))
                            row.controls.addView(actionIcon(R.drawable.ic_library_undo_24,
                                    AppLanguage.tr(R.string.geo_restore) + title,
                                    () -> restoreHistory(user, token, groupId, entry, deleted, history)),
                                    new LinearLayout.LayoutParams(dp(48), dp(48)));
                        list.addView(row);
                    }
                    if (!nextCursor[0].isEmpty()) {
                        Button more = command(AppLanguage.tr(R.string.geo_more_changes), loadPage[0]);
                        more.setTag("more");
                        list.addView(more);
                    }
                } catch (Exception exception) { error(exception); }
            });
        };
        // This button is replaced by the first page and remains as a retry if that first load
        // fails.
        list.addView(command(AppLanguage.tr(R.string.geo_load_history), () -> loadPage[0].run()));
        history.show();
        // The first page starts loading as soon as the dialog is shown.
        loadPage[0].run();
    }

    private void restoreHistory(String user, String token, String groupId,
            JSONObject entry, boolean deleted, AlertDialog dialog) {
        try {
            // For a trash entry the target is the deleted map itself and the restored entity is
            // "map"; otherwise the entry belongs to the map whose history is open.
            final String targetId = deleted ? entry.getString("id") : groupId;
            final String entity = deleted ? "map" : entry.getString("entity");
            final String entryId = entry.getString("id");
            // A trash entry restores the revision before its own, so a trash entry with revision 7
            // requests version 6. History entries use their own revision.
            final long restoredRevision = entry.getLong("revision") - (deleted ? 1 : 0);
            final JSONObject[] current = new JSONObject[1];
            // Fetches that version first to learn the current revision, which is passed to
            // restore() after the user confirms.
            work(() -> current[0] = client.requestForAccount(user, token,
                    "/library/v2/maps/" + targetId + "/versions/" + entity + "/" +
                            entryId + "/" + restoredRevision, null), () -> {
                // Nothing is shown if the history dialog closed or the account changed during the
                // request.
                if (!dialog.isShowing() || !user.equals(account.user())) return;
                String message = AppLanguage.tr(deleted
                        ? R.string.geo_participants_and_public_links_will_stay_disabled
                        : R.string.geo_this_will_create_a_revision_later_history_will_be);
                // Restoring a geometry source adds a warning that every map using it will change.
                if (entity.equals("source")) message += AppLanguage.tr(
                        R.string.geo_shared_geometry_will_change_on_all_maps_using_it);
                new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.geo_restore_version)).setMessage(message)
                        .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                        .setPositiveButton(AppLanguage.tr(R.string.geo_restore_2), (confirm, which) -> {
                            try {
                                // The account is checked again at confirmation, because it may
                                // have changed while the dialog was open.
                                if (!user.equals(account.user())) throw new Exception(
                                        AppLanguage.tr(R.string.geo_account_changed));
                                library.v2(user).restore(targetId, entity,
                                        entryId, restoredRevision, current[0].getLong("currentRevision"));
                                dialog.dismiss();
                                render();
                            } catch (Exception exception) { error(exception); }
                        }).show();
            });
        } catch (Exception exception) { error(exception); }
    }

    /**
     * Labels a history entity. Any value not listed, including an empty one, is labelled as an
     * access change.
     */
    private static String historyEntity(String value) {
        return AppLanguage.tr(switch (value) {
            case "map" -> R.string.ui_map;
            case "view" -> R.string.geo_initial_view;
            case "entry" -> R.string.geo_object_properties;
            case "source" -> R.string.geo_geometry;
            case "theme" -> R.string.geo_style;
            default -> R.string.geo_access;
        });
    }
    private static String historyDate(String value) {
        // A negative parse result means the timestamp could not be parsed, and the raw string is
        // shown. Otherwise it is formatted in local time as day.month.year hour:minute.
        long moment = OnlineChatProtocol.time(value, -1);
        return moment < 0 ? value : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(moment));
    }

    /**
     * The active map can be exported in three text formats or as an archive, while a single object
     * offers only the three text formats, so index 3 can only mean the archive.
     */
    private void chooseExport(JSONObject source) {
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.tr(source == null ? R.string.geo_export_active_map : R.string.geo_export_object))
                .setItems(source == null ? new String[]{
                        "GeoJSON", "KML", "GPX", AppLanguage.tr(R.string.geo_vzagone_map_zip)
                } : new String[]{"GeoJSON", "KML", "GPX"}, (dialog, which) -> {
                    if (which == 3) {
                        exportArchive();
                        return;
                    }
                    try {
                        // Objects are deep-copied on the UI thread before the worker starts, so
                        // the export never reads objects that the screen may still change.
                        List<JSONObject> objects = new ArrayList<>();
                        if (source != null) objects.add(new JSONObject(source.toString()));
                        else for (JSONObject candidate : library.list(account.user(), false))
                            if (!candidate.optBoolean("deleted") && GeoLibrary.active(this).equals(
                                    candidate.optString("groupId", "default")))
                                objects.add(new JSONObject(candidate.toString()));
                        // The chosen index picks the format name, which also sets the file
                        // extension, the MIME type and the suggested title.
                        String format = new String[]{"geojson", "kml", "gpx"}[which];
                        work(() -> {
                            String content = GeoFormats.export(objects, format);
                            File out = File.createTempFile("geo-export-", "." + format, getCacheDir());
                            try (FileOutputStream stream = new FileOutputStream(out)) {
                                stream.write(content.getBytes(StandardCharsets.UTF_8));
                            }
                            exportFile = out.getName();
                        }, () -> {
                            String mime = "geojson".equals(format) ? "application/geo+json"
                                    : "gpx".equals(format) ? "application/gpx+xml"
                                    : "application/vnd.google-earth.kml+xml";
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                                    .putExtra(Intent.EXTRA_TITLE, "vzagone." + format), EXPORT);
                        });
                    } catch (Exception exception) {
                        error(exception);
                    }
                }).show();
    }

    /**
     * Handles the camera, geometry editor, import and export results. The first two return early;
     * import and export need RESULT_OK and a document URI.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PHOTO) {
            // The capture name is taken and cleared at once, so a repeated or late result cannot
            // reuse it.
            File image = pendingCamera();
            cameraFile = null;
            // A local copy of the reference is used because the `editing` field may change before
            // the worker finishes.
            JSONObject editing = this.editing;
            // A cancelled capture, a lost edit session or an unresolvable name discards the
            // temporary file.
            if (result != RESULT_OK || editing == null || image == null) {
                if (image != null) image.delete();
                return;
            }
            // The editor is closed while the photo is processed. It reopens from `editing` on
            // success, and on failure work() reopens it because `editing` is still set.
            if (editor != null) editor.dismiss();
            work(() -> {
                try {
                    // The processed copy replaces any earlier photo: localPhotos is removed,
                    // photos is reset to an empty array and the kind becomes photo. The camera
                    // file is deleted either way.
                    String photo = stripGps(this, new FileInputStream(image));
                    editing.remove("localPhotos");
                    editing.put("localPhoto", photo).put("photos", new JSONArray()).put("kind", "photo");
                } finally {
                    image.delete();
                }
            }, () -> edit(editing));
            return;
        }
        // A geometry result replaces `editing` only when it comes back with the draft id staged
        // here and passes validation. The staged file is then deleted, and the editor reopens on
        // whichever version is current.
        if (request == GEOMETRY) try {
            if (result == RESULT_OK && data != null) {
                String draft = data.getStringExtra("geo_draft");
                // A missing or different draft id is rejected, so a stray result cannot replace
                // the object being edited.
                if (!Objects.equals(draft, geometryDraft)) throw new Exception(AppLanguage.tr(R.string.geo_unknown_draft));
                JSONObject staged = GeoEditorActivity.read(this, draft);
                GeoFormats.validate(staged);
                editing = staged;
            }
            // Runs for cancelled results too, so the staged draft file is always removed once the
            // editor returns normally.
            if (geometryDraft != null) {
                GeoEditorActivity.draftFile(this, geometryDraft).delete();
                geometryDraft = null;
            }
            if (editing != null) edit(editing);
            return;
        } catch (Exception exception) {
            error(exception);
            return;
        }
        // Import and export proceed only with RESULT_OK and a document URI. A cancelled export
        // deletes its temporary file.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            if (request == EXPORT) clearExport();
            return;
        }
        final Uri file = data.getData();
        if (request == IMPORT) {
            // Falls back to the current account and active map when no target was recorded.
            String targetUserValue = pendingOwner == null ? account.user() : pendingOwner;
            String targetGroupValue = pendingGroup == null ? GeoLibrary.active(this) : pendingGroup;
            int[] imported = {0};
            boolean[] archiveWasStaged = {false};
            work(() -> {
                String targetUser = targetUserValue;
                String targetGroup = targetGroupValue;
                // The import is refused if a different account signed in after the picker opened.
                if (!targetUser.equals(account.user())) throw new Exception(
                        AppLanguage.tr(R.string.geo_account_changed_import_again));
                String name = "geodata";
                try (android.database.Cursor cursor = getContentResolver()
                        .query(file, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                                null, null, null)) {
                    // Uses the provider's display name when one is offered; otherwise the name
                    // stays "geodata".
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                String requestedName = name;
                // A file counts as an archive when its name ends in .zip, in any case, or the
                // provider reports application/zip. Anything else goes through the text-format
                // parser.
                if (!requestedName.toLowerCase(java.util.Locale.ROOT).endsWith(".zip") &&
                        !"application/zip".equals(getContentResolver().getType(file))) {
                    List<JSONObject> objects = GeoFormats.parse(getContentResolver().openInputStream(file),
                            requestedName);
                    // The target map may have been deleted while the picker was open, and
                    // importing into it is refused.
                    boolean groupStillExists = false;
                    for (JSONObject group : library.groups(targetUser))
                        if (targetGroup.equals(group.optString("id"))) groupStillExists = true;
                    if (!groupStillExists) throw new Exception(AppLanguage.tr(R.string.geo_map_deleted_import_again));
                    // All parsed objects are saved in one transaction, so a failure part-way
                    // leaves none of them.
                    SQLiteDatabase database = library.getWritableDatabase();
                    database.beginTransaction();
                    try {
                        for (JSONObject object : objects) {
                            // An interrupt, for example from shutdownNow in onDestroy, stops the
                            // loop and rolls the transaction back.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                            library.save(object.put("groupId", targetGroup), targetUser);
                        }
                        database.setTransactionSuccessful();
                        imported[0] = objects.size();
                    } finally {
                        database.endTransaction();
                    }
                    return;
                }
                try (InputStream stream = getContentResolver().openInputStream(file)) {
                    new LibraryArchiveTransfer(this, library, targetUser).stage(stream);
                }
                archiveWasStaged[0] = true;
            }, () -> {
                // The recorded targets are cleared only after success; a failed import leaves them
                // set.
                pendingGroup = null;
                pendingOwner = null;
                render();
                if (archiveWasStaged[0]) previewArchive();
                else status.setText(AppLanguage.tr(R.string.geo_objects_imported) + imported[0]);
            });
            return;
        }
        // Any other request code is ignored.
        if (request != EXPORT) return;
        work(() -> {
            // Only cache files whose names match the export pattern are copied, so a stale or
            // missing name fails with a hint to export again.
            if (exportFile == null || !exportFile.matches("geo-export-[a-zA-Z0-9-]+\\.(gpx|kml|geojson|zip)"))
                throw new Exception(AppLanguage.tr(R.string.geo_export_file_missing_export_again));
            // Mode "wt" truncates the chosen document, so an existing longer file leaves no old
            // tail behind.
            try (InputStream input = new FileInputStream(new File(getCacheDir(), exportFile));
                 OutputStream output = getContentResolver().openOutputStream(file, "wt")) {
                if (output == null) throw new Exception(AppLanguage.tr(R.string.geo_couldnt_open_file));
                // The file is copied in 8 KiB chunks until read() returns -1.
                byte[] bytes = new byte[8192]; int value;
                while ((value = input.read(bytes)) != -1) output.write(bytes, 0, value);
            }
        }, () -> { clearExport(); status.setText(AppLanguage.tr(R.string.ui_file_saved)); });
    }

    /**
     * Only names matching the export pattern are deleted from the cache, and the field is cleared
     * in all cases.
     */
    private void clearExport() {
        if (exportFile != null && exportFile.matches("geo-export-[a-zA-Z0-9-]+\\.(gpx|kml|geojson|zip)"))
            new File(getCacheDir(), exportFile).delete();
        exportFile = null;
    }

    /**
     * Re-encodes a photo into files/geo-photos under a random UUID name, upright and with at most
     * 2048 px on its longer side, and returns just the file name. The input stream is read fully
     * into memory first.
     */
    static String stripGps(android.content.Context context, InputStream source) throws Exception {
        byte[] bytes = GeoFormats.read(source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Rejects data that does not decode to positive dimensions, or that reports either side
        // above 100000 px.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 100000
                || bounds.outHeight > 100000) throw new Exception(AppLanguage.tr(R.string.geo_couldnt_read_photo));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Doubles the sample size until the longer side divided by it is at most 2048. For
        // example, 6000 px gives 6000, then 3000, then 1500, so the sample size is 4.
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048)
            options.inSampleSize *= 2;
        Bitmap visual = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (visual == null) throw new Exception(AppLanguage.tr(R.string.geo_couldnt_read_photo));
        // Re-encoding the decoded bitmap as JPEG drops EXIF metadata, including GPS.
        File temporaryImage = File.createTempFile("geo-exif-", ".image", context.getCacheDir());
        try {
            // The original bytes go to a temporary file because ExifInterface is read from a file
            // path here. An unreadable EXIF block leaves the orientation as normal.
            try (FileOutputStream output = new FileOutputStream(temporaryImage)) { output.write(bytes); }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try { orientation = new ExifInterface(temporaryImage.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (IOException ignored) { }
            Matrix matrix = new Matrix();
            // Maps the EXIF orientation onto a matrix so the saved image shows upright; for
            // example, ROTATE_90 rotates by 90 degrees and FLIP_HORIZONTAL mirrors the x axis.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                default -> { }
            }
            // createBitmap can return the same instance, so the original is recycled only when a
            // new bitmap was actually made.
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(visual, 0, 0, visual.getWidth(), visual.getHeight(), matrix, true);
                if (rotated != visual) { visual.recycle(); visual = rotated; }
            }
            File directory = new File(context.getFilesDir(), "geo-photos");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception(
                    AppLanguage.tr(R.string.geo_couldnt_create_photo_folder));
            // Random names mean photos never overwrite one another.
            File image = new File(directory, UUID.randomUUID() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(image)) {
                // JPEG quality 88. A failed compress or write deletes the partial file before the
                // error propagates.
                if (!visual.compress(Bitmap.CompressFormat.JPEG, 88, output))
                    throw new Exception(AppLanguage.tr(R.string.geo_couldnt_save_photo));
            } catch (Exception exception) { image.delete(); throw exception; }
            return image.getName();
        } finally {
            // The bitmap and the temporary EXIF copy are released on both success and failure.
            visual.recycle();
            temporaryImage.delete();
        }
    }

    private void addPhotoPreview(LinearLayout form, String fileName) {
        // Only plain file names with an image extension are resolved inside geo-photos. A missing
        // or undecodable file simply adds no preview.
        if (fileName.matches("(?i)[a-z0-9_-]+\\.(jpg|jpeg|png|webp)")) {
            File image = new File(new File(getFilesDir(), "geo-photos"), fileName);
            if (!image.isFile()) return;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Subsampled in powers of two until the longer side is at most 1024 px, which is
            // enough for a 180 dp preview.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024)
                options.inSampleSize *= 2;
            Bitmap previewBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            if (previewBitmap == null) return;
            ImageView preview = new ImageView(this);
            preview.setImageBitmap(previewBitmap);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription(AppLanguage.tr(R.string.geo_geotag_photo));
            form.addView(preview, new LinearLayout.LayoutParams(-1, dp(180)));
        }
    }

    /**
     * Fetches storage usage for the signed-in user and caches it per user in preferences, with the
     * time it was fetched. The call is skipped while a request is running or after onDestroy.
     */
    private void refreshUsage() {
        if (usageBusy || account.user().isEmpty() || usageWorker.isShutdown()) return;
        usageBusy = true;
        String user = account.user();
        // The user is captured before the request so that a reply for an account that has since
        // changed is not stored under the new one.
        usageWorker.execute(() -> {
            try {
                JSONObject current = client.request("/usage", null);
                // If the account changed, the result is dropped; the finally block still clears
                // usageBusy.
                if (!user.equals(account.user())) return;
                getSharedPreferences("cloud", MODE_PRIVATE).edit()
                        .putString("usage:" + user, current.toString())
                        .putLong("usage-time:" + user, System.currentTimeMillis()).apply();
                runOnUiThread(() -> { if (!isDestroyed()) showUsage(); });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && user.equals(account.user()) && usage != null) {
                        showUsage();
                        usage.append(AppLanguage.tr(R.string.geo_couldnt_refresh));
                    }
                });
            } finally {
                // Cleared on the UI thread, which is where refreshUsage reads it.
                runOnUiThread(() -> usageBusy = false);
            }
        });
    }

    /**
     * Renders the cached usage for the current user. A missing or malformed cache shows "no data"
     * instead of failing.
     */
    private void showUsage() {
        if (usage == null) return;
        try {
            String cached = getSharedPreferences("cloud", MODE_PRIVATE).getString("usage:" +
                    account.user(), "");
            if (cached.isEmpty()) {
                usage.setText(AppLanguage.tr(R.string.geo_storage_no_data));
                return;
            }
            JSONObject value = new JSONObject(cached);
            long used = value.getLong("usedBytes");
            long limit = value.getLong("limitBytes");
            long available = value.getLong("remainingBytes");
            String usedText = storageSize(used);
            String limitText = storageSize(limit);
            String availableText = storageSize(available);
            long cachedAt = getSharedPreferences("cloud", MODE_PRIVATE).getLong("usage-time:" +
                    account.user(), 0);
            String updated = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(cachedAt));
            usage.setText(AppLanguage.tr(R.string.geo_storage) + usedText + " / " + limitText +
                    AppLanguage.tr(R.string.geo_free) + availableText + "\n" + updated);
            // The text turns to the error colour when no storage remains.
            usage.setTextColor(available == 0 ? UiKit.ERROR : UiKit.MUTED);
        } catch (Exception exception) {
            usage.setText(AppLanguage.tr(R.string.geo_storage_no_data));
        }
    }

    /**
     * Formats a byte count with binary steps up to gigabytes, one optional decimal and no digit
     * grouping.
     */
    static String storageSize(long bytes) {
        // Negative counts display as 0 B.
        double value = Math.max(0, bytes);
        String[] units = {
                AppLanguage.tr(R.string.geo_b), AppLanguage.tr(R.string.geo_kb),
                AppLanguage.tr(R.string.geo_mb), AppLanguage.tr(R.string.geo_gb)
        };
        int unit = 0;
        // For example, 1536 becomes 1.5 KB. Values beyond the last unit stay in gigabytes, so 5
        // TiB shows as 5120 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        java.text.NumberFormat numberFormat = java.text.NumberFormat.getNumberInstance(
                Locale.getDefault());
        // The decimal separator follows the default locale, so 1.5 may appear as "1,5".
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(value) + " " + units[unit];
    }

    /**
     * Builds an icon button whose click is ignored while a work() job runs.
     */
    private ImageButton actionIcon(int icon, String description, Runnable action) {
        ImageButton button = UiKit.iconButton(this, icon, UiKit.INK, UiKit.RIPPLE, false);
        button.setContentDescription(description);
        // Tooltips exist only from API level 26 on; older versions rely on the content description
        // alone.
        if (Build.VERSION.SDK_INT >= 26) button.setTooltipText(description);
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        return button;
    }

    /**
     * Builds a text button whose click is ignored while a work() job runs.
     */
    private Button command(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        return button;
    }

    /**
     * Enables or disables a view and, recursively, every descendant, because disabling a parent
     * alone leaves its children clickable.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++)
            enabled(group.getChildAt(index), value);
    }

    /**
     * Like Runnable, but able to throw checked exceptions, which work() reports on the UI thread.
     */
    interface Job { void run() throws Exception; }

    /**
     * Runs a job on the shared worker while the screen is disabled and the status says "please
     * wait". Success runs the continuation on the UI thread; failure shows the error.
     */
    private void work(Job job, Runnable success) {
        // A second request while one is running is dropped silently, as is any request after
        // onDestroy has shut the worker down.
        if (busy || worker.isShutdown()) return;
        busy = true;
        // The whole body is disabled, including list rows, until the job completes.
        enabled(body, false);
        status.setText(AppLanguage.tr(R.string.ui_please_wait));
        worker.execute(() -> {
            try {
                job.run();
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        busy = false;
                        enabled(body, true);
                        // The success continuation runs only while the activity is alive, and
                        // after busy is cleared, so it may start another job itself.
                        success.run();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    busy = false;
                    if (!isDestroyed()) {
                        enabled(body, true);
                        error(exception);
                        // An edit session whose dialog was closed for the job is reopened, which
                        // brings the editor back after a failed photo import, for example.
                        if (editing != null && editor != null && !editor.isShowing()) edit(editing);
                    }
                });
            }
        });
    }

    /**
     * Shows the message both in the status line, when it exists, and as a long toast.
     */
    private void error(Exception exception) {
        if (status != null) status.setText(exception.getMessage());
        Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    /**
     * Rebuilds the screen when another component broadcasts a data change with geo_changed set.
     * Broadcasts are ignored while a job runs or an editor session is open, so neither gets
     * interrupted.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Broadcasts without the flag do nothing.
            if (!intent.getBooleanExtra("geo_changed", false) || busy || editing != null) return;
            int scrollTop = scroll.getScrollY();
            render();
            // The scroll offset is restored after the rebuilt layout has been laid out, which is
            // why it is posted instead of applied directly.
            scroll.post(() -> scroll.scrollTo(0, scrollTop));
        }
    };

    /**
     * The receiver is registered only while the activity is resumed and is paired with the
     * unregister call in onPause.
     */
    @Override protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("dev.tracker.app.DATA_CHANGED");
        // From Android 13, dynamically registered receivers must declare whether they are
        // exported; this one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(updates, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updates, filter);
        // Each return to this screen asks the synchronizer for a run.
        CloudSynchronizer.request();
    }

    /**
     * Any pending debounced save is replaced by an immediate one, so leaving the screen does not
     * lose the last 300 ms of typing.
     */
    @Override protected void onPause() {
        draftsHandler.removeCallbacks(persistDraft);
        // The receiver is unregistered after the draft flush, matching the register call in
        // onResume.
        if (editing != null) persistDraft.run();
        unregisterReceiver(updates);
        super.onPause();
    }

    /**
     * Keeps picker, camera and draft state across recreation. An open editor is staged as a draft
     * file whose id onCreate reads back and then deletes.
     */
    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putString("cameraFile", cameraFile);
        saved.putString("exportFile", exportFile);
        saved.putString("pendingGroup", pendingGroup);
        saved.putString("pendingOwner", pendingOwner);
        saved.putString("geometryDraft", geometryDraft);
        if (editing != null) try {
            captureFields();
            // Fields are captured first, so the staged copy includes text typed since the last
            // autosave.
            saved.putString("editingDraft", GeoEditorActivity.stage(this, editing));
        } catch (Exception exception) {
            error(exception);
        }
    }

    /**
     * Stops network work and both executors, interrupting any running job, then closes the library
     * from a separate thread once the worker has finished.
     */
    @Override protected void onDestroy() {
        if (client != null) client.cancel();
        // The usage worker is stopped without waiting, because it never touches the library.
        usageWorker.shutdownNow();
        worker.shutdownNow();
        // The reference is copied for the closing thread, which outlives this call.
        GeoLibrary closingLibrary = library;
        new Thread(() -> {
            try {
                // Polls every second until the interrupted job has actually ended, so the library
                // is not closed under a job that is still writing.
                while (!worker.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)) { }
                closingLibrary.close();
            } catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        }, "geo-library-close").start();
        super.onDestroy();
    }
}
