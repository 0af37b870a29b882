/*
 * Integration tests for the receiver features: connecting over Wi-Fi and Bluetooth from the
 * picker, the BLE request and reply framing, and monitoring the demo receiver. They also cover the
 * device settings screen, firmware download and install, and sending the phone profile. Each test
 * drives real activities and MonitoringService against ReceiverHttpStandIn, BleReceiverStandIn,
 * FirmwareServerStandIn or the demo receiver. Every wait goes through until, which advances the
 * main looper's clock, hands started service intents to a single MonitoringService controller and
 * sleeps briefly so worker threads can run. Setup clears process-wide singletons and resets
 * ReceiverClient, so no test sees another's state.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

/** The receiver jobs, from the screens and the service that start them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
    /**
     * The receiver's Bluetooth address: it is selected for the demo receiver, given to
     * BleReceiverStandIn, and intercepted for GATT in the framing test.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private Application app;
    private SharedPreferences settings;
    /**
     * Created by pump from the first MonitoringService intent the app starts, reused for later
     * intents, and destroyed after each test.
     */
    private ServiceController<MonitoringService> monitoring;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        // Process-wide singletons outlive a test's application.
        for (Class<?> owner : new Class<?>[]{DemoReceiver.class, FirmwareUpdates.class, NotificationVoice.class}) {
            // Each class's instance field is cleared by reflection, so renaming one of these
            // fields breaks setup at run time.
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // stop ends any link left from an earlier test, and resume makes the client usable again
        // for this one.
        ReceiverClient.stop();
        ReceiverClient.resume();
        // Granted up front so scans, connections, notifications and location reads are not refused
        // partway through a test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After public void tearDown() {
        if (monitoring != null) monitoring.destroy();
    }

    @Test public void wifiConnectsFromThePickerToTheReceiverStandIn() throws Exception {
        try (ReceiverHttpStandIn receiver = new ReceiverHttpStandIn(app)) {
            // Points the app at ReceiverHttpStandIn's local address instead of a receiver's.
            settings.edit().putString("receiver_base_url", receiver.baseUrl()).commit();
            WifiInfo network = ShadowWifiInfo.newInstance();
            // The phone appears to be on the receiver's network already, with an empty scan list,
            // so row 0 of the picker is expected to be that network.
            shadowOf(network).setSSID("VZ-DEMO");
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(network);
            shadowOf(app.getSystemService(WifiManager.class)).setScanResults(java.util.Collections.emptyList());
            ReceiverPickerActivity picker = Robolectric.buildActivity(ReceiverPickerActivity.class,
                    new Intent(app, ReceiverPickerActivity.class).putExtra("wifi_picker", true)).setup().get();
            click(find(picker, ListView.class), 0);
            // Choosing a receiver finishes the picker and starts DeviceSettingsActivity; the test
            // takes that started intent and builds the screen from it.
            until(() -> picker.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
            // Waits until the app has acknowledged events at the receiver before the settings
            // screen is built.
            until(() -> receiver.requests.contains("POST /api/events/ack 200"));
            DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class, next).setup().get();
            until(() -> ReceiverClient.isConnected(app));
            ((View) find(device, Button.class, AppLanguage.tr(R.string.ui_disconnect_sensor))).performClick();
            // The disconnect button closes the session on the receiver.
            until(() -> receiver.requests.contains("POST /api/session/close 200"));
            // The log records each request as method, path with query, and status; these entries
            // confirm the whole session sequence ran with 200 answers.
            assertTrue(receiver.requests.containsAll(java.util.Arrays.asList("POST /api/session/open 200",
                    "GET /api/config 200", "GET /api/heartbeat 200", "GET /api/events?limit=32 200")));
        }
    }

    @Test public void bluetoothConnectsFromThePickerToTheReceiverStandIn() throws Exception {
        try (BleReceiverStandIn receiver = new BleReceiverStandIn(app, ADDRESS, "VZ-FIELD")) {
            ReceiverPickerActivity picker = Robolectric.buildActivity(ReceiverPickerActivity.class,
                    new Intent(app, ReceiverPickerActivity.class).putExtra("bluetooth_picker", true)).setup().get();
            // The BLE server advertises exactly one device; its row joins the name and the signal
            // strength.
            until(() -> find(picker, ListView.class).getCount() == 1);
            assertEquals("VZ-FIELD · -60 dBm", find(picker, ListView.class).getItemAtPosition(0));
            click(find(picker, ListView.class), 0);
            until(() -> picker.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
            DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class, next).setup().get();
            View screen = device.getWindow().getDecorView();
            // Both the network name and the demo Bluetooth connected line have to appear, since
            // the screen fills them in after the link is up.
            until(() -> has(device, "VZ-DEMO") && has(device, AppLanguage.tr(R.string.ui_demo_2) + "Bluetooth"
                    + AppLanguage.tr(R.string.ui_connected)));
            assertEquals(AppLanguage.tr(R.string.ui_connection) + "Bluetooth LE",
                    ((TextView) screen.findViewWithTag("active-transport")).getText().toString());
            assertTrue(receiver.requests.containsAll(java.util.Arrays.asList("POST /api/session/open 200", "GET /api/config 200")));
            ((View) find(device, Button.class, AppLanguage.tr(R.string.ui_disconnect_sensor))).performClick();
            // Over Bluetooth the disconnect ends the link itself.
            assertFalse(ReceiverClient.isConnected(app));
            // The GATT the app opened to this address must be closed once the disconnect has run.
            BluetoothDevice reached = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
            assertTrue(shadowOf(shadowOf(reached).getBluetoothGatts().get(0)).isClosed());
        }
    }

    @Test public void bleTransportFollowsTheGattCallsAndJoinsTheReply() throws Exception {
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(true);
        // Builds by hand the GATT service the transport expects: a writable request characteristic
        // and a notifying reply characteristic with the standard client characteristic
        // configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(BleReceiverTransport.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleReceiverTransport.REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic replies = new BluetoothGattCharacteristic(BleReceiverTransport.REPLY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        replies.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(replies);
        BluetoothGatt[] link = new BluetoothGatt[1];
        // When the app connects, the interceptor records the GATT, exposes the service, allows
        // notifications on replies and reports the link as connected.
        shadowOf(manager.getAdapter().getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> {
            link[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(replies);
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
        // Selects the receiver at this address, so the next client request goes to it over the
        // GATT link set up above.
        ReceiverClient.select(app, true, ADDRESS, "VZ-DEMO");
        // heartbeat waits for its reply, so it runs on its own thread while the test plays the
        // receiver's part.
        java.util.concurrent.Future<ReceiverClient.Response> heartbeat = java.util.concurrent.Executors
                .newSingleThreadExecutor().submit(() -> new ReceiverClient(app).heartbeat());
        // The session opens first; its request frames carry request id 1.
        byte[] frame = null;
        // Polls up to 200 times every 10 ms, about 2 s in all, until the GATT exists and a written
        // frame is at least a header long.
        for (int wait = 0; wait < 200 && (frame == null || frame.length < BleFraming.HEADER); wait++) {
            Thread.sleep(10);
            frame = link[0] == null ? null : shadowOf(link[0]).getLatestWrittenBytes();
        }
        // Bytes 1 to 4 of the frame hold the request id as a big-endian int, ByteBuffer's default
        // order; the session open is request 1.
        assertEquals(1, java.nio.ByteBuffer.wrap(frame, 1, 4).getInt());
        // The reply is a JSON envelope of code and body, encoded by BleFraming as request 1 with
        // 20 and 65536 as its size arguments, and fed to the GATT callback frame by frame as
        // notifications.
        for (byte[] reply : BleFraming.encode(1, new JSONObject().put("code", 503).put("body",
                new JSONObject().put("message", "busy")).toString().getBytes("UTF-8"), 20, 65536))
            shadowOf(link[0]).getGattCallback().onCharacteristicChanged(link[0], replies, reply);
        // The 503 answer to the session open comes back through heartbeat, and the body's message
        // is read from the joined frames.
        ReceiverClient.Response answer = heartbeat.get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(503, answer.code);
        assertEquals("busy", answer.json().getString("message"));
        ReceiverClient.stop();
        // Stopping the client closes the GATT.
        assertTrue(shadowOf(link[0]).isClosed());
    }

    @Test public void monitoringTheDemoReceiverStoresNotifiesAndSpeaks() throws Exception {
        // Sets a 700 m proximity and turns on voice for PIR; the nearby notice and the spoken
        // sensor alert below are checked under these settings.
        settings.edit().putBoolean("receiver_demo", true).putInt("proximity_meters", 700)
                .putBoolean("voice_pir", true).commit();
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        app.startForegroundService(new Intent(app, MonitoringService.class).setAction("dev.tracker.app.START_MONITORING"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The sensor's first trigger comes 20 s after the demo phone position anchored the routes;
        // its notification starts the speech engine, which then reads it aloud.
        until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test completes the engine's initialisation itself with SUCCESS; after that the
        // pending notification text is spoken.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        until(() -> shadowOf(speech).getSpokenTextList().contains(AppLanguage.tr(R.string.ui_motion_sensor_2)
                + ". " + AppLanguage.tr(R.string.ui_sensor_triggered) + DemoReceiver.MOTION_SENSOR));
        TrackerDatabase database = new TrackerDatabase(app);
        // Each demo device, both trackers and the motion sensor, must have a stored position by
        // this point.
        for (String id : new String[]{DemoReceiver.FIRST_TRACKER, DemoReceiver.SECOND_TRACKER, DemoReceiver.MOTION_SENSOR})
            try (Cursor device = database.getReadableDatabase().rawQuery(
                    "select has_position from devices where device_id=?", new String[]{id})) {
                assertTrue(id, device.moveToFirst() && device.getInt(0) == 1);
            }
        assertNotNull(titled(notifications, AppLanguage.tr(R.string.ui_tracker_nearby)));
        assertNotNull(titled(notifications, AppLanguage.tr(R.string.ui_new_tracker) + "TRACKER-01" + AppLanguage.tr(R.string.ui_is_online)));
        // The receiver's Wi-Fi goes off: the link is lost, and comes back over Bluetooth.
        new ReceiverClient(app).setWifiEnabled("VZ-DEMO", false);
        until(() -> titled(notifications, AppLanguage.tr(R.string.ui_sensor_connection_lost)) != null);
        // Selecting the demo receiver's address again brings the link back, and with it the
        // restored notice.
        ReceiverClient.select(app, true, ADDRESS, "VZ-DEMO");
        until(() -> titled(notifications, AppLanguage.tr(R.string.ui_sensor_connection_restored)) != null);
    }

    @Test public void deviceSettingsLoadSaveAndCommandTheReceiver() throws Exception {
        settings.edit().putBoolean("receiver_demo", true).commit();
        // The demo receiver is selected before the screen opens, so the screen loads from it
        // straight away.
        ReceiverClient.select(app, true, ADDRESS, "VZ-DEMO");
        DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class)).setup().get();
        View screen = device.getWindow().getDecorView();
        TextView battery = screen.findViewWithTag("battery-hint");
        until(() -> AppLanguage.tr(R.string.ui_voltage_normal_2_18650).equals(battery.getText().toString()));
        // A normal battery voltage is shown in the same high colour used for a strong radio
        // signal.
        assertEquals(RadioSignal.HIGH_COLOR, battery.getCurrentTextColor());
        // The simulation answering over Bluetooth counts as a ready link.
        assertTrue(has(device, AppLanguage.tr(R.string.ui_demo_2) + "Bluetooth" + AppLanguage.tr(R.string.ui_connected)));
        // Saving restarts the receiver; the screen waits until the restarted receiver reports
        // the saved values.
        EditText heartbeat = screen.findViewWithTag("heartbeat_interval_sec");
        heartbeat.setText("90");
        find(device, Button.class, AppLanguage.tr(R.string.ui_save_changes)).performClick();
        until(() -> has(device, AppLanguage.tr(R.string.ui_settings_verified_device_restarted_and_connected)));
        // The config is read back from the receiver directly to show that the saved value reached
        // it.
        assertEquals(90, new ReceiverClient(app).getConfig().json().getInt("heartbeat_interval_sec"));
        View wifi = screen.findViewWithTag("wifi-control");
        // The Wi-Fi control toggles the receiver's Wi-Fi: the first click leaves the link on
        // Bluetooth, the second turns Wi-Fi back on.
        wifi.performClick();
        until(() -> has(device, AppLanguage.tr(R.string.ui_wi_fi_is_off_bluetooth_connected)));
        wifi.performClick();
        until(() -> has(device, "Wi-Fi VZ-DEMO" + AppLanguage.tr(R.string.ui_is_on)));
        ((Switch) screen.findViewWithTag("led_blink")).setChecked(true);
        until(() -> has(device, AppLanguage.tr(R.string.ui_continuous_flashing_on)));
        assertTrue(new ReceiverClient(app).getConfig().json().getBoolean("led_blink"));
    }

    @Test public void firmwareDownloadsFromTheUpdateStandInAndStopsAtTheSimulatedReceiver() throws Exception {
        byte[] image = new byte[6000];
        // A seeded random image gives the same bytes on every run; 108 and "0.1.8-v2" are the code
        // and version the update server advertises.
        new java.util.Random(7).nextBytes(image);
        try (FirmwareServerStandIn server = new FirmwareServerStandIn(image, 108, "0.1.8-v2")) {
            settings.edit().putBoolean("receiver_demo", true).putString("firmware_update_server", server.origin()).commit();
            // Validated internet but not over Wi-Fi, unlike the install test.
            online(false);
            DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class,
                    new Intent(app, DeviceSettingsActivity.class)).setup().get();
            View screen = device.getWindow().getDecorView();
            TextView status = screen.findViewWithTag("firmware-status");
            until(() -> has(device, AppLanguage.tr(R.string.ui_voltage_normal_2_18650)));
            Button check = find(device, Button.class, AppLanguage.tr(R.string.ui_check_for_updates));
            check.performClick();
            String saved = AppLanguage.tr(R.string.ui_firmware) + "0.1.8-v2" + AppLanguage.tr(R.string.ui_saved_on_phone);
            until(() -> saved.equals(status.getText().toString()));
            // The downloaded package is held by the FirmwareUpdates singleton, which setup clears
            // between tests.
            FirmwarePackage firmware = FirmwareUpdates.get(app).cached;
            assertEquals(image.length, firmware.image.length());
            // The demo receiver reports a simulated device: the package does not fit it, so
            // install stays off and the installer refuses it before any upload.
            assertFalse(screen.findViewWithTag("firmware-install").isEnabled());
            // Calling the installer directly checks its own refusal, apart from the disabled
            // button.
            try {
                FirmwareInstaller.install(app, new ReceiverClient(app),
                        new ReceiverClient(app).getConfig().json(), firmware, (percent, text) -> {});
                fail();
            } catch (IllegalStateException refused) {
                assertEquals(AppLanguage.tr(R.string.ui_firmware_incompatible_with_this_device), refused.getMessage());
            }
            // Checking again finds nothing newer and says so instead of "checking" for good.
            check.performClick();
            until(() -> AppLanguage.tr(R.string.ui_firmware_saved_on_phone).equals(status.getText().toString()));
        }
    }

    @Test public void firmwareInstallsOverWifiOnTheReceiverStandIn() throws Exception {
        byte[] image = new byte[9000];
        new java.util.Random(12).nextBytes(image);
        try (ReceiverHttpStandIn receiver = new ReceiverHttpStandIn(app);
             FirmwareServerStandIn server = new FirmwareServerStandIn(image, 112, "0.1.12-field")) {
            settings.edit().putString("receiver_base_url", receiver.baseUrl())
                    .putString("firmware_update_server", server.origin()).commit();
            online(true);
            DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class,
                    new Intent(app, DeviceSettingsActivity.class)).setup().get();
            View screen = device.getWindow().getDecorView();
            TextView status = screen.findViewWithTag("firmware-status");
            // Collects every text the status shows, since intermediate texts are replaced before a
            // later check could see them.
            java.util.List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
            status.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                public void onTextChanged(CharSequence text, int start, int before, int count) {}
                public void afterTextChanged(android.text.Editable text) { shown.add(text.toString()); }
            });
            until(() -> has(device, "Wi-Fi" + AppLanguage.tr(R.string.ui_connected)));
            find(device, Button.class, AppLanguage.tr(R.string.ui_check_for_updates)).performClick();
            // The install option is offered once the downloaded version is ready.
            until(() -> (AppLanguage.tr(R.string.ui_ready_to_install) + "0.1.12-field").equals(status.getText().toString()));
            // Install asks for confirmation, and the dialog's positive button starts the upload.
            screen.findViewWithTag("firmware-install").performClick();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> has(device, AppLanguage.tr(R.string.ui_firmware_updated_and_version_verified)));
            // The installed-version text must have appeared at some point, even though a later
            // status has replaced it.
            assertTrue(shown.contains(AppLanguage.tr(R.string.ui_installed_firmware) + "0.1.12-field"));
            assertTrue(receiver.requests.contains("POST /api/firmware/finish 200"));
            // firmware_code read back from the receiver now equals the package's 112.
            assertEquals(112, new ReceiverClient(app).getConfig().json().getInt("firmware_code"));
        }
    }

    @Test public void phoneSettingsSendTheProfileToTheReceiver() throws Exception {
        try (ReceiverHttpStandIn receiver = new ReceiverHttpStandIn(app)) {
            settings.edit().putString("receiver_base_url", receiver.baseUrl()).commit();
            app.startForegroundService(new Intent(app, MonitoringService.class).setAction("dev.tracker.app.START_MONITORING"));
            // Monitoring sends the profile once on start; saving the screen is then expected to
            // send it a second time.
            until(() -> receiver.requests.contains("PUT /api/phone-profile 200"));
            PhoneSettingsActivity phone = Robolectric.buildActivity(PhoneSettingsActivity.class).setup().get();
            find(phone, AutoCompleteTextView.class).setText("At the northern post");
            ((EditText) phone.findViewById(R.id.phone_greeting)).setText("Hello from the clearing");
            find(phone, Button.class, AppLanguage.tr(R.string.ui_save_changes)).performClick();
            // The PUTs are counted, since one is already in the log before saving.
            until(() -> receiver.requests.stream().filter("PUT /api/phone-profile 200"::equals).count() == 2);
            TrackerDatabase database = new TrackerDatabase(app);
            // The saved status and greeting are also stored in the phone's database.
            assertEquals("At the northern post", database.phoneStatus());
            assertEquals("Hello from the clearing", database.phoneGreeting());
        }
    }

    /** The phone's network has validated internet, over Wi-Fi when wifi is set. */
    private void online(boolean wifi) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (wifi) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the capabilities of the first network are replaced.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getAllNetworks()[0], capabilities);
    }

    private static boolean has(android.app.Activity activity, String text) {
        // find throws an AssertionError when nothing matches; has turns that into false for use
        // inside until.
        try { return find(activity, TextView.class, text) != null; }
        catch (AssertionError absent) { return false; }
    }

    /** The notification with that title or text. */
    private static Notification titled(NotificationManager manager, String title) {
        // Matches either the title or the text, so a notice whose sought words sit in its body is
        // found too.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))
                    || title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return notification;
        return null;
    }

    /**
     * Runs the main looper and the clock on by clockMs, hands the service intents that the app
     * started to MonitoringService, and gives its worker threads real time.
     */
    private void pump(long clockMs) throws Exception {
        // Advancing the looper's clock fires delayed handlers, such as the demo sensor's trigger
        // 20 s after the routes are anchored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
        // Services the app starts are queued rather than run, so each queued MonitoringService
        // intent is delivered to one controller, created from the first intent. Intents for other
        // services are skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!MonitoringService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (monitoring == null) monitoring = Robolectric.buildService(MonitoringService.class, intent).create();
            monitoring.withIntent(intent).startCommand(0, 1);
        }
        // The short real sleep lets worker threads, which the looper clock does not drive, make
        // progress.
        Thread.sleep(20);
    }

    /** Pumps for at most 60 s of the app's clock until done. */
    private void until(BooleanSupplier done) throws Exception {
        // 600 steps of 100 ms give 60 s of looper time, plus about 12 s of real sleep; the final
        // assert reports the timeout if the condition never holds.
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) pump(100);
        assertTrue(done.getAsBoolean());
    }

    private static void click(ListView list, int position) {
        // The row view is built from the adapter, and the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type) {
        return find(activity, type, null);
    }

    /** The first view of that type, with that text when text is not null. */
    private static <T extends View> T find(android.app.Activity activity, Class<T> type, String text) {
        // Searches breadth-first from the decor view, so the shallowest match wins. A non-null
        // text is compared through a TextView cast, so a type searched with a text must be a kind
        // of TextView.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText())))
                return type.cast(view);
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.add(((ViewGroup) view).getChildAt(i));
        }
        // This AssertionError is what has() catches to report that a text is absent.
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }
}
