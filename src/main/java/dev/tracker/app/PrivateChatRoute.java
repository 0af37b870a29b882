/*
 * Chooses the transport for a private message and classifies server replies and message content.
 */
package dev.tracker.app;

import org.json.JSONObject;

/** Picks the transport for a private chat message. */
final class PrivateChatRoute {
    enum Route { INTERNET, RADIO, UNAVAILABLE, SELF }

    static Route choose(boolean selfChat,
                        boolean peerInstallationKnown,
                        boolean registratorReady,
                        boolean receiverReady,
                        boolean codecMismatch) {
        // Internet is checked before radio; e.g. an unknown peer installation with a ready
        // receiver and no codec mismatch gives RADIO.
        if (selfChat) return Route.SELF;
        if (peerInstallationKnown && registratorReady) return Route.INTERNET;
        if (!codecMismatch && receiverReady) return Route.RADIO;
        return Route.UNAVAILABLE;
    }

    /** True only when the response explicitly reports that it was not accepted. */
    static boolean definiteRejection(JSONObject response) {
        // A missing accepted field, or any value other than Boolean false, such as the string
        // "false", is not a definite rejection.
        return response.has("accepted") && Boolean.FALSE.equals(response.opt("accepted"));
    }

    static boolean media(JSONObject message) {
        // Any local photo path, or a non-empty photos, attachments or _localFiles array, makes the
        // message media.
        return !message.optString("localPhoto").isEmpty()
                || message.optJSONArray("photos") != null && message.optJSONArray("photos").length() > 0
                || message.optJSONArray("attachments") != null && message.optJSONArray("attachments").length() > 0
                || message.optJSONArray("_localFiles") != null && message.optJSONArray("_localFiles").length() > 0;
    }
}
