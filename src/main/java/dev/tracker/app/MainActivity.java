/*
 * Runs the map screen. onCreate starts monitoring unless the user stopped it, builds the map,
 * basemap and tool panel, and creates the helpers that share the map: compass, route and buddy
 * navigation, geodata and shared-location layers, and the map chat. onResume registers a receiver
 * for data, service-state and chat-result broadcasts, starts location updates and a one-second
 * tick, and onPause undoes this. refreshDevices loads positions, radio signals, statuses and
 * tracks from the database into fields that the Hud overlay draws on every frame and uses to
 * answer taps for the ruler and motion sensors. Each tool opens a dialog or screen: devices, saved
 * tracks, map choice and import, navigation modes, GPX export and the notification journal.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/** The map screen and the app's start: hosts the map components and opens every other screen. */
public final class MainActivity extends LocalizedActivity {
    /**
     * requestPermissions uses the first code; onActivityResult tells the three picker results
     * apart by the others.
     */
    private static final int LOCATION_PERMISSION = 7401;
    private static final int EXPORT_GPX = 7402, EXPORT_JOURNAL = 7403, IMPORT_MAP = 7404;
    /** The marker palette of SenderPresentation, in the order of the colour names below. */
    private static final int[] COLORS = {
            0xffd00000, 0xff2563eb, 0xff16a34a, 0xfff59e0b, 0xff9333ea, 0xff0891b2, 0xffdb2777, 0xff52525b};
    /**
     * Same length and order as COLORS; chooseColor indexes both with the same chosen position.
     */
    private static final int[] COLOR_NAMES = {
            R.string.ui_red, R.string.ui_blue, R.string.ui_green, R.string.ui_orange,
            R.string.ui_purple, R.string.ui_teal, R.string.ui_raspberry, R.string.ui_gray};

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt from scratch by refreshDevices; the Hud reads it on every draw and tap.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * Keyed by device id and kept across refreshes, so a running pulse survives a reload;
     * refreshDevices only extends it.
     */
    private final Map<String, MotionPulse> pulses = new HashMap<>();
    /**
     * One label per device id, kept across refreshes; each device in devices has its entry set
     * before it is added, so the Hud's lookup finds one.
     */
    private final Map<String, SignalLabel> signals = new HashMap<>();
    /**
     * Exactly the polylines this screen put into the map overlays, so the next refresh can take
     * out only these.
     */
    private final List<Overlay> tracks = new ArrayList<>();
    private SharedPreferences prefs;
    private TrackerDatabase db;
    private MapToolsFrame root;
    private MapView map;
    private MapsForgeTileSource vector;
    private OnlineBasemap basemap;
    private MapToolsGrid tools;
    private View panel, toggle;
    private TextView guidance, rulerTool, compassTool;
    private MapCompass compass;
    private CompassRibbon ribbon;
    private MapNavigationHud hud;
    private FieldRouteUi fieldRoute;
    private BuddyNavigation buddy;
    private GeoLibraryLayer library;
    private SharedLocationLayer shared;
    private PhoneLocationSource location;
    private StartupView startup;
    private FieldMapChat chat;
    private Location user;
    /**
     * restored is true when a saved viewport was applied; the first location then leaves the view
     * alone.
     */
    private boolean restored, rulerActive;
    private GeoPoint rulerA, rulerB;
    private SignalLabel rulerLabel;
    /**
     * The GPX text built before the save picker opens; onActivityResult writes it and then clears
     * it.
     */
    private String exportText;
    /**
     * The listener of the last journal dialog, also removed in onDestroy in case the dialog is
     * still open.
     */
    private Runnable journalListener;
    /**
     * Counts tick runs so every tenth one also refreshes the shared layer.
     */
    private int ticks;
    /**
     * Posted by the Hud while a motion pulse needs frames.
     */
    private final Runnable redraw = () -> map.invalidate();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Guidance advice changes every second; shared locations are read again every 10 s.
            RadioGuidanceService.Active active = RadioGuidanceService.current();
            String advice = active == null ? null : RadioGuidanceService.currentAdvice(active.id);
            guidance.setText(advice == null ? "" : advice);
            guidance.setVisibility(advice == null ? View.GONE : View.VISIBLE);
            if (++ticks % 10 == 0) shared.refresh();
            main.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Chat results go only to the map chat and do not reload devices.
            if ("dev.tracker.app.CHAT_SEND_RESULT".equals(intent.getAction())) {
                chat.result(intent);
                return;
            }
            // The geodata library is read again only when the broadcast says geodata changed;
            // shared locations and devices reload on every other broadcast.
            if (intent.getBooleanExtra("geo_changed", false)) library.refresh();
            shared.refresh();
            refreshDevices();
        }
    };

    /**
     * One drawn device: database values plus the name, colour and status resolved for display
     * during refreshDevices.
     */
    private static final class Device {
        String id, type, name, status;
        int color;
        GeoPoint point;
        double battery;
        long lastTrigger;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiKit.configureSystemBars(this);
        prefs = getSharedPreferences("iryum", MODE_PRIVATE);
        db = new TrackerDatabase(this);
        // Saved-track visibility kept in preferences by older versions moves into the database once.
        DemoReceiver.hideLegacyDemoTrails(this, db);
        NavigationRunNotice.recover(this);
        // On API 26 and later a service started this way has to be started as a foreground
        // service, hence the two calls.
        if (!MonitoringService.isUserStopped(this)) {
            Intent start = new Intent(this, MonitoringService.class)
                    .setAction("dev.tracker.app.AUTO_START_MONITORING");
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(start);
            else startService(start);
        }
        // Order matters: buildMap and buildControls add to root, and the compass below needs the
        // ribbon that buildControls creates.
        root = new MapToolsFrame(this);
        buildMap();
        buildControls();
        compass = new MapCompass(this, map, this::navigationChanged, ribbon::setHeading);
        hud = new MapNavigationHud(this);
        // fieldRoute exists only from here on, which is why navigationChanged checks it for null.
        fieldRoute = new FieldRouteUi(this, map, this::navigationChanged);
        // No marker on this map holds an offset of its own, so an offset target is always taken
        // from the tapped point.
        buddy = new BuddyNavigation(this, fieldRoute, id -> SenderPresentation.resolve(
                this, db, id, "", "").color, (id, pin) -> null, this::navigationChanged);
        library = new GeoLibraryLayer(this, map);
        shared = new SharedLocationLayer(this, map);
        map.getOverlays().add(new Hud());
        location = new PhoneLocationSource(this, this::located);
        chat = new FieldMapChat(this, db);
        // The chat panel is added before the startup overlay, so the overlay covers it on a first
        // start.
        root.addView(chat.view, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // saved is null only on a fresh start; a recreated activity shows no startup overlay.
        if (saved == null) {
            startup = new StartupView(this);
            startup.setContinueAction(this::hideStartup);
            root.addView(startup, new FrameLayout.LayoutParams(-1, -1));
        }
        setContentView(root);
        // Only on a fresh start, so recreating the activity does not reopen the intent's map or
        // recentre on its device.
        if (saved == null) handle(getIntent());
    }

    private void buildMap() {
        File base = new File(getExternalFilesDir(null), "osmdroid");
        // The osmdroid configuration is set before the MapView is constructed, so the view picks
        // up these paths.
        Configuration.getInstance().setUserAgentValue("Tracker-Android (+https://tracker.example)");
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(new File(base, "tiles"));
        map = new MapView(this);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        map.setMinZoomLevel(0d);
        map.setMaxZoomLevel(29d);
        map.setTag("main-map");
        root.addView(map, new FrameLayout.LayoutParams(-1, -1));
        // Without a saved viewport the map opens at zoom 4, centred on 61° N, 100° E.
        restored = MapViewport.restore(map, prefs);
        if (!restored) {
            map.getController().setZoom(4d);
            map.getController().setCenter(new GeoPoint(61d, 100d));
        }
        TextView attribution = UiKit.text(this, "", 11, UiKit.INK, false);
        // 0xE6 alpha is 230 of 255, a nearly opaque white backdrop behind the attribution text.
        attribution.setBackgroundColor(0xE6FFFFFF);
        attribution.setPadding(dp(4), dp(2), dp(4), dp(2));
        attribution.setVisibility(View.GONE);
        root.addView(attribution, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        basemap = new OnlineBasemap(this, root, map);
        basemap.bindAttribution(attribution);
        // An offline map file takes precedence; the online basemap is shown only when no file is
        // chosen or it fails to load.
        if (!localBasemap()) basemap.show(OnlineBasemap.selected(this));
    }

    /** Loads the offline map file named by selected_map; false leaves the online basemap. */
    private boolean localBasemap() {
        // Null means no offline map is chosen.
        File file = MessageMapActivity.selectedMap(this);
        if (file == null) return false;
        try {
            if (vector != null) vector.dispose();
            // A file that fails to open must not leave the disposed source to be disposed again.
            vector = null;
            vector = MessageMapActivity.showMapFile(this, map, file);
            return true;
        } catch (Exception e) {
            // A ".map" name gets the vector-file message; any other file gets the general one.
            toast(tr(file.getName().toLowerCase(Locale.ROOT).endsWith(".map")
                    ? R.string.ui_couldnt_read_vector_file : R.string.ui_couldnt_load_map));
            return false;
        }
    }

    private void buildControls() {
        ribbon = new CompassRibbon(this);
        FrameLayout.LayoutParams ribbonParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        // The ribbon sits below the row of map glyphs: glyph size plus 12 dp.
        ribbonParams.topMargin = dp(UiKit.MAP_GLYPH_DP + 12);
        root.addView(ribbon, ribbonParams);
        guidance = UiKit.text(this, "", 14, Color.WHITE, true);
        guidance.setBackground(UiKit.background(0xCC212327, 8, this));
        guidance.setPadding(dp(12), dp(8), dp(12), dp(8));
        guidance.setVisibility(View.GONE);
        FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        top.topMargin = dp(12);
        root.addView(guidance, top);
        toggle = UiKit.mapGlyph(this, R.drawable.ic_map_menu_24, tr(R.string.ui_map_tools));
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
                dp(UiKit.MAP_GLYPH_DP), dp(UiKit.MAP_GLYPH_DP), Gravity.TOP | Gravity.START);
        corner.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(toggle, corner);
        tools = new MapToolsGrid(this);
        tools.setPadding(dp(8), dp(8), dp(8), 0);
        tools.setBackground(UiKit.floatingPanelBackground(this));
        panel = tools;
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(dp(320), -2, Gravity.TOP | Gravity.START);
        // The panel opens under the toggle, using the same glyph-plus-12 dp offset as the ribbon.
        below.setMargins(dp(8), dp(UiKit.MAP_GLYPH_DP + 12), dp(8), dp(8));
        root.addView(panel, below);
        // The toggle flips the panel; each tool hides it again before running.
        toggle.setOnClickListener(v -> showTools(panel.getVisibility() != View.VISIBLE));
        root.bindTools(panel, toggle, () -> showTools(false));

        tool(R.drawable.ic_my_location_24, R.string.ui_location, () -> {
            // user stays null until the first location arrives.
            if (user == null) toast(tr(R.string.ui_no_phone_coordinates));
            else map.getController().animateTo(new GeoPoint(user));
        });
        tool(R.drawable.ic_map_24, R.string.ui_choose_map, this::chooseMap);
        compassTool = tool(R.drawable.ic_navigation_24, R.string.ui_compass, () -> {
            // toggle() returning false means no compass sensor; the tool's highlight follows
            // active() either way.
            if (!compass.toggle()) toast(tr(R.string.ui_compass_sensor_unavailable));
            compassTool.setActivated(compass.active());
        });
        rulerTool = tool(R.drawable.ic_ruler_24, R.string.ui_ruler, () -> setRuler(!rulerActive));
        tool(R.drawable.ic_tracker_pair_24, R.string.ui_navigation, this::showNavigation);
        tool(R.drawable.ic_groups_24, R.string.ui_devices, this::showDevices);
        tool(R.drawable.ic_tracks_24, R.string.ui_saved_tracks, this::showSavedTracks);
        tool(R.drawable.ic_file_download_24, R.string.ui_export_gpx, this::exportTracks);
        tool(R.drawable.ic_eraser_24, R.string.ui_clear_tracks, this::clearTracks);
        tool(R.drawable.ic_map_journal_24, R.string.ui_notification_journal, this::showJournal);
        tool(R.drawable.ic_chat_24, R.string.ui_chats, () -> startActivity(new Intent(this, ChatActivity.class)));
        tool(R.drawable.ic_folder_24, R.string.ui_geodata, () -> startActivity(geodata()));
        // create_kind values 0 to 3 go with the point, photo pin, track and polygon tools, each
        // opening the geodata screen at the current view.
        tool(R.drawable.ic_geo_point_24, R.string.ui_create_point, () -> startActivity(geodata().putExtra("create_kind", 0)));
        tool(R.drawable.ic_geo_camera_24, R.string.ui_create_photo_pin, () -> startActivity(geodata().putExtra("create_kind", 1)));
        tool(R.drawable.ic_edit_24, R.string.ui_create_track, () -> startActivity(geodata().putExtra("create_kind", 2)));
        tool(R.drawable.ic_geo_polygon_24, R.string.ui_create_polygon, () -> startActivity(geodata().putExtra("create_kind", 3)));
        tool(R.drawable.ic_vzagone_device_24, R.string.ui_connect_receiver,
                () -> startActivity(new Intent(this, ReceiverPickerActivity.class)));
        tool(R.drawable.ic_settings_24, R.string.ui_device_settings,
                () -> startActivity(new Intent(this, DeviceSettingsActivity.class)));
        tool(R.drawable.ic_phone_24, R.string.ui_phone_settings,
                () -> startActivity(new Intent(this, PhoneSettingsActivity.class)));
        // The promo scene replaces the receiver's data, so it is offered only in debuggable
        // builds, as DeviceSettingsActivity's promo mode is.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            tool(R.drawable.ic_vzagone_device_24, R.string.ui_vzagone_demo, () -> {
                try {
                    db.seedPromoData();
                } catch (Exception e) {
                    toast(tr(R.string.ui_couldnt_prepare_demo));
                }
                // Devices are refreshed even when seeding failed, so the map shows whatever the
                // database now holds.
                refreshDevices();
            });
    }

    /**
     * Builds one labelled icon, adds it to the grid and returns it, so callers can change its text
     * or highlight later.
     */
    private TextView tool(int icon, int label, Runnable action) {
        TextView view = UiKit.text(this, tr(label), 12, UiKit.INK, false);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        // Active tools (compass, ruler) show in the accent colour.
        ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_activated}, {}},
                new int[]{UiKit.ACCENT_DEEP, UiKit.INK});
        // ColorStateList takes the first matching state set, so the activated entry comes first
        // and the empty set acts as the default.
        view.setCompoundDrawableTintList(tint);
        view.setTextColor(tint);
        view.setPadding(dp(2), dp(6), dp(2), dp(6));
        view.setBackground(UiKit.rippleBackground(Color.TRANSPARENT, UiKit.RIPPLE, GradientDrawable.RECTANGLE, dp(8)));
        view.setOnClickListener(v -> {
            showTools(false);
            action.run();
        });
        tools.addTool(view);
        return view;
    }

    private void showTools(boolean visible) {
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggle.setContentDescription(tr(visible ? R.string.ui_collapse_map_tools : R.string.ui_map_tools));
    }

    /**
     * The geodata screen receives the current centre and zoom so it can open at the same view.
     */
    private Intent geodata() {
        return new Intent(this, CloudActivity.class)
                .putExtra("lat", map.getMapCenter().getLatitude())
                .putExtra("lon", map.getMapCenter().getLongitude())
                .putExtra("zoom", map.getZoomLevelDouble());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent being handled.
        setIntent(intent);
        handle(intent);
    }

    /** A library map to open (CloudActivity) or a device to centre on (proximity notice). */
    private void handle(Intent intent) {
        String group = intent.getStringExtra(MapViewport.OPEN_MAP);
        // A map that fails to open shows its exception message, and the startup overlay stays up.
        if (group != null) try {
            MapViewport.open(this, map, prefs, group, false);
            hideStartup();
        } catch (Exception e) {
            toast(e.getMessage());
        }
        String device = intent.getStringExtra("focus_device_id");
        if (device == null) return;
        double lat = intent.getDoubleExtra("focus_lat", Double.NaN);
        double lon = intent.getDoubleExtra("focus_lon", Double.NaN);
        // Coordinates that validCenter rejects are replaced by the device's last stored position,
        // when it has one.
        if (!CloudActivity.validCenter(lat, lon)) try (Cursor c = db.getReadableDatabase().rawQuery(
                "select last_lat,last_lon from devices where device_id=? and has_position=1",
                new String[]{device})) {
            if (c.moveToFirst()) { lat = c.getDouble(0); lon = c.getDouble(1); }
        }
        if (!CloudActivity.validCenter(lat, lon)) {
            toast(tr(R.string.ui_device_is_no_longer_available_to_center_on));
            return;
        }
        hideStartup();
        map.getController().setCenter(new GeoPoint(lat, lon));
    }

    // --- start and location ------------------------------------------------

    private boolean locationPermitted() {
        // Either fine or coarse permission is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The startup overlay asks for what a fix needs, then waits for the first fix. */
    private void updateStartup() {
        // startup is null after it is hidden and on a recreated activity.
        if (startup == null) return;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Checks run in order: permission, then whether the GPS or network provider is on; only
        // when both pass does the overlay wait for the first position.
        if (!locationPermitted()) {
            startup.showStatus(tr(R.string.ui_location_permission_required), tr(R.string.ui_allow_location),
                    () -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION));
        } else if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            startup.showStatus(tr(R.string.ui_location_is_off), tr(R.string.ui_turn_on_location),
                    () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        } else startup.showStatus(tr(R.string.ui_warming_up), null, null);
    }

    private void hideStartup() {
        if (startup == null) return;
        root.removeView(startup);
        startup = null;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // A result the map chat's speech handles, or any code other than LOCATION_PERMISSION, ends
        // here.
        if (chat.onRequestPermissionsResult(request, permissions, results) || request != LOCATION_PERMISSION) return;
        location.start();
        updateStartup();
        // A refusal leaves only the app's settings page to grant it.
        if (startup != null && !locationPermitted())
            startup.showStatus(tr(R.string.ui_location_permission_required), tr(R.string.ui_open_permissions),
                    () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null))));
    }

    private void located(Location fix) {
        // The position is kept for the location tool and the Hud, and passed on to the route and
        // the compass.
        user = fix;
        fieldRoute.setUserLocation(fix);
        compass.setLocation(fix);
        compass.setMarkerNeedsHeading(true);
        // The first fix ends the startup overlay and centres the map, unless a saved view was
        // restored.
        if (startup != null) {
            hideStartup();
            if (!restored) {
                map.getController().setZoom(16d);
                map.getController().setCenter(new GeoPoint(fix));
            }
        }
        // Redraws so the own-position dot and HUD follow the new location.
        map.invalidate();
    }

    // --- lifecycle ---------------------------------------------------------

    @Override protected void onResume() {
        super.onResume();
        map.onResume();
        basemap.resume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        IntentFilter filter = new IntentFilter("dev.tracker.app.DATA_CHANGED");
        filter.addAction("dev.tracker.app.SERVICE_STATE");
        filter.addAction("dev.tracker.app.CHAT_SEND_RESULT");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        fieldRoute.attach();
        buddy.onResume();
        compass.resume();
        library.refresh();
        shared.refresh();
        refreshDevices();
        chat.resume();
        location.start();
        updateStartup();
        // The first tick runs at once and then reposts itself every second until onPause removes
        // it.
        main.post(tick);
    }

    @Override protected void onPause() {
        // The viewport is saved first, while the map is still active.
        MapViewport.save(map, prefs);
        main.removeCallbacks(tick);
        // Pairs with the registration in onResume; every resume registers again.
        unregisterReceiver(receiver);
        location.stop();
        chat.pause();
        compass.pause();
        buddy.onPause();
        fieldRoute.detach();
        basemap.pause();
        map.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Removes the journal listener in case its dialog was still open.
        if (journalListener != null) NotificationJournal.removeListener(journalListener);
        library.destroy();
        chat.destroy();
        basemap.destroy();
        map.onDetach();
        // Releases the offline map source loaded by localBasemap.
        if (vector != null) vector.dispose();
        // The database closes after the layers and the chat that were handed to it are destroyed.
        db.close();
        super.onDestroy();
    }

    private void navigationChanged() {
        // Guards the callbacks that can come while fieldRoute is still unset, since MapCompass is
        // created before it.
        if (fieldRoute != null) fieldRoute.raiseEditor();
        map.invalidate();
    }

    // --- devices, markers and tracks -----------------------------------------

    private boolean visible(String id) {
        // Devices are visible unless switched off in the devices dialog.
        return prefs.getBoolean("track_visible_" + id, true);
    }

    /** Reads the active session's devices and the visible tracks, then redraws them. */
    private void refreshDevices() {
        // With the demo receiver preference on, its device names are applied before anything is
        // read.
        if (prefs.getBoolean("receiver_demo", false)) DemoReceiver.applyDeviceNames(db);
        String session = db.activeSessionId();
        devices.clear();
        Map<String, RadioSignal> radio = db.radioSignals(session);
        Map<String, String> statuses = db.participantStatuses();
        // Only devices of the active session with a position and the visible flag, leaving out the
        // phone and the receiver; the subquery adds each device's latest motion trigger time.
        try (Cursor c = db.getReadableDatabase().rawQuery("select d.device_id,d.device_type,d.last_lat,"
                + "d.last_lon,d.battery_v,(select max(m.triggered_at_ms) from motion_events m where m.device_id=d.device_id) "
                + "from devices d where d.current_session_id=? and d.device_id<>? and d.device_id<>? "
                + "and d.has_position=1 and d.visible=1", new String[]{session, "phone", db.receiverId()})) {
            while (c.moveToNext()) {
                Device device = new Device();
                device.id = c.getString(0);
                // The per-device preference filters again on top of the database flag.
                if (!visible(device.id)) continue;
                device.type = c.getString(1);
                device.point = new GeoPoint(c.getDouble(2), c.getDouble(3));
                // NaN marks a missing battery voltage.
                device.battery = c.isNull(4) ? Double.NaN : c.getDouble(4);
                device.lastTrigger = c.getLong(5);
                SenderPresentation shown = SenderPresentation.resolve(this, db, device.id, "", "");
                device.name = shown.name;
                device.color = shown.color;
                // A device without a participant status gets "" rather than null.
                device.status = statuses.containsKey(device.id) ? statuses.get(device.id) : "";
                // A label is created once per device and only updated afterwards.
                if (!signals.containsKey(device.id)) {
                    SignalLabel label = new SignalLabel(labelPaint());
                    label.setIcons(this);
                    signals.put(device.id, label);
                }
                // Each refresh passes the current time with the radio signal and battery to the
                // label.
                signals.get(device.id).set(radio.get(device.id), device.battery, System.currentTimeMillis());
                if ("motion_sensor".equals(device.type)) {
                    if (!pulses.containsKey(device.id)) pulses.put(device.id, new MotionPulse());
                    // Each refresh pushes the pulse's end to the latest trigger plus
                    // MotionPulse.DURATION_MS.
                    pulses.get(device.id).extendUntil(device.lastTrigger + MotionPulse.DURATION_MS);
                }
                devices.add(device);
            }
        }
        // Only the polylines of the previous refresh are removed; other overlays stay.
        map.getOverlays().removeAll(tracks);
        tracks.clear();
        for (JSONObject track : visibleTracks()) {
            Polyline line = new Polyline(map);
            List<GeoPoint> points = new ArrayList<>();
            JSONArray coordinates = track.optJSONObject("geometry").optJSONArray("coordinates");
            // GeoJSON stores longitude first, so index 1 is latitude and index 0 is longitude.
            for (int i = 0; i < coordinates.length(); i++)
                points.add(new GeoPoint(coordinates.optJSONArray(i).optDouble(1), coordinates.optJSONArray(i).optDouble(0)));
            line.setPoints(points);
            // addTrack stores the colour as "#rrggbb", which is parsed back here.
            line.getOutlinePaint().setColor(Color.parseColor(track.optString("color")));
            line.getOutlinePaint().setStrokeWidth(dp(3));
            tracks.add(line);
        }
        // Tracks sit under every other layer.
        map.getOverlays().addAll(0, tracks);
        map.invalidate();
    }

    private Paint labelPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 12 scaled pixels, so labels follow the user's font size.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setFakeBoldText(true);
        return paint;
    }

    /**
     * The active session's points of visible devices and the saved tracks marked visible, as
     * GeoJSON features with ISO times (for drawing, GPX export and statistics).
     */
    private List<JSONObject> visibleTracks() {
        List<JSONObject> result = new ArrayList<>();
        String session = db.activeSessionId();
        // Live tracks: distinct track ids of the active session whose device is flagged visible in
        // the database.
        try (Cursor c = db.getReadableDatabase().rawQuery("select distinct p.track_id from track_points p "
                + "join devices d on d.device_id=p.track_id where p.tracking_session_id=? and d.visible=1",
                new String[]{session})) {
            // The preference visibility also applies, as it does for markers.
            while (c.moveToNext()) if (visible(c.getString(0))) {
                SenderPresentation shown = SenderPresentation.resolve(this, db, c.getString(0), "", "");
                addTrack(result, session, c.getString(0), shown.name, shown.color);
            }
        }
        try (Cursor c = db.getReadableDatabase().rawQuery("select tracking_session_id,source_id,display_name,color "
                + "from saved_tracks where visible=1 order by created_at_ms", null)) {
            // Saved tracks keep their stored colour; a null colour falls back to the source's
            // default colour.
            while (c.moveToNext()) addTrack(result, c.getString(0), c.getString(1), c.getString(2),
                    c.isNull(3) ? SenderPresentation.defaultColor(c.getString(1)) : c.getInt(3));
        }
        return result;
    }

    /**
     * Builds one GeoJSON LineString with parallel ISO UTC times; a track with fewer than two
     * points is left out.
     */
    private void addTrack(List<JSONObject> result, String session, String device, String name, int color) {
        JSONArray coordinates = new JSONArray(), times = new JSONArray();
        java.text.SimpleDateFormat utc = NotificationJournal.utcFormat();
        try (Cursor c = db.getReadableDatabase().rawQuery("select lat,lon,received_at_ms from track_points "
                + "where tracking_session_id=? and track_id=? order by id", new String[]{session, device})) {
            while (c.moveToNext()) {
                // Longitude first, as GeoJSON needs.
                coordinates.put(new JSONArray().put(c.getDouble(1)).put(c.getDouble(0)));
                times.put(utc.format(new Date(c.getLong(2))));
            }
            if (coordinates.length() >= 2) result.add(new JSONObject().put("name", name).put("source", device)
                    .put("color", String.format(Locale.ROOT, "#%06x", color & 0xffffff))
                    .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates))
                    .put("times", times));
        } catch (org.json.JSONException ignored) {
        }
    }

    /**
     * Lists the active session's devices except the receiver, plus the phone row from any session,
     * sorted by display name ignoring case.
     */
    private void showDevices() {
        TrackListDialog dialog = new TrackListDialog(this, tr(R.string.ui_devices), false);
        String session = db.activeSessionId();
        try (Cursor c = db.getReadableDatabase().rawQuery("select device_id,device_type,has_position,last_lat,last_lon "
                + "from devices where (current_session_id=? and device_id<>?) or device_id=? order by display_name collate nocase",
                new String[]{session, db.receiverId(), "phone"})) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                boolean phone = "phone".equals(id);
                boolean sensor = "motion_sensor".equals(c.getString(1));
                // Without a stored position the row reads "no coordinates" and its header cannot
                // centre the map.
                GeoPoint point = c.getInt(2) == 1 ? new GeoPoint(c.getDouble(3), c.getDouble(4)) : null;
                SenderPresentation shown = SenderPresentation.resolve(this, db, id, "", "");
                // The phone row always shows the localised "this device", whatever its stored
                // name.
                String name = phone ? tr(R.string.ui_this_device) : shown.name;
                TrackListDialog.Row row = new TrackListDialog.Row(this, name, tr(phone ? R.string.ui_phone
                        : sensor ? R.string.ui_motion_sensor : R.string.ui_gps_tracker));
                row.setIcon(phone ? R.drawable.ic_phone_24 : sensor ? R.drawable.ic_motion_sensor_24
                        : R.drawable.ic_vzagone_device_24, shown.color, name);
                String status = db.participantStatus(id);
                row.setStatus(point == null ? tr(R.string.ui_no_coordinates) : status);
                View swatch = new View(this);
                swatch.setBackground(UiKit.background(shown.color, 24, this));
                swatch.setContentDescription(tr(R.string.ui_choose_color_for) + name);
                swatch.setOnClickListener(v -> chooseColor(id, name, swatch));
                row.addColor(swatch);
                CheckBox shownBox = new CheckBox(this);
                shownBox.setText(tr(R.string.ui_visibility));
                shownBox.setChecked(visible(id));
                // Visibility is a preference, applied to markers and live tracks by the refresh.
                shownBox.setOnCheckedChangeListener((box, checked) -> {
                    prefs.edit().putBoolean("track_visible_" + id, checked).apply();
                    refreshDevices();
                });
                row.addCheckBox(shownBox);
                CheckBox record = new CheckBox(this);
                record.setText(tr(R.string.ui_record_track_2));
                record.setChecked(db.recordingEnabled(id));
                // A failed change shows a message; the refresh then shows the recording state the
                // database actually holds.
                record.setOnCheckedChangeListener((box, checked) -> {
                    try {
                        db.setRecordingEnabled(id, checked);
                    } catch (RuntimeException e) {
                        toast(tr(R.string.ui_couldnt_change_recording));
                    }
                    refreshDevices();
                });
                row.addCheckBox(record);
                row.header.setContentDescription(tr(R.string.ui_center_map_on) + name);
                // Tapping the header closes the dialog and animates to the position read when the
                // dialog was built.
                row.header.setOnClickListener(v -> {
                    if (point == null) {
                        toast(tr(R.string.ui_device_is_no_longer_available_to_center_on));
                        return;
                    }
                    dialog.dismiss();
                    map.getController().animateTo(point);
                });
                dialog.addRow(row, name + " " + id);
            }
        }
        dialog.show();
    }

    private void chooseColor(String id, String name, View swatch) {
        // The dialog lists localised colour names in palette order, so the chosen position picks
        // the matching colour.
        String[] names = new String[COLORS.length];
        for (int i = 0; i < names.length; i++) names[i] = tr(COLOR_NAMES[i]);
        new AlertDialog.Builder(this).setTitle(tr(R.string.ui_choose_color_for) + name)
                .setItems(names, (dialog, which) -> {
                    prefs.edit().putInt("track_color_" + id, COLORS[which]).apply();
                    // The swatch changes at once, without rebuilding the dialog.
                    swatch.setBackground(UiKit.background(COLORS[which], 24, this));
                    refreshDevices();
                })
                .setNegativeButton(tr(R.string.ui_cancel), null).show();
    }

    /**
     * Saved tracks, newest first, each with statistics built from its own points.
     */
    private void showSavedTracks() {
        TrackListDialog dialog = new TrackListDialog(this, tr(R.string.ui_saved_tracks), true);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppLanguage.locale());
        try (Cursor c = db.getReadableDatabase().rawQuery("select tracking_session_id,source_id,display_name,"
                + "created_at_ms,visible from saved_tracks order by created_at_ms desc", null)) {
            while (c.moveToNext()) {
                String session = c.getString(0), source = c.getString(1), name = c.getString(2);
                List<JSONObject> feature = new ArrayList<>();
                // Built only for statistics, so the colour is 0; a track with fewer than two
                // points gets no feature and an empty status.
                addTrack(feature, session, source, name, 0);
                String date = format.format(new Date(c.getLong(3)));
                TrackListDialog.Row row = new TrackListDialog.Row(this, name, date);
                row.setIcon(R.drawable.ic_tracks_24, UiKit.INK_SOFT, tr(R.string.ui_saved_track));
                row.setStatus(feature.isEmpty() ? "" : TrackStatistics.describe(feature.get(0)));
                CheckBox shownBox = new CheckBox(this);
                shownBox.setText(tr(R.string.ui_visibility));
                shownBox.setChecked(c.getInt(4) == 1);
                shownBox.setOnCheckedChangeListener((box, checked) -> {
                    // A saved track is keyed by its session and source id.
                    db.getWritableDatabase().execSQL("update saved_tracks set visible=? "
                            + "where tracking_session_id=? and source_id=?", new Object[]{checked ? 1 : 0, session, source});
                    refreshDevices();
                });
                row.addCheckBox(shownBox);
                dialog.addRow(row, name + " " + date);
            }
        }
        dialog.show();
    }

    private void exportTracks() {
        try {
            // The GPX text is built before the picker opens, so the file holds what was visible
            // when export was tapped.
            List<JSONObject> visible = visibleTracks();
            if (visible.isEmpty()) {
                toast(tr(R.string.ui_no_visible_tracks_with_points));
                return;
            }
            exportText = GeoFormats.export(visible, "gpx");
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/gpx+xml").putExtra(Intent.EXTRA_TITLE, "tracks.gpx"), EXPORT_GPX);
        } catch (Exception e) {
            toast(tr(R.string.ui_couldnt_export_gpx));
        }
    }

    private void clearTracks() {
        new AlertDialog.Builder(this).setTitle(tr(R.string.ui_clear_tracks_2))
                .setMessage(tr(R.string.ui_displayed_points_will_be_removed_new_incoming_points_will))
                .setNegativeButton(tr(R.string.ui_cancel), null)
                .setPositiveButton(tr(R.string.ui_clear), (dialog, which) -> {
                    // Only the active session's points are deleted; saved tracks stay in the
                    // database and are just hidden.
                    db.getWritableDatabase().delete("track_points", "tracking_session_id=?",
                            new String[]{db.activeSessionId()});
                    db.getWritableDatabase().execSQL("update saved_tracks set visible=0");
                    refreshDevices();
                    toast(tr(R.string.ui_tracks_cleared));
                }).show();
    }

    // --- basemap -----------------------------------------------------------

    private void chooseMap() {
        // listFiles returns null when the maps folder does not exist yet, so only the two online
        // entries are offered.
        File[] files = new File(getExternalFilesDir(null), "maps").listFiles();
        List<String> names = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        labels.add(tr(R.string.ui_map));
        labels.add(tr(R.string.ui_hybrid));
        if (files != null) for (File file : files) if (file.isFile()) {
            names.add(file.getName());
            labels.add(file.getName() + " · " + tr(file.getName().toLowerCase(Locale.ROOT).endsWith(".map")
                    ? R.string.ui_vector : R.string.ui_raster));
        }
        String selected = prefs.getString("selected_map", "");
        // Positions: 0 online map, 1 hybrid, 2 onward the files; with files [a.map, b.zip] and
        // b.zip selected, position 3 is checked.
        int checked = names.contains(selected) ? names.indexOf(selected) + 2
                : OnlineBasemap.HYBRID.equals(OnlineBasemap.selected(this)) ? 1 : 0;
        new AlertDialog.Builder(this).setTitle(tr(R.string.ui_choose_map))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    dialog.dismiss();
                    // An online choice stores "" as the map file, so localBasemap finds none and
                    // the online mode is shown.
                    if (which < 2) selectMap(which == 1 ? OnlineBasemap.HYBRID : OnlineBasemap.MAP, "");
                    else selectMap(OnlineBasemap.selected(this), names.get(which - 2));
                })
                .setNeutralButton(tr(R.string.ui_import), (dialog, which) -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), IMPORT_MAP))
                .setNegativeButton(tr(R.string.ui_cancel), null).show();
    }

    /** Switches in place: an online mode shows the web map, a map file hides it. */
    private void selectMap(String mode, String file) {
        // The file name is stored first, because localBasemap reads the selection from
        // preferences.
        prefs.edit().putString("selected_map", file).apply();
        if (localBasemap()) basemap.hide();
        else basemap.show(mode);
    }

    private void importMap(Uri uri) {
        String name = null;
        // When the display name cannot be read, name stays null and the import is refused below.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (RuntimeException ignored) {
        }
        // Accepts .map, .mbtiles, .mbtile, .sqlitedb and .zip, and only a bare file name: a name
        // containing a path separator differs from its getName().
        if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(map|mbtiles?|sqlitedb|zip)")
                || !new File(name).getName().equals(name)) {
            toast(tr(R.string.ui_supported_formats_map_mbtiles_mbtile_sqlitedb_and_zip));
            return;
        }
        File directory = new File(getExternalFilesDir(null), "maps");
        directory.mkdirs();
        try (InputStream input = getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(new File(directory, name))) {
            byte[] buffer = new byte[65536];
            // read returns -1 at the end of the stream, and with a 64 KiB buffer it never returns
            // 0, so the loop stops only at the end.
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
        } catch (Exception e) {
            toast(tr(R.string.ui_couldnt_import_map));
            return;
        }
        // The imported file is shown at once, keeping the current online mode as the fallback.
        selectMap(OnlineBasemap.selected(this), name);
    }

    // --- ruler and navigation ----------------------------------------------

    private void setRuler(boolean active) {
        rulerActive = active;
        // Toggling either way drops both ruler points.
        rulerA = rulerB = null;
        rulerTool.setActivated(active);
        rulerTool.setText(tr(active ? R.string.ui_exit_ruler : R.string.ui_ruler));
        buddy.setRulerActive(active);
        toast(tr(active ? R.string.ui_tap_the_map_point_a : R.string.ui_ruler_is_off));
        map.invalidate();
    }

    private NavigationMode mode() {
        // A selected buddy mode takes precedence; otherwise a selected route counts as ROUTE.
        return buddy.isModeSelected() ? buddy.selectedMode()
                : fieldRoute.isSelected() ? NavigationMode.ROUTE : NavigationMode.NONE;
    }

    private void showNavigation() {
        NavigationMode current = mode();
        NavigationMode[] choices = {NavigationMode.ROUTE, NavigationMode.FOLLOW, NavigationMode.OFFSET, NavigationMode.NONE};
        // With no mode active the list has three entries and none is checked; otherwise a fourth
        // "turn off" entry maps to NONE.
        String[] labels = new String[current == NavigationMode.NONE ? 3 : 4];
        for (int i = 0; i < 3; i++) labels[i] = choices[i].localizedLabel();
        if (labels.length == 4) labels[3] = tr(R.string.ui_turn_off_navigation);
        new AlertDialog.Builder(this).setTitle(tr(R.string.ui_navigation))
                .setSingleChoiceItems(labels, current == NavigationMode.NONE ? -1 : java.util.Arrays.asList(choices).indexOf(current),
                        (dialog, which) -> {
                            dialog.dismiss();
                            NavigationMode next = choices[which];
                            // Choosing the active mode opens that mode's own menu instead of
                            // switching.
                            if (next == current) modeMenu(current);
                            else if (current.confirmChangeTo(next, current == NavigationMode.ROUTE
                                    ? fieldRoute.isPlaying() : buddy.running())) {
                                new AlertDialog.Builder(this)
                                        .setTitle(tr(next == NavigationMode.NONE ? R.string.ui_turn_off_navigation_2
                                                : R.string.ui_switch_navigation_mode))
                                        .setMessage(current.localizedLabel() + (next == NavigationMode.NONE
                                                ? tr(R.string.ui_will_be_turned_off)
                                                : tr(R.string.ui_will_be_turned_off_switch_to) + next.localizedLabel() + "?"))
                                        .setNegativeButton(tr(R.string.ui_cancel), null)
                                        .setPositiveButton(tr(next == NavigationMode.NONE ? R.string.ui_turn_off_navigation
                                                : R.string.ui_switch), (confirm, button) -> changeMode(current, next))
                                        .show();
                            } else changeMode(current, next);
                        })
                .setNegativeButton(tr(R.string.ui_close), null).show();
    }

    private void changeMode(NavigationMode current, NavigationMode next) {
        // The old mode is dismissed before the new one is selected; FOLLOW and OFFSET differ only
        // in the flag passed to buddy.
        if (current == NavigationMode.ROUTE) fieldRoute.dismissMode();
        else if (current != NavigationMode.NONE) buddy.dismissMode();
        if (next == NavigationMode.ROUTE) fieldRoute.selectMode();
        else if (next != NavigationMode.NONE) buddy.selectMode(next == NavigationMode.OFFSET);
    }

    /**
     * ROUTE has its own menu; a buddy mode offers start or pause and its settings.
     */
    private void modeMenu(NavigationMode current) {
        if (current == NavigationMode.ROUTE) {
            fieldRoute.routeMenu();
            return;
        }
        new AlertDialog.Builder(this).setTitle(current.localizedLabel())
                .setItems(new String[]{tr(buddy.running() ? R.string.ui_pause_navigation : R.string.ui_start_navigation),
                        tr(R.string.ui_mode_settings)}, (dialog, which) -> {
                    if (which == 0) buddy.playPause();
                    else buddy.showSettings();
                })
                .setNegativeButton(tr(R.string.ui_close), null).show();
    }

    // --- notification journal ----------------------------------------------

    private void showJournal() {
        TextView text = UiKit.text(this, tr(R.string.ui_loading_journal), 14, UiKit.INK, false);
        text.setPadding(dp(24), dp(12), dp(24), dp(12));
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(tr(R.string.ui_notification_journal))
                .setView(scroll)
                .setNeutralButton(tr(R.string.ui_clear_journal), (d, w) -> new AlertDialog.Builder(this)
                        .setTitle(tr(R.string.ui_clear_the_journal))
                        .setMessage(tr(R.string.ui_all_entries_on_this_phone_will_be_deleted_downloaded))
                        .setNegativeButton(tr(R.string.ui_cancel), null)
                        .setPositiveButton(tr(R.string.ui_clear), (c, b) -> journalWork(() -> NotificationJournal.clear(this),
                                R.string.ui_couldnt_clear_the_journal)).show())
                .setPositiveButton(tr(R.string.ui_download_journal), (d, w) -> startActivityForResult(
                        new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, "journal.csv"), EXPORT_JOURNAL))
                .setNegativeButton(tr(R.string.ui_close), null).create();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, AppLanguage.locale());
        // Formats a page as date, title and body blocks; trim drops the final blank lines.
        java.util.function.Function<List<NotificationJournal.Entry>, String> lines = page -> {
            StringBuilder shown = new StringBuilder();
            // DateFormat is not thread-safe, and several journal threads can format at once, so
            // each use holds its lock.
            for (NotificationJournal.Entry entry : page) synchronized (format) {
                shown.append(format.format(new Date(entry.postedAtMs))).append(" · ").append(entry.title)
                        .append('\n').append(entry.body).append("\n\n");
            }
            return shown.toString().trim();
        };
        // The last entry shown of a full page: scrolling to the end reads the entries older than it.
        NotificationJournal.Entry[] last = new NotificationJournal.Entry[1];
        // Counts the reloads, so an older page read before a reload is not appended after it.
        int[] loads = new int[1];
        // Reads run on a worker; the journal's listener reloads the list while it is open.
        Runnable load = () -> journalWork(() -> {
            List<NotificationJournal.Entry> page = NotificationJournal.list(this, 200, 0);
            String shown = page.isEmpty() ? tr(R.string.ui_no_notifications_in_the_journal_yet) : lines.apply(page);
            runOnUiThread(() -> {
                text.setText(shown);
                loads[0]++;
                // A full page of 200 keeps its last entry as the cursor for older entries; a
                // shorter page means nothing older remains.
                last[0] = page.size() < 200 ? null : page.get(page.size() - 1);
            });
        }, R.string.ui_couldnt_read_the_journal);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            NotificationJournal.Entry cursor = last[0];
            // Reads older entries only at the bottom of the scroll and when a cursor exists.
            if (cursor == null || view.canScrollVertically(1)) return;
            // Clearing the cursor first stops further scroll events from starting a second read of
            // the same page.
            last[0] = null;
            int loaded = loads[0];
            journalWork(() -> {
                List<NotificationJournal.Entry> older = NotificationJournal.listBefore(this, 200, cursor.postedAtMs, cursor.id);
                runOnUiThread(() -> {
                    // A reload since this read began has replaced the text, so this older page is
                    // dropped.
                    if (loaded != loads[0]) return;
                    if (!older.isEmpty()) text.append("\n\n" + lines.apply(older));
                    last[0] = older.size() < 200 ? null : older.get(older.size() - 1);
                });
            }, R.string.ui_couldnt_read_the_journal);
        });
        // The listener reloads the first page whenever the journal changes while the dialog is
        // open.
        NotificationJournal.addListener(load);
        journalListener = load;
        dialog.setOnDismissListener(d -> NotificationJournal.removeListener(load));
        dialog.show();
        // The first page is read only after the dialog is shown.
        load.run();
    }

    /**
     * Each task gets its own thread; a RuntimeException becomes the given failure message on the
     * UI thread.
     */
    private void journalWork(Runnable work, int failure) {
        new Thread(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                runOnUiThread(() -> toast(tr(failure)));
            }
        }).start();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A successful import pick without a file reports that case; an import result then falls
        // through, matching neither branch below.
        if (request == IMPORT_MAP && result == RESULT_OK) {
            if (data == null || data.getData() == null) toast(tr(R.string.ui_couldnt_import_map_no_file_selected));
            else importMap(data.getData());
        }
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        // Written only while export text is pending, and cleared after either outcome.
        if (request == EXPORT_GPX && exportText != null) {
            try (OutputStream output = getContentResolver().openOutputStream(target)) {
                output.write(exportText.getBytes(StandardCharsets.UTF_8));
                toast(tr(R.string.ui_gpx_saved));
            } catch (Exception e) {
                toast(tr(R.string.ui_couldnt_export_gpx));
            }
            exportText = null;
        }
        // The journal CSV is written on a worker thread.
        if (request == EXPORT_JOURNAL) journalWork(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(target)) {
                NotificationJournal.exportCsv(this, output);
            } catch (Exception e) {
                // Wrapped so journalWork, which catches only RuntimeException, shows the save
                // failure message.
                throw new IllegalStateException(e);
            }
            runOnUiThread(() -> toast(tr(R.string.ui_journal_saved)));
        }, R.string.ui_couldnt_save_the_journal);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    // --- drawing -----------------------------------------------------------

    /** Draws devices, the ruler, the own position and the HUD, and takes taps on them. */
    private final class Hud extends Overlay {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = labelPaint();
        private final Point pixel = new Point();
        private final RectF box = new RectF();

        @Override public void draw(Canvas canvas, Projection projection) {
            long now = System.currentTimeMillis();
            int width = map.getWidth(), height = map.getHeight();
            float radius = dp(8);
            // The panel, the toggle's rectangle and, when shown, the chat panel's bottom strip are
            // handed to the HUD as areas on screen that are already taken.
            hud.begin(width, height, panel);
            hud.reserve(new RectF(toggle.getLeft(), toggle.getTop(), toggle.getRight(), toggle.getBottom()));
            if (chat.view.getVisibility() == View.VISIBLE)
                hud.reserve(new RectF(0, height - chat.view.getHeight(), width, height));
            // A fresh label layout each frame, with 4 dp spacing.
            MarkerLabelLayout labels = new MarkerLabelLayout(width, height, dp(4));
            // The ruler label is placed first, in row 0.
            if (rulerA != null) drawRuler(canvas, projection, labels);
            boolean pulsing = false;
            int row = 0;
            for (Device device : devices) {
                projection.toPixels(device.point, pixel);
                MotionPulse pulse = pulses.get(device.id);
                // Any running pulse keeps the overlay redrawing, see the end of draw.
                pulsing |= pulse != null && pulse.needsRedraw(now);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                // A white disc 2 dp wider than the coloured dot gives each marker an outline.
                canvas.drawCircle(pixel.x, pixel.y, radius + dp(2), paint);
                paint.setColor(device.color);
                // A sensor blinks while its pulse runs, hollow in the off phases.
                paint.setStyle(pulse == null || pulse.isLit(now) ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(pixel.x, pixel.y, radius, paint);
                // When markerVisible refuses the point, the dot is drawn without a label.
                if (!labels.markerVisible(pixel.x, pixel.y)) continue;
                String[] lines = ParticipantStatus.markerText(device.name, "", device.status).split("\n");
                SignalLabel signal = signals.get(device.id);
                float lineHeight = text.descent() - text.ascent();
                float labelWidth = signal.width();
                for (String line : lines) labelWidth = Math.max(labelWidth, text.measureText(line));
                // One line per text line, plus one for the signal line when the signal label has
                // any width.
                float labelHeight = lineHeight * (lines.length + (signal.width() > 0 ? 1 : 0));
                // Each labelled device takes the next row, which MarkerLabelLayout uses to place
                // the box.
                labels.place(box, row++, pixel.x, pixel.y, radius, labelWidth + dp(8), labelHeight + dp(4));
                paint.setColor(0xE6FFFFFF);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(box, dp(4), dp(4), paint);
                text.setColor(UiKit.INK);
                float baseline = box.top + dp(2) - text.ascent();
                for (String line : lines) {
                    canvas.drawText(line, box.left + dp(4), baseline, text);
                    baseline += lineHeight;
                }
                // The signal goes on the line after the text, shifted left by half a text size.
                signal.draw(canvas, box.left + dp(4) - text.getTextSize() * 0.5f, baseline);
            }
            GeoPoint own = user == null ? null : new GeoPoint(user);
            if (own != null) {
                projection.toPixels(own, pixel);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(pixel.x, pixel.y, radius + dp(2), paint);
                paint.setColor(UiKit.ACCENT);
                canvas.drawCircle(pixel.x, pixel.y, radius, paint);
                // The compass heading is used when finite, else the receiver's course; with
                // neither, no heading line is drawn.
                float heading = Float.isFinite(compass.heading()) ? compass.heading() : PhoneLocationSource.receiverCourse();
                if (Float.isFinite(heading)) {
                    // The map rotation is added, and y grows downward, so 0° draws straight up and
                    // 90° to the right, 2.5 radii long.
                    double angle = Math.toRadians(heading + projection.getOrientation());
                    canvas.drawLine(pixel.x, pixel.y, (float) (pixel.x + Math.sin(angle) * radius * 2.5f),
                            (float) (pixel.y - Math.cos(angle) * radius * 2.5f), paint);
                }
                // The HUD is laid out on the screen, so it is drawn with the map's rotation undone.
                projection.save(canvas, false, false);
                hud.centerDistance(canvas, width, height, (GeoPoint) map.getMapCenter(), own, labels);
                for (Device device : devices) hud.indicator(canvas, projection, device.point, own, device.color, 0, labels);
                GeoPoint pursuit = fieldRoute.pursuitTarget(), offset = fieldRoute.offsetTarget();
                if (pursuit != null) hud.indicator(canvas, projection, pursuit, own, UiKit.ACCENT_DEEP, 0, labels);
                if (offset != null) hud.indicator(canvas, projection, offset, own, UiKit.ACCENT_DEEP, 0, labels);
                projection.restore(canvas, false);
            }
            // One pending redraw at a time, however often the map draws.
            if (pulsing) {
                map.removeCallbacks(redraw);
                // Redraws about four times a second while a pulse runs.
                map.postDelayed(redraw, 250);
            }
        }

        private void drawRuler(Canvas canvas, Projection projection, MarkerLabelLayout labels) {
            paint.setColor(UiKit.INK);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(dp(3));
            // Point A alone shows as a dot until B is tapped.
            Point a = projection.toPixels(rulerA, null);
            canvas.drawCircle(a.x, a.y, dp(6), paint);
            if (rulerB == null) return;
            Point b = projection.toPixels(rulerB, null);
            canvas.drawCircle(b.x, b.y, dp(6), paint);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            if (rulerLabel == null) {
                rulerLabel = new SignalLabel(text);
                rulerLabel.setIcons(MainActivity.this);
            }
            // The distance is the one GeoDistance gives in metres between the two points,
            // formatted as route distances are.
            String distance = FieldRouteNavigator.distanceText(GeoDistance.meters(rulerA.getLatitude(),
                    rulerA.getLongitude(), rulerB.getLatitude(), rulerB.getLongitude()));
            float labelWidth = rulerLabel.prefixWidth() + text.measureText(distance) + dp(8);
            float labelHeight = text.descent() - text.ascent() + dp(4);
            // The label is centred on the segment's midpoint, in row 0.
            labels.place(box, 0, (a.x + b.x) / 2f, (a.y + b.y) / 2f, dp(6), labelWidth, labelHeight);
            paint.setColor(0xE6FFFFFF);
            canvas.drawRoundRect(box, dp(4), dp(4), paint);
            float baseline = box.top + dp(2) - text.ascent();
            rulerLabel.drawDistanceIcon(canvas, box.left + dp(4), baseline);
            text.setColor(UiKit.INK);
            canvas.drawText(distance, box.left + dp(4) + rulerLabel.prefixWidth(), baseline, text);
        }

        @Override public boolean onSingleTapConfirmed(MotionEvent event, MapView view) {
            // Taps go first to HUD indicators, then to the ruler, then to motion sensors;
            // returning false leaves the tap to the map.
            if (hud.onIndicatorTap(event, view)) return true;
            GeoPoint tapped = (GeoPoint) view.getProjection().fromPixels((int) event.getX(), (int) event.getY());
            if (rulerActive) {
                // A third tap starts a new measurement from point A.
                if (rulerA == null || rulerB != null) {
                    // The first tap, or a tap after a complete measurement, sets A; the next sets
                    // B.
                    rulerA = tapped;
                    rulerB = null;
                    toast(tr(R.string.ui_point_a_selected_choose_point_b));
                } else rulerB = tapped;
                view.invalidate();
                return true;
            }
            for (Device device : devices) {
                if (!"motion_sensor".equals(device.type)) continue;
                view.getProjection().toPixels(device.point, pixel);
                // Only motion sensors within 24 dp of the tap open their history.
                if (Math.hypot(event.getX() - pixel.x, event.getY() - pixel.y) > dp(24)) continue;
                // The dialog gets refreshDevices as a callback, so changes made in it show on the
                // map.
                new MotionHistoryDialog(MainActivity.this, db, device.id,
                        MotionStatus.text(device.lastTrigger, System.currentTimeMillis()),
                        MainActivity.this::refreshDevices).show();
                return true;
            }
            return false;
        }
    }
}
