/*
 * Converts chat messages to and from their radio-archive JSON form, always working on parsed
 * copies so the inputs stay unchanged. upload prepares a packet for an app chat, backfill adds geo
 * data that was missing locally, and history turns a message into an archive entry. Entries made
 * by history carry the accountArchive flag, which makes upload return null for them.
 */
package dev.tracker.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RadioChatArchive {

    static JSONObject upload(JSONObject messagePacket, JSONObject message) throws Exception {
        if (imported(message)) return null;
        JSONObject output = new JSONObject(messagePacket.toString());
        String source = message.optString("source_installation_id");
        String destination = message.optString("destination_installation_id");
        // The chat key is rewritten only for app chats where both installation ids pass
        // OnlineChatProtocol's check and a client message id exists.
        if (output.optString("chat").startsWith("app:")
                && OnlineChatProtocol.installation(source)
                && OnlineChatProtocol.installation(destination)
                && !message.optString("client_message_id").isEmpty()) {
            for (String key : new String[] {"source_installation_id", "destination_installation_id",
                    "client_message_id"}) output.put(key, message.getString(key));
            // Outgoing messages are filed under the destination and all others under the source,
            // so both sides store the chat under the other party's id.
            String peer = "out".equals(output.optString("direction")) ? destination : source;
            output.put("chat", "app:" + peer);
        }
        JSONObject geodata = message.optJSONObject("geodata");
        // geodata takes priority; geo is the fallback.
        if (geodata == null) geodata = message.optJSONObject("geo");
        if (geodata != null) output.put("geodata", OnlineChatProtocol.radioGeo(geodata));
        return output;
    }

    static boolean imported(JSONObject message) {
        return message.optBoolean("accountArchive");
    }

    static JSONObject backfill(JSONObject local, JSONObject remote) throws JSONException {
        // Returns null unless the remote copy has geo and the local copy lacks it; an existing
        // local geodata is kept.
        if (local.optJSONObject("geo") != null || remote.optJSONObject("geo") == null) return null;
        JSONObject output = new JSONObject(local.toString()).put("geo", remote.getJSONObject("geo"));
        if (!output.has("geodata") && remote.optJSONObject("geodata") != null) {
            output.put("geodata", remote.getJSONObject("geodata"));
        }
        return output;
    }

    static JSONObject history(JSONObject message) throws Exception {
        JSONObject output = new JSONObject(message.toString())
                .put("accountArchive", true)
                .put("transport", "radio")
                .put("attachments", new JSONArray());
        JSONObject geodata = output.optJSONObject("geodata");
        if (geodata != null) {
            JSONObject compact = OnlineChatProtocol.radioGeo(geodata);
            // The legacy geo form repeats name, color and geometry from the compact form, with
            // timestamps stored as times.
            JSONObject legacy = new JSONObject()
                    .put("name", compact.getString("name"))
                    .put("color", compact.getString("color"))
                    .put("geometry", compact.getJSONObject("geometry"));
            if (compact.has("timestamps")) legacy.put("times", compact.getJSONArray("timestamps"));
            output.put("geodata", compact).put("geo", legacy).put("kind", "geo");
        }
        return output;
    }
}
