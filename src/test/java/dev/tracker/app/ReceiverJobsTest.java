package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The receiver jobs, from the screens and the service that start them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackNetwork.class)
public class ReceiverJobsTest {
    private Application app;
    private SharedPreferences settings;
    private ServiceController<MonitoringService> monitoring;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        // Process-wide singletons outlive a test's application.
        for (Class<?> owner : new Class<?>[]{DemoReceiver.class, FirmwareUpdates.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ReceiverClient.stop();
        ReceiverClient.resume();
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
            settings.edit().putString("receiver_base_url", receiver.baseUrl()).commit();
            WifiInfo network = ShadowWifiInfo.newInstance();
            shadowOf(network).setSSID("VZ-DEMO");
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(network);
            shadowOf(app.getSystemService(WifiManager.class)).setScanResults(java.util.Collections.emptyList());
            ReceiverPickerActivity picker = Robolectric.buildActivity(ReceiverPickerActivity.class,
                    new Intent(app, ReceiverPickerActivity.class).putExtra("wifi_picker", true)).setup().get();
            click(find(picker, ListView.class), 0);
            until(() -> picker.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
            until(() -> receiver.requests.contains("POST /api/events/ack"));
            DeviceSettingsActivity device = Robolectric.buildActivity(DeviceSettingsActivity.class, next).setup().get();
            until(() -> ReceiverClient.isConnected(app));
            ((View) find(device, android.widget.Button.class, AppLanguage.tr(R.string.ui_disconnect_sensor))).performClick();
            until(() -> receiver.requests.contains("POST /api/session/close"));
            assertTrue(receiver.requests.containsAll(java.util.Arrays.asList("POST /api/session/open",
                    "GET /api/config", "GET /api/heartbeat", "GET /api/events?limit=32")));
        }
    }

    /**
     * Runs the main looper and the clock on by 100 ms, hands the service intents that the app
     * started to MonitoringService, and gives its worker threads real time.
     */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!MonitoringService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (monitoring == null) monitoring = Robolectric.buildService(MonitoringService.class, intent).create();
            monitoring.withIntent(intent).startCommand(0, 1);
        }
        Thread.sleep(20);
    }

    private void until(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) pump();
        assertTrue(done.getAsBoolean());
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type) {
        return find(activity, type, null);
    }

    /** The first view of that type, with that text when text is not null. */
    private static <T extends View> T find(android.app.Activity activity, Class<T> type, String text) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view) && (text == null || text.contentEquals(((android.widget.TextView) view).getText())))
                return type.cast(view);
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.add(((ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }
}
