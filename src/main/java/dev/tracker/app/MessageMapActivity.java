/*
 * Shows geotagged chat messages as pins on an osmdroid map, either for one message or for a whole
 * chat, and only while the signed-in cloud account equals the owner carried in the intent.
 * onResume registers a data-change receiver and calls load, which queries the database on a single
 * worker thread and posts results to the main thread. There, show reconciles markers against the
 * fresh rows, both keyed by row id. A generation counter bumped in onPause discards late results,
 * and the loading and dirty flags merge overlapping reloads into one follow-up. Any account
 * mismatch or failure goes through unavailable, which clears the map and shows a notice instead.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.config.Configuration;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public final class MessageMapActivity extends LocalizedActivity {
    /**
     * Intent extra keys; a ROW of 0 asks for the whole chat, while a positive row with no KIND or
     * ID asks for that single message.
     */
    static final String ROW = "chat_row_id", OWNER = "chat_owner";
    static final String KIND = "chat_kind", ID = "chat_id";
    private static final double ZOOM = 16.0;
    private static final int NO_FIX = R.string.ui_no_coordinates_saved_for_this_message;
    private static final int NO_ACCOUNT = R.string.ui_message_map_unavailable_for_this_account;
    private static final int EMPTY = R.string.ui_this_chat_has_no_geotagged_messages;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every database job in submission order, so a load and an add-to-map
     * never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Snapshots from the latest successful load, in load order; pins holds a marker for each of
     * the same row ids.
     */
    private final LinkedHashMap<Long, MessageMapData.Snapshot> rows = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Marker> pins = new LinkedHashMap<>();
    /**
     * Rendered marker bitmaps keyed by opaque color and highlight flag, so equal colors share one
     * bitmap.
     */
    private final LongSparseArray<Bitmap> icons = new LongSparseArray<>();
    private String owner;
    private String kind, id;
    /**
     * initial is the row from the intent, and a positive value means a single-message map;
     * selected is the highlighted row, or 0 for none.
     */
    private long initial, selected;
    private FrameLayout frame, content;
    private LinearLayout notice;
    private TextView explanation;
    private Button wholeChat;
    private ImageButton list;
    private MapView map;
    private MapsForgeTileSource vector;
    private OnlineBasemap online;
    private AlertDialog dialog;
    /**
     * loading and dirty merge reloads; mapResumed guards against pairing onResume and onPause
     * twice; positioned makes the first camera move happen once per shown result; detailsWanted
     * records that the details dialog should be open.
     */
    private boolean active, loading, dirty, mapResumed, positioned, detailsWanted;
    private long dialogRow;
    /**
     * Incremented in onPause; a load result posted under an older value is dropped.
     */
    private int generation;
    private final Runnable refresh = this::load;
    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // An account switch takes effect at once, with no debounce.
            if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
            main.removeCallbacks(refresh);
            // Each new broadcast cancels the pending refresh, so a burst of changes gives one load
            // 200 ms after the last.
            main.postDelayed(refresh, 200);
        }
    };

    public static Intent intent(Context c, long row, String owner, String kind, String id) {
        Intent i = new Intent(c, MessageMapActivity.class).putExtra(ROW, row).putExtra(OWNER, owner);
        // Null kind and id are left out, so the screen opens in single-message mode.
        if (kind != null) i.putExtra(KIND, kind);
        if (id != null) i.putExtra(ID, id);
        return i;
    }
    static boolean chatScope(String kind, String id) {
        // Only two scopes are valid: broadcast with an empty id, or device or app with a non-empty
        // id. So ("broadcast", null) and ("device", "") both give false.
        return (("broadcast".equals(kind) && "".equals(id))
                || (("device".equals(kind) || "app".equals(kind)) && id != null && !id.isEmpty()));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); UiKit.configureSystemBars(this);
        Intent intent = getIntent(); owner = intent.getStringExtra(OWNER);
        kind = intent.getStringExtra(KIND); id = intent.getStringExtra(ID);
        initial = intent.getLongExtra(ROW, 0);
        // After recreation the saved selection wins over the intent row.
        selected = saved == null ? initial : saved.getLong("selected", initial);
        detailsWanted = saved != null && saved.getBoolean("details");

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout bar = UiKit.topBar(this, AppLanguage.tr(initial > 0 ? R.string.ui_message_map : R.string.ui_chat_map), v -> finish());
        list = UiKit.iconButton(this, R.drawable.ic_chat_24, UiKit.INK, UiKit.RIPPLE, false);
        // Hidden until show has rows, because choose only lists loaded rows.
        list.setContentDescription(AppLanguage.tr(R.string.ui_messages_on_map)); list.setVisibility(View.GONE);
        list.setOnClickListener(v -> choose());
        bar.addView(list, new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(bar);

        // Holds the notice; buildMap later inserts the map frame at index 0, so the notice stays
        // drawn above it.
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        notice = new LinearLayout(this); notice.setOrientation(LinearLayout.VERTICAL); notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(20), dp(12), dp(20), dp(12)); notice.setBackgroundColor(0xFFFFFFFF);
        explanation = UiKit.text(this, AppLanguage.tr(R.string.ui_loading_map), 16, UiKit.INK, false); explanation.setGravity(Gravity.CENTER);
        explanation.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); explanation.setTag("message-map-status");
        notice.addView(explanation);
        wholeChat = new Button(this); wholeChat.setText(AppLanguage.tr(R.string.ui_chat_map)); wholeChat.setVisibility(View.GONE);
        // Reopens the same chat scope with row 0, which is the chat-wide map.
        wholeChat.setOnClickListener(v -> { if (current()) startActivity(intent(this, 0, owner, kind, id)); });
        notice.addView(wholeChat);
        content.addView(notice, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    /**
     * A null owner never matches, so such a screen only ever shows the account notice.
     */
    private boolean current() { return owner != null && owner.equals(new CloudAccount(this).user()); }
    private void load() {
        // Returns while paused; onResume calls load again.
        if (!active) return;
        if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
        boolean chat = chatScope(kind, id);
        boolean single = initial > 0 && kind == null && id == null;
        if (!chat && !single) { unavailable(AppLanguage.tr(R.string.ui_message_unavailable)); return; }
        // A load requested during one in flight is deferred and rerun once the current result
        // arrives.
        if (loading) { dirty = true; return; }
        // The local generation shadows the field so the posted callback can compare the two.
        loading = true; int generation = this.generation;
        // In a chat map the restored selection becomes the focus row passed to forChat.
        long focus = initial > 0 ? initial : selected;
        Context app = getApplicationContext();
        worker.execute(() -> {
            List<MessageMapData.Snapshot> snapshots = Collections.emptyList(); String error = null;
            // try-with-resources closes the database even when the query throws.
            try (TrackerDatabase database = new TrackerDatabase(app)) {
                if (chat) snapshots = MessageMapData.forChat(app, database, owner, kind, id, focus);
                else {
                    MessageMapData.Snapshot one = MessageMapData.find(app, database, initial, owner);
                    if (one != null) snapshots = Collections.singletonList(one);
                }
            } catch (Exception e) { error = AppLanguage.tr(R.string.ui_couldnt_load_messages); }
            List<MessageMapData.Snapshot> loaded = snapshots; String failure = error;
            main.post(() -> {
                // The result is dropped after onPause or a pause-resume cycle; onPause already
                // reset loading.
                if (!active || generation != this.generation) return;
                loading = false;
                if (!current()) unavailable(AppLanguage.tr(NO_ACCOUNT));
                else if (failure != null) unavailable(failure);
                else show(loaded);
                // Runs after the result is applied, so a change that arrived mid-load is picked
                // up.
                if (dirty) { dirty = false; load(); }
            });
        });
    }

    private void show(List<MessageMapData.Snapshot> loaded) {
        // A single-message map whose row did not come back shows the no-coordinates notice, even
        // if other rows loaded.
        if (initial > 0 && !contains(loaded, initial)) { unavailable(AppLanguage.tr(NO_FIX)); return; }
        if (loaded.isEmpty()) { unavailable(AppLanguage.tr(EMPTY)); return; }
        if (selected > 0 && !contains(loaded, selected)) {
            // A selection that vanished falls back to the intent row, and any details dialog is
            // closed.
            selected = initial; detailsWanted = false; dismiss();
            // rows still holds the previous load here, so the fallback pin's color comes from the
            // old snapshot.
            if (pins.containsKey(selected)) pins.get(selected).setIcon(chatIcon(rows.get(selected).color, true));
        }
        if (map == null) buildMap(); frame.setVisibility(View.VISIBLE); notice.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        // Resumes the map and the online basemap once per visible stretch; pauseMap undoes it.
        if (!mapResumed) { map.onResume(); if (online != null) online.resume(); mapResumed = true; }
        rows.clear(); for (MessageMapData.Snapshot snapshot : loaded) rows.put(snapshot.rowId, snapshot);
        // Removes markers whose rows are gone; markers for rows still present are kept as they
        // are.
        Iterator<Map.Entry<Long, Marker>> existing = pins.entrySet().iterator();
        boolean markersChanged = false;
        while (existing.hasNext()) {
            Map.Entry<Long, Marker> entry = existing.next();
            if (!rows.containsKey(entry.getKey())) {
                map.getOverlays().remove(entry.getValue());
                existing.remove();
                markersChanged = true;
            }
        }
        // Adds markers only for new row ids, so an unchanged reload touches no overlays.
        for (MessageMapData.Snapshot snapshot : loaded) {
            long rowId = snapshot.rowId;
            if (pins.containsKey(rowId)) continue;
            Marker marker = new Marker(map);
            marker.setId(Long.toString(rowId));
            marker.setPosition(new GeoPoint(snapshot.lat, snapshot.lon));
            marker.setAnchor(0.5f, 0.5f);
            marker.setIcon(chatIcon(snapshot.color, rowId == selected));
            marker.setTitle(MessageMapData.waypointTitle(snapshot.text));
            // Returning true consumes the tap, so osmdroid's default info window does not open.
            marker.setOnMarkerClickListener((target, mapView) -> { select(rowId, false); return true; });
            pins.put(rowId, marker);
            map.getOverlays().add(marker);
            markersChanged = true;
        }
        // Re-adding the selected marker last draws it above the others.
        if (markersChanged && pins.containsKey(selected)) {
            Marker chosen = pins.get(selected);
            map.getOverlays().remove(chosen);
            map.getOverlays().add(chosen);
        }
        updateMapLabel();
        if (markersChanged) map.invalidate();
        if (!positioned) {
            // zoomToBoundingBox needs a measured view, so before layout the camera waits for the
            // first-layout listener.
            if (map.getWidth() > 0 && map.getHeight() > 0) firstCamera();
            else map.addOnFirstLayoutListener((v, l, t, r, b) -> firstCamera());
        }
        // Restores the details dialog after recreation or a reload, but never stacks a second one.
        if (detailsWanted && dialog == null && rows.containsKey(selected)) details(rows.get(selected));
    }
    private static boolean contains(List<MessageMapData.Snapshot> loaded, long row) {
        for (MessageMapData.Snapshot snapshot : loaded) if (snapshot.rowId == row) return true;
        return false;
    }
    private void firstCamera() {
        // The layout listener can fire late, after a pause or an account change, so every
        // condition is checked again.
        if (!active || positioned || rows.isEmpty() || !current()) return;
        positioned = true; position();
    }
    private void updateMapLabel() {
        Marker marker = pins.get(selected);
        map.setContentDescription(marker != null ? marker.getTitle() : AppLanguage.tr(R.string.ui_message_map_2));
    }
    private void position() {
        Marker selectedPin = pins.get(selected);
        // With no selection and a single pin, that pin is focused.
        if (selectedPin == null && pins.size() == 1) selectedPin = pins.values().iterator().next();
        if (selectedPin != null) {
            map.getController().setZoom(ZOOM); map.getController().setCenter(selectedPin.getPosition()); return;
        }
        List<GeoPoint> points = new ArrayList<>();
        for (Marker pin : pins.values()) points.add(pin.getPosition());
        BoundingBox box = BoundingBox.fromGeoPoints(points);
        double[] longitudes = new double[points.size()];
        for (int i = 0; i < longitudes.length; i++) longitudes[i] = points.get(i).getLongitude();
        double[] longitude = longitudeRange(longitudes);
        // The box's longitudes are replaced by the wrap-aware range, so points on both sides of
        // the antimeridian are not fitted across the whole globe.
        box.setLonWest(longitude[0]); box.setLonEast(longitude[1]);
        // All points coincide, so a bounding box has no size and a fixed zoom is used instead.
        if (box.getLatNorth() == box.getLatSouth() && box.getLonWest() == box.getLonEast()) {
            map.getController().setZoom(ZOOM); map.getController().setCenter(points.get(0));
        } else {
            // Example: a view 200 px tall at density 3 gives min(144, 50) = 50 px of padding.
            int padding = Math.min(dp(48), Math.min(map.getWidth(), map.getHeight()) / 4);
            map.zoomToBoundingBox(box, false, padding, ZOOM, null);
        }
    }
    // West and east edges of the narrowest longitude span holding all points, which may cross the antimeridian.
    static double[] longitudeRange(double... longitudes) {
        // Sorts the caller's array in place; an empty array throws on longitudes[0].
        Arrays.sort(longitudes);
        // Starts from the wrap-around gap between the last and first point. One point gives a gap
        // of 360, and its range is [x, x].
        double bestGap = longitudes[0] + 360.0 - longitudes[longitudes.length - 1];
        int start = 0;
        for (int i = 1; i < longitudes.length; i++) {
            double gap = longitudes[i] - longitudes[i - 1];
            // The largest gap is the empty stretch left out; the range starts just after it.
            // Example: {-170, 170, 175} starts with a gap of 15, then the gap 170 - (-170) = 340
            // wins at i = 1, giving west 170 and east -170.
            if (gap > bestGap) { bestGap = gap; start = i; }
        }
        return new double[]{longitudes[start], longitudes[(start + longitudes.length - 1) % longitudes.length]};
    }
    private BitmapDrawable chatIcon(int color, boolean highlighted) {
        // The alpha is forced opaque and the color is shifted left one bit to make room for the
        // highlight bit, so each (color, highlight) pair has its own key.
        int marker = color | 0xFF000000; long key = ((long) marker << 1) | (highlighted ? 1L : 0L);
        Bitmap cached = icons.get(key);
        if (cached == null) {
            // A 48 dp square with the 24-unit drawable scaled to 39 dp when highlighted or 31 dp
            // otherwise, and centered.
            int size = dp(48), icon = dp(highlighted ? 39 : 31);
            cached = Bitmap.createBitmap(getResources().getDisplayMetrics(), size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cached); canvas.translate((size - icon) / 2f, (size - icon) / 2f);
            // mutate lets the tints below change only this drawable and not other uses of the same
            // resource.
            canvas.scale(icon / 24f, icon / 24f); Drawable message = getDrawable(R.drawable.ic_library_message_circle_24).mutate();
            message.setBounds(0, 0, 24, 24);
            // The wider light rim and then the narrower dark rim form an outline before the tinted
            // icon is drawn on top.
            rim(canvas, message, 0xFFFFFFFF, highlighted ? 2.3f : 1.6f);
            rim(canvas, message, 0xFF273238, highlighted ? 1.1f : 0.65f);
            message.setTint(marker); message.draw(canvas); icons.put(key, cached);
        }
        // Each call wraps the cached bitmap in a new drawable, and markers share that bitmap.
        return new BitmapDrawable(getResources(), cached);
    }
    private static void rim(Canvas canvas, Drawable icon, int color, float radius) {
        // Draws the tinted icon at eight offsets, 45 degrees apart on a circle of the given
        // radius, to make an outline.
        icon.setTint(color);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4;
            canvas.save(); canvas.translate((float)Math.cos(angle) * radius, (float)Math.sin(angle) * radius);
            icon.draw(canvas); canvas.restore();
        }
    }
    private void select(long row, boolean animate) {
        // Every user action checks the account again, because it can change while the screen is
        // visible.
        if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
        MessageMapData.Snapshot snapshot = rows.get(row); if (snapshot == null) return;
        // Unhighlights the old pin before selected changes, otherwise its icon would stay large.
        if (pins.containsKey(selected)) pins.get(selected).setIcon(chatIcon(rows.get(selected).color, false));
        selected = row; pins.get(row).setIcon(chatIcon(snapshot.color, true));
        updateMapLabel(); map.invalidate();
        if (animate) map.getController().animateTo(pins.get(row).getPosition());
        details(snapshot);
    }
    private void choose() {
        if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
        ArrayList<MessageMapData.Snapshot> ordered = new ArrayList<>(rows.values());
        // A single row skips the list and is selected directly, centering on it.
        if (ordered.size() == 1) { select(ordered.get(0).rowId, true); return; }
        // The list shows rows in the reverse of load order.
        Collections.reverse(ordered);
        String[] labels = new String[ordered.size()];
        for (int i = 0; i < labels.length; i++) {
            MessageMapData.Snapshot row = ordered.get(i);
            labels[i] = MessageMapData.waypointTitle(row.text) + "\n" + row.author + " · " + stamp(row.at);
        }
        // Only one dialog is open at a time.
        dismiss();
        AlertDialog opened = new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_messages_on_map))
                .setItems(labels, (d, which) -> select(ordered.get(which).rowId, true))
                .setNegativeButton(AppLanguage.tr(R.string.ui_close), null).show(); dialog = opened;
        // The listener only clears the field when it still points at this dialog, because dismiss
        // has already cleared it or a newer dialog has taken its place.
        opened.setOnDismissListener(d -> { if (dialog == opened) dialog = null; });
    }
    private String stamp(long at) {
        // Short date and time in the default locale's format.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(at));
    }
    private void details(MessageMapData.Snapshot snapshot) {
        // The dialog's row is recorded so that a late add result for another message is ignored.
        dismiss(); detailsWanted = true; dialogRow = snapshot.rowId;
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(12));
        body.addView(UiKit.text(this, stamp(snapshot.at), 14, UiKit.MUTED, false));
        TextView text = UiKit.text(this, snapshot.text, 17, UiKit.INK, false); text.setPadding(0, dp(8), 0, dp(8)); body.addView(text);
        TextView added = UiKit.text(this, "", 14, UiKit.INK, true); added.setVisibility(View.GONE);
        added.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(added);
        ScrollView scroll = new ScrollView(this); scroll.addView(body);
        AlertDialog opened = new AlertDialog.Builder(this).setTitle(snapshot.author).setView(scroll)
                .setPositiveButton(AppLanguage.tr(R.string.ui_add_to_current_map), null)
                .setNegativeButton(AppLanguage.tr(R.string.ui_close), null).create();
        // The listener does nothing when dismiss() closed the dialog, which keeps detailsWanted
        // true across onPause so saved state reopens the dialog.
        opened.setOnDismissListener(d -> { if (dialog == opened) { dialog = null; dialogRow = 0; detailsWanted = false; } });
        // The positive button gets its listener after show, so a tap runs the add without closing
        // the dialog.
        dialog = opened; opened.show(); Button add = opened.getButton(DialogInterface.BUTTON_POSITIVE);
        add.setOnClickListener(v -> {
            if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
            // The button stays disabled while the add runs; it is enabled again only when the add
            // threw.
            add.setEnabled(false); Context app = getApplicationContext();
            worker.execute(() -> {
                String message; boolean complete = false;
                try (TrackerDatabase database = new TrackerDatabase(app)) {
                    boolean appended = MessageMapData.addToActiveMap(app, database, snapshot.rowId, owner);
                    complete = true;
                    message = AppLanguage.tr(appended ? R.string.ui_point_added_to_current_map : R.string.ui_point_already_on_current_map);
                } catch (Exception e) { message = addError(e); }
                final String result = message; final boolean done = complete;
                main.post(() -> {
                    // Skips the update if the screen paused or this dialog was closed or replaced
                    // while the worker ran.
                    if (!active || dialog != opened || dialogRow != snapshot.rowId) return;
                    if (!current()) { unavailable(AppLanguage.tr(NO_ACCOUNT)); return; }
                    added.setText(result); added.setVisibility(View.VISIBLE); add.setEnabled(!done);
                    // Posted so the scroll happens after the new text is laid out.
                    scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                });
            });
        });
    }
    static String addError(Exception e) {
        // Four known messages are passed through as they are; any other exception, including one
        // with a null message, gets the generic access hint.
        String m = e.getMessage();
        if (AppLanguage.tr(R.string.ui_account_changed).equals(m)) return m;
        if (AppLanguage.tr(R.string.ui_message_coordinates_unavailable).equals(m)) return m;
        if (AppLanguage.tr(R.string.ui_map_is_read_only).equals(m)) return m;
        if (AppLanguage.tr(R.string.ui_active_map_unavailable).equals(m)) return m;
        return AppLanguage.tr(R.string.ui_couldnt_add_point_check_access_to_the_current_map);
    }
    private void dismiss() {
        // The field is cleared before dismissing, so this dialog's dismiss listener sees a
        // different dialog and leaves its state alone.
        AlertDialog old = dialog; dialog = null; dialogRow = 0; if (old != null) old.dismiss();
    }
    private void unavailable(String message) {
        // Clearing positioned makes the next successful show set the camera again.
        dismiss(); detailsWanted = false; positioned = false; pauseMap();
        if (frame != null) frame.setVisibility(View.GONE);
        if (map != null) { for (Marker marker : pins.values()) map.getOverlays().remove(marker); map.invalidate(); }
        pins.clear(); rows.clear(); list.setVisibility(View.GONE);
        notice.setVisibility(View.VISIBLE); explanation.setText(message);
        // The chat-map button shows only when this message had no coordinates and the intent also
        // carries a valid chat scope.
        wholeChat.setVisibility(AppLanguage.tr(NO_FIX).equals(message) && chatScope(kind, id) ? View.VISIBLE : View.GONE);
    }
    private void buildMap() {
        File root = new File(getExternalFilesDir(null), "osmdroid");
        Configuration.getInstance().setUserAgentValue("Tracker-Android (+https://tracker.example)");
        Configuration.getInstance().setOsmdroidBasePath(root);
        Configuration.getInstance().setOsmdroidTileCache(new File(root, "tiles"));
        frame = new FrameLayout(this); content.addView(frame, 0, new FrameLayout.LayoutParams(-1, -1));
        // Starts offline with the default source; a local file or the online basemap then provides
        // the tiles.
        map = new MapView(this); map.setUseDataConnection(false);
        map.setTileSource(TileSourceFactory.MAPNIK); map.setTag("message-map-surface");
        map.setContentDescription(AppLanguage.tr(R.string.ui_message_map_2));
        map.setMultiTouchControls(true); map.setTilesScaledToDpi(true);
        frame.addView(map, new FrameLayout.LayoutParams(-1, -1));
        // Any local-file failure falls back to the online basemap and its attribution label.
        if (!localBasemap()) {
            online = new OnlineBasemap(this, frame, map);
            TextView attribution = UiKit.text(this, "", 11, UiKit.INK, false);
            attribution.setBackgroundColor(0xE6FFFFFF); attribution.setPadding(dp(4), dp(2), dp(4), dp(2));
            frame.addView(attribution, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
            online.bindAttribution(attribution); online.show(OnlineBasemap.selected(this));
        }
        map.setMinZoomLevel(0d); map.setMaxZoomLevel(29d);
    }
    private boolean localBasemap() {
        File file = selectedMap(this);
        // Accepts names ending in .map, .mbtile, .mbtiles, .zip or .sqlitedb; any other name, or
        // any exception while opening, means no local map.
        if (file == null || !file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(map|mbtiles?|zip|sqlitedb)")) return false;
        try { vector = showMapFile(this, map, file); return true; } catch (Exception e) { return false; }
    }
    /** The offline map file named by selected_map; null when none is chosen or it is missing. */
    static File selectedMap(Context context) {
        String selection = context.getSharedPreferences("iryum", 0).getString("selected_map", "");
        // The stored name must be a bare file name, so any value with a directory part is
        // rejected.
        if (selection.isEmpty() || !new File(selection).getName().equals(selection)) return null;
        File directory = new File(context.getExternalFilesDir(null), "maps");
        File file = new File(directory, selection);
        return file.isFile() ? file : null;
    }
    /**
     * Shows an offline map file on the map: a .map file as vector tiles, any other as a tile
     * archive. Returns the vector source, which the screen disposes, or null for an archive; throws
     * when the file can't be read.
     */
    static MapsForgeTileSource showMapFile(Activity activity, MapView map, File file) throws Exception {
        MapsForgeTileSource vector = null;
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".map")) {
            MapsForgeTileSource.createInstance(activity.getApplication());
            vector = MapsForgeTileSource.createFromFiles(new File[]{file});
            if (vector == null) throw new IllegalStateException();
            // Example: density 2 gives a scale of 1.44; density 1 gives 0.72, raised to 1.
            vector.setUserScaleFactor(Math.max(1f, activity.getResources().getDisplayMetrics().density * 0.72f));
            map.setTileProvider(new MapsForgeTileProvider(new SimpleRegisterReceiver(activity), vector, null));
            map.setTileSource(vector);
        } else {
            OfflineTileProvider provider = new OfflineTileProvider(new SimpleRegisterReceiver(activity), new File[]{file});
            // A file that opens as no archive is detached and treated as unreadable.
            if (provider.getArchives().length == 0) { provider.detach(); throw new IllegalStateException(); }
            for (IArchiveFile archive : provider.getArchives()) {
                // MBTiles archives are read whatever source name they record.
                if (archive instanceof MBTilesFileArchive) ((MBTilesFileArchive) archive).setIgnoreTileSource(true);
            }
            // Archive tiles are described as 256 px PNG tiles from zoom 0 to 22.
            map.setTileProvider(provider); map.setTileSource(new FileBasedTileSource(file.getName(), 0, 22, 256, ".png", new String[0]));
        }
        map.setUseDataConnection(false); return vector;
    }

    @Override protected void onResume() {
        super.onResume(); active = true;
        // Not exported, so only broadcasts sent from inside the app reach the receiver.
        ContextCompat.registerReceiver(this, changed, new IntentFilter("dev.tracker.app.DATA_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        load();
    }
    @Override protected void onPause() {
        // Bumping generation voids any load already posted; resetting loading lets the next
        // onResume queue a fresh load behind it on the single worker.
        active = false; generation++; dirty = false; loading = false; main.removeCallbacks(refresh);
        // The frame is hidden while paused and shown again by show.
        unregisterReceiver(changed); dismiss(); if (frame != null) frame.setVisibility(View.GONE);
        pauseMap(); super.onPause();
    }
    private void pauseMap() {
        if (!mapResumed) return;
        if (online != null) online.pause(); map.onPause(); mapResumed = false;
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        // Saves the selection and whether details were open, which onCreate restores.
        super.onSaveInstanceState(out); out.putLong("selected", selected); out.putBoolean("details", detailsWanted);
    }
    @Override protected void onDestroy() {
        // shutdown lets a running job finish, and removing all callbacks drops any result it still
        // posts.
        worker.shutdown(); main.removeCallbacksAndMessages(null);
        if (online != null) online.destroy(); if (map != null) map.onDetach();
        if (vector != null) vector.dispose(); super.onDestroy();
    }
    private int dp(int value) { return UiKit.dp(this, value); }
}
