/*
 * Checks the rules under the chat screen: which destinations are offered and in what order, which
 * path a destination takes and why it may be refused, when a stored send attempt is reused, how a
 * private route is picked, how a sender's name and colour are found, and the wire form of a
 * participant status. The database tests run on Robolectric's application with a TrackerDatabase
 * closed by try-with-resources.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat screen rests on: destinations, attempts, routes, senders, statuses. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
  /**
   * A 64-character id for another app installation.
   */
  private static final String PEER = "ab".repeat(32);
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void destinationsListChatsInOrderAndResolveTheirPath() throws Exception {
    try (TrackerDatabase db = new TrackerDatabase(app)) {
      // The three devices are bound to this session, which makes them live devices rather than
      // earlier chats.
      String session = db.startSession("VZ-BASE", "B1");
      for (String device : new String[]{"TRACKER-03", "TRACKER-01", "VZ-BASE"})
        db.getWritableDatabase().execSQL("insert into devices(device_id,display_name,current_session_id) values(?,?,?)",
            new Object[]{device, device, session});
      // Linking PEER to TRACKER-03 removes TRACKER-03 from the device choices and makes its device
      // path use_app_chat.
      db.rememberAppPeer(PEER, "TRACKER-03", "Ann");
      // TRACKER-09 has no devices row; the outgoing message alone makes it an earlier chat.
      db.insertOutgoingMessage("device", "TRACKER-09", "earlier");
      // Choice keys have the form kind:id, and the map keeps the order in which choices are shown.
      ChatDestinations routes = new ChatDestinations(app, db);
      // The receiver itself and a tracker that runs the app are left out; the earlier device chat
      // comes after the live ones, and app chats come last.
      assertEquals(Arrays.asList("broadcast:", "device:TRACKER-01", "device:TRACKER-09", "app:" + PEER),
          new ArrayList<>(routes.choices("").keySet()));
      // VZ-BASE is the receiver of the started session, so a chat to it is refused as own_device.
      assertEquals("own_device", routes.path("", new ChatDestinations.Destination("device", "VZ-BASE", ""), null).reason);
      assertEquals("use_app_chat", routes.path("", new ChatDestinations.Destination("device", "TRACKER-03", ""), null).reason);
      // Only the PUBLIC instance is the group chat.
      assertEquals("recipient_offline", routes.path("", new ChatDestinations.Destination("broadcast", "", ""), null).reason);
      assertEquals("", routes.path("", ChatDestinations.PUBLIC, null).target);
      // The app's own installation id is refused as own_account.
      assertEquals("own_account", routes.path("",
          new ChatDestinations.Destination("app", AppInstallation.id(app), ""), null).reason);
      // An earlier attempt keeps its route and target.
      ChatDestinations.Path kept = routes.path("", new ChatDestinations.Destination("app", PEER, ""),
          new ChatSendAttempt(UUID.randomUUID().toString(), "hi", "cd".repeat(32), PrivateChatRoute.Route.INTERNET, false));
      assertEquals(PrivateChatRoute.Route.INTERNET, kept.route);
      assertEquals("cd".repeat(32), kept.target);
      // Without an earlier attempt, the same peer takes the RADIO route.
      assertEquals(PrivateChatRoute.Route.RADIO, routes.path("", new ChatDestinations.Destination("app", PEER, ""), null).route);
    }
  }

  @Test public void anAttemptIsReusedOnlyForTheSameText() {
    // An empty stored string yields a fresh attempt with its own id.
    ChatSendAttempt first = ChatSendAttempt.prepare("", "hi", "T1", PrivateChatRoute.Route.RADIO);
    // An attempt stored with the true flag reads back as uncertain.
    String stored = first.encode(true);
    // With the same text, the id, target and route come from the stored attempt, and the new T2
    // and INTERNET are ignored.
    ChatSendAttempt again = ChatSendAttempt.prepare(stored, "hi", "T2", PrivateChatRoute.Route.INTERNET);
    assertEquals(first.id, again.id);
    assertEquals("T1", again.target);
    assertEquals(PrivateChatRoute.Route.RADIO, again.route);
    assertTrue(again.uncertain);
    ChatSendAttempt edited = ChatSendAttempt.prepare(stored, "hi!", "T2", PrivateChatRoute.Route.INTERNET);
    assertNotEquals(first.id, edited.id);
    assertEquals(PrivateChatRoute.Route.INTERNET, edited.route);
    assertFalse(edited.uncertain);
    // read returns null for an id that is not a UUID and for a stored SELF route.
    assertNull(ChatSendAttempt.read(stored.replace(first.id, "not-a-uuid")));
    assertNull(ChatSendAttempt.read(new ChatSendAttempt(first.id, "hi", "T1", PrivateChatRoute.Route.SELF, false).encode(false)));
  }

  @Test public void privateRoutePrefersSelfThenInternetThenRadio() throws Exception {
    // Traced cases: the first flag gives SELF whatever the rest are; with it false, clearing the
    // third flag gives UNAVAILABLE even where the other flags match the INTERNET case.
    assertEquals(PrivateChatRoute.Route.SELF, PrivateChatRoute.choose(true, true, true, true, false));
    assertEquals(PrivateChatRoute.Route.INTERNET, PrivateChatRoute.choose(false, true, true, true, true));
    assertEquals(PrivateChatRoute.Route.RADIO, PrivateChatRoute.choose(false, false, true, true, false));
    assertEquals(PrivateChatRoute.Route.UNAVAILABLE, PrivateChatRoute.choose(false, true, false, true, true));
    // Only a JSON boolean false counts; the string "false" or an absent field is not a definite
    // rejection.
    assertTrue(PrivateChatRoute.definiteRejection(new JSONObject().put("accepted", false)));
    assertFalse(PrivateChatRoute.definiteRejection(new JSONObject().put("accepted", "false")));
    assertFalse(PrivateChatRoute.definiteRejection(new JSONObject()));
    // An empty photos array is not media.
    assertTrue(PrivateChatRoute.media(new JSONObject().put("photos", new JSONArray().put("p1"))));
    assertFalse(PrivateChatRoute.media(new JSONObject().put("photos", new JSONArray())));
  }

  @Test public void senderNamesAndColorsComeFromLocalNamesDevicesOrTheInstallation() throws Exception {
    try (TrackerDatabase db = new TrackerDatabase(app)) {
      // An id with no local name falls back to its first 12 characters.
      assertEquals(PEER.substring(0, 12), SenderPresentation.resolve(app, db, PEER, "", "").name);
      // With nothing to go on, the name is the translated participant label.
      assertEquals(AppLanguage.tr(R.string.geo_participant), SenderPresentation.resolve(app, db, "", "", "").name);
      db.getWritableDatabase().execSQL("insert into devices(device_id,display_name,color) values('TRACKER-01','North',?)",
          new Object[]{0xff00ff00});
      db.rememberAppPeer(PEER, "TRACKER-01", "Ann");
      SenderPresentation device = SenderPresentation.resolve(app, db, "TRACKER-01", "", "");
      assertEquals("North", device.name);
      assertEquals(0xff00ff00, device.color);
      // Names and colours kept in the iryum preferences, keyed by device id, win over the devices
      // row: Bob replaces North.
      app.getSharedPreferences("iryum", 0).edit().putString("track_names", "{\"TRACKER-01\":\"Bob\"}")
          .putInt("track_color_TRACKER-01", 0xff0000ff).commit();
      // A radio chat names the sender's installation; its transport device carries the name.
      SenderPresentation event = SenderPresentation.forEvent(app, db, new JSONObject().put("type", "chat_message")
          .put("source_id", PEER).put("payload", new JSONObject().put("transport_device_id", "TRACKER-01")));
      assertEquals("Bob", event.name);
      assertEquals(0xff0000ff, event.color);
      // The second argument is an app id here; the remembered peer leads to TRACKER-01 and so to
      // Bob.
      assertEquals("Bob", SenderPresentation.resolve(app, db, "", PEER, "").name);
    }
  }

  @Test public void participantStatusWireForm() throws Exception {
    String id = UUID.randomUUID().toString();
    // The text is trimmed before encoding.
    String wire = new ParticipantStatus(id, 5, " At camp ").encode();
    assertEquals("@VZSTATUS/1 " + new JSONObject().put("id", id).put("at", 5).put("text", "At camp"), wire);
    ParticipantStatus back = ParticipantStatus.decode(wire);
    assertEquals(id, back.id);
    assertEquals(5, back.revision);
    assertEquals("At camp", back.text);
    // decode returns null for a string revision, an uppercase id or 500 characters of padding.
    assertNull(ParticipantStatus.decode(wire.replace("\"at\":5", "\"at\":\"5\"")));
    assertNull(ParticipantStatus.decode(wire.replace(id, id.toUpperCase())));
    assertNull(ParticipantStatus.decode(wire.replace("}", ",\"pad\":\"" + "x".repeat(500) + "\"}")));
    // A status marked navigationOnly encodes to an empty string.
    assertEquals("", ParticipantStatus.decode(wire.replace("}", ",\"navigationOnly\":true}")).encode());
    JSONObject event = new JSONObject().put("type", "chat_message")
        .put("payload", new JSONObject().put("destination_kind", "broadcast").put("text", wire));
    assertEquals("At camp", ParticipantStatus.fromEvent(event).text);
    event.getJSONObject("payload").put("destination_kind", "device");
    // fromEvent reads only broadcast messages.
    assertNull(ParticipantStatus.fromEvent(event));
  }
}
