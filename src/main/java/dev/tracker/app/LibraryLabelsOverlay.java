/*
 * Map overlay that draws a marker and a text label for each added library object and makes both
 * tappable. Each draw pass projects every label to screen pixels and skips those off screen. It
 * draws an emoji or a tinted icon for objects that are not polygons, then places text only where
 * it does not collide with text already placed in this pass, tracked in a Quadtree. The drawn
 * rectangles are recorded in hits, which onSingleTapConfirmed searches to pass the tapped object
 * to the Open callback, so taps match what the last draw showed.
 */
package dev.tracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

final class LibraryLabelsOverlay extends Overlay {
    interface Open { void show(JSONObject object); }
    private static final class Hit { final RectF bounds; final JSONObject object; Hit(RectF bounds, JSONObject object) { this.bounds = bounds; this.object = object; } }
    private static final class Label {
        /**
         * icon is built lazily on first draw and then reused, keeping the color it was first
         * tinted with.
         */
        final JSONObject object; final GeoPoint position; final int color; final boolean polygon; final String[] lines; Drawable icon;
        Label(JSONObject object, GeoPoint position, int color) {
            this.object = object; this.position = position; this.color = color;
            polygon = "polygon".equals(object.optString("kind"));
            // Uses label, falling back to name; the split limit of -1 keeps trailing empty lines.
            // At most four lines are kept, and a line longer than 40 characters becomes its first
            // 37 plus an ellipsis, 38 characters in all.
            String[] source = object.optString("label", object.optString("name")).split("\n", -1);
            lines = Arrays.copyOf(source, Math.min(4, source.length));
            for (int index = 0; index < lines.length; index++) if (lines[index].length() > 40) lines[index] = lines[index].substring(0, 37) + "…";
        }
    }

    private final Context context; private final Open open; private final List<Label> labels = new ArrayList<>(); private final List<Hit> hits = new ArrayList<>();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG), emoji = new Paint(Paint.ANTI_ALIAS_FLAG);
    LibraryLabelsOverlay(Context context, Open open) { this.context = context; this.open = open; text.setTextSize(dp(12)); text.setTypeface(Typeface.DEFAULT_BOLD); emoji.setTextSize(dp(24)); }
    void add(JSONObject object, GeoPoint position, int color) { labels.add(new Label(object, position, color)); }

    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // hits is rebuilt on every pass so it only holds what this draw produced.
        if (shadow) return; hits.clear(); Quadtree used = new Quadtree(); Point point = new Point();
        for (Label label : labels) {
            mapView.getProjection().toPixels(label.position, point);
            // A point exactly on the right or bottom edge still counts as visible.
            if (point.x < 0 || point.y < 0 || point.x > mapView.getWidth() || point.y > mapView.getHeight()) continue;
            if (!label.polygon) {
                JSONObject marker = label.object.optJSONObject("marker");
                // The emoji starts 12 dp left of the point and is centered vertically on it using
                // the paint's ascent and descent.
                if (marker != null && "emoji".equals(marker.optString("type"))) canvas.drawText(marker.optString("value"), point.x - dp(12), point.y - (emoji.ascent() + emoji.descent()) / 2, emoji);
                else {
                    if (label.icon == null) label.icon = LibraryMarkerPicker.icon(context, marker, label.color);
                    label.icon.setBounds(point.x - dp(12), point.y - dp(12), point.x + dp(12), point.y + dp(12));
                    label.icon.draw(canvas);
                }
                // The tap target for a marker is a 40 dp square, larger than the 24 dp icon.
                hits.add(new Hit(new RectF(point.x - dp(20), point.y - dp(20), point.x + dp(20), point.y + dp(20)), label.object));
            }
            float width = 0; for (String line : label.lines) width = Math.max(width, text.measureText(line));
            // A label whose lines are all empty has zero width and gets no text and no text hit.
            // Polygon text is centered on the point, while point text starts 18 dp right of the
            // marker. Three lines give a block 54 dp tall, centered vertically on the point.
            if (width == 0) continue; float height = label.lines.length * dp(18), left = label.polygon ? point.x - width / 2 : point.x + dp(18), top = point.y - height / 2, right = left + width, bottom = top + height;
            // Pads the text by 2 dp on each side so neighbouring labels keep a small gap.
            Envelope envelope = new Envelope(left - dp(2), right + dp(2), top - dp(2), bottom + dp(2));
            // Skip text that would overlap a label already drawn.
            boolean collision = false; for (Object other : used.query(envelope)) if (((Envelope) other).intersects(envelope)) { collision = true; break; }
            if (collision) continue;
            // Only text that is drawn reserves space, so labels earlier in the list win over later
            // ones.
            used.insert(envelope, envelope);
            for (int index = 0; index < label.lines.length; index++) {
                float baseline = top + (index + .5f) * dp(18) - (text.ascent() + text.descent()) / 2;
                // Each line is stroked in white first and then filled in the label color, which
                // gives an outline that stays readable over any map.
                text.setStyle(Paint.Style.STROKE); text.setStrokeWidth(dp(2)); text.setColor(Color.WHITE); canvas.drawText(label.lines[index], left, baseline, text);
                text.setStyle(Paint.Style.FILL); text.setColor(label.color); canvas.drawText(label.lines[index], left, baseline, text);
            }
            hits.add(new Hit(new RectF(left, top, right, bottom), label.object));
        }
    }

    @Override public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // Searches from the last hit backwards, so the item drawn last wins where rectangles
        // overlap; a tap outside all of them returns false so other overlays can handle it.
        for (int index = hits.size() - 1; index >= 0; index--) if (hits.get(index).bounds.contains(event.getX(), event.getY())) { open.show(hits.get(index).object); return true; }
        return false;
    }
    private int dp(int value) { return UiKit.dp(context, value); }
}
