/*
 * Builds the app's views in code from one fixed palette and a set of drawable helpers.
 * configureSystemBars styles the status and navigation bars, topBar assembles a back button and
 * heading, and iconButton, mapGlyph, text and actionStyle create or style single widgets. All
 * backgrounds come from background, outlinedBackground or rippleBackground, and dp converts
 * density-independent sizes to pixels for every helper. Some helpers take radii in dp and others
 * in pixels.
 */
package dev.tracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiKit {
  static final int PAPER = Color.rgb(246, 247, 248);
  static final int PAPER_DEEP = Color.rgb(240, 241, 243);
  static final int SURFACE = Color.WHITE;
  static final int INK = Color.rgb(33, 35, 39);
  static final int INK_SOFT = Color.rgb(71, 75, 81);
  static final int MUTED = Color.rgb(104, 109, 117);
  static final int ACCENT = Color.rgb(236, 45, 40);
  static final int ACCENT_DEEP = Color.rgb(201, 40, 37);
  static final int RULE = Color.rgb(225, 227, 231);
  static final int OUTGOING = Color.rgb(255, 237, 236);
  static final int RIPPLE = Color.argb(24, 33, 35, 39);
  static final int ERROR = Color.rgb(176, 13, 16);
  static final int SUCCESS = Color.rgb(31, 154, 89);

  private UiKit() {}

  static void configureSystemBars(Activity activity) {
    Window window = activity.getWindow();
    window.setStatusBarColor(SURFACE);
    // Light navigation bar icons exist only from API 26, so older versions get a dark bar to keep
    // the default light icons visible.
    window.setNavigationBarColor(Build.VERSION.SDK_INT < 26 ? INK : SURFACE);
    // Light status bar icons are always requested because the status bar is white.
    int visibility =
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= 26
                                                    ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                                                    : 0);
    window.getDecorView().setSystemUiVisibility(visibility);
  }

  static LinearLayout topBar(Activity activity, String title, View.OnClickListener back) {
    LinearLayout bar = new LinearLayout(activity);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(activity, 2), 0, dp(activity, 16), 0);
    bar.setBackgroundColor(SURFACE);
    ImageButton navigation = iconButton(activity, R.drawable.ic_arrow_back_24, INK, RIPPLE, false);
    navigation.setContentDescription(AppLanguage.tr(R.string.ui_back));
    navigation.setOnClickListener(back);
    // 52 by 56 dp gives the back arrow a touch target above 48 dp.
    bar.addView(navigation, new LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 56)));
    TextView heading = text(activity, title, 18, INK, true);
    heading.setSingleLine(true);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    // Zero width with weight 1 lets the heading take all width left after the button, so long
    // titles are ellipsized instead of pushing the bar wider.
    LinearLayout.LayoutParams labelParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    labelParams.leftMargin = dp(activity, 4);
    bar.addView(heading, labelParams);
    return bar;
  }

  /**
   * With fill the button becomes an accent-coloured circle, otherwise a transparent rounded
   * rectangle; ripple is the press colour.
   */
  static ImageButton iconButton(Context context, int drawable, int color, int ripple, boolean fill) {
    ImageButton button = new ImageButton(context);
    button.setImageResource(drawable);
    button.setColorFilter(color);
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
    button.setBackground(rippleBackground(fill ? ACCENT : Color.TRANSPARENT, ripple,
                                          fill ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE,
                                          fill ? 1000 : dp(context, 8)));
    button.setFocusable(true);
    return button;
  }

  /**
   * Overall glyph size in dp; mapGlyph pads the icon down to 30 dp inside it.
   */
  static final int MAP_GLYPH_DP = 62;

  static ImageButton mapGlyph(Context context, int drawable, String description) {
    ImageButton button = new ImageButton(context);
    button.setBackground(null);
    button.setStateListAnimator(null);
    // White ring drawn 3 dp inside the button bounds.
    GradientDrawable marker = new GradientDrawable();
    marker.setShape(GradientDrawable.OVAL);
    marker.setColor(Color.TRANSPARENT);
    marker.setStroke(dp(context, 2), Color.WHITE);
    button.setForeground(new InsetDrawable(marker, dp(context, 3)));
    button.setImageResource(drawable);
    // The first matching state wins, so the pressed entry, slightly translucent white, must come
    // before the empty catch-all entry.
    button.setImageTintList(
        new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_pressed}, new int[] {}},
            new int[] {0xCCFFFFFF, Color.WHITE}));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Centres a 30 dp icon: at density 2, (124 - 60) / 2 = 32 px of padding per side.
    int inset = (dp(context, MAP_GLYPH_DP) - dp(context, 30)) / 2;
    button.setPadding(inset, inset, inset, inset);
    button.setContentDescription(description);
    button.setFocusable(true);
    // Tooltips exist only from API 26; older versions rely on the content description alone.
    if (Build.VERSION.SDK_INT >= 26) button.setTooltipText(description);
    return button;
  }

  static TextView text(Context context, String value, float sp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_VERTICAL);
    // Keeps the current typeface family and only adds the bold style.
    if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
    return view;
  }

  /**
   * Primary actions are white text on the deep accent, secondary ones dark ink on light grey; both
   * have a 48 dp minimum height.
   */
  static void actionStyle(TextView button, boolean primary) {
    Context context = button.getContext();
    button.setTextSize(15);
    button.setAllCaps(false);
    button.setMinHeight(dp(context, 48));
    button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    button.setGravity(Gravity.CENTER);
    button.setTextColor(primary ? Color.WHITE : INK);
    button.setBackground(rippleBackground(primary ? ACCENT_DEEP : Color.rgb(224, 226, 230),
                                          primary ? Color.argb(58, 255, 255, 255) : RIPPLE,
                                          GradientDrawable.RECTANGLE, dp(context, 8)));
  }

  /**
   * radius is given in dp here and converted, unlike rippleBackground, which takes pixels.
   */
  static GradientDrawable background(int color, int radius, Context context) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  static GradientDrawable outlinedBackground(int color, int stroke, int radius, Context context) {
    GradientDrawable drawable = background(color, radius, context);
    // The outline width is fixed at 1 dp; stroke is the outline colour.
    drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  static GradientDrawable floatingPanelBackground(Context context) {
    return outlinedBackground(Color.argb(250, 255, 255, 255), RULE, 8, context);
  }

  /**
   * radius is in pixels and applied only for RECTANGLE; the white mask limits the ripple to the
   * same shape as the content.
   */
  static Drawable rippleBackground(int color, int ripple, int shape, int radius) {
    GradientDrawable content = new GradientDrawable();
    content.setShape(shape);
    content.setColor(color);
    if (shape == GradientDrawable.RECTANGLE) content.setCornerRadius(radius);
    GradientDrawable mask = new GradientDrawable();
    mask.setShape(shape);
    mask.setColor(Color.WHITE);
    if (shape == GradientDrawable.RECTANGLE) mask.setCornerRadius(radius);
    return new RippleDrawable(ColorStateList.valueOf(ripple), content, mask);
  }

  static int dp(Context context, int value) {
    // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, plus 0.5 is 8.375, truncated to
    // 8 px.
    return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}
