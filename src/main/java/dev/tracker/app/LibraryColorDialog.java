/*
 * Shows a dialog with one text field for a hex color and hands a checked, lower-cased value to the
 * caller's callback. The dialog closes only after the callback returns without throwing. A format
 * error, or any exception from the callback, is shown as the field's error instead.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

final class LibraryColorDialog {
    interface ColorChoice { void accept(String rgb) throws Exception; }
    static void color(Activity activity, String current, ColorChoice choice) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0);
        EditText input = field(activity, column, AppLanguage.tr(R.string.color_rgb), current);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(AppLanguage.tr(R.string.color_title)).setView(column)
                .setNegativeButton(AppLanguage.tr(R.string.ui_cancel), null).setPositiveButton(AppLanguage.tr(R.string.color_select), null).create();
        // The positive button is rebound so an invalid value keeps the dialog open.
        dialog.setOnShowListener(showed -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                String text = input.getText().toString().trim();
                // Needs a hash and exactly six hex digits, so "#A1B2C3" passes and is handed on as
                // "#a1b2c3", while "A1B2C3" or "#abc" raise the format message.
                if (!text.matches("#[a-fA-F0-9]{6}")) throw new Exception(AppLanguage.tr(R.string.color_format));
                choice.accept(text.toLowerCase(Locale.ROOT));
                dialog.dismiss();
            } catch (Exception error) {
                // Also catches exceptions thrown by choice.accept, so a rejected color leaves the
                // dialog open with the message on the field.
                input.setError(error.getMessage());
            }
        }));
        dialog.show();
    }

    /**
     * Adds a muted caption and then the input to column, in that order, and reuses the caption as
     * the field's content description.
     */
    private static EditText field(Activity activity, LinearLayout column, String label, String initial) {
        column.addView(UiKit.text(activity, label, 13, UiKit.MUTED, false));
        EditText input = new EditText(activity);
        input.setText(initial);
        input.setContentDescription(label);
        input.setSingleLine();
        input.setMinHeight(UiKit.dp(activity, 48));
        column.addView(input);
        return input;
    }
}
