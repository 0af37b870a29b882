/*
 * Holds one outgoing text together with its message id, route and target, stored as JSON between
 * tries. prepare reuses a stored attempt when the text is unchanged, so a retry keeps the same id,
 * route and target. read and encode convert to and from that JSON.
 */
package dev.tracker.app;

import java.util.UUID;

import org.json.JSONObject;

/** Keeps one text with its id, route and target so retries reuse them. */
final class ChatSendAttempt {
    final String id;
    final String text;
    final String target;
    final PrivateChatRoute.Route route;
    final boolean uncertain;

    ChatSendAttempt(String id, String text, String target,
                    PrivateChatRoute.Route route, boolean uncertain) {
        this.id = id;
        this.text = text;
        this.target = target;
        this.route = route;
        this.uncertain = uncertain;
    }

    static ChatSendAttempt prepare(String encoded, String text, String target,
                                   PrivateChatRoute.Route route) {
        ChatSendAttempt old = read(encoded);
        // With the same text, the old attempt is returned and the new target and route are
        // ignored. Changed text or unreadable data gives a fresh random id with uncertain false.
        return old != null && old.text.equals(text) ? old
                : new ChatSendAttempt(UUID.randomUUID().toString(), text,
                target, route, false);
    }

    static ChatSendAttempt read(String encoded) {
        try {
            JSONObject o = new JSONObject(encoded);
            String id = o.getString("id");
            // An id that is not a UUID throws, and the catch returns null. A missing field or an
            // unknown route does the same.
            UUID.fromString(id);
            PrivateChatRoute.Route route =
                    PrivateChatRoute.Route.valueOf(o.getString("route"));
            // Only the INTERNET and RADIO routes are accepted.
            if (route != PrivateChatRoute.Route.INTERNET
                    && route != PrivateChatRoute.Route.RADIO) return null;
            return new ChatSendAttempt(id, o.getString("text"),
                    o.getString("target"), route,
                    o.optBoolean("uncertain"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The uncertain value written comes from the argument, not from this object's field.
     */
    String encode(boolean markUncertain) {
        try {
            return new JSONObject().put("id", id).put("text", text)
                    .put("target", target).put("route", route.name())
                    .put("uncertain", markUncertain).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
