/*
 * Drives ChatActivity under Robolectric against a real TrackerDatabase. Each test starts from a
 * session with receiver VZ-BASE, a stored heartbeat from TRACKER-02, and a ChatAvailability that
 * allows sending. Tests store receiver events through receive, find views by their shown text, and
 * click the nearest ancestor that has a listener. They read the started service and activity
 * intents from the shadows to see what the screen asked for. Only the group-chat test runs
 * MonitoringService, and it does so through until.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat screen as the map's chats tool and the notifications open it, with radio chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private TrackerDatabase db;
  private String session;
  /**
   * Each event gets a unique event_id "eN" and a rising sequence under the same source boot id S1.
   */
  private int sequence;
  /**
   * Created by until from the first service intent it hands over; stays null in the tests that
   * never call until.
   */
  private org.robolectric.android.controller.ServiceController<MonitoringService> monitoring;

  @Before public void receiverSession() throws Exception {
    db = new TrackerDatabase(app);
    // The session id returned here is the one receive passes with every stored event.
    session = db.startSession("VZ-BASE", "B1");
    receive(event("heartbeat", "TRACKER-02", new JSONObject().put("device_type", "tracker")));
    // What MonitoringService reports after a heartbeat whose chat block allows sending.
    ChatAvailability.current.update("VZ-BASE", true, "", true,
        Collections.singletonMap("TRACKER-02", ""), Collections.emptySet(), Collections.emptySet(),
        Collections.emptyMap(), SystemClock.elapsedRealtime());
  }

  @After public void close() {
    // Destroyed only if until built it, so that its threads do not outlive the test.
    if (monitoring != null) monitoring.destroy();
    db.close();
  }

  @Test public void sendsToTheGroupChatThroughTheReceiverAndGetsAReply() throws Exception {
    // The receiver stand-in: DemoReceiver answers in place of a receiver.
    java.lang.reflect.Field demo = DemoReceiver.class.getDeclaredField("instance");
    demo.setAccessible(true);
    // Clearing the static instance field drops any DemoReceiver left over from an earlier test in
    // the same JVM.
    demo.set(null, null);
    ReceiverClient.resume();
    app.getSharedPreferences("iryum", 0).edit().putBoolean("receiver_demo", true).commit();
    app.startService(new Intent(app, MonitoringService.class).setAction("dev.tracker.app.START_MONITORING"));
    // Under Robolectric, startService only queues the intent; until hands it to MonitoringService
    // and waits until the group chat has no refusal reason.
    until(() -> ReceiverClient.isConnected(app)
        && ChatAvailability.current.reason("broadcast", "", SystemClock.elapsedRealtime()).isEmpty());
    ChatActivity screen = Robolectric.buildActivity(ChatActivity.class).setup().get();
    click(view(screen, AppLanguage.tr(R.string.ui_group_chat)));
    EditText editor = editor(screen);
    editor.setText("Hello");
    click(view(screen, AppLanguage.tr(R.string.ui_send)));
    // getNextStartedService takes the send intent off the queue, so MonitoringService never sees
    // this first attempt; only the result broadcast below answers it.
    Intent first = shadowOf(app).getNextStartedService();
    assertEquals("dev.tracker.app.SEND_MESSAGE", first.getAction());
    assertEquals("broadcast", first.getStringExtra("destination_kind"));
    assertEquals("Hello", first.getStringExtra("message_text"));
    // A refusal shows its reason; the same text goes again under the same id.
    app.sendBroadcast(result(first.getStringExtra("chat_request_id"), false, "radio_unavailable"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(view(screen, ChatAvailability.explanation("radio_unavailable")));
    // The resend is only peeked, which leaves it queued, so the next until call delivers it to
    // MonitoringService.
    click(view(screen, AppLanguage.tr(R.string.ui_send)));
    assertEquals(first.getStringExtra("chat_request_id"),
        shadowOf(app).peekNextStartedService().getStringExtra("chat_request_id"));
    // The sent label appears only after the demo receiver accepted the resend, and the editor is
    // empty by then.
    until(() -> view(screen, AppLanguage.tr(R.string.ui_sent)) != null);
    assertEquals("", editor.getText().toString());
    // A tracker answers the next time it speaks.
    screen.onBackPressed();
    // Waits for the demo tracker's reply, found by its fixed opening text, in the chat shown after
    // going back.
    until(() -> find(screen.getWindow().getDecorView(), view -> view instanceof TextView
        && ((TextView) view).getText().toString().startsWith("Сообщение принято.")) != null);
  }

  @Test public void aNotificationOpensTheOwnSensorChatWithItsRefusal() {
    org.robolectric.android.controller.ActivityController<ChatActivity> controller =
        Robolectric.buildActivity(ChatActivity.class).setup();
    // Same action and extras that a notification uses for a device message from VZ-BASE. This is
    // the app's own receiver, so the title shows it, the own_device explanation appears, and Send
    // stays disabled even with text typed.
    controller.newIntent(new Intent(app, ChatActivity.class).setAction("radio-device:VZ-BASE")
        .putExtra("open_chat_kind", "device").putExtra("open_chat_id", "VZ-BASE"));
    // Lets the work posted by onNewIntent run before the views are read.
    shadowOf(Looper.getMainLooper()).idle();
    ChatActivity screen = controller.get();
    assertNotNull(view(screen, "VZ-BASE"));
    editor(screen).setText("Hello");
    assertNotNull(view(screen, ChatAvailability.explanation("own_device")));
    assertFalse(view(screen, AppLanguage.tr(R.string.ui_send)).isEnabled());
  }

  @Test public void sendsGeodataFromTheGeodataScreenToTheGroupChat() throws Exception {
    // create_point with coordinates makes CloudActivity show its point form dialog at once.
    CloudActivity geodata = Robolectric.buildActivity(CloudActivity.class, new Intent(app, CloudActivity.class)
        .putExtra("create_point", true).putExtra("lat", 52.7).putExtra("lon", 23.8)).setup().get();
    View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // Choosing this item starts the share intent that ChatActivity is then built with.
    find(form, view -> view instanceof TextView && AppLanguage.tr(R.string.geo_send_to_a_participant_or_everyone)
        .contentEquals(((TextView) view).getText())).performClick();
    Intent share = shadowOf(geodata).getNextStartedActivity();
    ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, share).setup().get();
    // The draft named in the intent is gone once ChatActivity has taken it.
    assertFalse(GeoEditorActivity.draftFile(app, share.getStringExtra("share_geo_draft")).exists());
    click(view(screen, AppLanguage.tr(R.string.ui_group_chat)));
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals("broadcast", sent.getStringExtra("destination_kind"));
    // The point goes as a chat_geodata JSON string with no message_text.
    JSONObject geo = new JSONObject(sent.getStringExtra("chat_geodata"));
    assertEquals("Point", geo.getJSONObject("geometry").getString("type"));
    assertNull(sent.getStringExtra("message_text"));
  }

  @Test public void showsAMessagePositionOnTheMapAndAddsItsWaypoint() throws Exception {
    app.getSharedPreferences("iryum", 0).edit().putBoolean("chat_message_waypoints", true).commit();
    // A location from TRACKER-02 is stored before its message.
    receive(event("location", "TRACKER-02", new JSONObject().put("lat", 52.7).put("lon", 23.8)));
    receive(event("chat_message", "TRACKER-02", new JSONObject().put("destination_kind", "device")
        .put("destination_id", "VZ-BASE").put("message_id", "r2").put("text", "At the ford"))
        .put("radio_unix_time", System.currentTimeMillis() / 1000));
    ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
        .putExtra("open_chat_kind", "device").putExtra("open_chat_id", "TRACKER-02")).setup().get();
    click(view(screen, "At the ford"));
    // The second item of the message menu opens MessageMapActivity with a positive row id. Since
    // chat_message_waypoints is on, a waypoint named after the message text must exist in
    // GeoLibrary.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent map = shadowOf(screen).getNextStartedActivity();
    assertEquals(MessageMapActivity.class.getName(), map.getComponent().getClassName());
    assertTrue(map.getLongExtra(MessageMapActivity.ROW, 0) > 0);
    boolean waypoint = false;
    try (GeoLibrary library = new GeoLibrary(app)) {
      for (JSONObject object : library.list("", false)) waypoint |= "At the ford".equals(object.optString("name"));
    }
    assertTrue(waypoint);
  }

  @Test public void aReceivedRouteReplacesTheMapRouteAfterReview() throws Exception {
    // A two-point LineString named "Ford", wrapped the way route shares are sent.
    JSONObject route = RouteChatShare.payload(new JSONObject().put("type", "LineString").put("coordinates",
        new JSONArray("[[23.8,52.7],[23.81,52.71]]")), "Ford");
    receive(event("chat_message", "TRACKER-02", new JSONObject().put("destination_kind", "broadcast")
        .put("destination_id", "").put("message_id", "r3").put("geodata", route)));
    ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
        .putExtra("open_chat_kind", "broadcast").putExtra("open_chat_id", "")).setup().get();
    click(view(screen, "Ford"));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // After the second menu item and then confirming, the navigator holds the two points and
    // MainActivity is started.
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    assertEquals(2, new FieldRouteNavigator(app).snapshot().points.size());
    assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  private JSONObject event(String type, String source, JSONObject payload) throws Exception {
    sequence++;
    return new JSONObject().put("event_id", "e" + sequence).put("type", type).put("source_id", source)
        .put("source_boot_id", "S1").put("sequence", sequence).put("payload", payload);
  }

  private void receive(JSONObject event) throws Exception {
    // Stores the event as received from VZ-BASE at the current wall-clock time.
    db.storeEvents(session, "VZ-BASE", new JSONArray().put(event), System.currentTimeMillis());
  }

  /** Runs the clock on, hands the started service intents to MonitoringService, gives its threads time. */
  private void until(java.util.function.BooleanSupplier done) throws Exception {
    // Up to 600 rounds, each of 500 ms of looper time plus 20 ms of real sleep. That allows 300 s
    // of simulated time and about 12 s of real time for background threads.
    for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // The first intent creates the service; later intents reuse the same instance.
        if (monitoring == null) monitoring = Robolectric.buildService(MonitoringService.class, intent).create();
        monitoring.withIntent(intent).startCommand(0, 1);
      }
      Thread.sleep(20);
    }
    // Fails the test if the condition never held within the rounds.
    assertTrue(done.getAsBoolean());
  }

  private Intent result(String id, boolean accepted, String reason) {
    // setPackage limits the broadcast to this app's receivers.
    return new Intent("dev.tracker.app.CHAT_SEND_RESULT").setPackage(app.getPackageName())
        .putExtra("chat_request_id", id).putExtra("accepted", accepted).putExtra("reason", reason);
  }

  private static void click(View view) {
    // Rows and bubbles take the click; their texts are children.
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    // Runs whatever the click posted to the main looper before the caller checks the views.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static EditText editor(ChatActivity screen) {
    return (EditText) find(screen.getWindow().getDecorView(), view -> view instanceof EditText);
  }

  /** The shown view whose text or description is exactly the value. */
  private static View view(ChatActivity screen, String value) {
    // isShown also requires every ancestor to be visible. A null description counts as "", so a
    // view matches on an equal description or an equal text.
    return find(screen.getWindow().getDecorView(), view -> view.isShown()
        && (value.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
        || view instanceof TextView && value.contentEquals(((TextView) view).getText())));
  }

  /**
   * Depth-first, root before children; returns the first match in that order, or null.
   */
  private static View find(View root, java.util.function.Predicate<View> match) {
    if (match.test(root)) return root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      View found = find(((ViewGroup) root).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }
}
