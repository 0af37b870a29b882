/*
 * Works out the display name and marker color for whoever sent a tracker event or chat message.
 * forEvent reads the device id, installation id and any carried display name from the event JSON
 * and passes them to resolve. resolve then looks in the database for contact names, chat peer rows
 * and device rows, and in shared preferences for names and colors the user set. It picks the first
 * non-empty name in a fixed order of precedence. When nothing stores a color, the color comes from
 * a fixed palette chosen by the identifier.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public final class SenderPresentation {
    /**
     * The palette for defaultColor; its length is the modulus used to pick an entry.
     */
    private static final int[] MARKER_COLORS = {
            0xffd00000, 0xff2563eb, 0xff16a34a, 0xfff59e0b, 0xff9333ea, 0xff0891b2, 0xffdb2777, 0xff52525b
    };

    public final String name;
    public final int color;

    private SenderPresentation(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public static SenderPresentation forEvent(Context context, TrackerDatabase db, JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        String deviceId = value(event, "source_id");
        String installationId = value(payload, "source_installation_id");
        if (installationId.isEmpty()) installationId = value(payload, "installation_id");
        // When the sender id looks like an installation, or is missing, the ids are swapped: the
        // installation slot gets the sender and the device slot gets transport_device_id, which
        // may be empty.
        if ("chat_message".equals(event.optString("type"))
                && (deviceId.isEmpty() || OnlineChatProtocol.installation(deviceId))) {
            // Chat messages carry the sender's installation; the transport device is the radio relay.
            String transportId = value(payload, "transport_device_id");
            installationId = installationId.isEmpty() ? deviceId : installationId;
            deviceId = transportId;
        }
        // A display_name at the top level of the event wins over one inside the payload.
        String carriedName = value(event, "display_name");
        if (carriedName.isEmpty()) carriedName = value(payload, "display_name");
        return resolve(context, db, deviceId, installationId, carriedName);
    }

    public static SenderPresentation resolve(Context context, TrackerDatabase database,
                                             String subjectId, String installationId, String carriedName) {
        String device = clean(subjectId);
        String installation = clean(installationId);
        String appName = clean(carriedName);
        // An installation-shaped subject id is moved into the installation slot so that it is
        // never looked up as a row in devices.
        if (OnlineChatProtocol.installation(device)) {
            installation = installation.isEmpty() ? device : installation;
            device = "";
        }
        SQLiteDatabase readable = database.getReadableDatabase();
        String contactName = "";
        String peerName = "";
        // Chat lookups run only when no device is known and the installation matches the
        // installation format.
        if (device.isEmpty() && OnlineChatProtocol.installation(installation)) {
            String owner = new CloudAccount(context).user();
            String peer = database.canonicalPeer(owner, installation);
            try (Cursor cursor = readable.rawQuery(
                    "select name from online_contacts where owner=? and peer=?",
                    new String[]{owner, peer})) {
                if (cursor.moveToFirst()) {
                    contactName = clean(cursor.getString(0));
                }
            }
            // Matches the installation, the canonical peer or any stored alias of that peer,
            // keeping only each device's most recently seen app id. An exact installation match is
            // preferred, then the newest row. A hit fills device, so the devices lookup below also
            // runs.
            try (Cursor cursor = readable.rawQuery(
                    "select r.device_id,r.name from chat_app_peers r where (r.app_id in (?,?) or r.app_id in (select alias from online_contact_aliases where owner=? and peer=?)) and r.app_id=(select latest.app_id from chat_app_peers latest where latest.device_id=r.device_id order by latest.seen_ms desc,latest.rowid desc limit 1) order by (r.app_id=?) desc,r.seen_ms desc,r.rowid desc limit 1",
                    new String[]{installation, peer, owner, peer, installation})) {
                if (cursor.moveToFirst()) {
                    device = clean(cursor.getString(0));
                    peerName = clean(cursor.getString(1));
                }
            }
        }
        // One key serves both the local name map and the stored color, with the device preferred
        // over the installation.
        String appearanceId = device.isEmpty() ? installation : device;
        String localName = "";
        SharedPreferences prefs = context.getSharedPreferences("iryum", Context.MODE_PRIVATE);
        try {
            JSONObject map = new JSONObject(prefs.getString("track_names", "{}"));
            localName = value(map, appearanceId);
        } catch (JSONException ignored) { }
        int color = defaultColor(appearanceId);
        if (!device.isEmpty()) {
            try (Cursor cursor = readable.rawQuery(
                    "select display_name,color from devices where device_id=?",
                    new String[]{device})) {
                if (cursor.moveToFirst()) {
                    String remoteName = clean(cursor.getString(0));
                    // The remote name is taken only when no local name exists and it is not just
                    // the device id echoed back.
                    if (localName.isEmpty() && !remoteName.equals(device)) localName = remoteName;
                    // A null or zero color column counts as unset.
                    if (!cursor.isNull(1) && cursor.getInt(1) != 0) color = cursor.getInt(1);
                }
            }
        }
        if (!appearanceId.isEmpty()) {
            // A color stored in preferences overrides both the devices column and the palette; 0
            // means none is stored.
            int stored = prefs.getInt("track_color_" + appearanceId, 0);
            if (stored != 0) color = stored;
        }
        if (!localName.isEmpty()) contactName = localName;
        // A carried name that merely repeats the installation or device id is dropped in favour of
        // contactName, even when that is empty.
        if (!contactName.isEmpty() || appName.equals(installation) || appName.equals(device)) {
            appName = contactName;
        }
        // A peer name equal to the device id or to the 12-character installation prefix is no
        // better than a raw id, so appName replaces it.
        if (!appName.isEmpty() || peerName.equals(device)
                || peerName.equals(installation.substring(0, Math.min(12, installation.length())))) {
            peerName = appName;
        }
        if (peerName.isEmpty()) {
            peerName = "phone".equals(device) ? "Телефон" : device;
        }
        // With no name at all, the first 12 characters of the installation are shown, or the
        // generic participant label if there is no installation either.
        String shownName = peerName.isEmpty()
                ? installation.isEmpty() ? AppLanguage.tr(R.string.geo_participant)
                : installation.substring(0, Math.min(12, installation.length()))
                : peerName;
        return new SenderPresentation(shownName, color);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    private static String value(JSONObject object, String name) {
        // Only true JSON strings count, so a numeric or null value yields "".
        return object == null || !(object.opt(name) instanceof String) ? "" : clean(object.optString(name));
    }

    public static int defaultColor(String subjectId) {
        if ("phone".equals(subjectId)) return MARKER_COLORS[3];
        if ("tx_01".equals(subjectId)) return MARKER_COLORS[0];
        // % can go negative, so abs keeps the index in 0..7; for example, a hash of -13 gives -13
        // % 8 = -5, which is index 5.
        return MARKER_COLORS[Math.abs(clean(subjectId).hashCode() % MARKER_COLORS.length)];
    }
}
