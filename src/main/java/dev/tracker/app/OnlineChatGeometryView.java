/*
 * Draws a chat message's GeoJSON-style geometry as stroked paths that fit the view, with a filled
 * dot on the final coordinate. The constructor turns Point, LineString or any other type into
 * point lists through line(). line() also widens the shared bounding box. onDraw uses that box to
 * center and uniformly scale every line. A malformed geometry leaves no lines, and the view then
 * draws nothing.
 */
package dev.tracker.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChatGeometryView extends View {
    private final List<List<double[]>> lines = new ArrayList<>(); private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The box starts inverted (min above max) so the first point sets both bounds of each axis.
     */
    private double minX = 180, maxX = -180, minY = 90, maxY = -90;

    OnlineChatGeometryView(android.content.Context context, JSONObject geometry) {
        super(context);
        try {
            if (geometry != null) {
                JSONArray coordinates = geometry.getJSONArray("coordinates"); String type = geometry.getString("type");
                // A Point's single [x, y] is wrapped in an array so it becomes a one-point line.
                // Any other unknown type is read as an array of lines, as for MultiLineString.
                if ("Point".equals(type)) line(new JSONArray().put(coordinates));
                else if ("LineString".equals(type)) line(coordinates);
                else for (int index = 0; index < coordinates.length(); index++) line(coordinates.getJSONArray(index));
            }
        } catch (Exception ignored) { lines.clear(); }
        setContentDescription(AppLanguage.tr(R.string.marker_geometry_position));
    }

    private void line(JSONArray coordinates) throws Exception {
        List<double[]> points = new ArrayList<>();
        for (int index = 0; index < coordinates.length(); index++) {
            JSONArray point = coordinates.getJSONArray(index); double x = point.getDouble(0), y = point.getDouble(1);
            if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IllegalArgumentException(); minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y); points.add(new double[]{x, y});
        }
        // Empty coordinate arrays add no line, so lines.isEmpty() in onDraw means there is nothing
        // to draw.
        if (!points.isEmpty()) lines.add(points);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (lines.isEmpty()) return; float padding = 20f * getResources().getDisplayMetrics().density;
        // Each span is floored at 2e-4 so a single point does not divide by zero. The smaller
        // per-axis ratio keeps both axes inside the padding. Example: a 400 px wide view at
        // density 1 leaves 360 px; a 0.01° span gives 36,000 px per degree.
        double width = Math.max(2e-4, maxX - minX), height = Math.max(2e-4, maxY - minY), scale = Math.min(Math.max(1, getWidth() - padding * 2) / width, Math.max(1, getHeight() - padding * 2) / height);
        double cx = (maxX + minX) / 2, cy = (maxY + minY) / 2; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density); paint.setColor(UiKit.ACCENT_DEEP);
        double[] lastPoint = null;
        for (List<double[]> points : lines) {
            Path path = new Path(); boolean first = true;
            for (double[] point : points) {
                // Screen y grows downward, so y is subtracted to keep north up. lastPoint ends as
                // the last point of the last line.
                lastPoint = point; float x = (float)(getWidth() / 2 + (point[0] - cx) * scale), y = (float)(getHeight() / 2 - (point[1] - cy) * scale);
                if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
        // Mark the final point of the geometry.
        if (lastPoint != null) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle((float)(getWidth() / 2 + (lastPoint[0] - cx) * scale), (float)(getHeight() / 2 - (lastPoint[1] - cy) * scale), 6f * getResources().getDisplayMetrics().density, paint); }
    }
}
