/*
 * Shows either a list of chats, split into active and archived tabs, or one open conversation with
 * an editor and action buttons. Every route into a screen (the launch intent, saved state, the
 * back key, a list row, an account change) passes through open(), which sets the chat field, loads
 * that chat's stored draft and calls render() to rebuild the header and body from the
 * chat_messages table. update() then recomputes the notice line and the send button from the
 * editor text and the current route. A send either goes into the online outbox through
 * routes.enqueue or goes to MonitoringService as a SEND_MESSAGE intent with a request id, which
 * the CHAT_SEND_RESULT receiver matches to clear the editor or show a refusal. onResume and
 * onPause bracket the time a chat counts as visible: show() registers it and starts a one-second
 * refresh, and leave() undoes both.
 */
package dev.tracker.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** The chat screen: the list of chats, and one conversation with its composer. */
public final class ChatActivity extends LocalizedActivity {
    /**
     * Request codes that let onActivityResult tell a picked attachment apart from a chosen
     * download destination.
     */
    private static final int ATTACH = 7401;
    private static final int DOWNLOAD = 7402;
    /**
     * Main-thread handler that runs the tick loop; onDestroy clears every callback on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Availability follows the receiver's heartbeats, so an open chat rechecks it every second
     * while it is on screen.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            // Reposting from inside run() keeps the loop going until leave() or onDestroy removes
            // it; show() removes any pending copy before posting, so two loops never run at once.
            main.postDelayed(this, 1000);
        }
    };
    /**
     * Any data change redraws the whole screen, whether the list or the open conversation is
     * shown.
     */
    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };
    private final BroadcastReceiver results = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The composer is told of every send result before the check below, which handles only
            // the one send this screen is waiting for.
            composer.result(intent);
            // An empty request means nothing is pending, and a result carrying a different id is
            // ignored here.
            if (request.isEmpty() || !request.equals(intent.getStringExtra("chat_request_id"))) return;
            // Clearing the id first means a repeated broadcast for the same request does nothing.
            request = "";
            if (intent.getBooleanExtra("accepted", false)) {
                // Text typed after sending stays in the editor.
                ChatSendAttempt sent = ChatSendAttempt.read(attempt);
                attempt = "";
                // The comparison uses the trimmed editor text, the same form send() reads. So the
                // editor is cleared only if it still holds exactly the text that was accepted.
                if (sent != null && sent.text.equals(editor.getText().toString().trim())) editor.setText("");
            } else {
                String reason = intent.getStringExtra("reason");
                // A refusal without a reason falls back to the send_failed explanation. It stays
                // in the notice until the text changes or another chat is opened.
                refusal = ChatAvailability.explanation(reason == null ? "send_failed" : reason);
                update();
            }
        }
    };
    /**
     * Owned by this activity and closed in onDestroy.
     */
    private TrackerDatabase db;
    private ChatDestinations routes;
    /**
     * Draft text per chat, stored under the key kind:id, for example "device:" followed by the id.
     */
    private SharedPreferences drafts;
    private FieldChatComposer composer;
    private FieldHoldToSpeak speech;
    private LinearLayout header;
    private LinearLayout body;
    private LinearLayout composerRow;
    private ScrollView scroll;
    private TextView notice;
    private EditText editor;
    private ImageButton send;
    private ImageButton attach;
    private ImageButton location;
    private ImageButton cancelDictation;
    /**
     * The account captured by open(); render() compares it with routes.owner() to detect an
     * account change.
     */
    private String owner = "";
    /** The open conversation, or null while the chat list is shown. */
    private ChatDestinations.Destination chat;
    /**
     * Which tab the list shows: true for archived, false for active.
     */
    private boolean archived;
    /**
     * True between onResume and onPause. Messages are marked read and the chat is shown as visible
     * only while this is true.
     */
    private boolean resumed;
    /** Geodata handed over by share_geo_draft, sent to the next chat that is picked. */
    private JSONObject share;
    /**
     * The attachment entry waiting for a destination from the ACTION_CREATE_DOCUMENT result.
     */
    private JSONObject downloading;
    /** The encoded ChatSendAttempt of the open chat; "" when there is none. */
    private String attempt = "";
    /**
     * Id of the radio send awaiting a CHAT_SEND_RESULT; "" when none is pending.
     */
    private String request = "";
    /**
     * Explanation of the last refused send, shown in the notice ahead of route reasons.
     */
    private String refusal = "";
    /**
     * Status text from dictation. While it is non-empty it takes priority over everything else in
     * the notice.
     */
    private String dictation = "";

    /**
     * Builds the layout in code as one column: header, scrolling body, notice, composer row.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiKit.configureSystemBars(this);
        db = new TrackerDatabase(this);
        routes = new ChatDestinations(this, db);
        drafts = getSharedPreferences("chat_drafts", MODE_PRIVATE);
        composer = new FieldChatComposer(this, db, FieldMapChat.settings(this));
        LinearLayout root = column();
        root.setBackgroundColor(Color.WHITE);
        header = column();
        root.addView(header);
        scroll = new ScrollView(this);
        body = column();
        body.setPadding(dp(12), dp(4), dp(12), dp(8));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll view take all the height the other rows leave
        // free.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        notice = UiKit.text(this, "", 13, UiKit.MUTED, false);
        notice.setPadding(dp(16), dp(4), dp(16), 0);
        // A polite live region makes screen readers announce changes to the notice text.
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // A device that runs the app is reached through its app chat.
        notice.setOnClickListener(v -> {
            if (chat != null && "device".equals(chat.kind) && !db.deviceApp(chat.id).isEmpty())
                open("app", db.deviceApp(chat.id));
        });
        root.addView(notice);
        composerRow = new LinearLayout(this);
        composerRow.setGravity(Gravity.CENTER_VERTICAL);
        composerRow.setPadding(dp(12), 0, dp(4), dp(4));
        editor = new EditText(this);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMaxLines(5);
        // Zero width with weight 1 gives the editor all the width the 48dp buttons leave.
        composerRow.addView(editor, new LinearLayout.LayoutParams(0, -2, 1));
        cancelDictation = icon(R.drawable.ic_field_close_24, R.string.ui_cancel_dictation, v -> speech.cancel());
        // The mic has no click action of its own; speech.bind below attaches the hold gesture to
        // it.
        ImageButton mic = icon(R.drawable.ic_field_mic_24, R.string.ui_hold_to_dictate_a_chat_message, null);
        if (Build.VERSION.SDK_INT >= 26) mic.setTooltipText(AppLanguage.tr(R.string.ui_hold_to_dictate_a_chat_message));
        attach = icon(R.drawable.ic_folder_24, R.string.ui_attach, v -> pickAttachment());
        location = icon(R.drawable.ic_my_location_24, R.string.ui_send_my_location, v -> shareLocation());
        send = icon(R.drawable.ic_send_24, R.string.ui_send, v -> send());
        for (View button : new View[]{cancelDictation, mic, attach, location, send})
            composerRow.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(composerRow);
        setContentView(root);
        // Created after setContentView because status() calls update(), which reads the views.
        speech = new FieldHoldToSpeak(this, new FieldHoldToSpeak.Host() {
            @Override public void status(String text) {
                dictation = text;
                update();
            }

            // Dictated text is reviewed in the composer before it is sent.
            @Override public void review(String text) { composer.open(text); }
        });
        speech.bind(mic);
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable text) {
                if (chat == null) return;
                // MonitoringService removes this draft once the receiver accepts the same text.
                String key = chat.kind + ":" + chat.id;
                // An emptied editor removes the key, so no empty drafts are stored.
                if (text.length() == 0) drafts.edit().remove(key).apply();
                else drafts.edit().putString(key, text.toString()).apply();
                // Any edit clears an earlier refusal, since it may not apply to the new text.
                refusal = "";
                update();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
        });
        // Both receivers are not exported, so only broadcasts from inside the app reach them; they
        // stay registered until onDestroy.
        ContextCompat.registerReceiver(this, changed, new IntentFilter("dev.tracker.app.DATA_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, results, new IntentFilter("dev.tracker.app.CHAT_SEND_RESULT"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // A fresh start reads the launch intent. A restore skips it, so a share_geo_draft that was
        // already consumed is not read again.
        if (saved == null) {
            handle(getIntent());
            return;
        }
        // The draft file was deleted when it was first read, so the geodata comes back from the
        // saved state instead of the intent.
        archived = saved.getBoolean("archived");
        try {
            // A saved share that no longer parses is dropped and the restore continues without it.
            if (saved.getString("share") != null) share = new JSONObject(saved.getString("share"));
        } catch (Exception ignored) { }
        // Missing keys give null, and open(null, null) shows the chat list.
        open(saved.getString("chat_kind"), saved.getString("chat_id"));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the newest launch.
        setIntent(intent);
        handle(intent);
    }

    /**
     * share is set before open() runs, so opening the requested chat immediately offers the
     * geodata for sending.
     */
    private void handle(Intent intent) {
        String draft = intent.getStringExtra("share_geo_draft");
        if (draft != null) try {
            JSONObject geo = GeoEditorActivity.read(this, draft);
            // The draft file is removed right after reading, so each handed-over draft is used
            // once.
            GeoEditorActivity.draftFile(this, draft).delete();
            // Geodata picked under another account is not sent under this one.
            if (routes.owner().equals(intent.getStringExtra("share_geo_owner"))) share = geo;
            else toast(AppLanguage.tr(R.string.ui_account_changed_select_the_geodata_again));
        } catch (Exception exception) {
            // A read failure is shown as a toast, but the requested chat still opens.
            toast(exception.getMessage());
        }
        // Missing extras give null kind and id, which shows the chat list.
        open(intent.getStringExtra("open_chat_kind"), intent.getStringExtra("open_chat_id"));
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Recovery, render and show() run on every return, so changes made while paused appear and
        // the visible chat is registered again.
        composer.recover();
        speech.setActive(true);
        render();
        show();
    }

    @Override protected void onPause() {
        resumed = false;
        // Unregisters the visible chat and stops the tick before dictation and the composer are
        // stopped.
        leave();
        speech.cancel();
        composer.pause();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("archived", archived);
        // Only kind and id are saved; onCreate rebuilds the destination through open().
        if (chat != null) out.putString("chat_kind", chat.kind);
        if (chat != null) out.putString("chat_id", chat.id);
        if (share != null) out.putString("share", share.toString());
    }

    @Override protected void onDestroy() {
        unregisterReceiver(changed);
        unregisterReceiver(results);
        // Removes the pending tick so it cannot run against the database after it is closed.
        main.removeCallbacksAndMessages(null);
        db.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // In a conversation, back returns to the list instead of finishing the activity.
        if (chat != null) open(null, null);
        else super.onBackPressed();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        speech.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /** Opens the chat of that kind and id; anything else shows the chat list. */
    private void open(String kind, String id) {
        // The previous chat's visibility and tick are dropped before the chat field is replaced.
        leave();
        owner = routes.owner();
        chat = null;
        // A broadcast chat ignores the id and always uses the shared PUBLIC destination.
        if ("broadcast".equals(kind)) chat = ChatDestinations.PUBLIC;
        else if (("device".equals(kind) || "app".equals(kind)) && id != null && !id.isEmpty()) {
            // App chats are stored under the canonical peer, which path() also expects.
            String target = "app".equals(kind) ? db.canonicalPeer(owner, id) : id;
            try {
                // Destinations are keyed kind:target. A lookup failure is logged and the fallback
                // below is used.
                chat = routes.choices(owner).get(kind + ":" + target);
            } catch (Exception exception) {
                Log.w("Tracker", "Cannot load chat destinations", exception);
            }
            // A peer missing from the choices still opens, with a destination named after how its
            // sender resolves.
            if (chat == null) chat = new ChatDestinations.Destination(kind, target,
                    SenderPresentation.resolve(this, db, target, "", "").name);
        }
        // Pending state belongs to the previous chat. With request cleared, a late result for the
        // old send is ignored here.
        attempt = "";
        request = "";
        refusal = "";
        if (chat != null) {
            // setText fires the text watcher, which rewrites the same draft under the new chat's
            // key and clears refusal.
            editor.setText(drafts.getString(chat.kind + ":" + chat.id, ""));
            editor.setSelection(editor.length());
            // The geodata offer appears each time a chat opens while share is set; cancelling the
            // dialog keeps share.
            if (share != null) offerShare();
        }
        render();
        // While paused, show() is left to onResume.
        if (resumed) show();
    }

    /**
     * App chats register through OnlineChat and mark the chat read, but only when the online
     * session belongs to this owner; other kinds go through VisibleChat.
     */
    private void show() {
        if (chat == null) return;
        if ("app".equals(chat.kind)) {
            OnlineChat.visible(this, chat.id);
            OnlineChat online = OnlineChat.current();
            if (online != null && owner.equals(online.owner())) online.markRead(chat.id);
        } else {
            // An open broadcast or device chat silences its notifications.
            VisibleChat.current.show(this, chat.kind, chat.id);
        }
        // Remove then post, so reopening or resuming never starts a second tick loop.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    private void leave() {
        // Both registries are cleared whatever kind of chat was open.
        VisibleChat.current.hide(this);
        OnlineChat.hide(this);
        main.removeCallbacks(tick);
    }

    private void render() {
        // An open chat whose captured owner differs from the current account is closed back to the
        // list.
        if (chat != null && !owner.equals(routes.owner())) {
            toast(AppLanguage.tr(R.string.ui_account_changed_reopen_the_chat));
            open(null, null);
            return;
        }
        header.removeAllViews();
        body.removeAllViews();
        LinearLayout bar = UiKit.topBar(this, chat == null ? AppLanguage.tr(R.string.ui_chats) : chat.toString(),
                v -> onBackPressed());
        // In a conversation, the first child of the top bar is announced as going back to the
        // chats.
        if (chat != null) bar.getChildAt(0).setContentDescription(AppLanguage.tr(R.string.ui_back_to_chats));
        header.addView(bar);
        // Hidden on every redraw; update() in renderConversation shows it again when there is a
        // message.
        notice.setVisibility(View.GONE);
        composerRow.setVisibility(chat == null ? View.GONE : View.VISIBLE);
        if (chat == null) renderList();
        else renderConversation();
    }

    private void renderList() {
        LinearLayout tabs = new LinearLayout(this);
        // Builds the Active tab first, then Archived; the tab whose value matches archived is
        // drawn bold in the accent colour.
        for (boolean value : new boolean[]{false, true}) {
            TextView tab = UiKit.text(this, AppLanguage.tr(value ? R.string.ui_archived : R.string.ui_active), 15,
                    value == archived ? UiKit.ACCENT_DEEP : UiKit.MUTED, value == archived);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(48));
            tab.setOnClickListener(v -> {
                archived = value;
                render();
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        body.addView(tabs);
        if (share != null) body.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_send_geodata) + ": "
                + share.optString("name", AppLanguage.tr(R.string.ui_geodata)), 14, UiKit.INK, false));
        int shown = 0;
        try {
            // Device chats of earlier sessions are the archive; everything else is active.
            Set<String> archive = new HashSet<>();
            // try-with-resources closes the cursor even if reading a row throws.
            try (Cursor devices = db.queryChatDevices(true, UiKit.ACCENT)) {
                while (devices.moveToNext()) archive.add("device:" + devices.getString(0));
            }
            for (ChatDestinations.Destination option : routes.choices(owner).values()) {
                // Keeps an option only when its archive membership matches the selected tab. On
                // the Active tab, for example, a device whose key is in archive is skipped.
                if (archive.contains(option.key()) != archived) continue;
                body.addView(row(option));
                shown++;
            }
        } catch (Exception exception) {
            Log.w("Tracker", "Cannot load chats", exception);
            body.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_couldnt_load_chats), 15, UiKit.ERROR, false));
            // Returning here skips the empty-list message after an error was shown.
            return;
        }
        if (shown == 0) body.addView(UiKit.text(this, AppLanguage.tr(archived
                ? R.string.ui_no_archived_chats_yet : R.string.ui_no_active_chats), 15, UiKit.MUTED, false));
    }

    private View row(ChatDestinations.Destination option) {
        LinearLayout row = column();
        row.setPadding(dp(8), dp(10), dp(8), dp(10));
        row.addView(UiKit.text(this, option.toString(), 16, UiKit.INK, true));
        // A limit of 1 fetches only the newest message; column 4 holds its text for the preview.
        try (Cursor last = messages(option.kind, option.id, 1)) {
            if (last.moveToFirst()) {
                TextView preview = UiKit.text(this, last.getString(4), 14, UiKit.MUTED, false);
                preview.setSingleLine(true);
                row.addView(preview);
            }
        }
        row.setBackground(UiKit.rippleBackground(Color.TRANSPARENT, UiKit.RIPPLE, GradientDrawable.RECTANGLE, dp(8)));
        row.setOnClickListener(v -> open(option.kind, option.id));
        return row;
    }

    /** Newest first: the radio rows, which every account shares, and this owner's rows. */
    private Cursor messages(String kind, String id, int limit) {
        return db.getReadableDatabase().rawQuery("select id,outgoing,source_id,logical_source,text,status,"
                        + "created_at_ms,message_type,payload_json,transport,read,logical_id,client_message_id "
                        + "from chat_messages where conversation_kind=? and conversation_id=? "
                        + "and (owner='' or owner=?) order by created_at_ms desc,id desc limit ?",
                new String[]{kind, id, owner, Integer.toString(limit)});
    }

    private void renderConversation() {
        // Attachment and location buttons appear only in app chats while an online session exists.
        boolean internet = "app".equals(chat.kind) && OnlineChat.current() != null;
        attach.setVisibility(internet ? View.VISIBLE : View.GONE);
        location.setVisibility(internet ? View.VISIBLE : View.GONE);
        // The identity comparison with PUBLIC picks the hint for the all-devices chat.
        editor.setHint(AppLanguage.tr(chat == ChatDestinations.PUBLIC
                ? R.string.ui_message_all_devices : R.string.ui_private_message));
        String day = "";
        boolean marked = false;
        // The query returns up to 200 rows newest first. Walking from the last row back to the
        // first draws the oldest at the top, so the newest ends up at the bottom.
        try (Cursor c = messages(chat.kind, chat.id, 200)) {
            for (boolean more = c.moveToLast(); more; more = c.moveToPrevious()) {
                // day starts empty, so the first message always gets a heading; later messages add
                // one only when their date label changes.
                String date = day(c.getLong(6));
                if (!date.equals(day)) {
                    TextView heading = UiKit.text(this, day = date, 12, UiKit.MUTED, false);
                    heading.setGravity(Gravity.CENTER);
                    body.addView(heading, new LinearLayout.LayoutParams(-1, dp(32)));
                }
                body.addView(bubble(c));
                // Only messages that were on screen count as read.
                if (resumed && c.getInt(1) == 0 && c.getInt(10) == 0)
                    marked |= ChatMessageReads.markRead(db, c.getLong(0), owner);
            }
            // The count covers all rows returned, so this appears only for a chat with no stored
            // messages.
            if (c.getCount() == 0) body.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_no_messages_yet),
                    15, UiKit.MUTED, false));
        }
        // Read receipts of internet messages wait in the outbox until the chat drains it.
        OnlineChat online = OnlineChat.current();
        if (marked && online != null) online.wake();
        // Posting waits for layout, so the scroll reaches the real bottom of the new rows.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        update();
    }

    private View bubble(Cursor c) {
        long row = c.getLong(0);
        boolean outgoing = c.getInt(1) == 1;
        String status = c.getString(5);
        String transport = c.getString(9);
        String logicalId = c.getString(11);
        String clientId = c.getString(12);
        JSONObject payload;
        try {
            // A null or malformed payload becomes an empty object, so the geo and attachment
            // lookups below find nothing.
            payload = new JSONObject(c.getString(8));
        } catch (Exception invalid) {
            payload = new JSONObject();
        }
        // payload is reassigned in the catch, so it is not effectively final; the click lambdas
        // capture this final copy instead.
        JSONObject stored = payload;
        // The sender is resolved only for incoming rows; outgoing rows are labelled with the local
        // "you" string.
        SenderPresentation sender = outgoing ? null
                : SenderPresentation.resolve(this, db, c.getString(2), c.getString(3), "");
        String name = outgoing ? AppLanguage.tr(R.string.ui_you) : sender.name;
        boolean statusLine = "participant_status".equals(c.getString(7));
        // A participant_status row turns its stored text into an announcement that includes the
        // sender name.
        String text = statusLine ? ParticipantStatus.announcement(name, c.getString(4)) : c.getString(4);
        LinearLayout bubble = column();
        bubble.setPadding(dp(12), dp(6), dp(12), dp(8));
        bubble.setBackground(UiKit.background(outgoing ? UiKit.OUTGOING : UiKit.PAPER_DEEP, 12, this));
        bubble.addView(UiKit.text(this, name + " · " + DateFormat.getTimeInstance(DateFormat.SHORT,
                AppLanguage.locale()).format(new Date(c.getLong(6))), 12, outgoing ? UiKit.MUTED : sender.color, true));
        bubble.addView(UiKit.text(this, text, 16, UiKit.INK, false));
        JSONObject geo = payload.optJSONObject("geo");
        // The view draws nothing without a size of its own.
        if (geo != null) bubble.addView(new OnlineChatGeometryView(this, geo.optJSONObject("geometry")),
                new LinearLayout.LayoutParams(dp(220), dp(140)));
        JSONArray files = payload.optJSONArray("attachments");
        // Entries that are not JSON objects are skipped; each remaining file gets its own download
        // button.
        for (int index = 0; files != null && index < files.length(); index++) {
            JSONObject file = files.optJSONObject(index);
            if (file == null) continue;
            Button download = new Button(this);
            download.setAllCaps(false);
            download.setText(AppLanguage.tr(R.string.ui_download) + " " + file.optString("name", AppLanguage.tr(R.string.ui_file)));
            download.setOnClickListener(v -> download(file));
            bubble.addView(download);
        }
        // Status lines are sent by the receiver profile, not by SEND_MESSAGE, so they are not retried.
        boolean failed = outgoing && !statusLine && ("error".equals(status) || "unknown".equals(status));
        // Maps the status to a label, for example "delivered" to ui_delivered. Incoming rows and
        // unknown status strings give 0, so no label is added.
        int label = !outgoing ? 0 : "submitting".equals(status) || "queued".equals(status) ? R.string.ui_queued
                : "sent".equals(status) ? R.string.ui_sent : "delivered".equals(status) ? R.string.ui_delivered
                : "read".equals(status) ? R.string.ui_read : "error".equals(status) ? R.string.ui_not_sent
                : "unknown".equals(status) ? R.string.ui_unconfirmed : 0;
        if (label != 0) bubble.addView(UiKit.text(this, AppLanguage.tr(label), 12,
                failed ? UiKit.ERROR : UiKit.MUTED, false));
        // The menu is built at click time from two parallel lists, so the index the dialog reports
        // selects the matching action.
        bubble.setOnClickListener(v -> {
            List<String> items = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            items.add(AppLanguage.tr(R.string.ui_copy_text));
            actions.add(() -> getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText(AppLanguage.tr(R.string.ui_message), text)));
            // The map item appears only when MessageMapData finds map data for this row under the
            // current owner.
            if (MessageMapData.find(this, db, row, owner) != null) {
                items.add(AppLanguage.tr(R.string.ui_show_on_map));
                actions.add(() -> startActivity(MessageMapActivity.intent(this, row, owner, chat.kind, chat.id)));
            }
            // A shared walking route can replace the map's route after review.
            if (geo != null && RouteChatShare.isRoute(stored)) {
                items.add(AppLanguage.tr(R.string.ui_view_route));
                actions.add(() -> FieldRouteUi.reviewImport(this, geo.optJSONObject("geometry"), geo.optString("name"),
                        () -> startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP))));
            }
            if (failed) {
                items.add(AppLanguage.tr(R.string.ui_retry_sending));
                actions.add(() -> retry(transport, clientId, logicalId, stored, text));
            }
            new AlertDialog.Builder(this).setItems(items.toArray(new String[0]),
                    (dialog, which) -> actions.get(which).run()).show();
        });
        LinearLayout line = new LinearLayout(this);
        line.setGravity(outgoing ? Gravity.END : Gravity.START);
        // The 48dp inset on the side opposite the bubble pushes outgoing bubbles right and
        // incoming ones left.
        line.setPadding(outgoing ? dp(48) : 0, dp(3), outgoing ? 0 : dp(48), dp(3));
        line.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        return line;
    }

    private String day(long at) {
        if (DateUtils.isToday(at)) return AppLanguage.tr(R.string.ui_today);
        // A time is yesterday when adding one day lands it on today; for example, yesterday at
        // 23:00 plus one day is today at 23:00. Older times get a medium date.
        if (DateUtils.isToday(at + DateUtils.DAY_IN_MILLIS)) return AppLanguage.tr(R.string.ui_yesterday);
        return DateFormat.getDateInstance(DateFormat.MEDIUM, AppLanguage.locale()).format(new Date(at));
    }

    /** The route that the editor's text would take, keeping the attempt that sent the same text. */
    private ChatDestinations.Path path(String text) {
        ChatSendAttempt value = ChatSendAttempt.read(attempt);
        // The saved attempt is reused only when its text equals the trimmed editor text; otherwise
        // null asks routes for a fresh route.
        return routes.path(owner, chat, value == null || !value.text.equals(text) ? null : value);
    }

    private static boolean valid(ChatDestinations.Path path, String text) {
        // Online routes accept 1 to 4000 characters, so 4001 characters disable send; other routes
        // use the composer's own rule.
        return path.online() ? !text.isEmpty() && text.length() <= 4000 : FieldChatComposer.valid(text);
    }

    private void update() {
        if (chat == null) return;
        String text = editor.getText().toString().trim();
        ChatDestinations.Path path = path(text);
        OnlineChat online = OnlineChat.current();
        // Priority runs: dictation status, then refusal, then the use_app_chat hint, then any
        // other route reason, then the online error, then the location-sharing label, else
        // nothing.
        String message = !dictation.isEmpty() ? dictation : !refusal.isEmpty() ? refusal
                : "use_app_chat".equals(path.reason) ? AppLanguage.tr(R.string.ui_choose_the_recipients_private_app_chat)
                : !path.reason.isEmpty() ? ChatAvailability.explanation(path.reason)
                : online != null && "app".equals(chat.kind) && !online.error().isEmpty() ? online.error()
                : online != null && "app".equals(chat.kind) ? online.location.label(chat.id) : "";
        // The text is set only when it changed, so the one-second tick does not rewrite an
        // unchanged notice.
        if (!message.contentEquals(notice.getText())) notice.setText(message);
        notice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        cancelDictation.setVisibility(dictation.isEmpty() ? View.GONE : View.VISIBLE);
        // Send is enabled only when the route gives no reason and the text passes valid(); a
        // disabled button is dimmed to 40% opacity.
        send.setEnabled(path.reason.isEmpty() && valid(path, text));
        send.setAlpha(send.isEnabled() ? 1f : 0.4f);
    }

    private void send() {
        String text = editor.getText().toString().trim();
        ChatDestinations.Path path = path(text);
        // Rechecks at press time because the route can change between ticks; update() then shows
        // why nothing was sent.
        if (!path.reason.isEmpty() || !valid(path, text)) {
            update();
            return;
        }
        // An unchanged text keeps its id, route and target, so sending it again cannot duplicate it.
        ChatSendAttempt value = ChatSendAttempt.prepare(attempt, text, path.target, path.route);
        // The attempt is stored before the hand-off, so if it throws, the next press with the same
        // text reuses it.
        attempt = value.encode(false);
        try {
            if (path.online()) {
                // An online send is finished once it is queued, so the attempt and the editor are
                // cleared at once.
                routes.enqueue(owner, value);
                attempt = "";
                editor.setText("");
            } else {
                // A radio send waits for a CHAT_SEND_RESULT with this id; the results receiver
                // then clears the editor or shows the refusal.
                request = value.id;
                start(new Intent(this, MonitoringService.class).setAction("dev.tracker.app.SEND_MESSAGE")
                        .putExtra("destination_kind", chat.kind)
                        .putExtra("destination_id", value.target)
                        .putExtra("message_text", value.text)
                        .putExtra("chat_request_id", value.id)
                        .putExtra("chat_request_owner", owner));
            }
        } catch (Exception exception) {
            toast(exception.getMessage());
        }
    }

    /** Sends a failed message again under its own id. */
    private void retry(String transport, String clientId, String logicalId, JSONObject payload, String text) {
        // Internet messages are retried in the database by logical id, and waking the online chat
        // drains the outbox.
        if ("internet".equals(transport)) {
            db.retryOnlineMessage(owner, logicalId);
            OnlineChat online = OnlineChat.current();
            if (online != null) online.wake();
            return;
        }
        JSONObject geodata = payload.optJSONObject("geodata");
        // The destination falls back to the open chat's id when the payload has no destination_id.
        Intent intent = new Intent(this, MonitoringService.class).setAction("dev.tracker.app.SEND_MESSAGE")
                .putExtra("destination_kind", chat.kind)
                .putExtra("destination_id", payload.optString("destination_id", chat.id))
                .putExtra("chat_request_id", clientId)
                .putExtra("chat_request_owner", owner);
        // A geodata message is resent as geodata, and otherwise as its text.
        if (geodata != null) intent.putExtra("chat_geodata", geodata.toString());
        else intent.putExtra("message_text", text);
        // The original client id is reused as the request id, so the result receiver matches this
        // retry.
        request = clientId;
        start(intent);
    }

    private void offerShare() {
        // Held in a local so the dialog's button sends the geodata as it was when the dialog
        // opened.
        JSONObject geo = share;
        // Only app installations read geodata; trackers do not.
        if ("device".equals(chat.kind)) {
            toast(AppLanguage.tr(R.string.ui_update_participant_apps_to_share_geodata));
            return;
        }
        // The photo warning appears only for the public chat when the geodata carries media.
        boolean photos = chat == ChatDestinations.PUBLIC && PrivateChatRoute.media(geo);
        new AlertDialog.Builder(this).setTitle(AppLanguage.tr(R.string.ui_send_geodata))
                .setMessage(geo.optString("name", AppLanguage.tr(R.string.ui_geodata)) + (photos ? "\n"
                        + AppLanguage.tr(R.string.ui_to_all_participants_by_radio_photos_wont_be_sent) : ""))
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                .setPositiveButton(AppLanguage.tr(R.string.ui_send), (dialog, which) -> sendGeo(geo))
                .show();
    }

    private void sendGeo(JSONObject geo) {
        if (chat == null) return;
        // Each share gets a new random id; sendGeo never reuses an attempt.
        String id = UUID.randomUUID().toString();
        try {
            ChatDestinations.Path path = routes.path(owner, chat, null);
            // A route reason becomes an exception, so its explanation reaches the toast in the
            // catch below.
            if (!path.reason.isEmpty()) throw new IllegalStateException(ChatAvailability.explanation(path.reason));
            if (path.online()) {
                OnlineChat.current().shareGeo(owner, path.target, id, geo, OnlineChatProtocol.internetGeo(geo),
                        done(""));
            } else {
                // Any exception from this check lands in the catch before a request is recorded,
                // and share is kept.
                RouteChatShare.checkRadio(geo, id, chat == ChatDestinations.PUBLIC);
                request = id;
                start(new Intent(this, MonitoringService.class).setAction("dev.tracker.app.SEND_MESSAGE")
                        .putExtra("destination_kind", chat.kind)
                        .putExtra("destination_id", path.target)
                        .putExtra("chat_request_id", id)
                        .putExtra("chat_request_owner", owner)
                        .putExtra("chat_geodata", OnlineChatProtocol.radioGeo(geo).toString()));
            }
            // share is cleared only after the hand-off returned without an exception.
            share = null;
        } catch (Exception exception) {
            toast(exception.getMessage());
        }
    }

    private void pickAttachment() {
        try {
            // Asks for any openable content type through a chooser; the result arrives in
            // onActivityResult under ATTACH.
            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                    AppLanguage.tr(R.string.ui_photo_video_audio_or_file)), ATTACH);
        } catch (ActivityNotFoundException missing) {
            toast(AppLanguage.tr(R.string.ui_couldnt_open_the_file_picker));
        }
    }

    private void download(JSONObject file) {
        // Remembered because the destination URI arrives later, in onActivityResult under
        // DOWNLOAD.
        downloading = file;
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(file.optString("mime", "application/octet-stream"))
                    .putExtra(Intent.EXTRA_TITLE, file.optString("name", AppLanguage.tr(R.string.ui_file))), DOWNLOAD);
        } catch (ActivityNotFoundException missing) {
            toast(AppLanguage.tr(R.string.ui_couldnt_open_the_file_picker));
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnlineChat online = OnlineChat.current();
        // A cancelled pick, a missing URI, no online session or no open chat drops the result with
        // no message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || online == null || chat == null) return;
        // The attachment goes to the online route for this chat, and a success toast confirms that
        // it was queued.
        if (requestCode == ATTACH) online.attach(owner, db.onlineRoute(owner, chat.id), data.getData(),
                done(AppLanguage.tr(R.string.ui_attachment_queued)));
        else if (requestCode == DOWNLOAD && downloading != null) online.download(downloading, data.getData(), done(""));
    }

    private void shareLocation() {
        OnlineChat online = OnlineChat.current();
        if (online == null || chat == null) return;
        // While sharing is active the menu offers only Stop; otherwise it offers three durations.
        boolean active = online.location.active(chat.id);
        String[] items = active ? new String[]{AppLanguage.tr(R.string.ui_stop)} : new String[]{
                AppLanguage.tr(R.string.ui_send_my_location), AppLanguage.tr(R.string.ui_share_for_15_minutes),
                AppLanguage.tr(R.string.ui_share_for_1_hour)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            try {
                // A duration of 0 sends one position.
                if (active) online.location.stop();
                else online.location.start(db.onlineRoute(owner, chat.id), new int[]{0, 15, 60}[which]);
            } catch (Exception exception) {
                toast(exception.getMessage());
            }
            // Refreshes the notice, which shows the sharing label for app chats.
            update();
        }).show();
    }

    /** Completions run on the online chat's worker thread. */
    private OnlineChat.Completion done(String success) {
        // The toast is posted to the UI thread. An error shows its message, success shows the
        // given text, and a null or empty text shows nothing.
        return error -> runOnUiThread(() -> {
            String text = error != null ? error.getMessage() : success;
            if (text != null && !text.isEmpty()) toast(text);
        });
    }

    private void start(Intent intent) {
        // From API 26 the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
        else startService(intent);
    }

    /**
     * Each icon button gets its content description from the translated string, for screen
     * readers.
     */
    private ImageButton icon(int drawable, int description, View.OnClickListener action) {
        ImageButton button = UiKit.iconButton(this, drawable, UiKit.INK, UiKit.RIPPLE, false);
        button.setContentDescription(AppLanguage.tr(description));
        button.setOnClickListener(action);
        return button;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels for this context.
        return UiKit.dp(this, value);
    }
}
