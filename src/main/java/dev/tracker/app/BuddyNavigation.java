/*
 * Keeps the map's follow or offset target and the guidance service's state in step with a tracker
 * chosen from a settings dialog. Each read runs the tracker snapshot on a single background thread
 * and posts the result to the main thread, where a version token discards any result that a newer
 * read, a pause or a mode change has made stale. A successful read re-posts itself every POLL_MS
 * while a tracker is selected or the dialog is open, and every state change ends in render, which
 * pushes the target, offset, preview and editor to the map and then runs the change callback. The
 * user's start, stop, tap and save actions all go through read requests or render on the main
 * thread.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Drives follow and offset navigation towards a tracker and owns the map target. */
final class BuddyNavigation {
    /**
     * A read must finish within READ_TIMEOUT_MS; a result that arrives later is still treated as a
     * failure, even if the timeout callback has not run yet.
     */
    private static final long POLL_MS = 1_500L, READ_TIMEOUT_MS = 4_500L;
    private static final int READ_FAILED = R.string.ui_couldnt_refresh_receiver_data;
    /**
     * CHECK only refreshes, SETTINGS opens the dialog, SELECT switches to a chosen tracker, and
     * START starts guidance once the refresh confirms the target.
     */
    private enum Request { CHECK, SETTINGS, SELECT, START }
    /**
     * Returns the offset of an existing marker at the given point, or null, in which case
     * placeOffset derives a new offset from the tapped point.
     */
    interface MarkerOffset { RadioGuidance.Offset at(String deviceId, FieldRouteNavigator.Pin location); }
    interface PeerColor { int forDevice(String deviceId); }

    private final Activity activity;
    private final FieldRouteUi map;
    private final PeerColor colors;
    private final Runnable changed;
    private final MarkerOffset markerOffset;
    /**
     * Handed to the map only in offset mode while resumed, so map taps reach placeOffset only
     * then.
     */
    private final FieldRouteUi.OffsetEditor editor = this::placeOffset;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by read and shut down with interruption in onPause.
     */
    private ExecutorService worker;
    private AlertDialog dialog;
    private Spinner peers;
    /**
     * Parallel lists that match the spinner items one to one; all are null while no dialog is
     * open.
     */
    private List<String> names, peerIds;
    /**
     * The timeout cancels the in-flight read first, so its late result is ignored, then reports
     * the failure.
     */
    private final Runnable tick = () -> read(Request.CHECK, null), timeout = () -> {
        cancelRead();
        readFailed();
    };
    private RadioNavigationPeers.Peer peer;
    private RadioGuidance.Offset offset;
    // Transient projection of the offset target, refreshed on every poll.
    private FieldRouteNavigator.Pin preview;
    private String selectedId;
    /**
     * The worker task of the current read, cancelled by cancelRead.
     */
    private Future<?> pending;
    private NavigationMode mode = NavigationMode.NONE;
    /**
     * Incremented by each cancelRead; a read captures it and drops its result if it has changed.
     */
    private long version;
    /**
     * starting is true from a start request until that read's result or failure, and it locks the
     * target like running guidance does.
     */
    private boolean resumed, starting, rulerActive;

    BuddyNavigation(Activity activity, FieldRouteUi map, PeerColor colors, MarkerOffset markerOffset, Runnable changed) {
        this.activity = activity;
        this.map = map;
        this.colors = colors;
        this.changed = changed;
        this.markerOffset = markerOffset;
        preferences = activity.getSharedPreferences("buddy_navigation_options", Activity.MODE_PRIVATE);
    }

    boolean isModeSelected() { return mode != NavigationMode.NONE; }
    NavigationMode selectedMode() { return mode; }
    private boolean parallel() { return mode == NavigationMode.OFFSET; }

    /**
     * True only when the service is guiding towards the selected tracker in the current mode, so
     * guidance in the other mode counts as not running.
     */
    boolean running() {
        RadioGuidanceService.Active active = RadioGuidanceService.current();
        return active != null && active.id.equals(selectedId) && active.parallel == parallel();
    }

    private boolean locked() { return starting || running(); }
    void setRulerActive(boolean active) { if (active != rulerActive) { rulerActive = active; render(); } }

    /**
     * Picking the mode already chosen keeps its tracker and offset; a different mode clears
     * everything and ends any guidance first.
     */
    void selectMode(boolean parallel) {
        NavigationMode next = parallel ? NavigationMode.OFFSET : NavigationMode.FOLLOW;
        if (mode != next) { clearMode(); mode = next; }
        render();
        if (resumed) read(selectedId == null ? Request.SETTINGS : Request.CHECK, null);
    }

    /**
     * Ends any running guidance and cancels pending reads, so nothing from the old mode can update
     * the new one.
     */
    private void clearMode() {
        RadioGuidanceService.end(activity);
        cancelRead();
        closeDialog();
        mode = NavigationMode.NONE;
        peer = null;
        selectedId = null;
        offset = null;
        preview = null;
        starting = false;
    }

    void dismissMode() { clearMode(); render(); }

    /**
     * While guidance is running, its tracker, mode and offset replace the local selection; the
     * preview survives only if the tracker is unchanged.
     */
    void onResume() {
        resumed = true;
        RadioGuidanceService.Active active = RadioGuidanceService.current();
        if (active != null) {
            // Restore the state owned by the running guidance service.
            if (!active.id.equals(selectedId)) {
                preview = null;
            }
            mode = active.parallel ? NavigationMode.OFFSET : NavigationMode.FOLLOW;
            selectedId = active.id;
            offset = active.offset;
        }
        if (isModeSelected() && selectedId != null) {
            read(Request.CHECK, null);
        }
        render();
    }

    /**
     * The peer is dropped because its position would be stale after the pause, and shutting down
     * the worker interrupts any running snapshot.
     */
    void onPause() {
        resumed = false;
        cancelRead();
        closeDialog();
        starting = false;
        peer = null;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        render();
    }

    /**
     * A peer is drawn only while resumed, still selected and the service is connected; the preview
     * is hidden while running, and editing is locked while locked or the ruler is active.
     */
    private void render() {
        RadioNavigationPeers.Peer rendered = resumed && peer != null && peer.id.equals(selectedId)
                && RadioGuidanceService.connected(activity)
                ? peer : null;
        map.setPursuitTarget(mode == NavigationMode.FOLLOW ? rendered : null);
        map.setOffsetTarget(parallel() ? rendered : null,
                offset, running() ? null : preview, locked() || rulerActive,
                rendered == null ? UiKit.INK_SOFT : colors.forDevice(rendered.deviceId),
                parallel() && resumed ? editor : null);
        changed.run();
    }

    /**
     * Ignores taps unless resumed in offset mode and unlocked; it needs a live signal from the
     * selected tracker before it marks a point.
     */
    private void placeOffset(FieldRouteNavigator.Pin target) {
        if (!resumed || !parallel() || locked() || rulerActive) return;
        if (selectedId == null) {
            notifyUser(AppLanguage.tr(R.string.ui_select_a_tracker_in_offset_settings_first));
            return;
        }
        long now = System.currentTimeMillis();
        if (peer == null || !peer.id.equals(selectedId) || !RadioGuidanceService.connected(activity)
                || RadioGuidance.signal(true, peer, now) != RadioGuidance.Signal.LIVE) {
            notifyUser(AppLanguage.tr(R.string.ui_no_recent_coordinates_for_the_selected_tracker));
            return;
        }
        FieldRouteNavigator.Pin buddy = new FieldRouteNavigator.Pin(peer.lat, peer.lon);
        // Prefer the offset of an existing marker at the tapped point.
        RadioGuidance.Offset current = markerOffset.at(peer.deviceId, target);
        if (current == null) {
            // Written as a negated comparison so that a NaN distance is rejected too; a tap 0.6 m
            // from the tracker is refused.
            if (!(buddy.distance(target) >= 1.0)) {
                notifyUser(AppLanguage.tr(R.string.ui_choose_a_point_at_least_one_meter_from_the));
                return;
            }
            // A null result is kept and reported as waiting for the tracker's heading;
            // updatePreview fills it in later from the preview point.
            current = RadioGuidance.Offset.from(buddy, RadioGuidance.offsetHeading(peer, now), target);
        }
        preview = target;
        offset = current;
        render();
        if (offset == null) {
            notifyUser(AppLanguage.tr(R.string.ui_point_marked_waiting_for_the_trackers_heading));
        }
    }

    /**
     * Runs after every read; with no finite heading it changes nothing. Once a heading exists, a
     * pending tapped point becomes an offset, and the preview is then re-projected from the
     * tracker's current position and heading so it moves with the tracker.
     */
    private void updatePreview(long now) {
        if (!parallel() || peer == null) return;
        double heading = RadioGuidance.offsetHeading(peer, now);
        if (!Double.isFinite(heading)) return;
        FieldRouteNavigator.Pin anchor = new FieldRouteNavigator.Pin(peer.lat, peer.lon);
        if (offset == null && preview != null) offset = RadioGuidance.Offset.from(anchor, heading, preview);
        if (offset != null) preview = offset.project(anchor, heading);
    }

    /**
     * Toggles guidance: running guidance ends at once, while a start first refreshes the tracker
     * and only starts if that refresh confirms it.
     */
    void playPause() {
        if (!resumed || !isModeSelected() || starting) return;
        if (running()) { RadioGuidanceService.end(activity); render(); return; }
        if (selectedId == null) { showSettings(); return; }
        starting = true;
        render();
        read(Request.START, selectedId);
    }

    void showSettings() { if (!starting) read(Request.SETTINGS, null); }

    /**
     * Must be called before any new read; besides bumping the version it removes both pending
     * main-thread callbacks and interrupts the task.
     */
    private void cancelRead() {
        version++;
        main.removeCallbacks(tick);
        main.removeCallbacks(timeout);
        if (pending != null) pending.cancel(true);
        pending = null;
    }

    /**
     * SELECT requests are ignored while locked; every other request replaces the read in flight.
     * The mode and application context are captured on the main thread so the worker never reads
     * mutable fields.
     */
    private void read(Request request, String targetId) {
        if (!resumed || !isModeSelected() || request == Request.SELECT && locked()) return;
        cancelRead();
        long token = version, started = SystemClock.elapsedRealtime();
        boolean parallel = parallel();
        Context appContext = activity.getApplicationContext();
        if (worker == null) worker = Executors.newSingleThreadExecutor();
        main.postDelayed(timeout, READ_TIMEOUT_MS);
        pending = worker.submit(() -> {
            // Insertion order follows the snapshot and becomes the spinner order.
            Map<String, RadioNavigationPeers.Peer> result = new LinkedHashMap<>();
            boolean ok = true;
            try {
                List<RadioNavigationPeers.Peer> allPeers = RadioNavigationPeers.forMode(appContext, parallel);
                long now = System.currentTimeMillis();
                for (RadioNavigationPeers.Peer candidate : allPeers) {
                    if (RadioGuidance.signal(parallel, candidate, now) != RadioGuidance.Signal.UNAVAILABLE) {
                        result.put(candidate.id, candidate);
                    }
                }
            } catch (RuntimeException error) {
                Log.w("Vzagone", "Radio navigation snapshot unavailable", error);
                ok = false;
            }
            boolean scanned = ok;
            main.post(() -> {
                // Drops the result if paused or superseded; otherwise this read is finished, so
                // its timeout and starting flag are cleared.
                if (!resumed || token != version) return;
                main.removeCallbacks(timeout);
                pending = null;
                starting = false;
                // For example, a snapshot that took 5000 ms is rejected because 5000 >= 4500.
                if (!scanned || SystemClock.elapsedRealtime() - started >= READ_TIMEOUT_MS) { readFailed(); return; }
                // Without a service connection every tracker counts as missing, which clears the
                // selection below unless guidance runs.
                if (!RadioGuidanceService.connected(appContext)) result.clear();
                // A new tracker is accepted only if it is still in the snapshot, and switching
                // trackers drops the old offset and preview.
                if (request == Request.SELECT && !running()) {
                    if (result.containsKey(targetId)) {
                        if (!targetId.equals(selectedId)) { offset = null; preview = null; }
                        selectedId = targetId;
                    } else notifyUser(AppLanguage.tr(R.string.ui_this_tracker_is_no_longer_available));
                }
                peer = selectedId == null ? null : result.get(selectedId);
                // A running guidance keeps its tracker even if this snapshot misses it; otherwise
                // the selection is cleared and the user is told.
                if (selectedId != null && peer == null && !running()) {
                    selectedId = null;
                    offset = null;
                    preview = null;
                    notifyUser(parallel
                            ? AppLanguage.tr(R.string.ui_navigation_stopped_no_recent_participant_data)
                            : AppLanguage.tr(R.string.ui_navigation_stopped_point_unavailable_in_this_receiver_session));
                }
                updatePreview(System.currentTimeMillis());
                // Other requests refresh the spinner only while the dialog is open.
                if (request == Request.SETTINGS) openSettings(result);
                else if (peers != null) refreshTargets(result);
                // Start checks run in order: a finite heading for offset mode, then an offset,
                // then the service start itself.
                if (request == Request.START && peer != null && peer.id.equals(targetId)) {
                    if (parallel && !Double.isFinite(RadioGuidance.offsetHeading(peer, System.currentTimeMillis()))) {
                        notifyUser(AppLanguage.tr(R.string.ui_offset_guidance_requires_the_trackers_heading));
                    } else if (parallel && offset == null) {
                        notifyUser(AppLanguage.tr(preview == null
                                ? R.string.ui_choose_a_target_point_on_the_map
                                : R.string.ui_choose_a_point_at_least_one_meter_from_the));
                    } else if (!RadioGuidanceService.start(activity, targetId, parallel, offset,
                            RadioGuidance.settings(preferences, parallel))) {
                        notifyUser(AppLanguage.tr(R.string.ui_navigation_requires_a_receiver_connection_location_access_and_notifications));
                    }
                } else if (request == Request.SELECT && parallel && peer != null && offset == null) {
                    notifyUser(AppLanguage.tr(R.string.ui_choose_a_target_point_on_the_map));
                }
                render();
                // Polling stops once there is neither a selection nor an open dialog.
                if (selectedId != null || peers != null) main.postDelayed(tick, POLL_MS);
            });
        });
    }

    /**
     * Running, connected guidance keeps its selection and retries after POLL_MS; any other failure
     * clears the selection and closes the dialog.
     */
    private void readFailed() {
        starting = false;
        peer = null;
        if (running() && RadioGuidanceService.connected(activity)) {
            // A failed read alone does not stop a live guidance service; keep polling.
            main.postDelayed(tick, POLL_MS);
        } else {
            selectedId = null;
            offset = null;
            preview = null;
            closeDialog();
            notifyUser(AppLanguage.tr(READ_FAILED));
        }
        render();
    }

    private void notifyUser(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }

    private void closeDialog() {
        peers = null;
        names = null;
        peerIds = null;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    /**
     * Returns the spinner's current id, which is the empty placeholder when nothing is chosen, and
     * falls back to selectedId without a dialog or valid position.
     */
    private String draftTarget() {
        int selected = peers != null ? peers.getSelectedItemPosition() : -1;
        return peerIds != null && selected >= 0 && selected < peerIds.size() ? peerIds.get(selected) : selectedId;
    }

    /**
     * A null or blank name, such as "  ", is shown as the device id.
     */
    static String pickerLabel(String name, String deviceId) {
        return name == null || name.trim().isEmpty() ? deviceId : name;
    }

    /**
     * Needs the spinner to exist. While locked the draft is pinned to the selection; the adapter
     * is rebuilt only when ids or labels change, so each poll keeps the user's open choice.
     */
    private void refreshTargets(Map<String, RadioNavigationPeers.Peer> result) {
        String draft = locked() ? selectedId : draftTarget();
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        // The placeholder row with an empty id appears only when no tracker is selected yet.
        if (selectedId == null) {
            ids.add("");
            labels.add(AppLanguage.tr(result.isEmpty()
                    ? R.string.ui_no_trackers_with_coordinates
                    : R.string.ui_select_tracker));
        }
        for (RadioNavigationPeers.Peer candidate : result.values()) {
            ids.add(candidate.id);
            labels.add(pickerLabel(candidate.name, candidate.deviceId));
        }
        if (!ids.equals(peerIds) || !labels.equals(names)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            peerIds = ids;
            names = labels;
            peers.setAdapter(adapter);
            // Restores the draft, then the selection, and falls back to the first row.
            int index = ids.indexOf(draft);
            if (index < 0) index = ids.indexOf(selectedId);
            peers.setSelection(Math.max(0, index));
        }
        // Disabled while locked or while no tracker is listed.
        peers.setEnabled(!locked() && !result.isEmpty());
    }

    private void openSettings(Map<String, RadioNavigationPeers.Peer> result) {
        closeDialog();
        boolean parallel = parallel();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = UiKit.dp(activity, 20);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(UiKit.text(activity, AppLanguage.tr(R.string.ui_tracker), 15, UiKit.INK, true));
        peers = new Spinner(activity, Spinner.MODE_DROPDOWN);
        peers.setContentDescription(AppLanguage.tr(R.string.ui_tracker));
        layout.addView(peers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                UiKit.dp(activity, 48)));
        refreshTargets(result);
        FieldRouteUi.SettingsForm form = new FieldRouteUi.SettingsForm(
                layout, RadioGuidance.settings(preferences, parallel));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        // The positive listener is set after show because the button exists only then, and a
        // custom listener lets invalid input keep the dialog open.
        AlertDialog created = new AlertDialog.Builder(activity)
                .setTitle(mode.localizedLabel() + AppLanguage.tr(R.string.ui_settings_2))
                .setView(scroll)
                .setPositiveButton(AppLanguage.tr(R.string.ui_save), null)
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                .create();
        dialog = created;
        // A stale dialog's dismissal must not clear the spinner fields of a newer dialog.
        created.setOnDismissListener(done -> {
            if (dialog != created) return;
            dialog = null;
            peers = null;
            names = null;
            peerIds = null;
        });
        created.show();
        // In offset mode with no tracker selected and no choice made, saving is refused and the
        // message tells whether any tracker is listed.
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saved -> {
            String target = draftTarget();
            if (parallel && !locked() && selectedId == null
                    && (target == null || target.isEmpty())) {
                notifyUser(AppLanguage.tr(peers.isEnabled()
                        ? R.string.ui_select_tracker
                        : R.string.ui_no_trackers_with_recent_coordinates));
                return;
            }
            FieldRouteNavigator.Settings next = form.values();
            RadioGuidance.saveSettings(preferences, parallel, next);
            RadioGuidanceService.updateSettings(selectedId, parallel, next);
            created.dismiss();
            // Saving the same tracker, or saving while locked, only re-renders; a new tracker goes
            // through a SELECT read that checks it is still available.
            if (locked() || target == null || target.isEmpty() || target.equals(selectedId)) render();
            else read(Request.SELECT, target);
        });
    }
}
