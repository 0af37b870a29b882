/*
 * Connects a walking route kept by FieldRouteNavigator to an osmdroid map. It draws the route's
 * waypoints and legs, a leg from the own location to a peer, and a draggable offset target with
 * its own pair of legs, and it offers the menus that edit, reorder, share, import and play the
 * route. attach must run before anything is drawn, and detach undoes it. Preference changes and
 * menu actions end in sync, which re-reads the navigator snapshot and reloads the markers only
 * when something visible changed. Every overlay draws its lines and distance badges through one
 * shared LegPainter, and the own location set by setUserLocation decides whether legs starting at
 * the user are drawn.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The field-route editor and every map overlay it draws.
 */
final class FieldRouteUi {
    /** Preference key telling whether the field-route mode is selected. */
    private static final String ROUTE_SELECTED = "field_route_mode_selected";

    private final Activity activity;
    private final MapView map;
    private final SharedPreferences prefs;
    /**
     * Source of every route snapshot and the target of every edit (append, relocate, reorder,
     * undo, clear, play, pause); each instance builds its own navigator in the constructor.
     */
    private final FieldRouteNavigator navigator;
    /**
     * Run after editing stops or after sync detects a change; it may be null, so every call site
     * checks it first.
     */
    private final Runnable changed;
    /**
     * Draws the leg from the own location to the pursuit peer; pursuitTarget returns null unless a
     * usable location exists, so user is non-null whenever user.position is read here.
     */
    private final Overlay pursuitLeg = new Overlay() {
        @Override
        public void draw(Canvas canvas, Projection projection) {
            GeoPoint target = pursuitTarget();
            if (target != null) {
                legs.fromUser(canvas, projection, user.position, target, Leg.PURSUIT);
            }
        }
    };
    /**
     * Queued by scheduleRefresh; the attached check makes a run that happens after detach do
     * nothing.
     */
    private final Runnable refresh = () -> {
        if (attached()) sync(false);
    };

    /**
     * Cached navigator snapshot; sync compares it with a fresh one, and hasWaypoints, the menus
     * and RouteOverlay read this copy rather than asking the navigator again.
     */
    private FieldRouteNavigator.Snapshot state;
    private boolean attached;
    private boolean editing;
    private AlertDialog controls;
    /**
     * Own location, or null when none was given, when it was not usable, or after expire cleared
     * it.
     */
    private FieldRouteNavigator.Fix user;
    /**
     * Own GeoPoint copy of the chosen peer's coordinates; it is replaced, never mutated.
     */
    private GeoPoint pursuit;

    /**
     * Posted by setUserLocation so that a location that stops updating is dropped without a new
     * call.
     */
    private final Runnable expire = () -> setUserLocation(null);
    /**
     * Changes to the stored route or to the mode flag schedule a refresh instead of syncing inside
     * the callback; other keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener
            = (shared, key) -> {
                if ("fixed_route_v1".equals(key) || ROUTE_SELECTED.equals(key)) {
                    scheduleRefresh();
                }
            };

    private final RouteOverlay overlay;
    private final OffsetOverlay offsetLayer;
    private final LegPainter legs;

    /**
     * Builds the overlays but adds none of them to the map; attach does that. state is filled here
     * so sync always has an earlier snapshot to compare with.
     */
    FieldRouteUi(Activity activity, MapView map, Runnable changed) {
        this.activity = activity;
        this.map = map;
        this.changed = changed;
        navigator = new FieldRouteNavigator(activity);
        prefs = FieldRouteNavigator.prefs(activity);
        state = navigator.snapshot();
        legs = new LegPainter(activity);
        overlay = new RouteOverlay();
        offsetLayer = new OffsetOverlay();
    }

    private boolean attached() {
        return attached;
    }

    private void scheduleRefresh() {
        // Removing a pending refresh before posting merges several preference changes made before
        // the next message-loop pass into one sync.
        map.removeCallbacks(refresh);
        map.post(refresh);
    }

    void attach() {
        // Safe to call again: the listener is registered only on the first call, and each overlay
        // is inserted only when missing. The two index-0 inserts leave offsetLayer first and
        // pursuitLeg second, while the route overlay goes to the end of the list.
        boolean first = !attached;
        if (first) prefs.registerOnSharedPreferenceChangeListener(listener);
        attached = true;
        if (!map.getOverlays().contains(pursuitLeg)) map.getOverlays().add(0, pursuitLeg);
        if (!map.getOverlays().contains(offsetLayer)) map.getOverlays().add(0, offsetLayer);
        if (!map.getOverlays().contains(overlay)) map.getOverlays().add(overlay);
        // A first attach forces a reload even when the snapshot compares equal to the one taken in
        // the constructor.
        sync(first);
    }

    void detach() {
        // Clearing attached first means setOffsetTarget below sees editable() as false both before
        // and after, so it does not re-insert offsetLayer. Passing locked=true also cancels any
        // offset drag.
        attached = false;
        stopEditing();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        map.removeCallbacks(refresh);
        map.removeCallbacks(expire);
        user = null;
        pursuit = null;
        map.getOverlays().remove(pursuitLeg);
        setOffsetTarget(null, null, null, true, 0, null);
        map.getOverlays().remove(offsetLayer);
        map.getOverlays().remove(overlay);
        if (controls != null) controls.dismiss();
    }

    void raiseEditor() {
        // Only one layer is raised per call: an editable offset marker takes priority and the
        // route markers are left where they are.
        List<Overlay> overlays = map.getOverlays();
        if (offsetLayer.editable()) {
            /* An editable offset marker must be the top overlay so that it
             * receives touches first. */
            if (overlays.isEmpty() || overlays.get(overlays.size() - 1) != offsetLayer) {
                overlays.remove(offsetLayer);
                overlays.add(offsetLayer);
            }
            return;
        }
        /* While the route mode is selected and being edited or holding
         * waypoints, the route markers stay above the other layers. */
        if (attached && isSelected() && (editing || hasWaypoints())
                && (overlays.isEmpty() || overlays.get(overlays.size() - 1) != overlay)) {
            overlays.remove(overlay);
            overlays.add(overlay);
        }
    }

    void stopEditing() {
        // changed runs only when editing was actually on, so repeated calls, such as the one from
        // detach, do not notify again; the drag is cancelled either way.
        boolean wasEditing = editing;
        editing = false;
        overlay.cancelDrag();
        map.invalidate();
        if (wasEditing && changed != null) changed.run();
    }

    boolean hasWaypoints() {
        return !state.points.isEmpty();
    }

    boolean isSelected() {
        // Playback always counts as selected. Otherwise the stored flag decides, and when it was
        // never written the default follows the cached snapshot, so a route with 3 pins and no
        // saved flag is selected.
        return isPlaying() || prefs.getBoolean(ROUTE_SELECTED, hasWaypoints());
    }

    boolean isPlaying() {
        return FieldRouteNavigator.playing(activity);
    }

    void togglePlayback() {
        // Starting playback ends editing first. The navigation service is updated only when the
        // playing state really flipped after the call.
        boolean was = isPlaying();
        if (was) navigator.pause();
        else {
            stopEditing();
            navigator.play();
        }
        if (isPlaying() != was) FieldNavigationService.update(activity);
        sync(false);
    }

    private void sync(boolean contents) {
        // contents forces a reload. Otherwise a change means a different playing flag, a different
        // next index, different pin coordinates, or a selection that no longer matches the
        // overlay's enabled flag.
        FieldRouteNavigator.Snapshot old = state;
        state = navigator.snapshot();
        boolean changedState = old.playing != state.playing
                || old.next != state.next || !samePins(old.points, state.points);

        boolean selected = isSelected();
        boolean changedSelection = overlay.isEnabled() != selected;
        overlay.setEnabled(selected);

        if (contents || changedState || changedSelection) {
            // Entering playback ends editing silently; the changed callback below still runs.
            if (state.playing) editing = false;
            overlay.reload();
            map.invalidate();
            // An open route menu is closed and rebuilt so its labels and actions match the new
            // snapshot; routeMenu does not return early because the dismissed dialog no longer
            // reports isShowing.
            if (controls != null && controls.isShowing()) {
                controls.dismiss();
                routeMenu();
            }
            if (changed != null) changed.run();
        }
    }

    private static boolean samePins(List<FieldRouteNavigator.Pin> left,
                                    List<FieldRouteNavigator.Pin> right) {
        // Coordinates are compared with exact double equality, index by index, so the same pins in
        // a different order count as a change.
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (left.get(i).lat != right.get(i).lat
                    || left.get(i).lon != right.get(i).lon) {
                return false;
            }
        }
        return true;
    }

    void setUserLocation(Location location) {
        // The pending expiry is removed first so at most one timer is queued for the latest
        // location.
        map.removeCallbacks(expire);
        user = location == null ? null : FieldRouteNavigator.Fix.from(location);
        long now = SystemClock.elapsedRealtime();
        if (user != null && !user.usable(now)) user = null;
        if (user != null && attached) {
            // Drop the fix once it is older than 15 seconds.
            long age = now - user.elapsed;
            // Delay is the time left until the location is 15 s old, plus 1 ms: a location that is
            // 4000 ms old schedules 11001 ms, so expire runs just after the age passes 15000 ms.
            // No timer is set while detached.
            map.postDelayed(expire, 15000L + 1 - age);
        }
        map.invalidate();
    }

    private FieldRouteNavigator.Pin localPosition() {
        // Usability is checked again at the current time, so a location that aged between updates
        // stops feeding the legs even before expire runs.
        return user != null && user.usable(SystemClock.elapsedRealtime())
                ? user.position : null;
    }

    /** Sets the peer position that the pursuit leg from the own fix points to. */
    void setPursuitTarget(RadioNavigationPeers.Peer target) {
        // An unchanged position, including null followed by null, returns early and skips the
        // redraw; otherwise a new GeoPoint is stored.
        GeoPoint next = target == null ? null
                : new GeoPoint(target.lat, target.lon);
        if (pursuit == null ? next == null
                : next != null && pursuit.getLatitude() == next.getLatitude()
                && pursuit.getLongitude() == next.getLongitude()) {
            return;
        }
        pursuit = next == null ? null
                : new GeoPoint(next.getLatitude(), next.getLongitude());
        map.invalidate();
    }

    /* Shown only while attached and while the own fix is usable. */
    GeoPoint pursuitTarget() {
        return attached && localPosition() != null ? pursuit : null;
    }

    private void beginEditing() {
        // Refused during playback. raiseEditor brings the route markers to the top unless an
        // editable offset marker already holds that place.
        if (isPlaying()) return;
        editing = true;
        raiseEditor();
        if (changed != null) changed.run();
        toast(activity, tr(R.string.ui_tap_the_map_to_add_a_waypoint));
    }

    void selectMode() {
        // The flag is written before sync so isSelected already reads true; an empty route then
        // goes straight into waypoint placement.
        prefs.edit().putBoolean(ROUTE_SELECTED, true).apply();
        sync(false);
        if (!hasWaypoints() && !editing) beginEditing();
    }

    void dismissMode() {
        // Playback is paused and the service notified before the flag is cleared. The listener's
        // later refresh finds nothing new, because this sync already took the snapshot.
        if (controls != null) controls.dismiss();
        if (isPlaying()) {
            navigator.pause();
            FieldNavigationService.update(activity);
        }
        editing = false;
        overlay.cancelDrag();
        prefs.edit().putBoolean(ROUTE_SELECTED, false).apply();
        sync(false);
    }

    static String legLabel(List<FieldRouteNavigator.Pin> points, int index,
                           FieldRouteNavigator.Pin position) {
        // Index 0 measures from the own position to the first pin, or shows the no-position text.
        // Any later index measures between neighbouring pins: index 2 yields "3", the
        // from-waypoint text, "2: " and the distance between pins 1 and 2 counted from zero.
        if (index == 0) {
            return AppLanguage.tr(R.string.ui_1_from_me) + (position == null
                    ? tr(R.string.ui_no_position)
                    : FieldRouteNavigator.distanceText(position
                            .distance(points.get(0))));
        }
        return (index + 1) + tr(R.string.ui_from_waypoint) + index + ": "
                + FieldRouteNavigator.distanceText(points.get(index - 1)
                .distance(points.get(index)));
    }

    // --- menus -----------------------------------------------------------

    void routeMenu() {
        // Builds the menu from the cached state. Labels and actions are parallel lists, so the
        // chosen item's position selects the action; nothing opens for a finishing activity or
        // while a menu is already shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (controls != null && controls.isShowing()) return;
        FieldRouteNavigator.Snapshot snapshot = state;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        if (!snapshot.points.isEmpty()) {
            String label;
            // next equal to the pin count means every waypoint was reached, so restart; next above
            // 0 means resume; otherwise start. With 4 pins, next 4 gives restart and next 2 gives
            // resume.
            if (snapshot.playing) label = tr(R.string.ui_pause);
            else label = snapshot.next != snapshot.points.size()
                    ? tr(snapshot.next > 0 ? R.string.ui_resume_route : R.string.ui_start_route)
                    : tr(R.string.ui_restart_route);
            labels.add(label);
            actions.add(() -> {
                // Toggles only if the playing state still matches the one the menu was built from,
                // so a stale menu cannot flip back a change made elsewhere.
                if (isPlaying() == snapshot.playing) togglePlayback();
            });
        }
        if (!snapshot.playing) {
            labels.add(tr(editing ? R.string.ui_finish_placing_points
                    : R.string.ui_add_waypoints_on_map));
            actions.add(editing ? this::stopEditing : this::beginEditing);
        }
        labels.add(tr(R.string.ui_route_settings));
        actions.add(() -> showSettings(activity));

        if (!snapshot.points.isEmpty()) {
            labels.add(tr(R.string.ui_send_to_chat));
            actions.add(() -> {
                // exportGeometry may return null, and then nothing is shared.
                JSONObject route = navigator.exportGeometry();
                if (route != null) {
                    RouteChatShare.choose(activity, route, "Пеший маршрут");
                }
            });
            if (!snapshot.playing) {
                labels.add(tr(R.string.ui_remove_last_waypoint));
                actions.add(() -> {
                    navigator.undo();
                    sync(false);
                });
                labels.add(tr(R.string.ui_clear_route));
                // Clearing asks for confirmation; afterwards editing ends and sync reloads the now
                // empty markers.
                actions.add(() -> new AlertDialog.Builder(activity)
                        .setTitle(tr(R.string.ui_clear_route_2))
                        .setNegativeButton(tr(R.string.ui_cancel), null)
                        .setPositiveButton(tr(R.string.ui_clear), (dialog, which) -> {
                            navigator.clear();
                            stopEditing();
                            sync(false);
                        }).show());
            }
            labels.add(tr(snapshot.playing ? R.string.ui_waypoints_and_distances
                    : R.string.ui_waypoint_distances_and_order));
            actions.add(() -> pickOrder(snapshot));
        }

        String title = tr(R.string.ui_waypoints);
        if (!snapshot.points.isEmpty()) {
            // Shows the next waypoint one-based: with next 1 and 5 pins the title says waypoint 2
            // of 5. When next reaches the count, the route-complete text is used.
            title += snapshot.next < snapshot.points.size()
                    ? tr(R.string.ui_waypoint) + (snapshot.next + 1) + AppLanguage.tr(R.string.ui_of) + snapshot.points.size()
                    : tr(R.string.ui_route_complete);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels.toArray(new String[0]), (chosen, item) -> {
                    // controls is cleared before the action runs so that actions reopening menus,
                    // such as the reorder dialog, are not blocked by the isShowing check.
                    controls = null;
                    actions.get(item).run();
                })
                .setNegativeButton(tr(R.string.ui_close), null)
                .create();
        controls = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The identity check keeps a late dismiss of this dialog from clearing the reference
            // to a newer menu.
            if (controls == dialog) controls = null;
        });
        dialog.show();
    }

    private void pickOrder(FieldRouteNavigator.Snapshot snapshot) {
        // Every waypoint label is built with legLabel and the current own position, so the first
        // entry shows the distance from the user.
        int count = snapshot.points.size();
        String[] labels = new String[count];
        FieldRouteNavigator.Pin position = localPosition();
        for (int i = 0; i < count; i++) labels[i] = legLabel(snapshot.points, i, position);
        if (snapshot.playing) {
            // Reordering is allowed only before guidance starts.
            new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_waypoints_and_distances))
                    .setItems(labels, null)
                    .setPositiveButton(tr(R.string.ui_close), null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_which_waypoint_should_move))
                .setItems(labels, (dialog, from) -> new AlertDialog.Builder(activity)
                        .setTitle(AppLanguage.tr(R.string.ui_new_position_for_waypoint) + (from + 1))
                        .setItems(labels, (dialog2, to) -> {
                            // The snapshot lets the navigator refuse a move when the route changed
                            // after the list was shown. Choosing the same slot skips the call, but
                            // the view still syncs and the menu reopens.
                            if (from != to && !navigator.reorder(snapshot, from, to)) {
                                toast(activity, tr(R.string.ui_route_has_already_changed));
                            }
                            sync(false);
                            routeMenu();
                        })
                        .setNegativeButton(tr(R.string.ui_cancel), null).show())
                .setNegativeButton(tr(R.string.ui_cancel), null).show();
    }

    static void showSettings(Activity activity) {
        // Works without an instance. Current values are read once, and the preferences are written
        // only by the save button, as a new Settings built from the spinners; cancel leaves them
        // untouched.
        SharedPreferences shared = FieldRouteNavigator.prefs(activity);
        FieldRouteNavigator.Settings old = FieldRouteNavigator.Settings.read(shared);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = UiKit.dp(activity, 20);
        root.setPadding(padding, padding / 2, padding, 0);
        scroll.addView(root);
        SettingsForm form = new SettingsForm(root, old);
        new AlertDialog.Builder(activity)
                .setTitle(tr(R.string.ui_waypoints_settings))
                .setView(scroll)
                .setNegativeButton(tr(R.string.ui_cancel), null)
                .setPositiveButton(tr(R.string.ui_save), (dialog, which) ->
                        form.values().save(shared))
                .show();
    }

    /** Spinners for the route guidance settings. */
    static final class SettingsForm {
        /**
         * Each spinner holds the presets plus the saved value. values() reads the four selections
         * and passes them as radius, turn, cooldown, step.
         */
        private final Spinner radius;
        private final Spinner turn;
        private final Spinner step;
        private final Spinner cooldown;

        SettingsForm(LinearLayout root, FieldRouteNavigator.Settings old) {
            radius = option(root, tr(R.string.ui_arrival_radius_m), old.radius,
                    5, 10, 20, 30, 50, 100, 200);
            turn = option(root, tr(R.string.ui_course_deviation_threshold),
                    old.turnDegrees, 20, 30, 45, 60, 90, 120);
            step = option(root, tr(R.string.ui_distance_announcement_step_m),
                    old.distanceStep, 10, 25, 50, 100, 250, 500, 1000);
            cooldown = option(root, tr(R.string.ui_time_between_cues_s),
                    old.cooldownSeconds, 5, 10, 20, 30, 60, 120, 300);
        }

        FieldRouteNavigator.Settings values() {
            return new FieldRouteNavigator.Settings(
                    value(radius), value(turn), value(cooldown), value(step));
        }
    }

    /**
     * Adds a label and a spinner of Integer choices to root and returns the spinner.
     */
    static Spinner option(LinearLayout root, String label, int current, int... values) {
        Context context = root.getContext();
        root.addView(UiKit.text(context, label, 15f, UiKit.INK, true));
        Spinner spinner = new Spinner(context);
        spinner.setContentDescription(label);
        List<Integer> rawValues = new ArrayList<>();
        for (int value : values) rawValues.add(value);
        // A saved value missing from the presets is added and the list sorted: a radius of 15
        // gives 5, 10, 15, 20, 30, 50, 100, 200. When it is already present, the preset order is
        // kept.
        if (!rawValues.contains(current)) {
            // An existing saved value is never silently discarded.
            rawValues.add(current);
            Collections.sort(rawValues);
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, rawValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // current is always in the list by now, so indexOf never returns -1 here.
        spinner.setSelection(rawValues.indexOf(current));
        root.addView(spinner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(context, 48)));
        return spinner;
    }

    static int value(Spinner spinner) {
        // The adapter holds only Integer items, so the cast unboxes the chosen value.
        return (Integer) spinner.getSelectedItem();
    }

    private static void toast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an imported walking route for review. The current route is
     * replaced only after explicit confirmation; guidance is not started.
     */
    static void reviewImport(Activity activity, JSONObject route, String title,
                             Runnable accepted) {
        // Parsing errors end the review with a toast; no dialog opens and the stored route is
        // unchanged.
        List<FieldRouteNavigator.Pin> points;
        try {
            points = FieldRouteNavigator.importPoints(route);
        } catch (JSONException invalid) {
            toast(activity, tr(R.string.ui_invalid_route));
            return;
        }
        // A fresh navigator is used because this method is static. The snapshot taken here lets
        // replaceReviewed notice a route that changed while the dialog was open.
        FieldRouteNavigator navigator = new FieldRouteNavigator(activity);
        FieldRouteNavigator.Snapshot before = navigator.snapshot();
        StringBuilder message = new StringBuilder();
        if (!before.points.isEmpty()) {
            message.append(tr(before.playing
                    ? R.string.ui_stop_and_replace_the_current_route
                    : R.string.ui_replace_current_route));
            message.append("\n\n");
        }
        message.append(tr(R.string.ui_waypoints_2)).append(points.size())
                .append(tr(R.string.ui_the_route_will_be_paused));
        for (int i = 0; i < points.size(); i++) {
            FieldRouteNavigator.Pin point = points.get(i);
            message.append("\n").append(i + 1).append("   ")
                    .append(String.format(Locale.ROOT, "%.5f, %.5f",
                            point.lat, point.lon));
            if (i > 0) {
                message.append("   ").append(FieldRouteNavigator.distanceText(
                        points.get(i - 1).distance(point)));
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title == null || title.trim().isEmpty()
                        ? tr(R.string.ui_walking_route) : title)
                .setMessage(message.toString())
                .setNegativeButton(tr(R.string.ui_cancel), null)
                .setPositiveButton(tr(before.points.isEmpty()
                        ? R.string.ui_accept : R.string.ui_replace),
                        (dialog, which) -> {
                    // When the navigator refuses because the route changed, the mode flag stays as
                    // it was and accepted does not run.
                    if (!navigator.replaceReviewed(before, points)) {
                        toast(activity,
                                tr(R.string.ui_route_changed_open_it_again));
                        return;
                    }
                    // Select the route mode only when no radio guidance is running.
                    if (RadioGuidanceService.current() == null) {
                        FieldRouteNavigator.prefs(activity).edit()
                                .putBoolean(ROUTE_SELECTED, true).apply();
                    }
                    if (accepted != null) accepted.run();
                    toast(activity, tr(R.string.ui_route_accepted));
                })
                .show();
    }

    // --- waypoint markers and route lines --------------------------------

    private static void textStyle(Paint paint, float scaledDensity) {
        // Shared text setup for badges and marker numbers: 13 scaled pixels, centred, bold,
        // filled.
        paint.setTextSize(13 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Draws one measured segment and its distance badge, for every leg kind. */
    static final class LegPainter {
        /**
         * Pixel density for strokes and badge padding; font is the scaled density, which also
         * follows the user's text-size setting.
         */
        private final float dp;
        private final float font;
        private final DashPathEffect dash;
        private final DashPathEffect referenceDash;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF badge = new RectF();
        private final Rect clip = new Rect();
        /**
         * Holds up to four deferred badges between beginPair and endPair: two legs, each of which
         * may be split into two copies by draw.
         */
        private final RectF[] pairBounds = {
                new RectF(), new RectF(), new RectF(), new RectF(),
        };
        private final String[] pairText = new String[4];
        private int badgeCount;
        private boolean pair;
        private int referenceColor;
        /* Reused across draws so no coordinates are allocated per frame. */
        private final GeoPoint origin = new GeoPoint(0, 0);
        private final Point originPixel = new Point();
        private final Point targetPixel = new Point();

        LegPainter(Context context) {
            dp = context.getResources().getDisplayMetrics().density;
            font = context.getResources().getDisplayMetrics().scaledDensity;
            dash = new DashPathEffect(new float[]{6 * dp, 4 * dp}, 0);
            // Same 10 dp dash period as dash, but shifted by a 5 dp phase, so this line's dashes
            // are offset by half a period against a plain dashed leg.
            referenceDash = new DashPathEffect(new float[]{6 * dp, 4 * dp}, 5 * dp);
        }

        void beginPair(int reference) {
            // In pair mode segment records badges instead of drawing them, so both lines are drawn
            // before any badge covers them.
            pair = true;
            badgeCount = 0;
            referenceColor = reference;
        }

        void endPair(Canvas canvas) {
            // Draws the collected badges over both lines and leaves pair mode; OffsetOverlay calls
            // it in a finally block so pair mode cannot stay on after an exception.
            pair = false;
            for (int i = 0; i < badgeCount; i++) {
                drawBadge(canvas, pairBounds[i], pairText[i]);
            }
            badgeCount = 0;
        }

        void fromUser(Canvas canvas, Projection projection, FieldRouteNavigator.Pin start,
                      GeoPoint end, Leg mode) {
            // Reuses origin and the pixel points, so callers must not keep them. The label is the
            // great-circle distance in metres from osmdroid, formatted by distanceText.
            origin.setCoords(start.lat, start.lon);
            projection.toPixels(origin, originPixel);
            projection.toPixels(end, targetPixel);
            String text = FieldRouteNavigator.distanceText(
                    origin.distanceToAsDouble(end));
            draw(canvas, projection, originPixel, targetPixel, text, mode);
        }

        /**
         * Draws the leg, split into two copies when its ends lie more than half
         * a world width apart on screen.
         */
        void draw(Canvas canvas, Projection projection, Point a, Point b, String text,
                  Leg mode) {
            // getWorldMapSize is one world width in pixels at the current zoom. With a span of
            // 1024, a.x 100 and b.x 900, dx is 800, above 512, so the leg is drawn from 100 to
            // -124 and again from 1124 to 900, crossing the map edge the short way.
            double dx = (double) b.x - a.x;
            double span = projection.getWorldMapSize();
            if (Math.abs(dx) > span / 2.0) {
                double shift = Math.copySign(span, dx);
                segment(canvas, a.x, a.y, (float) (b.x - shift), b.y, text, mode);
                segment(canvas, (float) (a.x + shift), a.y, b.x, b.y, text, mode);
            } else {
                segment(canvas, a.x, a.y, b.x, b.y, text, mode);
            }
        }

        private void segment(Canvas canvas, float ax, float ay, float bx, float by,
                             String text, Leg mode) {
            float lineAx = ax;
            float lineAy = ay;
            float lineBx = bx;
            float lineBy = by;
            boolean suppress = mode == Leg.PURSUIT || mode == Leg.REFERENCE;
            if (suppress) {
                // Clip pursuit and reference legs to the visible canvas area.
                if (!canvas.getClipBounds(clip)) return;
                // The line is written as a + t·(b − a) with t from 0 to 1, and each pair of clip
                // edges narrows that range. For ax 0 and bx 200 with clip.right 100, t is limited
                // to 0.5, so the line ends at x 100.
                double startX = ax;
                double startY = ay;
                double dirX = bx - startX;
                double dirY = by - startY;
                double from = 0.0;
                double to = 1.0;
                // A vertical line has no x range to narrow; it is either entirely inside the clip
                // width or skipped.
                if (dirX == 0.0) {
                    if (ax < clip.left || ax > clip.right) return;
                } else {
                    double tx0 = (clip.left - ax) / dirX;
                    double tx1 = (clip.right - ax) / dirX;
                    from = Math.max(from, Math.min(tx0, tx1));
                    to = Math.min(to, Math.max(tx0, tx1));
                }
                if (dirY == 0.0) {
                    if (ay < clip.top || ay > clip.bottom) return;
                } else {
                    double ty0 = (clip.top - ay) / dirY;
                    double ty1 = (clip.bottom - ay) / dirY;
                    from = Math.max(from, Math.min(ty0, ty1));
                    to = Math.min(to, Math.max(ty0, ty1));
                }
                // An empty range means the line misses the visible area, so neither a line nor a
                // badge is drawn.
                if (from > to) return;
                lineBx = (float) (startX + to * dirX);
                lineBy = (float) (startY + to * dirY);
                lineAx = (float) (startX + from * dirX);
                lineAy = (float) (startY + from * dirY);
            }
            // Route legs are solid; reference legs use a phase-shifted dash.
            paint.setPathEffect(mode == Leg.ROUTE ? null
                    : mode == Leg.REFERENCE ? referenceDash : dash);
            // Waypoint and pursuit legs get a dark outline under a white line.
            boolean emphasized = mode == Leg.WAYPOINT || mode == Leg.PURSUIT;
            if (emphasized) {
                // The outline is 1.5 dp wider than the 3 dp line, leaving a 0.75 dp dark edge on
                // each side.
                paint.setColor(0xAA252525);
                paint.setStrokeWidth(4.5f * dp);
                canvas.drawLine(lineAx, lineAy, lineBx, lineBy, paint);
            }
            paint.setStrokeWidth(3 * dp);
            paint.setColor(emphasized ? Color.WHITE
                    : mode == Leg.REFERENCE ? referenceColor : UiKit.ACCENT_DEEP);
            canvas.drawLine(lineAx, lineAy, lineBx, lineBy, paint);
            // The path effect is reset so the badge fill and text are not dashed.
            paint.setPathEffect(null);

            // Route and waypoint legs are labelled only when long enough for the badge.
            textStyle(paint, font);
            float textWidth = paint.measureText(text);
            float boxWidth = textWidth + 10 * dp;
            float x = (lineAx + lineBx) / 2;
            float y = (lineAy + lineBy) / 2;
            float boxHeight = paint.descent() - paint.ascent() + 4 * dp;
            float lineLength = (float) Math.hypot(lineBx - lineAx, lineBy - lineAy);
            // Beyond the badge width, the line must have 30 dp to spare for the badge to sit on
            // it.
            float required = boxWidth + 30 * dp;
            if (lineLength < required) {
                if (!suppress) return;
                // Short leg: put the label beside the line instead of over it.
                float offset = boxHeight / 2 + 18 * dp;
                // A mostly horizontal line gets its label above; a mostly vertical one gets it to
                // the right.
                if (Math.abs(lineBx - lineAx) >= Math.abs(lineBy - lineAy)) y -= offset;
                else x += boxWidth / 2 + 18 * dp;
            }
            if (suppress) {
                // Keep the badge inside the clip bounds.
                x = Math.max(clip.left + boxWidth / 2, Math.min(x, clip.right - boxWidth / 2));
                y = Math.max(clip.top + boxHeight / 2, Math.min(y, clip.bottom - boxHeight / 2));
            }
            badge.set(x - boxWidth / 2, y - boxHeight / 2,
                    x + boxWidth / 2, y + boxHeight / 2);
            // Once four badges are stored, further pair badges are drawn immediately instead of
            // being deferred.
            if (pair && badgeCount < pairBounds.length) {
                // Move overlapping pair badges apart; they are drawn in endPair.
                for (int i = 0; i < badgeCount; i++) {
                    if (RectF.intersects(badge, pairBounds[i])) {
                        // Each overlap moves the badge 3 dp above the earlier badge; if that would
                        // go above clip.top, it goes 3 dp below instead, capped at the clip
                        // bottom. The negated test also takes that branch when newY is NaN.
                        float newY = pairBounds[i].top - boxHeight - 3 * dp;
                        if (!(newY >= clip.top)) {
                            newY = Math.min(clip.bottom - boxHeight,
                                    pairBounds[i].bottom + 3 * dp);
                        }
                        badge.offsetTo(badge.left, newY);
                    }
                }
                pairBounds[badgeCount].set(badge);
                pairText[badgeCount++] = text;
                return;
            }
            drawBadge(canvas, badge, text);
        }

        /**
         * White rounded box with INK text; subtracting half of ascent plus descent centres the
         * glyphs vertically on the box.
         */
        private void drawBadge(Canvas canvas, RectF rect, String text) {
            textStyle(paint, font);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, 3 * dp, 3 * dp, paint);
            paint.setColor(UiKit.INK);
            canvas.drawText(text, rect.centerX(),
                    rect.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    /**
     * ROUTE draws solid in ACCENT_DEEP; WAYPOINT dashed white over a dark outline; PURSUIT the
     * same but clipped with its badge kept on screen; REFERENCE clipped, phase-shifted and in the
     * reference colour.
     */
    enum Leg {
        ROUTE,
        WAYPOINT,
        PURSUIT,
        REFERENCE,
    }

    /** One instance owns marker coordinates, label cache and gesture state. */
    private final class RouteOverlay extends Overlay {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp = activity.getResources().getDisplayMetrics().density;
        private final float font = activity.getResources().getDisplayMetrics().scaledDensity;
        private final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        /**
         * geo, xy and lengths are parallel arrays indexed by pin and rebuilt together by reload;
         * lengths[0] stays null because the first pin has no earlier pin.
         */
        private GeoPoint[] geo = new GeoPoint[0];
        private Point[] xy = new Point[0];
        private String[] lengths = new String[0];
        /**
         * Index of the pressed marker, or -1. dragged is its live position, set only after the
         * finger moves past slop; downState is the snapshot from the press, later handed to
         * relocate.
         */
        private int hit = -1;
        private GeoPoint dragged;
        private FieldRouteNavigator.Snapshot downState;
        private float downX;
        private float downY;

        void reload() {
            // Any drag is dropped because its index may no longer point at the same pin.
            cancelDrag();
            int count = state.points.size();
            geo = new GeoPoint[count];
            xy = new Point[count];
            lengths = new String[count];
            for (int i = 0; i < count; i++) {
                FieldRouteNavigator.Pin pin = state.points.get(i);
                geo[i] = new GeoPoint(pin.lat, pin.lon);
                xy[i] = new Point();
                if (i > 0) lengths[i] = FieldRouteNavigator.distanceText(state
                        .points.get(i - 1).distance(pin));
            }
        }

        void cancelDrag() {
            hit = -1;
            dragged = null;
            downState = null;
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            // Order of drawing: route legs, then the leg from the user, then the numbered markers,
            // so the markers sit above every line.
            if (geo.length == 0) return;
            for (int i = 0; i < geo.length; i++) {
                GeoPoint place = i == hit && dragged != null ? dragged : geo[i];
                projection.toPixels(place, xy[i]);
            }
            for (int i = 1; i < geo.length; i++) {
                String distance = lengths[i];
                // The two legs touching a dragged marker show live distances: for leg i, a drag of
                // pin i measures to pin i-1, and a drag of pin i-1 measures to pin i.
                if (dragged != null && (hit == i || hit == i - 1)) {
                    distance = FieldRouteNavigator.distanceText(dragged.distanceToAsDouble(
                            geo[hit == i ? i - 1 : i]));
                }
                legs.draw(canvas, projection, xy[i - 1], xy[i], distance, Leg.ROUTE);
            }

            /* Leg from the own position to the next waypoint. */
            FieldRouteNavigator.Pin current = localPosition();
            int focus = state.next;
            // When next equals the pin count the route is complete and no leg from the user is
            // drawn.
            if (current != null && focus < geo.length) {
                GeoPoint segmentEnd = focus == hit && dragged != null
                        ? dragged : geo[focus];
                legs.fromUser(canvas, projection, current, segmentEnd,
                        Leg.WAYPOINT);
            }

            for (int i = 0; i < xy.length; i++) {
                Point p = xy[i];
                String text = String.valueOf(i + 1);
                textStyle(paint, font);
                // The radius is at least 13 dp and grows to fit the number with 4 dp spare, or to
                // 8 scaled pixels for large fonts.
                float numberRadius = Math.max(13 * dp, Math.max(
                        paint.measureText(text) / 2 + 4 * dp, 8 * font));
                // White ring around each numbered marker.
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, numberRadius + 2 * dp, paint);
                // Pins already passed are muted, the next one uses the accent colour, and later
                // ones use INK.
                paint.setColor(i < state.next ? UiKit.MUTED
                        : i == state.next ? UiKit.ACCENT_DEEP : UiKit.INK);
                canvas.drawCircle(p.x, p.y, numberRadius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(text, p.x, p.y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }

        private int nearest(MotionEvent event) {
            // Only markers within 24 dp count, and the closest wins; because of <=, a tie goes to
            // the later pin. The projection also refreshes the pixel cache in xy.
            int best = -1;
            double distance = 24 * dp;
            for (int i = 0; i < geo.length; i++) {
                Point p = map.getProjection().toPixels(geo[i], xy[i]);
                double d = Math.hypot(event.getX() - p.x, event.getY() - p.y);
                if (d <= distance) {
                    distance = d;
                    best = i;
                }
            }
            return best;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView view) {
            // A press on a marker is consumed so the map does not pan. Moving past slop starts a
            // drag, which then follows the finger; lifting commits through relocate with the
            // press-time snapshot. A second finger or a cancel aborts the drag.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelDrag();
                if (state.playing || !isEnabled()) return false;
                hit = nearest(event);
                if (hit < 0) return false;
                downState = state;
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            if (hit < 0) return false;
            if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
                cancelDrag();
                map.invalidate();
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                if (dragged != null || Math.hypot(
                        event.getX() - downX, event.getY() - downY) > slop) {
                    IGeoPoint place = view.getProjection().fromPixels(
                            (int) event.getX(), (int) event.getY());
                    dragged = new GeoPoint(place.getLatitude(), place.getLongitude());
                }
                if (action == MotionEvent.ACTION_UP) {
                    // A lift without a drag only resets the state; the tap itself is handled by
                    // onSingleTapConfirmed.
                    if (dragged == null) cancelDrag();
                    else {
                        navigator.relocate(downState, hit,
                                dragged.getLatitude(), dragged.getLongitude());
                        cancelDrag();
                        sync(false);
                    }
                }
                map.invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event, MapView view) {
            if (!isEnabled()) return false;
            // A tap on a marker is consumed so it never appends a new waypoint on top of it.
            if (nearest(event) >= 0) return true;
            if (!editing || isPlaying()) return false;
            IGeoPoint place = view.getProjection().fromPixels(
                    (int) event.getX(), (int) event.getY());
            // The view syncs whether or not the append succeeded.
            if (!navigator.append(place.getLatitude(), place.getLongitude())) {
                FieldRouteUi.toast(activity, AppLanguage.tr(R.string.ui_couldnt_add_waypoint));
            }
            sync(false);
            return true;
        }
    }

    /** Receives the position chosen for the offset marker. */
    interface OffsetEditor {
        void place(FieldRouteNavigator.Pin position);
    }

    /**
     * A drag in progress survives updates for the same peer id and is cancelled when the marker is
     * locked, cleared or moved to another peer. Becoming editable raises the layer; losing
     * editability while attached moves it back to index 0.
     */
    void setOffsetTarget(RadioNavigationPeers.Peer target, RadioGuidance.Offset route,
                         FieldRouteNavigator.Pin preview, boolean locked,
                         int routeColor, OffsetEditor dropped) {
        if (locked || target == null || offsetLayer.peer == null
                || !target.id.equals(offsetLayer.peer.id)) {
            offsetLayer.cancel();
        }
        boolean wasEditable = offsetLayer.editable();
        offsetLayer.peer = target;
        offsetLayer.offset = route;
        offsetLayer.locked = locked;
        offsetLayer.color = routeColor;
        offsetLayer.editor = dropped;
        offsetLayer.preview = preview;
        if (offsetLayer.editable()) raiseEditor();
        else if (attached && wasEditable) {
            // No longer editable: move the layer back below the others.
            map.getOverlays().remove(offsetLayer);
            map.getOverlays().add(0, offsetLayer);
        }
        map.invalidate();
    }

    /** The current offset target, or the dragged position during a drag. */
    GeoPoint offsetTarget() {
        FieldRouteNavigator.Pin point;
        if (!attached || offsetLayer.peer == null) return null;
        if (offsetLayer.dragged != null) return offsetLayer.dragged;
        // A preview position wins; otherwise RadioGuidance computes the target from the offset and
        // peer at the current wall-clock time.
        point = offsetLayer.preview != null ? offsetLayer.preview
                : RadioGuidance.target(true, offsetLayer.offset, offsetLayer.peer,
                System.currentTimeMillis());
        return point == null
                ? null : new GeoPoint(point.lat, point.lon);
    }

    /** Draws the offset target with its pursuit and reference legs and lets it be dragged. */
    private final class OffsetOverlay extends Overlay {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp = activity.getResources().getDisplayMetrics().density;
        private final Point pixel = new Point();
        private final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        private RadioNavigationPeers.Peer peer;
        private RadioGuidance.Offset offset;
        private FieldRouteNavigator.Pin preview;
        private boolean locked;
        private int color;
        private OffsetEditor editor;
        private boolean grabbed;
        private GeoPoint dragged;
        private float downX;
        private float downY;

        /**
         * Editing needs an attached view, an unlocked marker and an editor to receive the new
         * position.
         */
        private boolean editable() {
            return attached && !locked && editor != null;
        }

        private void cancel() {
            grabbed = false;
            dragged = null;
        }

        @Override
        public void draw(Canvas canvas, Projection projection) {
            GeoPoint target = FieldRouteUi.this.offsetTarget();
            if (target == null) return;
            // Both legs share pair mode so their badges are separated and drawn after the two
            // lines.
            legs.beginPair(color);
            try {
                FieldRouteNavigator.Pin position = localPosition();
                if (position != null) {
                    legs.fromUser(canvas, projection, position, target,
                            Leg.PURSUIT);
                }
                legs.fromUser(canvas, projection,
                        new FieldRouteNavigator.Pin(peer.lat, peer.lon), target,
                        Leg.REFERENCE);
            } finally {
                legs.endPair(canvas);
            }
            projection.toPixels(target, pixel);
            // The marker is drawn as three filled circles: an INK edge of 10 dp, a white ring of 8
            // dp and a 5 dp centre in the route colour.
            paint.setColor(UiKit.INK);
            canvas.drawCircle(pixel.x, pixel.y, 10 * dp, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(pixel.x, pixel.y, 8 * dp, paint);
            paint.setColor(color);
            canvas.drawCircle(pixel.x, pixel.y, 5 * dp, paint);
        }

        private GeoPoint at(MotionEvent event, MapView view) {
            IGeoPoint place = view.getProjection().fromPixels((int) event.getX(),
                    (int) event.getY());
            return new GeoPoint(place.getLatitude(), place.getLongitude());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event, MapView view) {
            // While editable, a tap anywhere on the map moves the target there.
            if (!editable()) return false;
            GeoPoint place = at(event, view);
            editor.place(new FieldRouteNavigator.Pin(
                    place.getLatitude(), place.getLongitude()));
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView view) {
            int action = event.getActionMasked();
            // Losing editability, a cancel or a second finger ends any grab; the event is passed
            // on to the map.
            if (!editable() || action == MotionEvent.ACTION_CANCEL
                    || event.getPointerCount() != 1) {
                if (grabbed) {
                    cancel();
                    map.invalidate();
                }
                return false;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                cancel();
                GeoPoint target = FieldRouteUi.this.offsetTarget();
                if (target == null) return false;
                view.getProjection().toPixels(target, pixel);
                downX = event.getX();
                downY = event.getY();
                // Only a press within 24 dp of the drawn target grabs it; any other press goes to
                // the map.
                grabbed = Math.hypot(downX - pixel.x, downY - pixel.y) <= 24 * dp;
                return grabbed;
            }
            if (!grabbed) return false;
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                if (dragged != null || Math.hypot(event.getX() - downX,
                        event.getY() - downY) > slop) {
                    dragged = at(event, view);
                }
                if (action == MotionEvent.ACTION_UP) {
                    // A lift without a drag still places the target at the finger position. The
                    // drag is cleared before the editor runs, so the editor's own setOffsetTarget
                    // call starts from a clean state.
                    GeoPoint place = dragged != null ? dragged : at(event, view);
                    cancel();
                    editor.place(new FieldRouteNavigator.Pin(
                            place.getLatitude(), place.getLongitude()));
                }
                map.invalidate();
            }
            return true;
        }
    }
}
