/*
 * Static helpers that read chat and presence JSON for the online chat path and reshape geodata for
 * internet or radio sending. An installation id must be exactly 64 lowercase hex characters, and
 * peer() relies on that check to find the other party of a message relative to the local id.
 * Message status only moves forward, timestamps are parsed as UTC with a caller-supplied fallback,
 * and the summaries give one line of preview text. Both geodata converters require a "geometry"
 * object and throw when it is absent.
 */
package dev.tracker.app;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChatProtocol {
    static boolean installation(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    /**
     * Returns the other party only when self is one of two distinct valid ids; a malformed id, a
     * message to itself, or one that does not involve self yields "".
     */
    static String peer(JSONObject message, String self) {
        String source = message.optString("from");
        String target = message.optString("to");
        if (!installation(source) || !installation(target) || source.equals(target)) return "";
        if (self.equals(source)) return target;
        if (self.equals(target)) return source;
        return "";
    }

    /**
     * Status never goes backwards: a current "read" stays read even if the record lacks readAt,
     * and "delivered" stays delivered; e.g. current "delivered" with no timestamps returns
     * "delivered", while current null returns "sent".
     */
    static String status(String current, JSONObject record) {
        if (!record.optString("readAt").isEmpty() && !record.isNull("readAt")) return "read";
        if ("read".equals(current)) return current;
        if (!record.optString("deliveredAt").isEmpty() && !record.isNull("deliveredAt")) return "delivered";
        return "delivered".equals(current) ? current : "sent";
    }

    /**
     * Tries the millisecond form first, then whole seconds; both need the literal Z, and
     * non-lenient parsing rejects impossible dates, so anything unparseable, including an empty
     * value, returns fallback. A new formatter per call keeps SimpleDateFormat, which is not
     * thread-safe, unshared.
     */
    static long time(String value, long fallback) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(value).getTime();
            } catch (Exception ignored) {}
        }
        return fallback;
    }

    /** Convert a server presence expiry back to the last instant the peer was seen. */
    static long presenceSeen(JSONObject peer, long now) {
        if (!peer.optBoolean("online")) return 0L;
        // A missing or bad expiry falls back to now + 65000, so the result is now; e.g. now 100000
        // with an expiry of 150000 gives min(100000, 85000) = 85000.
        long expires = time(peer.optString("presence_expires_at"), now + 65000L);
        return Math.min(now, expires - 65000L);
    }

    static String summary(JSONObject message) {
        return summary(message, false);
    }

    static String displaySummary(JSONObject message) {
        return summary(message, true);
    }

    /**
     * Text wins, then a geo name, then a generic attachment or message label; localized selects
     * translated labels, otherwise fixed built-in strings are returned.
     */
    private static String summary(JSONObject message, boolean localized) {
        String text = message.optString("text");
        if (!text.isEmpty()) return text;
        JSONObject geo = message.optJSONObject("geo");
        if (geo != null) return geo.optString("name", localized ? AppLanguage.tr(R.string.ui_geodata) : "Геоданные");
        JSONArray files = message.optJSONArray("attachments");
        if (localized) {
            return AppLanguage.tr(files == null || files.length() == 0 ? R.string.ui_message : R.string.chat_attachment);
        }
        return files == null || files.length() == 0 ? "Сообщение" : "Вложение";
    }

    /** Return a GeoData copy for internet chat. */
    static JSONObject internetGeo(JSONObject source) throws Exception {
        JSONObject geo = new JSONObject()
                .put("name", source.optString("name", "Геоданные"))
                .put("color", source.optString("color", "#c92825"))
                .put("geometry", source.getJSONObject("geometry"));
        for (String key : new String[]{"description", "times"}) {
            if (source.has(key)) geo.put(key, source.get(key));
        }
        return geo;
    }

    /** Convert a list geometry to radio's compact schema. */
    static JSONObject radioGeo(JSONObject source) throws Exception {
        JSONObject geometry = source.getJSONObject("geometry");
        String type = geometry.getString("type");
        if (!"Point".equals(type) && !"Polygon".equals(type) && !"LineString".equals(type)
                && !"MultiLineString".equals(type)) {
            throw new IllegalArgumentException(AppLanguage.tr(R.string.geo_geometry_not_supported_over_radio));
        }
        JSONObject compact = new JSONObject()
                .put("type", type)
                .put("coordinates", new JSONArray(geometry.getJSONArray("coordinates").toString()));
        JSONObject radio = new JSONObject()
                .put("id", source.optString("id"))
                .put("type", "Point".equals(type) ? "point" : "Polygon".equals(type) ? "poly" : "track")
                .put("name", source.optString("name", "Геоданные"))
                .put("color", source.optString("color", "#c92825"))
                .put("geometry", compact);
        // Prefers a timestamps array over times, and attaches it only to track geometries.
        String key = source.has("timestamps") ? "timestamps" : "times";
        if (source.has(key) && !"Point".equals(type) && !"Polygon".equals(type)) {
            radio.put("timestamps", new JSONArray(source.getJSONArray(key).toString()));
        }
        return radio;
    }
}
