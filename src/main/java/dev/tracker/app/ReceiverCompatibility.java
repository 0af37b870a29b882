/*
 * Decides from a receiver's JSON reply whether it supports local sessions, at top level or under
 * capabilities, and whether a 404 or 405 with valid config marks an older HTTP receiver that needs
 * no token.
 */
package dev.tracker.app;

import org.json.JSONObject;

final class ReceiverCompatibility {
    // Приёмник сообщает о поддержке local_session.
    static boolean sessions(JSONObject body) {
        JSONObject capabilities = body.optJSONObject("capabilities");
        return body.optBoolean("local_session")
                || (capabilities != null && capabilities.optBoolean("local_session"));
    }

    // 404/405 от приёмника без local_session — старый HTTP.
    static boolean legacyHttp(int status, JSONObject body) {
        return (status == 404 || status == 405) && !sessions(body)
                && body.optInt("schema_version") > 0
                && !body.optString("device_id").isEmpty();
    }
}
