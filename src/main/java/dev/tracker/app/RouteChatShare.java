/*
 * Turns an imported list of route points into a chat geo object and hands it to the chat screen as
 * a staged draft. payload() builds a Point or LineString with a fixed description and an id
 * derived from its content. isRoute and tagged recognise such objects in messages by that id
 * prefix or description. checkRadio measures whether one fits the 128-byte name limit and the
 * 4096-byte radio message limit.
 */
package dev.tracker.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteChatShare {
    /**
     * Prefix for the ids that payload() builds; tagged() matches on it.
     */
    private static final String ID_PREFIX = "fixed-route-v1-";
    private static final String DESCRIPTION =
            "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0441 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c \u043f\u043e\u0440\u044f\u0434\u043a\u043e\u043c \u0442\u043e\u0447\u0435\u043a (v1)";
    private static final String ID_WIDTH = "0000000000000000000000000000000000000000000000000000000000000000";

    private RouteChatShare() {}

    /**
     * Any failure is shown in a toast. A draft staged before the failure is deleted, so no draft
     * file is left behind.
     */
    public static void choose(Activity activity, JSONObject payload, String name) {
        String draft = null;
        try {
            JSONObject route = payload(payload, name);
            String owner = new CloudAccount(activity).user();
            draft = GeoEditorActivity.stage(activity, route);
            activity.startActivity(new Intent(activity, ChatActivity.class)
                    .putExtra("share_geo_draft", draft)
                    .putExtra("share_geo_owner", owner));
        } catch (Exception e) {
            if (draft != null) {
                try { GeoEditorActivity.draftFile(activity, draft).delete(); }
                catch (Exception ignored) {}
            }
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    static JSONObject payload(JSONObject source, String requestedName) throws JSONException {
        // Names longer than 160 characters, containing any control character, or not encodable as
        // UTF-8 (such as an unpaired surrogate) are rejected before anything is built.
        if (requestedName != null && (requestedName.length() > 160 || requestedName.matches("(?s).*\\p{Cntrl}.*")
                || !StandardCharsets.UTF_8.newEncoder().canEncode(requestedName))) {
            throw new IllegalArgumentException(
                    AppLanguage.tr(R.string.ui_route_name_up_to_160_characters_without_control_characters));
        }
        String name = requestedName == null || requestedName.trim().isEmpty()
                ? "\u041c\u0430\u0440\u0448\u0440\u0443\u0442"
                : requestedName.trim();
        List<FieldRouteNavigator.Pin> points;
        try {
            // A parse failure is rethrown as IllegalArgumentException, with translated text saying
            // that 1 to 256 valid points are expected.
            points = FieldRouteNavigator.importPoints(source);
        } catch (JSONException e) {
            throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_expected_1_to)
                    + "256" + AppLanguage.tr(R.string.ui_points_with_valid_longitude_and_latitude), e);
        }
        JSONArray coordinates = new JSONArray();
        for (FieldRouteNavigator.Pin point : points) {
            // Each pair is written longitude first, then latitude.
            coordinates.put(new JSONArray().put(point.lon).put(point.lat));
        }
        // A single point becomes a Point holding its lone [lon, lat] pair; two or more points
        // become a LineString.
        boolean point = points.size() == 1;
        JSONObject geometry = new JSONObject()
                .put("type", point ? "Point" : "LineString")
                .put("coordinates", point ? coordinates.getJSONArray(0) : coordinates);
        JSONObject geo = new JSONObject()
                .put("name", name).put("description", DESCRIPTION)
                .put("color", "#26734d").put("geometry", geometry);
        // nameUUIDFromBytes yields a name-based UUID, so identical serialized content gives the
        // same id. The id is added after hashing, so it is not part of its own input.
        String digest = UUID.nameUUIDFromBytes(geo.toString().getBytes(StandardCharsets.UTF_8)).toString();
        return geo.put("id", ID_PREFIX + digest);
    }

    static boolean isRoute(JSONObject message) {
        String kind = message.optString("kind");
        // Live and location messages are never treated as routes.
        if ("live".equals(kind) || "location".equals(kind)) return false;
        JSONObject geo = message.optJSONObject("geo");
        JSONObject geodata = message.optJSONObject("geodata");
        // A route must carry the marker in geo or geodata, and neither object may contain times or
        // timestamps.
        if ((timed(geo) || timed(geodata)) || !(tagged(geo) || tagged(geodata))) return false;
        return true;
    }

    private static boolean timed(JSONObject geo) {
        return geo != null && (geo.has("times") || geo.has("timestamps"));
    }

    private static boolean tagged(JSONObject geo) {
        return geo != null && (geo.optString("id").startsWith(ID_PREFIX)
                || DESCRIPTION.equals(geo.optString("description")));
    }

    static void checkRadio(JSONObject message, String messageId, boolean broadcast) throws Exception {
        // Here tagged() is applied to the message object itself, and untagged messages return
        // without any size check.
        if (!tagged(message)) return;
        JSONObject encodedRoute = OnlineChatProtocol.radioGeo(message);
        // The limit counts UTF-8 bytes. For example, a 70-letter Cyrillic name takes 140 bytes and
        // fails, even though it is under 160 characters.
        int routeName = encodedRoute.getString("name").getBytes(StandardCharsets.UTF_8).length;
        if (routeName > 128) {
            throw new IllegalArgumentException(
                    AppLanguage.tr(R.string.ui_route_name_exceeds_128_bytes_shorten_it_or_send));
        }
        // Builds the message in the shape it would be sent, with 64-character installation id
        // fields, so that its serialized size can be measured.
        JSONObject wireMessage = new JSONObject()
                .put("version", 1)
                .put("scope", broadcast ? "broadcast" : "app")
                .put("source_installation_id", ID_WIDTH)
                .put("destination_installation_id", ID_WIDTH)
                .put("client_message_id", messageId)
                .put("geodata", encodedRoute);
        int bytes = wireMessage.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > 4096) {
            throw new IllegalArgumentException(
                    AppLanguage.tr(R.string.ui_the_complete_route_wont_fit_in_a_radio_message));
        }
    }
}
