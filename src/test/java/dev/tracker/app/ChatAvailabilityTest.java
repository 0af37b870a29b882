/*
 * Checks that ChatAvailability gives each destination a reason from the last status it was given,
 * forgets that status once it is old or after disconnect, and names the author's device only for
 * that status's receiver and app id. The update helper always passes the same device map, so only
 * the flags and the time change between calls.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatAvailabilityTest {
  /**
   * JUnit builds a new instance for each test, so every test starts from an object that has had no
   * update.
   */
  private final ChatAvailability chat = new ChatAvailability();
  private final String app = "a".repeat(64);

  /**
   * T2 has an empty entry like T1, but only T1 is in the first set, and the test expects T2 to
   * report recipient_phone_offline.
   */
  private void update(boolean supported, String reason, boolean enabled, long now) {
    Map<String, String> devices = new HashMap<>();
    devices.put("T1", "");
    devices.put("T2", "");
    devices.put("M", "recipient_phone_offline");
    chat.update("BASE", supported, reason, enabled, devices, Set.of("T1"), Set.of(),
        Collections.singletonMap(app, "T1"), now);
  }

  @Test public void reasonFollowsTheLastStatus() {
    // Before any update, broadcast reports radio_unavailable.
    assertEquals("radio_unavailable", chat.reason("broadcast", "", 0));
    update(false, "receiver_firmware_old", true, 1000);
    assertEquals("receiver_firmware_old", chat.reason("broadcast", "", 1000));
    update(true, "radio_tx_disabled", true, 1000);
    assertEquals("radio_tx_disabled", chat.reason("device", "T1", 1000));
    // With the enabled flag false, broadcast still has no reason while device chat reports
    // radio_rx_disabled.
    update(true, "", false, 1000);
    assertEquals("", chat.reason("broadcast", "", 1000));
    assertEquals("radio_rx_disabled", chat.reason("device", "T1", 1000));
    update(true, "", true, 1000);
    assertEquals("", chat.reason("device", "T1", 1000));
    assertEquals("recipient_phone_offline", chat.reason("device", "M", 1000));
    assertEquals("recipient_phone_offline", chat.reason("device", "T2", 1000));
    // A device absent from the map is recipient_offline.
    assertEquals("recipient_offline", chat.reason("device", "T9", 1000));
    // A status given at 1000 counts as stale at 62 000, 61 s later.
    assertEquals("radio_unavailable", chat.reason("broadcast", "", 62_000));
    chat.disconnect();
    assertEquals("radio_unavailable", chat.reason("broadcast", "", 1000));
  }

  @Test public void authorDeviceOnlyOnTheSameReceiverWhileFresh() {
    update(true, "", true, 1000);
    assertEquals("T1", chat.authorDevice("BASE", app, 2000));
    // Another receiver id, another app id or a stale status each give null.
    assertNull(chat.authorDevice("OTHER", app, 2000));
    assertNull(chat.authorDevice("BASE", "b".repeat(64), 2000));
    assertNull(chat.authorDevice("BASE", app, 62_000));
    chat.disconnect();
    assertNull(chat.authorDevice("BASE", app, 2000));
  }

  @Test public void explanationTranslatesCodesAndKeepsFreeText() {
    // A known code becomes its English sentence; text that is not a code comes back unchanged.
    assertEquals("You can't send private messages to your own account",
        ChatAvailability.explanation("own_account"));
    assertEquals("Трекер не найден", ChatAvailability.explanation("Трекер не найден"));
  }
}
