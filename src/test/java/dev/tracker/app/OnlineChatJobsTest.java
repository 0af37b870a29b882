/*
 * End-to-end tests of internet chat between this app's installation and a second account's
 * installation, with both talking to the CloudStandIn server that start() brings up. Setup links
 * the app to a fresh account with a 1000-byte storage limit, starts OnlineChat, waits for it to
 * connect, and has boris send a first message. Each test then opens the chat screen, waits for
 * boris to show as online, and works the real UI (typing, tapping, dialog items, picker results).
 * It checks what boris's side receives and what the bubbles show. Every wait goes through await,
 * and teardown stops the app's chat client before closing boris.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;
import static dev.tracker.app.CloudStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Internet chat with another account's installation (Peer) on the cloud stand-in, from the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChatJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's installation id: messages from boris name it as their peer, receipts carry it, and
     * the test emails are built from its first eight characters.
     */
    private final String self = AppInstallation.id(app);
    private String email;
    private Peer boris;

    /** The app linked and online, and Boris's installation, which writes first. */
    @Before public void linked() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        // Files that are not images decode to nothing, as on a phone (the picked files are text).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Ties the account's email to this installation id, so the linked account and the peer
        // account get related but distinct addresses.
        email = "anna-" + self.substring(0, 8) + "@example.org";
        // Small storage: the refusal test's 2000-byte file does not fit.
        linkApp(new JSONObject().put("email", email).put("limitBytes", 1000));
        boris = new Peer("boris-" + self.substring(0, 8) + "@example.org");
        OnlineChat.start(app);
        // boris only writes once the app's chat client reports connected, so his first message
        // meets a live session.
        await(() -> OnlineChat.current().connected());
        // The server answers boris's send with ok; setup fails here if it refuses the message.
        assertTrue(boris.emit("send", message("Hi Anna")).getBoolean("ok"));
    }

    @After public void stop() {
        // The app's client is stopped before boris closes, so nothing stays connected into the
        // next test.
        OnlineChat.stop();
        boris.close();
    }

    private JSONObject message(String text) throws Exception {
        // Each message gets a random id, which boris's message map and the receipts use to refer
        // to it; peer is the app's installation, the recipient.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("peer", self).put("text", text);
    }

    /** The chat screen as the map's chats tool opens it (the list), then Boris's chat once he is online. */
    private ChatActivity chat(Intent intent) throws Exception {
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // One-element array so the polling lambda can hand the row label out to the click that
        // follows.
        String[] label = new String[1];
        await(() -> {
            try (TrackerDatabase db = new TrackerDatabase(app)) {
                // boris is only offered as a choice once the database sees him as online for the
                // current user. The wait therefore polls onlineAvailable first, then takes the
                // label ChatDestinations gives the key "app:" + id, and waits until a view shows
                // it.
                if (!db.onlineAvailable(new CloudAccount(app).user(), boris.id, System.currentTimeMillis())) return false;
                label[0] = new ChatDestinations(app, db).choices(new CloudAccount(app).user()).get("app:" + boris.id).toString();
            }
            return find(screen, label[0]) != null;
        });
        click(find(screen, label[0]));
        return screen;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the click's queued work, such as opening a dialog, before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status line under the bubble of that text. */
    private static String status(ChatActivity screen, String text) {
        View found = find(screen, text);
        // Returns an empty string rather than null, so await conditions can compare with equals
        // while the bubble has not appeared yet.
        if (found == null) return "";
        ViewGroup bubble = (ViewGroup) found.getParent();
        // Relies on the status line being the last child of the text's parent bubble; its text is
        // compared with the translated Sent, Delivered, Read and similar strings.
        return String.valueOf(((TextView) bubble.getChildAt(bubble.getChildCount() - 1)).getText());
    }

    private static void send(ChatActivity screen, String text) throws Exception {
        ((EditText) find(screen, "", EditText.class)).setText(text);
        // Waits for the send button to become enabled once the text is set, since tapping a
        // disabled button would not send.
        await(() -> find(screen, tr(R.string.ui_send)).isEnabled());
        tap(screen, tr(R.string.ui_send));
    }

    @Test public void textWithReceiptsAndARetryAfterALostReply() throws Exception {
        // got finds a message boris holds by its text; hi supplies the id that boris's copy is
        // tracked under for the receipt checks.
        JSONObject hi = boris.got("Hi Anna");
        // The app confirms delivery as the message arrives, and reading once its chat is open.
        await(() -> !boris.messages.get(hi.getString("id")).isNull("deliveredAt"));
        ChatActivity screen = chat(new Intent(app, ChatActivity.class));
        assertNotNull(find(screen, "Hi Anna"));
        await(() -> !boris.messages.get(hi.getString("id")).isNull("readAt"));

        send(screen, "Hi Boris");
        await(() -> boris.got("Hi Boris") != null && status(screen, "Hi Boris").equals(tr(R.string.ui_sent)));
        // One receipt body, naming the app's installation as peer and the message id, serves for
        // both the delivered and the read event.
        JSONObject receipt = new JSONObject().put("peer", self).put("ids", new JSONArray().put(boris.got("Hi Boris").getString("id")));
        boris.emit("delivered", receipt);
        await(() -> status(screen, "Hi Boris").equals(tr(R.string.ui_delivered)));
        boris.emit("read", receipt);
        await(() -> status(screen, "Hi Boris").equals(tr(R.string.ui_read)));

        // The connection drops with the next send and no reply: it stays unconfirmed until retried.
        call("/test/drop-next-send", new JSONObject().put("installation", self), null);
        send(screen, "Are you there?");
        await(() -> status(screen, "Are you there?").equals(tr(R.string.ui_unconfirmed)));
        click(find(screen, "Are you there?"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu row is picked by its text rather than its position, so reordering the bubble
        // menu does not break this step.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(tr(R.string.ui_retry_sending)));
        // The retry must both reach boris and turn the bubble's status back to Sent.
        await(() -> boris.got("Are you there?") != null && status(screen, "Are you there?").equals(tr(R.string.ui_sent)));
    }

    /** A raw file upload (body) or download, as another installation's app makes it. */
    private static byte[] file(String path, String token, byte[] body) throws Exception {
        // Goes straight to the server's HTTP API with boris's bearer token, acting as another
        // installation's app without going through this app.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api" + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // With a body, setDoOutput turns the request into a POST upload that carries size and name
        // in headers; without one it stays a GET download of the attachment.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("X-File-Size", String.valueOf(body.length));
            connection.setRequestProperty("X-File-Name", "route.txt");
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        return connection.getInputStream().readAllBytes();
    }

    @Test public void filesBothWaysAndGeodataFromTheGeodataScreen() throws Exception {
        // Boris sends a file; the app saves it where the person picks.
        String upload = new JSONObject(new String(file("/attachments?self=" + boris.id + "&peer=" + self, boris.token,
                "Boris's route".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).getString("id");
        // A message with empty text and one attachment, which the app offers as a download button
        // named after the file.
        boris.emit("send", message("").put("attachments", new JSONArray().put(upload)));
        ChatActivity screen = chat(new Intent(app, ChatActivity.class));
        await(() -> find(screen, tr(R.string.ui_download) + " route.txt") != null);
        tap(screen, tr(R.string.ui_download) + " route.txt");
        File saved = new File(app.getCacheDir(), "saved.txt");
        // The download opens a picker for a save location; answering it with a file URI in the
        // cache takes the place of the person's choice.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // The saved contents are awaited because the copy completes after the picker result is
        // delivered.
        await(() -> saved.exists() && "Boris's route".equals(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)));

        // The app attaches a file from the picker; Boris downloads it.
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Anna's notes".getBytes(StandardCharsets.UTF_8));
        tap(screen, tr(R.string.ui_attach));
        picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // boris's copy is found by the file name, since the app's message carries only the
        // attachment.
        await(() -> boris.got("notes.txt") != null);
        JSONObject attached = boris.got("notes.txt").getJSONArray("attachments").getJSONObject(0);
        assertEquals("Anna's notes", new String(file("/attachments/" + attached.getString("id"), boris.token, null), StandardCharsets.UTF_8));

        // A point from the geodata screen goes to the chat picked from the list.
        CloudActivity geodata = Robolectric.buildActivity(CloudActivity.class, new Intent(app, CloudActivity.class)
                .putExtra("create_point", true).putExtra("lat", 52.7).putExtra("lon", 23.8)).setup().get();
        tap(ShadowAlertDialog.getLatestAlertDialog(), tr(R.string.geo_send_to_a_participant_or_everyone));
        chat(shadowOf(geodata).getNextStartedActivity());
        // Confirms sending the point in the dialog the chat screen shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> boris.messages.values().stream().anyMatch(message -> "geo".equals(message.optString("kind"))));
        JSONObject geo = boris.messages.values().stream().filter(message -> "geo".equals(message.optString("kind"))).findFirst().get();
        // In GeoJSON order coordinate 0 is the longitude, so 23.8 shows the point kept lon, lat
        // order.
        assertEquals(23.8, geo.getJSONObject("geo").getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-6);
    }

    @Test public void liveLocationsBothWaysStoppedFromTheNotification() throws Exception {
        // Boris shares his location; it shows on the map (SharedLocationLayer) as live.
        String live = UUID.randomUUID().toString();
        // A live share is a start event carrying a duration, followed by numbered points under the
        // same id.
        boris.emit("location.start", new JSONObject().put("id", live).put("peer", self).put("minutes", 15).put("text", "Live"));
        boris.emit("location.point", new JSONObject().put("id", live).put("peer", self).put("sequence", 0).put("lon", 37.6).put("lat", 55.7));
        ChatActivity screen = chat(new Intent(app, ChatActivity.class));
        MapView map = new MapView(screen);
        SharedLocationLayer layer = new SharedLocationLayer(screen, map);
        await(() -> {
            // The layer is refreshed on every poll, so the check sees points that arrived after it
            // was built; a marker at 55.7 shows boris's point reached the map.
            layer.refresh();
            return map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Marker
                    && ((Marker) overlay).getPosition().getLatitude() == 55.7);
        });

        // The app shares for 15 minutes; Boris gets its position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.7);
        fix.setLongitude(23.8);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are set to now, so the fix is
        // current by either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        tap(screen, tr(R.string.ui_send_my_location));
        // Item 1 of the dialog picks the sharing period, which the test expects to be 15 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> boris.messages.values().stream().anyMatch(message -> "live".equals(message.optString("kind"))
                && message.optBoolean("active") && !message.isNull("geo")));

        // Stop in the notification ends it for Boris too.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("location-share", 402);
        // The action's PendingIntent is unwrapped to its saved intent, which is delivered straight
        // to a new MonitoringService as a tap would deliver it.
        Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(MonitoringService.class, stop).create().startCommand(0, 1);
        // from equal to self marks the app's own share, and active false shows boris was told it
        // ended.
        await(() -> boris.messages.values().stream().anyMatch(message -> "live".equals(message.optString("kind"))
                && self.equals(message.optString("from")) && !message.optBoolean("active")));
    }

    @Test public void refusalsShowTheirOwnText() throws Exception {
        // A file over the account's storage is refused by the server: not sent, for the server's reason.
        ChatActivity screen = chat(new Intent(app, ChatActivity.class));
        File big = new File(app.getCacheDir(), "big.bin");
        // 2000 bytes exceeds the 1000-byte limit set when the account was linked, so the server
        // refuses the upload.
        Files.write(big.toPath(), new byte[2000]);
        tap(screen, tr(R.string.ui_attach));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        await(() -> status(screen, "big.bin").equals(tr(R.string.ui_not_sent)));
        // The server's own refusal text is shown in the chat.
        await(() -> find(screen, "Storage limit reached") != null);

        // A chat with another installation of the app's own account says so and does not send.
        Peer phone = new Peer(email);
        String own = phone.id;
        // The app has to learn that this installation belongs to its account before the chat
        // opens, or the screen could not tell it is an own-account chat.
        await(() -> AccountIdentities.current(app).owns(own));
        // The chat is opened directly through its kind and id extras instead of from the list.
        ChatActivity mine = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("open_chat_kind", "app").putExtra("open_chat_id", own)).setup().get();
        ((EditText) find(mine, "", EditText.class)).setText("To myself");
        assertNotNull(find(mine, ChatAvailability.explanation("own_account")));
        // Even with text entered, the send button stays disabled for an own-account chat.
        assertFalse(find(mine, tr(R.string.ui_send)).isEnabled());
        phone.close();
    }
}
