/*
 * Builds a full-screen white startup overlay: a centred column with a device image, a title, a
 * status line, a fixed-height slot holding either a spinner or an action button, and a lower
 * secondary button. Callers drive it through showStatus, which swaps the spinner for the button
 * whenever an action label is given, and setContinueAction, which wires the lower button.
 * onMeasure resizes the image on every measure pass so it fits the height left over by the text
 * and buttons and the available width, keeping a 2:3 shape.
 */
package dev.tracker.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class StartupView extends FrameLayout
{
    private final ImageView tracker;
    private final TextView status;
    private final ProgressBar progress;
    private final Button action;
    private final Button continueAction;

    StartupView(Context context)
    {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Being clickable makes the overlay consume touches, so taps do not fall through to views
        // underneath it.
        setClickable(true);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(16), dp(24), dp(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the width, wraps its
        // height and is centred vertically.
        addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        tracker = new ImageView(context);
        tracker.setImageResource(R.drawable.device_v2);
        tracker.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tracker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // These 240×360 dp sizes are only initial values; onMeasure overwrites both on every pass.
        col.addView(tracker, new LinearLayout.LayoutParams(dp(240), dp(360)));

        TextView name = new TextView(context);
        name.setText(AppLanguage.tr(R.string.ui_vzagone));
        name.setTextSize(28);
        name.setTextColor(UiKit.INK);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams snap = new LinearLayout.LayoutParams(-1, -2);
        snap.topMargin = dp(24);
        col.addView(name, snap);

        status = new TextView(context);
        status.setTextColor(UiKit.MUTED);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        // The minimum height reserves room for the status text, so shorter or longer messages do
        // not shift the buttons below.
        status.setMinHeight(dp(56));
        // A polite live region makes screen readers announce each new status text.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        col.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // The spinner and the action button share this 52 dp slot and showStatus shows only one at
        // a time, so the slot's height never changes.
        FrameLayout actionSlot = new FrameLayout(context);
        col.addView(actionSlot, new LinearLayout.LayoutParams(-1, dp(52)));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(UiKit.ACCENT));
        actionSlot.addView(progress, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        action = new Button(context);
        action.setAllCaps(false);
        action.setTextSize(15);
        action.setTextColor(UiKit.ACCENT_DEEP);
        action.setBackground(UiKit.rippleBackground(Color.TRANSPARENT, 418131240, 0, dp(6)));
        actionSlot.addView(action, new FrameLayout.LayoutParams(-1, dp(48), Gravity.CENTER));

        continueAction = new Button(context);
        continueAction.setText(AppLanguage.tr(R.string.ui_open_map_without_gps));
        continueAction.setTextSize(14);
        continueAction.setAllCaps(false);
        continueAction.setTextColor(UiKit.INK_SOFT);
        continueAction.setBackground(UiKit.rippleBackground(Color.TRANSPARENT, UiKit.RIPPLE, 0, dp(6)));
        col.addView(continueAction, new LinearLayout.LayoutParams(-1, dp(48)));

        showStatus(AppLanguage.tr(R.string.ui_finding_your_location), null, null);
    }

    /**
     * onContinue must be non-null; it is run on every click, and the button has no listener until
     * this is called.
     */
    void setContinueAction(Runnable onContinue)
    {
        continueAction.setOnClickListener(v -> onContinue.run());
    }

    /**
     * text must be non-null; it is only set when it differs from the current text. A null
     * actionText shows the spinner and hides the button, leaving the old listener attached;
     * otherwise onRetry is run on each click and must be non-null.
     */
    void showStatus(String text, String actionText, Runnable onRetry)
    {
        if (!text.contentEquals(status.getText())) status.setText(text);
        progress.setVisibility(actionText == null ? View.VISIBLE : View.GONE);
        action.setVisibility(actionText == null ? View.GONE : View.VISIBLE);
        if (actionText != null)
        {
            action.setText(actionText);
            action.setOnClickListener(v -> onRetry.run());
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int height = MeasureSpec.getSize(heightSpec);
        int width = MeasureSpec.getSize(widthSpec);
        // The 268 dp reserved for text and buttons is multiplied by the font scale, so larger
        // system fonts leave less height for the image.
        float scale = getResources().getConfiguration().fontScale;
        // Fit the 2:3 image into the space left by the text and buttons, and into the width.
        int trackerHeight = Math.min(Math.max(dp(72), Math.min(dp(360), height - dp(268 * scale))),
                (int) ((width - dp(48)) * 1.5f));
        // Example at density 1 and font scale 1 with 400 px height and 360 px width: 400 − 268 =
        // 132, which stays 132 after clamping to 72..360; the width cap (360 − 48) × 1.5 = 468
        // does not apply, so the image is 132 tall and 132 × 2 / 3 = 88 wide.
        tracker.getLayoutParams().height = trackerHeight;
        tracker.getLayoutParams().width = trackerHeight * 2 / 3;
        // The layout params are changed before super.onMeasure so that this same pass measures the
        // image at its new size.
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Takes a float so that scaled values such as 268 × fontScale can be converted; the result is
     * rounded to the nearest pixel.
     */
    private int dp(float value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
