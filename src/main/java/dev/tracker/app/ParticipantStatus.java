/*
 * Models one participant's short status line and its wire form: a fixed prefix followed by a JSON
 * object with id, at and text, capped at 512 UTF-8 bytes. Every instance passes through the
 * private constructor, which normalizes the text and requires a positive revision and an id in
 * canonical UUID form, so decoded and locally built statuses obey the same rules. decode and
 * fromEvent return null for anything that does not fit, while normalize and encode throw
 * IllegalArgumentException. markerText lays out an icon, the wrapped status and an optional group
 * line.
 */
package dev.tracker.app;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ParticipantStatus {
    static final int MAX_LENGTH = 80;
    private static final String PREFIX = "@VZSTATUS/1 ";
    final String id;
    final long revision;
    final String text;
    final boolean navigationOnly;
    final boolean hasNavigation;

    ParticipantStatus(String id, long revision, String text) {
        this(id, revision, text, false, false);
    }

    private ParticipantStatus(String id, long revision, String text,
                              boolean navigationOnly, boolean hasNavigation) {
        this.id = id;
        this.revision = revision;
        this.text = normalize(text);
        // The fromString round trip also rejects ids that parse but are not in canonical form,
        // e.g. uppercase hex digits.
        if (revision <= 0 || !UUID.fromString(id).toString().equals(id)) {
            throw new IllegalArgumentException("Invalid status ID");
        }
        this.navigationOnly = navigationOnly;
        this.hasNavigation = hasNavigation;
    }

    /**
     * Trims first, then caps at 80 UTF-16 chars, forbids control characters such as newline or
     * tab, and requires every surrogate to be part of a valid pair; null becomes "".
     */
    static String normalize(String source) {
        String value = source == null ? "" : source.trim();
        if (value.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_status_exceeds_80_characters));
        }
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isISOControl(current)) {
                throw new IllegalArgumentException(AppLanguage.tr(R.string.ui_status_must_fit_on_one_line));
            }
            if (Character.isHighSurrogate(current)) {
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    throw new IllegalArgumentException("Invalid Unicode");
                }
            } else if (Character.isLowSurrogate(current)) {
                throw new IllegalArgumentException("Invalid Unicode");
            }
        }
        return value;
    }

    String encode() {
        // Navigation-only statuses have no wire form and encode to "".
        if (navigationOnly) return "";
        try {
            String encoded = PREFIX + new JSONObject().put("id", id).put("at", revision).put("text", text);
            if (encoded.getBytes(StandardCharsets.UTF_8).length > 512) {
                throw new IllegalArgumentException("Status too long");
            }
            return encoded;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    static ParticipantStatus decode(String source) {
        if (source == null || !source.startsWith(PREFIX)
                || source.getBytes(StandardCharsets.UTF_8).length > 512) return null;
        try {
            JSONObject value = new JSONObject(source.substring(PREFIX.length()));
            Object text = value.get("text");
            Object revision = value.get("at");
            // Rejects a text that is not a string and an at that is not an integer, e.g. "at":"5"
            // or "at":1.5, before getLong reads it.
            if (!(text instanceof String)
                    || !(revision instanceof Long || revision instanceof Integer)) return null;
            // navigationOnly is set only by a literal boolean true; hasNavigation reflects just
            // the presence of navigationUntil.
            return new ParticipantStatus(value.getString("id"), value.getLong("at"), value.getString("text"),
                    Boolean.TRUE.equals(value.opt("navigationOnly")), value.has("navigationUntil"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only broadcast chat_message events carry statuses; anything else, or text without the
     * prefix, gives null.
     */
    static ParticipantStatus fromEvent(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        if (!"chat_message".equals(event.optString("type")) || payload == null
                || !"broadcast".equals(payload.optString("destination_kind"))) return null;
        return decode(payload.optString("text"));
    }

    static String announcement(String context, String status) {
        return status.isEmpty()
                ? context + AppLanguage.tr(R.string.ui_status_cleared_2)
                : context + AppLanguage.tr(R.string.ui_new_status) + status + "»";
    }

    static String markerText(String icon, String ariaGroup, String status) {
        StringBuilder result = new StringBuilder(icon);
        String remaining = status;
        while (!remaining.isEmpty()) {
            // Wraps at 22 code points and breaks back at the last space when one exists after
            // index 0; e.g. "hello world this is a long status" splits at index 21 into "hello
            // world this is a" and "long status". Code-point counting keeps surrogate pairs
            // together.
            int length = remaining.offsetByCodePoints(0, Math.min(22, remaining.codePointCount(0, remaining.length())));
            if (length < remaining.length()) {
                int word = remaining.lastIndexOf(' ', length);
                if (word > 0) length = word;
            }
            result.append('\n').append(remaining, 0, length);
            remaining = remaining.substring(length).trim();
        }
        if (!ariaGroup.isEmpty()) result.append('\n').append(ariaGroup);
        return result.toString();
    }
}
