/*
 * Shows a full-screen white dialog listing rows, with an optional search field that filters them.
 * The constructor builds the page: a top bar with a back control that dismisses the dialog, the
 * title and a count label, then an optional search line, a rule, and a scrolling list that starts
 * with an empty-state label. Callers add Row views through addRow, each with a search string. The
 * rows and the lower-cased strings are kept in two lists with matching indexes, and filter() hides
 * non-matching rows and refreshes the count and the empty label. onCreate installs the page,
 * configures the window and runs filter once.
 */
package dev.tracker.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TrackListDialog extends AlertDialog
{
    private final Activity activity;
    private final LinearLayout page;
    private final LinearLayout list;
    private final TextView count;
    private final TextView empty;
    /**
     * rows and searchValues are parallel lists: entry i of searchValues is the search text for
     * rows i, so both must always be added to or replaced together.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<String> searchValues = new ArrayList<>();
    /**
     * Stays null when the dialog is built without search; filter then treats the query as empty.
     */
    private EditText search;

    TrackListDialog(Activity activity, String title, boolean addSearch)
    {
        super(activity, R.style.AppTrackListTheme);
        this.activity = activity;
        page = column(activity);
        page.setBackgroundColor(Color.WHITE);
        // Letting the page take focus in touch mode allows onCreate to focus it instead of the
        // search field, so the keyboard does not open on show.
        page.setFocusableInTouchMode(true);
        LinearLayout bar = UiKit.topBar(activity, title, v -> dismiss());
        // Relies on UiKit.topBar placing the back control at child 0 and a TextView title at child
        // 1; the cast below fails otherwise.
        bar.getChildAt(0).setTag("track-list-back");
        TextView barTitle = (TextView) bar.getChildAt(1);
        barTitle.setTag("track-list-title");
        barTitle.setSingleLine(false);
        barTitle.setMaxLines(2);
        bar.setMinimumHeight(dp(activity, 64));
        // The count starts empty and is filled in by filter.
        count = UiKit.text(activity, "", 13, UiKit.MUTED, false);
        count.setPadding(dp(activity, 12), 0, 0, 0);
        bar.addView(count, new LinearLayout.LayoutParams(-2, -2));
        page.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // The search line must be added here, so it sits between the bar and the rule.
        if (addSearch) addSearch();
        View rule = new View(activity);
        rule.setBackgroundColor(UiKit.RULE);
        page.addView(rule, new LinearLayout.LayoutParams(-1, dp(activity, 1)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setTag("track-list-scroll");
        list = column(activity);
        list.setPadding(0, 0, 0, dp(activity, 16));
        empty = UiKit.text(activity, AppLanguage.tr(R.string.ui_no_saved_tracks_yet), 15, UiKit.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(activity, 24), dp(activity, 64), dp(activity, 24), dp(activity, 32));
        empty.setTag("track-list-empty");
        // The empty label is the list's first child; rows added later go below it, and filter
        // shows it only when no row is visible.
        list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll view take all the height left under the bar,
        // search line and rule.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    private void addSearch()
    {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackground(UiKit.background(UiKit.PAPER, 8, activity));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_search_24);
        icon.setImageTintList(ColorStateList.valueOf(UiKit.MUTED));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24));
        iconLp.leftMargin = dp(activity, 14);
        line.addView(icon, iconLp);
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(UiKit.INK);
        search.setHintTextColor(UiKit.MUTED);
        search.setHint(AppLanguage.tr(R.string.ui_search_by_name_or_date));
        search.setContentDescription(AppLanguage.tr(R.string.ui_search_saved_tracks));
        search.setTag("saved-track-search");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(dp(activity, 10), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        search.setMinimumHeight(dp(activity, 52));
        // Zero width with weight 1 makes the field fill the line after the icon.
        line.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2);
        searchLp.setMargins(dp(activity, 20), 0, dp(activity, 20), dp(activity, 16));
        page.addView(line, searchLp);
        // Every edit re-runs filter, so the list narrows as the user types.
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int removed, int added)
            {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int removed, int added)
            {
                filter();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });
        // The search key hides the keyboard and clears focus; any other editor action returns
        // false and keeps its default handling.
        search.setOnEditorActionListener((view, action, event) ->
        {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
            return true;
        });
    }

    /**
     * value must be non-null. It is lower-cased with Locale.ROOT so matching does not depend on
     * the device locale. Filtering runs only while the dialog is showing, because onCreate filters
     * once on first show and covers rows added before then.
     */
    void addRow(Row row, String value)
    {
        rows.add(row);
        searchValues.add(value.toLowerCase(Locale.ROOT));
        list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (isShowing()) filter();
    }

    /**
     * The count text is still updated by filter; it just stays hidden.
     */
    void hideCount()
    {
        count.setVisibility(View.GONE);
    }

    /**
     * If row was never added, no search value changes, but the filter is still re-run.
     */
    void updateSearch(Row row, String value)
    {
        int index = rows.indexOf(row);
        if (index >= 0) searchValues.set(index, value.toLowerCase(Locale.ROOT));
        filter();
    }

    /**
     * Each row is visible when its stored value contains the trimmed, lower-cased query, so an
     * empty query matches every row. Example: 5 rows and the query "may" matching 2 of them gives
     * the count "2 / 5"; an empty query gives "5".
     */
    private void filter()
    {
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (int i = 0; i < rows.size(); i++)
        {
            boolean visible = searchValues.get(i).contains(query);
            rows.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) shown++;
        }
        count.setText(query.isEmpty() ? Integer.toString(rows.size()) : shown + " / " + rows.size());
        // The spoken count uses one of two labels, depending on whether the dialog has a search
        // field, followed by the number of visible rows.
        count.setContentDescription(AppLanguage.tr(search == null ? R.string.ui_devices_2 : R.string.ui_tracks) + shown);
        // Replaces the constructor's text, choosing the no-tracks message when there are no rows
        // and the no-match message when rows exist but none match.
        empty.setText(AppLanguage.tr(rows.isEmpty() ? R.string.ui_no_saved_tracks_yet : R.string.ui_no_matching_tracks));
        empty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(page);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // MATCH_PARENT in both directions makes the dialog cover the whole screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-screen mode and dimming are cleared so the system bars stay visible and nothing is
        // dimmed behind the page.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // Before API 26 the light-navigation-bar flag does not exist, so a dark bar is kept there
        // to keep its icons visible.
        window.setNavigationBarColor(Build.VERSION.SDK_INT < 26 ? UiKit.INK : Color.WHITE);
        int appearance = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) appearance |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(appearance);
        // The keyboard stays hidden on open, and the window resizes when it appears so the list
        // stays above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Focusing the page rather than the search field keeps the keyboard closed.
        page.requestFocus();
        // The first filter fills the count and empty label for rows added before the dialog was
        // shown.
        filter();
    }

    private static LinearLayout column(Context context)
    {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private static int dp(Context context, int value)
    {
        return UiKit.dp(context, value);
    }

    /**
     * A vertical list item: a header with a 48 dp icon slot and a details column (name, metadata
     * and a status line hidden at first), then a controls row, then a 1 dp rule. The parts are
     * package-visible so callers can add views to them.
     */
    static final class Row extends LinearLayout
    {
        final LinearLayout header;
        final FrameLayout iconSlot;
        final LinearLayout details;
        final TextView name;
        final TextView metadata;
        final TextView status;
        final LinearLayout controls;

        Row(Context context, String title, String summary)
        {
            super(context);
            setOrientation(VERTICAL);
            // There is no bottom padding, so the rule sits at the bottom edge of the row.
            setPadding(dp(context, 20), dp(context, 12), dp(context, 20), 0);
            header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            iconSlot = new FrameLayout(context);
            iconSlot.setBackground(UiKit.background(UiKit.PAPER, 8, context));
            header.addView(iconSlot, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
            details = column(context);
            details.setMinimumHeight(dp(context, 56));
            details.setGravity(Gravity.CENTER_VERTICAL);
            name = UiKit.text(context, title, 16, UiKit.INK, true);
            metadata = UiKit.text(context, summary, 12, UiKit.MUTED, false);
            status = UiKit.text(context, "", 13, UiKit.INK_SOFT, false);
            status.setVisibility(GONE);
            details.addView(name, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, -2);
            line.topMargin = dp(context, 4);
            details.addView(metadata, line);
            line = new LinearLayout.LayoutParams(-1, -2);
            line.topMargin = dp(context, 3);
            details.addView(status, line);
            LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(0, -2, 1);
            detailsLp.leftMargin = dp(context, 12);
            header.addView(details, detailsLp);
            addView(header, new LinearLayout.LayoutParams(-1, -2));
            controls = new LinearLayout(context);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams controlsLp = new LinearLayout.LayoutParams(-1, -2);
            controlsLp.topMargin = dp(context, 4);
            controlsLp.bottomMargin = dp(context, 8);
            addView(controls, controlsLp);
            View rule = new View(context);
            rule.setBackgroundColor(UiKit.RULE);
            addView(rule, new LinearLayout.LayoutParams(-1, dp(context, 1)));
        }

        /**
         * value must be non-null; the text is only set when it changes, and an empty value hides
         * the line.
         */
        void setStatus(String value)
        {
            if (!status.getText().toString().equals(value)) status.setText(value);
            status.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        }

        /**
         * Adds a new 26 dp image centred in the 48 dp slot on each call, so calling it twice
         * stacks two icons.
         */
        void setIcon(int icon, int color, String description)
        {
            ImageView view = new ImageView(getContext());
            view.setImageResource(icon);
            view.setImageTintList(ColorStateList.valueOf(color));
            view.setContentDescription(description);
            iconSlot.addView(view, new FrameLayout.LayoutParams(dp(getContext(), 26), dp(getContext(), 26), Gravity.CENTER));
        }

        /**
         * The view is appended to the header after the details column, as a 48 dp square with a 4
         * dp gap.
         */
        void addColor(View color)
        {
            LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(dp(getContext(), 48), dp(getContext(), 48));
            value.leftMargin = dp(getContext(), 4);
            header.addView(color, value);
        }

        /**
         * Each checkbox gets weight 1 in the controls row, so several checkboxes share the width
         * equally.
         */
        void addCheckBox(CheckBox checkBox)
        {
            checkBox.setTextSize(14);
            checkBox.setTextColor(UiKit.INK_SOFT);
            // The checked colour comes first because the first matching state set wins; the empty
            // set matches every other state.
            checkBox.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},
                    new int[0]}, new int[]{UiKit.ACCENT_DEEP, UiKit.MUTED}));
            checkBox.setMinHeight(dp(getContext(), 48));
            checkBox.setPadding(0, 0, dp(getContext(), 4), 0);
            controls.addView(checkBox, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }
}
