/*
 * Lays out map tools in pages of up to 16: each page is a vertically scrolling grid inside a
 * horizontal pager, with a row of dot buttons below. addTool creates a new page and its dot
 * whenever the last page is full. current is shared state changed by select, which restyles the
 * dots, hides other pages from focus and accessibility, and scrolls the pager. Drags, flings,
 * D-pad and page keys, dot clicks and accessibility scroll actions all reach select, either
 * directly or through step.
 */
package dev.tracker.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Paged grid of map tools with touch swipe, D-pad focus and accessibility paging. */
final class MapToolsGrid extends LinearLayout {
    private final Pages pager;
    private final LinearLayout strip;
    private final LinearLayout dots;
    private int current;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Page offsets shift when the width changes, so the pager snaps back to the current page
        // without animation.
        if (changed && pageCount() > 0) select(current, false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = Math.max(
                0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
        int height = 0;
        for (int index = 0; index < pageCount(); index++) {
            // Each page is set to the inner width so that one page fills the pager. forceLayout
            // makes the strip measure again with the new widths.
            if (page(index).getLayoutParams().width != width) {
                page(index).getLayoutParams().width = width;
                strip.forceLayout();
            }
            // A height spec of 0 means UNSPECIFIED, so each grid reports its full height.
            cells(index).measure(MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.EXACTLY), 0);
            height = Math.max(height, cells(index).getMeasuredHeight());
        }
        // The pager takes the height of the tallest grid but leaves 48dp for the dots. For
        // example, a 400 px limit at density 1 leaves 352: a 240 px grid keeps 240, and taller
        // grids scroll inside their page.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int available = Math.max(0, MeasureSpec.getSize(heightSpec)
                    - getPaddingTop() - getPaddingBottom() - dp(48));
            height = Math.min(height, available);
        }
        // Set before super.onMeasure so the LinearLayout measures the pager at this height.
        pager.getLayoutParams().height = height;
        super.onMeasure(widthSpec, heightSpec);
    }

    MapToolsGrid(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pager = new Pages(context);
        pager.setHorizontalScrollBarEnabled(false);
        pager.setOverScrollMode(OVER_SCROLL_NEVER);
        strip = new LinearLayout(context);
        pager.addView(strip);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }

    int pageCount() {
        return strip.getChildCount();
    }

    int currentPage() {
        return current;
    }

    /**
     * Children of strip are added only by addTool, always as a ScrollView that holds a single
     * Cells.
     */
    private ScrollView page(int index) {
        return (ScrollView) strip.getChildAt(index);
    }

    private Cells cells(int index) {
        return (Cells) page(index).getChildAt(0);
    }

    void addTool(View tool) {
        int last = pageCount() - 1;
        // A new page starts when none exists or the last page already holds PER_PAGE tools; for
        // example, the 17th tool opens page index 1.
        if (last < 0 || cells(last).getChildCount() == MapToolPaging.PER_PAGE) {
            ScrollView page = new ScrollView(getContext());
            page.setFillViewport(false);
            page.addView(new Cells(getContext()), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            strip.addView(page, new LayoutParams(0, LayoutParams.MATCH_PARENT));
            ImageButton dot = new ImageButton(getContext());
            dot.setScaleType(ImageView.ScaleType.CENTER);
            dot.setPadding(0, 0, 0, 0);
            dot.setBackground(UiKit.rippleBackground(
                    Color.TRANSPARENT, UiKit.RIPPLE, 1, Color.TRANSPARENT));
            int index = last + 1;
            dot.setOnClickListener(v -> select(index, true));
            dots.addView(dot, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
            last = index;
            // Styles the new dot and, unless it is the current page, hides the new page from focus
            // and accessibility.
            updateSelection();
        }
        cells(last).addView(tool);
    }

    private void updateSelection() {
        for (int index = 0; index < pageCount(); index++) {
            boolean selected = index == current;
            ImageButton dot = (ImageButton) dots.getChildAt(index);
            dot.setSelected(selected);
            // Built from translated pieces around the 1-based page number and the page count.
            dot.setContentDescription(AppLanguage.tr(R.string.ui_page) + (index + 1)
                    + AppLanguage.tr(R.string.ui_of) + pageCount());
            GradientDrawable marker = new GradientDrawable();
            marker.setShape(GradientDrawable.OVAL);
            int size = dp(selected ? 9 : 7);
            marker.setSize(size, size);
            marker.setColor(selected ? UiKit.ACCENT_DEEP : Color.TRANSPARENT);
            if (!selected) marker.setStroke(dp(1), UiKit.MUTED);
            dot.setImageDrawable(marker);
            // Pages other than the current one are hidden from accessibility and block focus, so
            // TalkBack and the D-pad cannot reach tools scrolled out of view.
            page(index).setImportantForAccessibility(selected
                    ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            page(index).setDescendantFocusability(selected
                    ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            page(index).setFocusable(selected);
        }
    }

    void select(int requested, boolean smooth) {
        // Out-of-range requests are ignored, including every request while there are no pages.
        if (requested < 0 || requested >= pageCount()) return;
        if (requested != current) {
            // Focus is checked before the switch because the old page's descendants become
            // blocked. Outside touch mode, focus moves to the new page's dot.
            boolean hadFocus = page(current).hasFocus();
            current = requested;
            updateSelection();
            if (hadFocus && !isInTouchMode()) dots.getChildAt(current).requestFocus();
            pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        }
        // Scrolls even when the page is unchanged, which snaps the pager back after a drag too
        // short to turn the page.
        int target = page(requested).getLeft();
        // Animation needs a shown, attached view and, from API 26, animators enabled. Otherwise
        // the pager jumps straight to the target.
        boolean canAnimate = smooth && isShown() && isAttachedToWindow()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || ValueAnimator.areAnimatorsEnabled());
        if (canAnimate) pager.smoothScrollTo(target, 0);
        else pager.scrollTo(target, 0);
    }

    /**
     * Replaces free scrolling with page snapping: drags are measured from the down point and
     * settled through MapToolPaging.release.
     */
    private final class Pages extends HorizontalScrollView {
        private final int slop;
        private float downX;
        private float downY;
        private boolean vertical;
        private int flingDirection;

        Pages(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    vertical = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaY = Math.abs(event.getY() - downY);
                    // Once vertical movement passes the slop and exceeds the horizontal movement,
                    // the gesture stays vertical until the next down event, so the page's
                    // ScrollView receives it.
                    if (deltaY > slop && deltaY > Math.abs(event.getX() - downX)) {
                        vertical = true;
                    }
                    if (vertical) return false;
                    break;
                default:
                    break;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public void fling(int velocityX) {
            // Records the direction instead of flinging, leaving the final position to release.
            flingDirection = Integer.signum(velocityX);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Reset first, so only a fling requested during this event's super call counts.
            flingDirection = 0;
            boolean consumed = super.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // downX minus x is positive when the finger moves left. For example, width 300 px
                // at density 2 gives min(112, 75) = 75, so a 100 px leftward drag in LTR advances
                // one page. Shorter drags follow the fling direction, and a larger vertical
                // displacement keeps the current page.
                int threshold = Math.max(slop, Math.min(dp(56), getWidth() / 4));
                select(MapToolPaging.release(
                        current, pageCount(), downX - event.getX(), downY - event.getY(),
                        threshold, flingDirection,
                        getLayoutDirection() == View.LAYOUT_DIRECTION_RTL), true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                select(current, true);
            }
            return consumed;
        }

        @Override
        public boolean executeKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) return step(1);
                if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) return step(-1);
                boolean right = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (right || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (pageCount() == 0) return super.executeKeyEvent(event);
                    // Focus first moves among tools within the current page. Only at the page's
                    // edge does the key turn the page, and in RTL right means backward.
                    int direction = right ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
                    View nextTool = FocusFinder.getInstance().findNextFocus(
                            page(current), page(current).findFocus(), direction);
                    if (nextTool != null && nextTool != page(current)
                            && nextTool.requestFocus(direction)) return true;
                    boolean forward = right == (getLayoutDirection() != LAYOUT_DIRECTION_RTL);
                    return step(forward ? 1 : -1);
                }
            }
            return super.executeKeyEvent(event);
        }

        /**
         * Returns false at either end, so the key or accessibility action counts as unhandled.
         */
        private boolean step(int delta) {
            int target = current + delta;
            if (target < 0 || target >= pageCount()) return false;
            select(target, true);
            return true;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Scrollable only with two or more pages. Each scroll action is offered only when a
            // page exists in that direction.
            info.setScrollable(pageCount() > 1);
            info.setContentDescription(AppLanguage.tr(R.string.ui_map_tools_page)
                    + (current + 1) + AppLanguage.tr(R.string.ui_of) + pageCount());
            if (current > 0) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            }
            if (current + 1 < pageCount()) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            }
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) return step(1);
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) return step(-1);
            if (action == android.R.id.accessibilityActionScrollLeft) {
                return step(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 : -1);
            }
            if (action == android.R.id.accessibilityActionScrollRight) {
                return step(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1);
            }
            return super.performAccessibilityAction(action, arguments);
        }
    }

    private static final class Cells extends ViewGroup {
        private int columns;
        private int rowHeight;

        Cells(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Gives 1 to 4 columns of at least 48dp. A width of 0 still gives 1 column, so the
            // divisions below never divide by zero.
            columns = MapToolPaging.columns(width, UiKit.dp(getContext(), 48));
            rowHeight = UiKit.dp(getContext(), 48);
            for (int index = 0; index < getChildCount(); index++) {
                int column = index % columns;
                // Spreads the remainder across columns: width 250 with 4 columns gives cells 62,
                // 63, 62 and 63 wide.
                int cellWidth = ((column + 1) * width) / columns
                        - (column * width) / columns;
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), 0);
                // Each row is at least 48dp and as tall as its tallest tool.
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // A second pass fixes every tool to the shared row height so all rows line up.
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(
                        MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            }
            // The row count rounds up; for example, 10 tools in 4 columns make 3 rows.
            setMeasuredDimension(width, ((getChildCount() + columns - 1) / columns) * rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Uses the same integer division as onMeasure, so each left edge meets the right
                // edge of the previous cell.
                int itemWidth = (index % columns) * getWidth() / columns;
                int itemTop = (index / columns) * rowHeight;
                // RTL mirrors each cell, putting column 0 on the right.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    itemWidth = getWidth() - itemWidth - child.getMeasuredWidth();
                }
                child.layout(itemWidth, itemTop, itemWidth + child.getMeasuredWidth(),
                        itemTop + rowHeight);
            }
        }
    }
}
