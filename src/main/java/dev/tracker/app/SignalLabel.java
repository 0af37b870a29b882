/*
 * Holds and draws the signal and battery part of a map label, with an optional ruler icon drawn
 * before it. set updates the texts and tints and reports whether anything visible changed, so the
 * caller can skip redraws. prefixWidth and width let the caller lay out the label, and draw paints
 * the segments at a text baseline.
 */
package dev.tracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

final class SignalLabel {
    private String text = "";
    private String batteryText = "";
    private final Paint paint;
    private final Paint batteryPaint;
    private final float gap;
    private final float iconSize;
    private final float iconGap;
    private Drawable distanceIcon;
    private Drawable signalIcon;
    private Drawable batteryIcon;

    SignalLabel(Paint textPaint) {
        // Both paints are copies, so recoloring never touches the caller's paint. Sizes follow the
        // text size: 20px gives a gap of 10, an icon of 20 and an icon gap of 4.4.
        paint = new Paint(textPaint);
        batteryPaint = new Paint(textPaint);
        gap = paint.getTextSize() * 0.5f;
        iconSize = paint.getTextSize();
        iconGap = iconSize * 0.22f;
    }

    /**
     * Until this runs the icons are null, so they are neither drawn nor counted in the widths.
     */
    void setIcons(Context context) {
        distanceIcon = context.getDrawable(R.drawable.ic_ruler_24).mutate();
        distanceIcon.setTint(UiKit.INK);
        signalIcon = context.getDrawable(R.drawable.ic_antenna_24).mutate();
        batteryIcon = context.getDrawable(R.drawable.ic_battery_24).mutate();
    }

    boolean set(RadioSignal signal, long now) {
        return set(signal, Double.NaN, now);
    }

    boolean set(RadioSignal signal, double batteryVoltage, long now) {
        // A null signal or a negative percent gives empty text, which hides the whole signal
        // segment.
        int percent = signal == null ? -1 : signal.percent(now);
        String value = percent < 0 ? ""
                : percent + "%" + (signal.hops > 0 ? AppLanguage.tr(R.string.ui_relays) : "");
        boolean changed = !text.equals(value);
        text = value;
        paint.setColor(RadioSignal.color(percent));
        if (signalIcon != null) signalIcon.setTint(paint.getColor());
        String battery = BatteryState.voltageText(batteryVoltage);
        int batteryColor = BatteryState.color(batteryVoltage, 2);
        // The signal color alone does not mark a change, but the battery text or battery color
        // does.
        changed |= !batteryText.equals(battery) || batteryPaint.getColor() != batteryColor;
        batteryText = battery;
        batteryPaint.setColor(batteryColor);
        if (batteryIcon != null) batteryIcon.setTint(batteryColor);
        return changed;
    }

    float prefixWidth() { return distanceIcon == null ? 0 : iconSize + iconGap; }

    private float signalWidth() {
        return text.isEmpty() ? 0
                : gap + (signalIcon == null ? 0 : iconSize + iconGap) + paint.measureText(text);
    }

    float width() {
        return signalWidth()
                + (batteryText.isEmpty() ? 0
                : gap + (batteryIcon == null ? 0 : iconSize + iconGap)
                + batteryPaint.measureText(batteryText));
    }

    void drawDistanceIcon(Canvas canvas, float x, float y) { drawIcon(canvas, distanceIcon, x, y); }

    private void drawIcon(Canvas canvas, Drawable drawable, float x, float y) {
        if (drawable == null) return;
        // y is the baseline and ascent is negative, so this is the vertical middle of the text,
        // where the icon is centered.
        float centerY = y + (paint.ascent() + paint.descent()) * 0.5f;
        drawable.setBounds(Math.round(x), Math.round(centerY - iconSize / 2f),
                Math.round(x + iconSize), Math.round(centerY + iconSize / 2f));
        drawable.draw(canvas);
    }

    void draw(Canvas canvas, float x, float y) {
        if (!text.isEmpty()) {
            drawIcon(canvas, signalIcon, x + gap, y);
            canvas.drawText(text, x + gap + (signalIcon == null ? 0 : iconSize + iconGap), y, paint);
        }
        if (!batteryText.isEmpty()) {
            // The battery segment starts after the full signal segment, which has zero width when
            // there is no signal text.
            float batteryX = x + signalWidth() + gap;
            drawIcon(canvas, batteryIcon, batteryX, y);
            canvas.drawText(batteryText, batteryX + (batteryIcon == null ? 0 : iconSize + iconGap),
                    y, batteryPaint);
        }
    }
}
