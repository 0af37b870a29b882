/*
 * Draws a horizontal compass tape that slides with the heading. It has ticks every 5 degrees,
 * labels every 15 degrees, a fixed pointer at the center and a whole-degree readout below it.
 * setHeading keeps the fractional heading to place the ticks, and the degree from
 * MapHudMath.compassDegree for the readout and the accessibility text. A negative degree hides the
 * view and stops drawing. All label strings are built in the constructor, so onDraw builds no
 * strings, and the widest label sets the minimum pixel spacing between degrees.
 */
package dev.tracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

/**
 * A moving compass tape centered on the current heading. Every tick and label is generated
 * directly from the latest azimuth.
 */
final class CompassRibbon extends View {
    private final Paint marks = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labels = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reading = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();
    /**
     * Indexed by angle / 15, so its 24 entries cover 0 to 345 degrees.
     */
    private final String[] tickText = new String[24];
    /**
     * onDraw indexes this directly by degree, giving entries for 0 to 359.
     */
    private final String[] readings = new String[360];
    private final float dp = getResources().getDisplayMetrics().density;
    private final float minimumSpacing;
    /**
     * NaN and -1 stand for "no heading yet". onDraw returns early while degree is negative.
     */
    private float heading = Float.NaN;
    private int degree = -1;

    CompassRibbon(Context context) {
        super(context);
        marks.setColor(Color.WHITE);
        labels.setColor(Color.WHITE);
        reading.setColor(Color.WHITE);
        labels.setTextAlign(Paint.Align.CENTER);
        reading.setTextAlign(Paint.Align.CENTER);
        labels.setTypeface(Typeface.DEFAULT_BOLD);
        reading.setTypeface(Typeface.DEFAULT_BOLD);
        labels.setTextSize(sp(13));
        reading.setTextSize(sp(16));
        marks.setStrokeWidth(1.5f * dp);
        float widest = 0f;
        for (int value = 0; value < tickText.length; value++) {
            int cardinal = value * 15;
            // Multiples of 45 get a cardinal label and the others get a degree label. For example,
            // value 3 gives MapHudMath.cardinal(45), while value 1 gives "15°".
            tickText[value] = cardinal % 45 == 0 ? MapHudMath.cardinal(cardinal) : cardinal + "\u00b0";
            widest = Math.max(widest, labels.measureText(tickText[value]));
        }
        for (int value = 0; value < readings.length; value++) readings[value] = value + "\u00b0";
        // This is the pixel distance two labeled ticks need so that the widest label plus an 8 dp
        // gap fits between them. onDraw divides it by 15 to get the distance per degree.
        minimumSpacing = widest + 8f * dp;
        setTag("map-compass-readout");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setVisibility(GONE);
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    void setHeading(float azimuth) {
        int cardinal = MapHudMath.compassDegree(azimuth);
        // Keep the exact current bearing for smooth ribbon motion, but update the accessibility
        // label only when the whole degree changes.
        heading = cardinal < 0 ? Float.NaN : ((azimuth % 360f) + 360f) % 360f;
        if (cardinal != degree) {
            degree = cardinal;
            setContentDescription(cardinal < 0
                    ? null : AppLanguage.tr(R.string.ui_compass_2) + MapHudMath.compassLabel(cardinal));
        }
        setVisibility(cardinal < 0 ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height adds the 6, 6 and 12 dp paddings to the height of the label text and the
        // height of the readout text.
        int height = (int) Math.ceil(6f * dp + 6f * dp + labels.descent() - labels.ascent()
                + reading.descent() - reading.ascent() + 12f * dp);
        // Asks for 340 dp of width unless the parent imposes another size.
        setMeasuredDimension(resolveSize(Math.round(340f * dp), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (degree < 0) return;
        float center = getWidth() / 2f;
        // Pixels per degree. Using width / 110 shows at most 110 degrees, and using minimumSpacing
        // / 15 keeps labels 15 degrees apart from overlapping. For example, a 1080 px width gives
        // about 9.8 px per degree, which leaves about 55 degrees visible on each side.
        float spacing = Math.max(getWidth() / 110f, minimumSpacing / 15f);
        float visibleHalfDegrees = center / spacing;
        float labelBaseline = dp - labels.ascent();
        float rulerY = labels.descent() + labelBaseline + 10f * dp;
        canvas.drawLine(0f, rulerY, getWidth(), rulerY, marks);

        // Step raw angles in 5-degree increments and fold each into 0..359 for the label lookup.
        int firstAngle = (int) Math.floor((heading - visibleHalfDegrees) / 5f) * 5;
        for (int raw = firstAngle; raw <= heading + visibleHalfDegrees; raw += 5) {
            float x = center + (raw - heading) * spacing;
            int folded = ((raw % 360) + 360) % 360;
            boolean major = folded % 15 == 0;
            float height = (major ? 8f : 4f) * dp;
            canvas.drawLine(x, rulerY - height, x, rulerY, marks);
            if (major) {
                String text = tickText[folded / 15];
                float half = labels.measureText(text) / 2f;
                // Labels that would be clipped at either edge are skipped instead of being drawn
                // in part.
                if (x >= half && x <= getWidth() - half) canvas.drawText(text, x, labelBaseline, labels);
            }
        }

        // The path is rewound and reused on every frame, so onDraw allocates no new path.
        pointer.rewind();
        pointer.moveTo(center, rulerY + dp);
        pointer.lineTo(center - 4f * dp, rulerY + 7f * dp);
        pointer.lineTo(center + 4f * dp, rulerY + 7f * dp);
        pointer.close();
        canvas.drawPath(pointer, marks);
        // The readout sits just below the pointer triangle.
        canvas.drawText(readings[degree], center, rulerY + 9f * dp - reading.ascent(), reading);
    }
}
