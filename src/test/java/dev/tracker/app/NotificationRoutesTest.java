/*
 * Checks where notification taps lead and when a chat event counts as already on screen. Each
 * event is a JSON object with a type, a source id and a payload naming a destination. The pending
 * intent that NotificationRoutes builds is unwrapped through Robolectric to the intent it would
 * start.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NotificationRoutesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static JSONObject event(String type, String source, String kind) throws Exception {
    return new JSONObject().put("type", type).put("source_id", source)
        .put("payload", new JSONObject().put("destination_kind", kind).put("destination_id", "BASE"));
  }

  private Intent target(JSONObject event) {
    // Robolectric's shadow exposes the intent saved inside the pending intent, so its component
    // and extras can be read.
    return Shadows.shadowOf(NotificationRoutes.contentIntent(context, event)).getSavedIntent();
  }

  @Test public void chatOpensItsChatAndOtherEventsFocusTheDevice() throws Exception {
    // The chat id comes from the event's source id T1, not from the payload's destination id.
    Intent chat = target(event("chat_message", "T1", "device"));
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("device", chat.getStringExtra("open_chat_kind"));
    assertEquals("T1", chat.getStringExtra("open_chat_id"));
    // A motion event instead opens the main screen, focused on its source device.
    Intent motion = target(event("motion_trigger", "M", "device"));
    assertEquals(MainActivity.class.getName(), motion.getComponent().getClassName());
    assertEquals("M", motion.getStringExtra("focus_device_id"));
  }

  @Test public void onlyTheChatOnScreenIsVisible() throws Exception {
    Object screen = new Object();
    // The shown chat is held in a static field, so it is hidden in finally to keep it from leaking
    // into other tests.
    VisibleChat.current.show(screen, "device", "T1");
    try {
      assertTrue(NotificationRoutes.isVisibleChat(event("chat_message", "T1", "device")));
      assertFalse(NotificationRoutes.isVisibleChat(event("chat_message", "T2", "device")));
      // A matching id under a non-chat type does not count.
      assertFalse(NotificationRoutes.isVisibleChat(event("motion_trigger", "T1", "device")));
    } finally {
      VisibleChat.current.hide(screen);
    }
  }
}
