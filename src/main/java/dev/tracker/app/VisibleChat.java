/*
 * Records which chat screen and which message preview the user can currently see, so that chat
 * notifications for that view can be suppressed or delayed. Screens register with an owner token
 * through show and hide, and only the owning token can clear the state; previews register
 * separately. The shared instance is current, and its chat-target methods are synchronized.
 */
package dev.tracker.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

final class VisibleChat {
  static final long PREVIEW_WAIT_MS = 450;
  static final VisibleChat current = new VisibleChat();

  static boolean screenIsReadable(Context context) {
    PowerManager power = context.getSystemService(PowerManager.class);
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    // Readable only when the screen is on and the keyguard is not locked; a missing service counts
    // as unreadable.
    return power != null && power.isInteractive() && keyguard != null && !keyguard.isKeyguardLocked();
  }

  interface Preview { boolean readable(String chatId); boolean drawn(String messageId); void requestRefresh(); }
  interface Delay { void schedule(Runnable action); }

  private Object owner; private String kind; private String id; private Preview preview;

  void showPreview(Preview preview) { this.preview = preview; }
  /**
   * Only the preview that registered can clear itself, so a late hide from an old preview leaves a
   * newer one in place.
   */
  void hidePreview(Preview preview) { if (this.preview == preview) this.preview = null; }
  boolean previewVisible(String chatId) { Preview current = preview; return current != null && current.readable(chatId); }

  void postUnlessDrawn(String chatId, String messageId, Delay delay, Runnable action) {
    Preview current = preview;
    // Without a message id or a visible preview there is nothing to wait for, so the action runs
    // at once.
    if (messageId == null || messageId.isEmpty() || !previewVisible(chatId)) { action.run(); return; }
    if (current.drawn(messageId)) return;
    current.requestRefresh();
    delay.schedule(() -> {
      // After the delay the action still runs if the preview was replaced, became unreadable or
      // never drew the message.
      if (preview != current || !current.readable(chatId) || !current.drawn(messageId)) action.run();
    });
  }

  synchronized void show(Object token, String target, String deviceId) {
    if (token == null || !("broadcast".equals(target) || "device".equals(target))
        || ("device".equals(target) && (deviceId == null || deviceId.isEmpty()))) {
      // Invalid input clears the state, but only if this token currently owns it.
      hide(token); return;
    }
    // Broadcast chats store an empty id, so suppresses matches them only when the message's device
    // id is also empty.
    owner = token; kind = target; id = "device".equals(target) ? deviceId : "";
  }

  synchronized void hide(Object token) {
    if (owner == token) { owner = null; kind = null; id = null; }
  }

  synchronized boolean suppresses(String type, String messageKind, String messageDeviceId) {
    return owner != null && "chat_message".equals(type)
        && kind.equals(messageKind) && id.equals(messageDeviceId);
  }
}
