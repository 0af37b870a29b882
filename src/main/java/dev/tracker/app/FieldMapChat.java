/*
 * Shows a floating panel on the map with the last minute's chat lines, a status line and a
 * hold-to-speak mic, and opens the composer when the lines are tapped or when dictation hands over
 * text. resume() reads the stored "open" switch: only when it is on does the panel show, register
 * as the VisibleChat preview and start refresh(). refresh() reads rows through the feed on the
 * single worker thread, hands the lines and message keys to show() on the main thread, and
 * schedules itself again 5 seconds later while resumed and visible. pause() stops that loop and
 * releases the preview, speech and composer, and destroy() stops the worker. The account and key
 * set that show() last drew are what readable() and drawn() answer from.
 */
package dev.tracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The map's quick chat: a preview of the last minute's messages from every chat, a composer opened
 * from it, and hold-to-dictate. While shown it is the VisibleChat preview, so notifications for
 * messages it has drawn are dropped.
 */
final class FieldMapChat implements VisibleChat.Preview, FieldHoldToSpeak.Host {
    private final Activity activity;
    private final FieldMapChatFeed feed = new FieldMapChatFeed();
    private final FieldChatComposer composer;
    private final FieldHoldToSpeak speech;
    /**
     * One thread, so the feed's archive cache is only touched by it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so pause() and refresh() can remove exactly the pending poll with
     * removeCallbacks.
     */
    private final Runnable poll = this::refresh;
    final LinearLayout view;
    private final LinearLayout messages;
    private final TextView status;
    /**
     * Replaced as a whole by show() and never changed in place, so drawn() always sees one
     * complete snapshot.
     */
    private Set<String> drawn = new HashSet<>();
    /**
     * The account whose lines are on screen; it stays "" until the first show(), and readable()
     * compares chat ids against it.
     */
    private String owner = "";
    private boolean resumed;

    /** Holds the "open" switch of phone settings. */
    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("field_map_chat", Context.MODE_PRIVATE);
    }

    /**
     * The panel is built hidden (GONE); only resume() makes it visible, according to the stored
     * switch.
     */
    FieldMapChat(Activity activity, TrackerDatabase db) {
        this.activity = activity;
        composer = new FieldChatComposer(activity, db, settings(activity));
        speech = new FieldHoldToSpeak(activity, this);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackground(UiKit.floatingPanelBackground(activity));
        int pad = UiKit.dp(activity, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setVisibility(View.GONE);
        messages = new LinearLayout(activity);
        messages.setOrientation(LinearLayout.VERTICAL);
        messages.setContentDescription(AppLanguage.tr(R.string.ui_messages_from_all_chats));
        messages.setMinimumHeight(UiKit.dp(activity, 48));
        // Tapping the list opens the composer with no dictated text, unlike review(), which passes
        // the recognised words.
        messages.setOnClickListener(v -> composer.open(null));
        view.addView(messages, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        status = UiKit.text(activity, "", 13, UiKit.MUTED, false);
        bar.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton mic = UiKit.iconButton(activity, R.drawable.ic_field_mic_24, UiKit.ACCENT_DEEP, UiKit.RIPPLE, false);
        speech.bind(mic);
        bar.addView(mic, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        ImageButton close = UiKit.iconButton(activity, R.drawable.ic_field_close_24, UiKit.MUTED, UiKit.RIPPLE, false);
        close.setContentDescription(AppLanguage.tr(R.string.ui_close));
        // Closing turns the map chat off, as the phone settings switch does.
        close.setOnClickListener(v -> {
            settings(activity).edit().putBoolean("open", false).apply();
            // pause() tears everything down; resume() then reads the switch that was just set to
            // false, so it hides the panel and returns before registering the preview or polling.
            pause();
            resume();
        });
        bar.addView(close, new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48)));
        view.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }

    void resume() {
        resumed = true;
        boolean open = settings(activity).getBoolean("open", false);
        view.setVisibility(open ? View.VISIBLE : View.GONE);
        speech.setActive(open);
        // The composer is recovered even when the panel is closed, so the early return below does
        // not skip it.
        composer.recover();
        // A closed panel is neither the VisibleChat preview nor polled, so it never suppresses
        // notifications.
        if (!open) return;
        VisibleChat.current.showPreview(this);
        refresh();
    }

    void pause() {
        resumed = false;
        main.removeCallbacks(poll);
        VisibleChat.current.hidePreview(this);
        speech.cancel();
        composer.pause();
    }

    void destroy() {
        worker.shutdownNow();
    }

    /** The CHAT_SEND_RESULT broadcast of a radio send. */
    void result(Intent intent) {
        composer.result(intent);
    }

    boolean onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        return speech.onRequestPermissionsResult(request, permissions, results);
    }

    private void refresh() {
        // Dropping any pending poll first means calls from requestRefresh() and from the timer
        // never leave two polling loops running.
        main.removeCallbacks(poll);
        if (!resumed || view.getVisibility() != View.VISIBLE) return;
        // The account and installation are read here on the main thread, and the worker uses these
        // captured values.
        String account = new CloudAccount(activity).user();
        String installation = AppInstallation.id(activity);
        worker.execute(() -> {
            List<String> lines = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            try (GeoLibrary library = new GeoLibrary(activity);
                 Cursor rows = feed.newestExisting(activity.getDatabasePath("iryum_tracks.db"), library,
                         account, installation, System.currentTimeMillis())) {
                while (rows.moveToNext()) {
                    // A row whose column 0 is 1 is labelled with the localised word for "you";
                    // other rows use the sender name in column 1, and column 2 is the text.
                    lines.add((rows.getInt(0) == 1 ? AppLanguage.tr(R.string.ui_you) : rows.getString(1))
                            + ": " + rows.getString(2));
                    // Rows without a key in column 10 are still drawn but not recorded, so drawn()
                    // stays false for them.
                    if (rows.getString(10) != null) keys.add(rows.getString(10));
                }
            } catch (Exception error) {
                // On a failed read the lines stay empty and are still posted, so the panel is
                // cleared rather than left stale.
                Log.w("Tracker", "Map chat preview unavailable", error);
            }
            main.post(() -> show(account, lines, keys));
        });
        // Messages leave the preview a minute after they were sent.
        main.postDelayed(poll, 5000);
    }

    private void show(String account, List<String> lines, Set<String> keys) {
        // A result that arrives after pause() is dropped, so a slow read cannot redraw a panel
        // that is no longer active.
        if (!resumed) return;
        owner = account;
        drawn = keys;
        messages.removeAllViews();
        for (String line : lines) {
            TextView text = UiKit.text(activity, line, 14, UiKit.INK, false);
            text.setMaxLines(2);
            messages.addView(text);
        }
    }

    @Override public boolean readable(String chatId) {
        // All four must hold: resumed, visible, the chat belongs to the account whose lines are
        // drawn, and the screen itself is readable.
        return resumed && view.getVisibility() == View.VISIBLE && owner.equals(chatId)
                && VisibleChat.screenIsReadable(activity);
    }

    @Override public boolean drawn(String messageId) {
        return drawn.contains(messageId);
    }

    @Override public void requestRefresh() {
        // Posted rather than called directly, so refresh() runs on the main looper, where the view
        // state and poll scheduling live.
        main.post(this::refresh);
    }

    @Override public void status(String text) {
        status.setText(text);
    }

    @Override public void review(String text) {
        composer.open(text);
    }
}
