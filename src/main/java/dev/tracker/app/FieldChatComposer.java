/*
 * Shows a chat composer dialog for the current owner, saves a draft for each destination on every
 * keystroke, and sends either by queueing an internet message or by starting MonitoringService
 * with a radio send intent. open builds the dialog and wires its listeners. loadDraft,
 * requestSelection and select carry text between destinations, and update refreshes the notice and
 * the Send button. sendFromButton commits a pending lock and an encoded attempt before any
 * transport call, and result, recover and reconcile later settle that attempt through finish.
 * Every preference key sits under scope(owner), and the pending key blocks new sends until finish
 * removes it.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Owns the composer lifecycle, per-destination drafts, and bounded send recovery. */
final class FieldChatComposer {
    /**
     * Milliseconds a radio send may stay pending. It is the delay before the first checkResult
     * poll and also the cutoff that reconcile compares against the elapsedRealtime stamp stored
     * under the pending key.
     */
    private static final long RESULT_TIMEOUT = 30_000L;
    private final Activity activity;
    private final TrackerDatabase db;
    private final SharedPreferences prefs;
    private final ServiceStarter starter;
    private final ChatDestinations routes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted after a radio send and re-posted by reconcile with the remaining time, so a lost
     * broadcast still gets resolved.
     */
    private final Runnable checkResult = this::recover;
    /**
     * Refreshes the composer state once a second while the dialog is open. The loop ends when the
     * dialog is gone or when sameOwner dismisses it after an owner change, and the dismiss
     * listener also removes it.
     */
    private final Runnable checkAvailability = new Runnable() {
        @Override public void run() {
            if (dialog != null && sameOwner()) {
                update();
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Holds each destination's stored draft as it was when first loaded in this dialog, keyed by
     * destination key. cancelEdits writes these back, and finish blanks an entry whose text was
     * sent so that cancelling does not restore it.
     */
    private final Map<String, String> originalDrafts = new HashMap<>();

    private AlertDialog dialog;
    private AlertDialog transferDialog;
    private Spinner picker;
    private EditText editor;
    private TextView notice;
    private ChatDestinations.Destination selected;
    private String owner;
    /**
     * Holds the stored draft of the selected destination at load time, which select writes back
     * when text moves away.
     */
    private String selectionBase;
    /**
     * Holds text carried in from outside or typed into a non-merged editor; null when nothing is
     * carried.
     */
    private String portableText;
    /**
     * True when the editor text starts from the destination's saved draft rather than from carried
     * text alone.
     */
    private boolean includesSavedDraft;
    /**
     * Set while code calls setText, so the TextWatcher ignores that change.
     */
    private boolean rendering;
    /**
     * Set by the first user keystroke after a load.
     */
    private boolean edited;

    /**
     * Default starter: uses startForegroundService on API 26 and later, otherwise startService.
     */
    FieldChatComposer(Activity activity, TrackerDatabase db, SharedPreferences prefs) {
        this(activity, db, prefs, intent -> {
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
        });
    }
    FieldChatComposer(Activity activity, TrackerDatabase db, SharedPreferences prefs, ServiceStarter starter) {
        this(activity, db, prefs, starter, new ChatDestinations(activity, db));
    }
    /**
     * Only stores its collaborators. Preferences and routes are first read in open or in the
     * recovery methods.
     */
    FieldChatComposer(Activity activity, TrackerDatabase db, SharedPreferences prefs, ServiceStarter starter, ChatDestinations routes) {
        this.activity = activity;
        this.db = db;
        this.prefs = prefs;
        this.starter = starter;
        this.routes = routes;
    }

    /**
     * Putting the actor's length first keeps prefixes apart even when an actor contains ':'. For
     * example, actor "x" gives "chat:1:x:" and actor "x:draft" gives "chat:7:x:draft:", so their
     * draft keys cannot collide.
     */
    private static String scope(String actor) { return "chat:" + actor.length() + ":" + actor + ":"; }
    static String draftKey(String actor, String destinationKey) {
        return scope(actor) + "draft:" + destinationKey;
    }
    private static String attemptKey(String actor, String destinationKey) {
        return scope(actor) + "attempt:" + destinationKey;
    }
    /**
     * Returns the destination key of the last committed send, or the public key when nothing is
     * saved.
     */
    private String last(String actor) {
        return prefs.getString(scope(actor) + "last", ChatDestinations.PUBLIC.key());
    }
    /**
     * Only the key's presence matters here. Its value is the elapsedRealtime at commit, which
     * reconcile reads.
     */
    private boolean pending(String actor) { return prefs.contains(scope(actor) + "pending"); }
    /**
     * A missing key is read as an empty string, and every caller treats a null result as no saved
     * attempt.
     */
    private ChatSendAttempt attempt(String actor, String destinationKey) {
        return ChatSendAttempt.read(prefs.getString(attemptKey(actor, destinationKey), ""));
    }

    /**
     * Returns null without showing anything when a dialog is already open, the activity is ending,
     * a send is still pending, or destinations fail to load. recover runs first so that an expired
     * pending lock is settled before it is checked.
     */
    AlertDialog open(String initialDestination) {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return null;
        owner = routes.owner();
        recover();
        if (pending(owner)) {
            toast(AppLanguage.tr(R.string.ui_sending_message));
            return null;
        }
        String lastKey = last(owner);
        List<ChatDestinations.Destination> choices;
        try {
            Map<String, ChatDestinations.Destination> options = routes.choices(owner);
            selected = options.get(lastKey);
            // When the last-used destination is no longer offered, a placeholder of kind
            // "unavailable" with the saved label is added. The picker can then still show that
            // destination instead of quietly switching to another one.
            if (selected == null) {
                String label = prefs.getString(scope(owner) + "label", AppLanguage.tr(R.string.ui_recipient_2));
                selected = new ChatDestinations.Destination(
                        "unavailable", lastKey, label + AppLanguage.tr(R.string.ui_unavailable_2));
                options.put(lastKey, selected);
            }
            choices = new ArrayList<>(options.values());
        } catch (Exception error) {
            Log.w("Vzagone", "Cannot load chat destinations", error);
            toast(AppLanguage.tr(R.string.ui_couldnt_load_chats));
            return null;
        }
        // Forgets originals left over from an earlier dialog so that cancelEdits only restores
        // drafts visited in this session.
        originalDrafts.clear();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(UiKit.dp(activity, 24), UiKit.dp(activity, 8),
                UiKit.dp(activity, 24), 0);
        picker = new Spinner(activity, Spinner.MODE_DROPDOWN);
        // Keep Android's framework dropdown, but let the popup use the dialog width and
        // wrap long chat names instead of measuring the longest entry.
        picker.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        picker.setTag("field-chat-destination");
        picker.setPrompt(AppLanguage.tr(R.string.ui_to_2));
        picker.setContentDescription(AppLanguage.tr(R.string.ui_to_2));
        ArrayAdapter<ChatDestinations.Destination> adapter = new ArrayAdapter<ChatDestinations.Destination>(
                activity, android.R.layout.simple_spinner_item, choices) {
            // The collapsed field stays single-line; the dropdown shows each entry
            // across up to two lines.
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convert, parent);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }

            @Override public View getDropDownView(int position, View convert, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convert, parent);
                view.setSingleLine(false);
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setMinimumHeight(UiKit.dp(activity, 48));
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picker.setAdapter(adapter);
        // The selection is set before the item listener exists, and with animation off, so it does
        // not trigger requestSelection.
        picker.setSelection(choices.indexOf(selected), false);
        layout.addView(picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editor = new EditText(activity);
        editor.setId(android.R.id.edit);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMaxLines(5);
        editor.setTextSize(16);
        layout.addView(editor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        notice = UiKit.text(activity, "", 13, UiKit.MUTED, false);
        layout.addView(notice, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // initialDestination is passed on as the text to carry into the editor, merged with any
        // saved draft for the selected destination.
        loadDraft(initialDestination, true);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.tr(R.string.ui_message))
                .setView(layout)
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), (d, w) -> cancelEdits())
                .setPositiveButton(AppLanguage.tr(R.string.ui_send), null)
                .create();
        // Back or outside-tap cancellation undoes keystroke saves the same way the Cancel button
        // does.
        dialog.setOnCancelListener(d -> cancelEdits());
        // Stops the availability loop, closes any open move prompt and drops view references. The
        // many dialog == null checks elsewhere rely on this cleanup.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(checkAvailability);
            if (transferDialog != null) transferDialog.dismiss();
            dialog = null;
            editor = null;
            picker = null;
            notice = null;
            selected = null;
            originalDrafts.clear();
        });
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> sendFromButton());
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Stale callbacks after dismissal or an owner change are dropped. next == selected
                // filters out re-selection events such as layout passes or the restore done when
                // the move prompt is cancelled.
                if (parent != picker || dialog == null || !dialog.isShowing() || !sameOwner()) return;
                ChatDestinations.Destination next =
                        (ChatDestinations.Destination) parent.getItemAtPosition(position);
                if (next == selected) return;
                // While a move prompt is open, further picker changes are ignored until it is
                // answered.
                if (transferDialog != null) {
                    return;
                }
                requestSelection(next);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Persist the typing state immediately.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Writes the draft under the selected key on each change, and an empty text
                // removes the key. portableText follows typing only when the editor does not hold
                // a merged saved draft.
                if (rendering || dialog == null || !sameOwner()) return;
                edited = true;
                if (!includesSavedDraft) portableText = text.toString();
                writeDraft(prefs.edit(), selected.key(), text.toString()).apply();
                update();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable text) { }
        });
        // The first run sets the notice and button at once and starts the one-second loop.
        checkAvailability.run();
        return dialog;
    }

    /**
     * An empty value removes the key so that destinations without a draft leave no entry. It
     * returns the editor for chaining, and the caller applies it.
     */
    private SharedPreferences.Editor writeDraft(SharedPreferences.Editor editor,
            String destinationKey, String value) {
        String key = draftKey(owner, destinationKey);
        return value.isEmpty() ? editor.remove(key) : editor.putString(key, value);
    }

    /**
     * Reads the selected destination's draft into selectionBase and records it as the original
     * only on the first visit. On the initial load, a non-blank saved draft and carried text are
     * joined: saved "Hi  " plus carried "on my way" shows "Hi on my way". On later switches,
     * carried text replaces the destination's draft. The shown value is then saved as that
     * destination's draft.
     */
    private void loadDraft(String initialDestination, boolean initialLoad) {
        String key = selected.key();
        selectionBase = prefs.getString(draftKey(owner, key), "");
        if (!originalDrafts.containsKey(key)) originalDrafts.put(key, selectionBase);
        portableText = initialDestination == null || initialDestination.isEmpty()
                ? null : initialDestination;
        includesSavedDraft = (initialLoad || portableText == null)
                && !selectionBase.trim().isEmpty();
        edited = false;
        String value = portableText == null ? selectionBase
                : (includesSavedDraft ? selectionBase.trim() + " " + portableText : portableText);
        // Suppresses the TextWatcher during setText so that the load neither marks the text as
        // edited nor overwrites portableText. The value is saved once, explicitly, below.
        rendering = true;
        picker.setContentDescription(AppLanguage.tr(R.string.ui_to_3) + selected);
        editor.setHint(AppLanguage.tr(selected == ChatDestinations.PUBLIC
                ? R.string.ui_message_all_devices : R.string.ui_private_message));
        editor.setText(value);
        editor.setSelection(value.length());
        rendering = false;
        writeDraft(prefs.edit(), key, value).apply();
    }

    /**
     * reconcile first settles any attempt stored for the target. An edited merged text moves as a
     * whole, and otherwise portableText moves. The move happens without asking only when the text
     * is not merged and the target has no draft; otherwise a prompt asks. "Don't move" switches
     * while leaving the text stored at the old destination.
     */
    private void requestSelection(ChatDestinations.Destination next) {
        reconcile(owner, next.key());
        boolean editedMerge = includesSavedDraft && edited;
        String portable = editedMerge ? editor.getText().toString() : portableText;
        boolean destinationHasDraft = !prefs.getString(draftKey(owner, next.key()), "").trim().isEmpty();
        if (portable != null && !portable.trim().isEmpty()) {
            if (!editedMerge && !destinationHasDraft) {
                select(next, portable);
                return;
            }
            String question = AppLanguage.tr(R.string.ui_move_text_from) + selected +
                    AppLanguage.tr(R.string.ui_to_4) + next + "»?";
            if (destinationHasDraft) {
                question += AppLanguage.tr(
                        R.string.ui_the_draft_in_the_selected_chat_will_be_replaced);
            }
            String moved = portable;
            transferDialog = new AlertDialog.Builder(activity)
                    .setTitle(AppLanguage.tr(R.string.ui_message_draft))
                    .setMessage(question)
                    .setPositiveButton(AppLanguage.tr(R.string.ui_move), (d, w) -> select(next, moved))
                    .setNegativeButton(AppLanguage.tr(R.string.ui_dont_move),
                            (d, w) -> select(next, null))
                    .setOnCancelListener(d -> {
                        // The picker already shows the new item, so cancelling puts it back on the
                        // current destination by identity.
                        if (picker == null || !dialog.isShowing()) return;
                        for (int i = 0; i < picker.getCount(); i++) {
                            if (picker.getItemAtPosition(i) == selected) picker.setSelection(i);
                        }
                    })
                    .create();
            // Clears the field only when the dismissed prompt is still the current one.
            transferDialog.setOnDismissListener(dismissed -> {
                if (dismissed == transferDialog) transferDialog = null;
            });
            transferDialog.show();
            return;
        }
        select(next, null);
    }

    /**
     * When text moves, the source destination's draft is reset to selectionBase, the draft it held
     * before the carried text was added. For example, saved "Hi" with carried "on my way" leaves
     * "Hi" at the source, and the target loads the moved text.
     */
    private void select(ChatDestinations.Destination next, String portable) {
        if (dialog == null || !dialog.isShowing() || !sameOwner()) return;
        if (portable != null && !portable.isEmpty()) {
            writeDraft(prefs.edit(), selected.key(), selectionBase).apply();
        }
        selected = next;
        loadDraft(portable, false);
        update();
    }

    /**
     * Writes back the first-seen draft of every destination visited. Blank originals become
     * removals through writeDraft.
     */
    private void cancelEdits() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : originalDrafts.entrySet()) {
            writeDraft(editor, entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Dismissing the dialog is a side effect, and callers return at once when this yields false.
     */
    private boolean sameOwner() {
        if (owner.equals(routes.owner())) return true;
        dialog.dismiss();
        return false;
    }

    /**
     * This is the radio limit: trimmed text must be non-empty and at most 512 UTF-8 bytes. For
     * example, 200 two-byte letters make 400 bytes and pass, while 300 make 600 bytes and fail.
     */
    static boolean valid(String text) {
        String clean = text.trim();
        return !clean.isEmpty() && clean.getBytes(StandardCharsets.UTF_8).length <= 512;
    }

    /**
     * A saved attempt is reused only when its text equals the current trimmed text, so changed
     * text starts a new attempt.
     */
    private ChatSendAttempt matchingAttempt(String text) {
        ChatSendAttempt saved = attempt(owner, selected.key());
        return saved == null || !saved.text.equals(text) ? null : saved;
    }

    /**
     * The notice uses the first case that applies: the app-chat hint, the path reason, the
     * over-limit warning, unconfirmed delivery, empty for public, then the route name. A counter
     * is appended past 3500 characters online or 400 bytes on radio; for example, 450 radio bytes
     * appends "450" and the byte suffix. Send is enabled only when the picker shows the selected
     * item, nothing is pending, the text is valid and the path gives no reason.
     */
    private void update() {
        String text = editor.getText().toString().trim();
        ChatSendAttempt value = matchingAttempt(text);
        ChatDestinations.Path path = routes.path(owner, selected, value);
        boolean outcomeUnknown = value != null && value.uncertain;
        boolean validMessage = path.online() ? !text.isEmpty() && text.length() <= 4000 : valid(text);
        String message = "use_app_chat".equals(path.reason)
                ? AppLanguage.tr(R.string.ui_choose_the_recipients_private_app_chat)
                : !path.reason.isEmpty() ? ChatAvailability.explanation(path.reason)
                : !validMessage && !text.isEmpty() ? AppLanguage.tr(path.online()
                ? R.string.ui_message_exceeds_4000_characters
                : R.string.ui_message_exceeds_512_bytes)
                : outcomeUnknown ? AppLanguage.tr(R.string.ui_delivery_not_confirmed_retry_will_use_the_same_id)
                : selected == ChatDestinations.PUBLIC ? ""
                : AppLanguage.tr(path.online() ? R.string.ui_internet : R.string.ui_radio);
        int length = path.online() ? text.length() : text.getBytes(StandardCharsets.UTF_8).length;
        boolean nearLimit = path.online() ? length > 3500 : length > 400;
        if (nearLimit) {
            message += (message.isEmpty() ? "" : "\n") + length
                    + (path.online() ? " / 4000" : AppLanguage.tr(R.string.ui_512_bytes));
        }
        if (!message.contentEquals(notice.getText())) notice.setText(message);
        notice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setText(AppLanguage.tr(outcomeUnknown ? R.string.ui_retry : R.string.ui_send));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(picker.getSelectedItem() == selected && !pending(owner) && validMessage
                        && path.reason.isEmpty());
    }

    private void sendFromButton() {
        // Rechecks what update checks, since state can change between the one-second refreshes.
        if (dialog == null || !dialog.isShowing() || !sameOwner()
                || picker.getSelectedItem() != selected) return;
        String destination = selected.key();
        reconcile(owner, destination);
        // reconcile may finish an attempt and dismiss the dialog, so the dialog and the pending
        // lock are checked again.
        if (dialog == null || !dialog.isShowing() || pending(owner)) return;
        String text = editor.getText().toString().trim();
        ChatSendAttempt value = matchingAttempt(text);
        ChatDestinations.Path path = routes.path(owner, selected, value);
        if (!path.reason.isEmpty() || (path.online() ? text.isEmpty() || text.length() > 4000 : !valid(text))) {
            update();
            return;
        }
        // A matching attempt is resent with its stored id, and otherwise a new one is prepared for
        // the path's target and route.
        if (value == null) {
            value = ChatSendAttempt.prepare("", text, path.target, path.route);
        }
        // Stops if the route or target has changed since the attempt was saved.
        if (value.route != path.route || !value.target.equals(path.target)) return;
        // Commit synchronously before touching the transport so the selection and
        // pending lock are stored before sending starts.
        if (!prefs.edit().putString(scope(owner) + "last", destination)
                .putString(scope(owner) + "label", selected.label)
                .putString(attemptKey(owner, destination), value.encode(true))
                .putLong(scope(owner) + "pending", SystemClock.elapsedRealtime())
                .commit()) {
            // The commit failed, so any pending flag is cleared and nothing is sent.
            prefs.edit().remove(scope(owner) + "pending").apply();
            toast(AppLanguage.tr(R.string.ui_couldnt_save_message_for_sending));
            return;
        }
        try {
            // An internet send counts as accepted once it is queued. A radio send stays pending
            // until a broadcast arrives or checkResult fires.
            if (path.online()) {
                routes.enqueue(owner, value);
                finish(owner, destination, value, true, "");
            } else {
                // Radio sends go through the service; poll for the result after a bounded delay.
                Intent intent = new Intent(activity, MonitoringService.class)
                        .setAction("dev.tracker.app.SEND_MESSAGE")
                        .putExtra("destination_kind", selected.kind)
                        .putExtra("destination_id", value.target)
                        .putExtra("message_text", value.text)
                        .putExtra("chat_request_id", value.id)
                        .putExtra("chat_request_owner", owner);
                starter.start(intent);
                handler.removeCallbacks(checkResult);
                handler.postDelayed(checkResult, RESULT_TIMEOUT);
            }
            // Closes the composer after handing off. On an exception, the attempt is stored as
            // failed and the dialog stays open for a retry.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception error) {
            finish(owner, destination, value, false, "send_failed");
            update();
        }
    }

    /** Handles radio/service broadcast results. */
    void result(Intent intent) {
        String actor = routes.owner();
        String destination = last(actor);
        ChatSendAttempt value = attempt(actor, destination);
        if (value != null && value.id.equals(intent.getStringExtra("chat_request_id"))) {
            finish(actor, destination, value, intent.getBooleanExtra("accepted", false),
                    intent.getStringExtra("reason"));
        }
    }

    /**
     * Cancels the scheduled poll, which reconcile may post again with the remaining time.
     */
    void recover() {
        handler.removeCallbacks(checkResult);
        String actor = routes.owner();
        reconcile(actor, last(actor));
    }

    /**
     * For internet attempts, a stored outgoing row with this logical id counts as "queued"; for
     * radio, the status comes from the outgoing attempt record. Queued, sent, delivered or read
     * finishes the attempt as accepted. Otherwise, only the destination holding the pending lock
     * is timed. For example, a stamp of 100000 and a clock of 112000 give 12000 elapsed, so the
     * poll is posted again after 18000. A negative elapsed counts as expired.
     */
    private void reconcile(String actor, String destination) {
        boolean awaiting = pending(actor) && destination.equals(last(actor));
        ChatSendAttempt value = attempt(actor, destination);
        if (value == null) return;
        String status;
        if (value.route == PrivateChatRoute.Route.INTERNET) {
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "select 1 from chat_messages where owner=? and transport='internet' and outgoing=1 and logical_id=? limit 1",
                    new String[]{actor, value.id})) {
                status = cursor.moveToFirst() ? "queued" : "";
            }
        } else {
            status = db.outgoingAttempt(value.id).optString("status");
        }
        if ("queued".equals(status) || "sent".equals(status)
                || "delivered".equals(status) || "read".equals(status)) {
            finish(actor, destination, value, true, "");
        } else if (awaiting) {
            long elapsed = SystemClock.elapsedRealtime() - prefs.getLong(scope(actor) + "pending", 0);
            if (elapsed < 0 || elapsed >= RESULT_TIMEOUT) {
                finish(actor, destination, value, false, "error".equals(status)
                        ? "send_failed" : "send_result_unknown");
            } else {
                handler.removeCallbacks(checkResult);
                handler.postDelayed(checkResult, RESULT_TIMEOUT - elapsed);
            }
        }
    }

    /**
     * Releases the pending lock only for the last destination. On success, it removes the attempt
     * and removes the draft when the draft equals the sent text. Otherwise it stores the attempt
     * again, marked uncertain only for send_result_unknown, so update shows Retry.
     */
    private void finish(String actor, String destination, ChatSendAttempt value,
                        boolean accepted, String reason) {
        SharedPreferences.Editor editor = prefs.edit();
        if (destination.equals(last(actor))) {
            handler.removeCallbacks(checkResult);
            editor.remove(scope(actor) + "pending");
        }
        if (accepted) {
            editor.remove(attemptKey(actor, destination));
            if (value.text.equals(prefs.getString(draftKey(actor, destination), "").trim())) {
                editor.remove(draftKey(actor, destination));
            }
            // When this dialog shows the owner, it blanks the sent original so cancel does not
            // restore it, and it closes the composer if the editor still holds the sent text.
            if (dialog != null && actor.equals(owner)) {
                if (value.text.equals(originalDrafts.get(destination))) {
                    originalDrafts.put(destination, "");
                }
                if (selected.key().equals(destination)
                        && value.text.equals(this.editor.getText().toString().trim())) {
                    dialog.dismiss();
                }
            }
        } else {
            editor.putString(attemptKey(actor, destination),
                    value.encode("send_result_unknown".equals(reason)));
            toast(ChatAvailability.explanation(reason == null ? "send_failed" : reason));
        }
        editor.apply();
    }

    /**
     * Stops both callbacks and closes the dialog. The pending lock stays in preferences, so the
     * next open settles it through recover.
     */
    void pause() {
        handler.removeCallbacks(checkResult);
        handler.removeCallbacks(checkAvailability);
        if (dialog != null) dialog.dismiss();
    }
    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets a constructor choose how the send intent is started.
     */
    interface ServiceStarter { void start(Intent intent); }
}
