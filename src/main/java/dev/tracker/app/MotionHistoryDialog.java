/*
 * Dialog listing one motion sensor's trigger times, newest first, under a header with the sensor's
 * current display name and a button that deletes that history after confirmation. Both show() and
 * refresh() reload rows from the motion_events table, rename the header, and enable the clear
 * button only when rows exist. A successful clear refreshes the list and then runs onCleared,
 * while a SQLException shows a toast instead. The confirmation dialog is kept in a field, so
 * dismissing this dialog also closes it and a second one is not stacked.
 */
package dev.tracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class MotionHistoryDialog extends AlertDialog {
    private final Context context;
    private final TrackerDatabase database;
    private final String sensorId;
    private final Runnable onCleared;
    private final TextView name;
    private final ImageButton clear;
    private final ArrayAdapter<String> adapter;
    private final ListView list;
    /**
     * Stays null until the first clear request, then holds the latest confirmation dialog.
     */
    private AlertDialog confirmation;
    /**
     * These are the rows last pushed to the adapter, so refresh can skip the update when nothing
     * changed. The field is null until the first refresh.
     */
    private List<String> displayedRows;

    MotionHistoryDialog(Context context, TrackerDatabase database, String sensorId,
                        String subtitle, Runnable onCleared) {
        super(context);
        this.context = context;
        this.database = database;
        this.sensorId = sensorId;
        this.onCleared = onCleared;

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(24), dp(20), dp(16), dp(8));

        name = UiKit.text(context, database.deviceDisplayName(sensorId), 18, UiKit.INK, true);
        header.addView(name);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(8);
        header.addView(UiKit.text(context, subtitle, 13, UiKit.MUTED, false), subtitleParams);

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(UiKit.text(context, AppLanguage.tr(R.string.ui_trigger_history), 14, UiKit.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clear = UiKit.iconButton(context, R.drawable.ic_delete_24, UiKit.MUTED, UiKit.RIPPLE, false);
        clear.setContentDescription(AppLanguage.tr(R.string.ui_clear_trigger_history));
        clear.setTag("clear-motion-history");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) clear.setTooltipText(AppLanguage.tr(R.string.ui_clear_trigger_history));
        clear.setOnClickListener(v -> confirmClear());
        toolbar.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarParams.topMargin = dp(8);
        header.addView(toolbar, toolbarParams);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list = new ListView(context);
        list.setAdapter(adapter);
        setCustomTitle(header);
        setView(list, 0, 0, 0, 0);
        // A null listener leaves Close to just dismiss the dialog.
        setButton(BUTTON_NEGATIVE, AppLanguage.tr(R.string.ui_close), (DialogInterface.OnClickListener) null);
        setOnDismissListener(dialog -> {
            if (confirmation != null) confirmation.dismiss();
        });
    }

    @Override
    public void show() {
        // Loading before showing means the dialog opens with current rows, or with the placeholder
        // row.
        refresh();
        super.show();
    }

    @Override
    public ListView getListView() {return list;}

    void refresh() {
        name.setText(database.deviceDisplayName(sensorId));
        List<String> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", AppLanguage.locale());
        SQLiteDatabase db = database.getReadableDatabase();
        // When trigger times are equal, the higher id comes first, which keeps the order stable
        // between refreshes.
        try (Cursor cursor = db.rawQuery("select triggered_at_ms from motion_events "
                + "where device_id=? order by triggered_at_ms desc,id desc", new String[]{sensorId})) {
            while (cursor.moveToNext()) rows.add(format.format(new Date(cursor.getLong(0))));
        }
        // The enabled state is based on the real rows, before the placeholder is added.
        clear.setEnabled(!rows.isEmpty());
        clear.setAlpha(clear.isEnabled() ? 1f : 0.4f);
        // Adding the placeholder after the check keeps it from enabling the clear button.
        if (rows.isEmpty()) rows.add(AppLanguage.tr(R.string.ui_no_triggers_yet));
        // List.equals compares element by element, so an unchanged history leaves the adapter
        // untouched.
        if (rows.equals(displayedRows)) return;
        displayedRows = rows;
        // Auto-notify is off during clear and addAll, so the list gets a single change notice.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    private void confirmClear() {
        // This guard mirrors the disabled button, so nothing is offered when no triggers are
        // stored.
        if (!clear.isEnabled()) return;
        if (confirmation != null && confirmation.isShowing()) return;
        confirmation = new AlertDialog.Builder(context)
                .setTitle(AppLanguage.tr(R.string.ui_clear_history))
                .setMessage(AppLanguage.tr(R.string.ui_delete_all_triggers_for_sensor) + database.deviceDisplayName(sensorId) + AppLanguage.tr(R.string.ui_on_this_phone_new_triggers_will_still_be_recorded))
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null)
                .setPositiveButton(AppLanguage.tr(R.string.ui_clear),
                        (dialog, which) -> {
                            try {
                                database.clearMotionHistory(sensorId);
                                // The refresh runs before onCleared, so this dialog already shows
                                // the placeholder when the callback runs.
                                refresh();
                                onCleared.run();
                            } catch (SQLException ignored) {
                                Toast.makeText(context, AppLanguage.tr(R.string.ui_couldnt_clear_history_try_again), Toast.LENGTH_LONG).show();
                            }
                        })
                .show();
        // getButton returns the button only after show(), so the colour is set afterwards.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(UiKit.ERROR);
    }

    /**
     * Converts dp to pixels, rounding to the nearest one; at density 2.0, dp(24) gives 48.
     */
    private int dp(int value) {return Math.round(value * context.getResources().getDisplayMetrics().density);}
}
