/*
 * Checks that choosing a language on the phone settings screen recreates the screen and renames
 * the monitoring notification channel. A MonitoringService started against the demo receiver
 * provides that channel. Each choice goes through the real button and dialog, and the system
 * option is checked after the device qualifiers are switched to Russian.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneLanguageTest {
  @Test public void languageChoiceRecreatesScreenAndChannels() {
    Application app = RuntimeEnvironment.getApplication();
    // The demo flag makes the monitoring service work against the demo receiver, so no receiver is
    // needed for this test.
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    // Monitoring started as the app starts it, against the demo receiver.
    ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class,
        new Intent(app, MonitoringService.class).setAction("dev.tracker.app.START_MONITORING"))
        .create().startCommand(0, 1);
    ActivityController<PhoneSettingsActivity> screen =
        Robolectric.buildActivity(PhoneSettingsActivity.class).setup();
    // Dialog rows: 0 is the system default, 1 English and 2 Russian, as the labels asserted after
    // each choice show.
    assertEquals("Language: System default", language(screen).getText().toString());

    choose(screen, 2);
    assertEquals("Язык: Русский", language(screen).getText().toString());
    // The channel name follows the language as well, not only the screen's texts.
    assertEquals("Мониторинг", monitoringChannel());
    choose(screen, 1);
    assertEquals("Language: English", language(screen).getText().toString());
    assertEquals("Monitoring", monitoringChannel());
    // System on a Russian device resolves to Russian.
    RuntimeEnvironment.setQualifiers("ru");
    choose(screen, 0);
    assertEquals("Язык: Как в системе", language(screen).getText().toString());
    assertEquals("Мониторинг", monitoringChannel());

    monitoring.destroy();
    // Resumes ReceiverClient once the service is gone, as ReceiverJobsTest's setup also does.
    ReceiverClient.resume();
  }

  private static Button language(ActivityController<PhoneSettingsActivity> screen) {
    // The button is found by its tag because its text changes with the language.
    return screen.get().getWindow().getDecorView().findViewWithTag("phone-language");
  }

  /** Picks a row of the language dialog; the screen must come back as a new instance. */
  private static void choose(ActivityController<PhoneSettingsActivity> screen, int row) {
    PhoneSettingsActivity before = screen.get();
    language(screen).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    // Idling lets the recreation run, so the controller holds the new instance.
    shadowOf(Looper.getMainLooper()).idle();
    // A new instance shows the choice recreated the activity rather than updating its texts in
    // place.
    assertNotSame(before, screen.get());
  }

  private static String monitoringChannel() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
        .getNotificationChannel("monitoring").getName().toString();
  }
}
