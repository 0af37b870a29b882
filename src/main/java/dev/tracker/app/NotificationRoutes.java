/*
 * Where a receiver event's notification leads. A radio chat message opens its chat, keyed the way
 * TrackerDatabase stores it: a device message by its sender, a broadcast by its empty id. Every
 * other event (motion, arrivals and departures) centres the map on its source device.
 */
package dev.tracker.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

final class NotificationRoutes {
    private NotificationRoutes() {}

    private static String chatKind(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        return payload == null ? "broadcast" : payload.optString("destination_kind", "broadcast");
    }

    private static String chatId(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        return "device".equals(chatKind(event)) ? event.optString("source_id")
                : payload == null ? "" : payload.optString("destination_id");
    }

    /** True while the chat of this message is on screen, so its notification is dropped. */
    static boolean isVisibleChat(JSONObject event) {
        return VisibleChat.current.suppresses(event.optString("type"), chatKind(event), chatId(event));
    }

    /**
     * The action makes each target's PendingIntent distinct, and its hash is the request code.
     */
    static PendingIntent contentIntent(Context context, JSONObject event) {
        Intent intent;
        if ("chat_message".equals(event.optString("type"))) {
            intent = new Intent(context, ChatActivity.class)
                    .setAction("radio-" + chatKind(event) + ":" + chatId(event))
                    .putExtra("open_chat_kind", chatKind(event)).putExtra("open_chat_id", chatId(event));
        } else {
            String device = event.optString("source_id");
            intent = new Intent(context, MainActivity.class).setAction("focus:" + device)
                    .putExtra("focus_device_id", device);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, intent.getAction().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
