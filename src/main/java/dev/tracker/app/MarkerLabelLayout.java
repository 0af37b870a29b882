/*
 * Chooses screen rectangles for marker labels inside a width × height area, recording each placed
 * label so that later labels avoid it. place tries eight positions around a marker and keeps the
 * one with the least padded overlap with earlier reservations. pinToRail puts a label just to the
 * right of a given x, centred on y, without checking for overlap. Both reserve the final
 * rectangle, so the order in which callers place labels decides which label gives way.
 */
package dev.tracker.app;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** Places marker labels around their markers or on a side rail, avoiding overlaps. */
final class MarkerLabelLayout {
    /**
     * Holds copies of the reserved rectangles, so changing the caller's RectF later does not move
     * a reservation.
     */
    private final List<RectF> occupied = new ArrayList<>();
    private final int width;
    private final int height;
    private final float padding;

    MarkerLabelLayout(int width, int height, float padding) {
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    void reserve(RectF label) {
        occupied.add(new RectF(label));
    }

    boolean markerVisible(float x, float y) {
        // Both edges count as inside the area.
        return x >= 0f && y >= 0f && x <= width && y <= height;
    }

    void pinToRail(RectF label, float markerX, float y, float labelW, float labelH) {
        float left = markerX + padding;
        label.set(left, y - labelH / 2f, left + labelW, y + labelH / 2f);
        reserve(label);
    }

    void place(RectF label, int row, float markerX, float markerY, float markerRadius,
               float labelW, float labelH) {
        RectF candidate = new RectF();
        // The numbers are cases in candidate. Even rows try left and then right of the marker; odd
        // rows try right and then left. Both then try above and below, then the four diagonals in
        // different orders.
        int[] sides = row % 2 == 0
                ? new int[]{5, 4, 6, 7, 0, 3, 1, 2}
                : new int[]{4, 5, 6, 7, 1, 2, 0, 3};
        // For example, a radius of 10 and padding of 4 give a margin of 13 + 8 = 21.
        float margin = markerRadius * 1.3f + padding * 2f;
        float bestOverlap = Float.MAX_VALUE;
        for (int side : sides) {
            candidate(candidate, side, markerX, markerY, margin, labelW, labelH);
            float overlap = 0f;
            for (RectF item : occupied) {
                // The candidate is grown by the padding on each side, and the areas where it meets
                // each reserved rectangle are added up. Ties keep the earlier side, and the first
                // candidate with no overlap ends the search.
                float x = Math.min(candidate.right + padding, item.right)
                        - Math.max(candidate.left - padding, item.left);
                float y = Math.min(candidate.bottom + padding, item.bottom)
                        - Math.max(candidate.top - padding, item.top);
                if (x > 0f && y > 0f) overlap += x * y;
            }
            if (overlap < bestOverlap) {
                bestOverlap = overlap;
                label.set(candidate);
            }
            if (overlap == 0f) break;
        }
        reserve(label);
    }

    private void candidate(RectF label, int side, float markerX, float markerY,
                           float margin, float labelW, float labelH) {
        float left;
        float top;
        switch (side) {
            case 0: left = markerX - labelW - margin; top = markerY - labelH - margin; break;
            case 1: left = markerX + margin; top = markerY - labelH - margin; break;
            case 2: left = markerX + margin; top = markerY + margin; break;
            case 3: left = markerX - labelW - margin; top = markerY + margin; break;
            case 4: left = markerX + margin; top = markerY - labelH / 2f; break;
            case 5: left = markerX - labelW - margin; top = markerY - labelH / 2f; break;
            case 6: left = markerX - labelW / 2f; top = markerY - labelH - margin; break;
            default: left = markerX - labelW / 2f; top = markerY + margin;
        }
        // Clamps the label inside the area with padding on each edge. If the label is wider or
        // taller than the area minus twice the padding, the outer max wins and it starts at
        // padding.
        left = Math.max(padding, Math.min(left, width - labelW - padding));
        top = Math.max(padding, Math.min(top, height - labelH - padding));
        label.set(left, top, left + labelW, top + labelH);
    }
}
