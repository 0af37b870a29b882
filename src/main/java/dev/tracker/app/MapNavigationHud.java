/*
 * Draws map overlays for targets that are off screen: each gets a rounded box on the viewport edge
 * with an arrow and the distance from the user, and a distance label sits under the map center.
 * Each frame starts with begin, which clears every list and recomputes the usable rectangle, so
 * any reserve, centerDistance or indicator calls made before it are lost. Controls, the center
 * label and each placed indicator are added to a shared occupied list so later boxes avoid them.
 * Indicators drawn in the latest frame are kept for taps, which zoom the map out until the target
 * fits inside the usable area and outside the controls.
 */
package dev.tracker.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

final class MapNavigationHud {
  /**
   * Shared fill paint whose color and text alignment are changed at each draw; centerOutline
   * copies its text size and bold typeface and strokes it in white as a halo.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), centerOutline;
  /**
   * Screen density, used to turn every size in this class from dp into pixels.
   */
  private final float unit;
  private final Path arrow = new Path();
  private final float[] point = new float[2];
  private final RectF usable = new RectF(), box = new RectF();
  private final List<RectF> occupied = new ArrayList<>(), controls = new ArrayList<>();
  private final List<Hit> indicators = new ArrayList<>();
  // Cache of the last formatted center distance.
  private long lastCenterMeters = -1;
  private String lastCenterLabel = "";

  // A drawn indicator: its screen bounds, the target and the map offset used to draw it.
  private static final class Hit {
    final RectF bounds; final GeoPoint target; final float offset;
    Hit(RectF bounds, GeoPoint target, float offset) {
      this.bounds = bounds; this.target = target; this.offset = offset;
    }
  }

  MapNavigationHud(Context context) {
    unit = context.getResources().getDisplayMetrics().density;
    paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    centerOutline = new Paint(paint);
    centerOutline.setStyle(Paint.Style.STROKE);
    centerOutline.setStrokeJoin(Paint.Join.ROUND);
    centerOutline.setStrokeWidth(1.5f * unit);
    centerOutline.setColor(Color.WHITE);
    // The arrow tip points up (negative y) from the origin, so rotating it by the edge angle turns
    // it toward the target; for a target straight above the center that angle is 0.
    arrow.moveTo(0, -6 * unit);
    arrow.lineTo(5 * unit, 4 * unit);
    arrow.lineTo(0, 2 * unit);
    arrow.lineTo(-5 * unit, 4 * unit);
    arrow.close();
  }

  void begin(int width, int height, View controlPanel) {
    occupied.clear();
    controls.clear();
    indicators.clear();
    // Margins of 4 dp at the sides, 8 dp at the top and 74 dp at the bottom; a visible control
    // panel pushes the left edge to 4 dp past its right side.
    usable.set(4 * unit, 8 * unit, width - 4 * unit, height - 74 * unit);
    if (controlPanel.getVisibility() == View.VISIBLE) usable.left = controlPanel.getRight() + 4 * unit;
  }

  // Distance from the map center to the user; the label is only re-formatted
  // when the rounded metres change.
  String centerLabel(GeoPoint center, GeoPoint user) {
    if (center == null || user == null) return "";
    long meters =
        Math.round(GeoDistance.meters(center.getLatitude(), center.getLongitude(), user.getLatitude(), user.getLongitude()));
    if (meters != lastCenterMeters) {
      lastCenterMeters = meters;
      lastCenterLabel = distanceLabel(meters);
    }
    return lastCenterLabel;
  }

  void centerDistance(Canvas canvas, int width, int height, GeoPoint center, GeoPoint user,
                      MarkerLabelLayout layout) {
    String label = centerLabel(center, user);
    if (label.isEmpty()) return;
    // The text is centered horizontally, with its top 18 dp below the screen middle; the box adds
    // one dp all round and is reserved so marker labels keep clear of it.
    float textWidth = paint.measureText(label), x = (width - textWidth) * .5f;
    float y = height * .5f + 18 * unit, baseline = y - paint.ascent();
    box.set(x - unit, y - unit, x + textWidth + unit, baseline + paint.descent() + unit);
    // The white outline is drawn first so the ink fill sits on top of it.
    canvas.drawText(label, x, baseline, centerOutline);
    paint.setColor(UiKit.INK);
    canvas.drawText(label, x, baseline, paint);
    occupied.add(new RectF(box));
    layout.reserve(box);
  }

  /**
   * Under 1000 m the value is formatted in metres; otherwise it is divided by 1000 and formatted
   * with one km resource below 10000 m and another from there on, so 2500 m is passed in as 2.5.
   */
  private static String distanceLabel(double meters) {
    return meters < 1000 ? String.format(AppLanguage.locale(), AppLanguage.tr(R.string.ui_0f_m), meters) :
        String.format(AppLanguage.locale(), AppLanguage.tr(meters < 10000 ? R.string.ui_1f_km : R.string.ui_0f_km), meters / 1000);
  }

  void indicator(Canvas canvas, Projection projection, GeoPoint target, GeoPoint user,
                 int color, float mapOffset, MarkerLabelLayout labelLayout) {
    if (!valid(target) || !valid(user)) return;
    // The map offset is added in projected pixels before the scale-rotate matrix turns the point
    // into screen coordinates.
    point[0] = (float) projection.getLongPixelXFromLongitude(target.getLongitude(), false) + mapOffset;
    point[1] = (float) projection.getLongPixelYFromLatitude(target.getLatitude(), false);
    projection.getScaleRotateCanvasMatrix().mapPoints(point);
    float centerX = projection.getWidth() * .5f, centerY = projection.getHeight() * .5f;
    if (labelLayout.markerVisible(point[0], point[1])) return; // the target marker is already on screen
    String label = distanceLabel(
        GeoDistance.meters(user.getLatitude(), user.getLongitude(), target.getLatitude(), target.getLongitude()));
    // The box holds 25 dp beyond the text for the arrow (centered 10 dp in) and padding, and is at
    // least 24 dp tall.
    float w = paint.measureText(label) + 25 * unit, h = Math.max(24 * unit, paint.descent() - paint.ascent() + 4 * unit);
    // The bounds are shrunk by half the box so the returned point can serve directly as a box
    // center inside the usable area.
    var edge = MapHudMath.intersect(point[0] - centerX, point[1] - centerY, centerX, centerY,
        usable.left + w / 2, usable.top + h / 2, usable.right - w / 2, usable.bottom - h / 2);
    if (edge == null) return;
    float step = edge.vertical ? h + 2 * unit : w + 2 * unit;
    float depth = edge.vertical ? w + 2 * unit : h + 2 * unit;
    int columns = (int) Math.ceil((edge.vertical ? usable.height() : usable.width()) / step);
    for (int row = 0; row < (int) Math.ceil((edge.vertical ? usable.width() : usable.height()) / depth); row++) {
      for (int column = 0; column <= columns * 2; column++) {
        // Integer division makes the columns alternate outward from the edge point: 0, +1, -1, +2,
        // -2 steps, while each row moves one box depth further toward the screen center.
        float along = (column % 2 == 1 ? 1 : -1) * (column + 1) / 2 * step;
        float x = edge.x + (edge.vertical ? (edge.x < centerX ? 1 : -1) * depth * row : along);
        float y = edge.y + (edge.vertical ? along : (edge.y < centerY ? 1 : -1) * depth * row);
        x = Math.max(usable.left + w / 2, Math.min(usable.right - w / 2, x));
        y = Math.max(usable.top + h / 2, Math.min(usable.bottom - h / 2, y));
        box.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        var clear = true;
        for (RectF item : occupied) if (RectF.intersects(box, item)) { clear = false; break; }
        // The first box that overlaps nothing already placed is drawn and the method returns; if
        // every slot is taken, no indicator appears.
        if (clear) {
          RectF placed = new RectF(box);
          occupied.add(placed);
          labelLayout.reserve(placed);
          indicators.add(new Hit(placed, target, mapOffset));
          paint.setColor(Color.WHITE);
          canvas.drawRoundRect(box, 5 * unit, 5 * unit, paint);
          paint.setColor(color);
          canvas.save();
          canvas.translate(box.left + 10 * unit, y);
          canvas.rotate(edge.angle);
          canvas.drawPath(arrow, paint);
          canvas.restore();
          paint.setColor(UiKit.INK);
          paint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText(label, box.left + 19 * unit, y - (paint.ascent() + paint.descent()) / 2, paint);
          return;
        }
      }
    }
  }

  private static boolean valid(GeoPoint point) {
    return point != null && Math.abs(point.getLatitude()) <= 90 && Math.abs(point.getLongitude()) <= 180;
  }

  boolean onIndicatorTap(MotionEvent event, MapView map) {
    var projection = map.getProjection();
    point[0] = event.getX();
    point[1] = event.getY();
    if (projection.getOrientation() != 0) projection.getScaleRotateCanvasMatrix().mapPoints(point);
    // Indicators from the most recent draw are checked in the order they were placed, and the
    // first whose box contains the point consumes the tap.
    for (var indicator : indicators)
      if (indicator.bounds.contains(point[0], point[1])) {
        reveal(map, projection, indicator);
        return true;
      }
    return false;
  }

  private void reveal(MapView map, Projection projection, Hit indicator) {
    float[] values = {
        projection.getScreenCenterX(), projection.getScreenCenterY(),
        (float) projection.getLongPixelXFromLongitude(indicator.target.getLongitude(), false),
        (float) projection.getLongPixelYFromLatitude(indicator.target.getLatitude(), false) };
    projection.getScaleRotateCanvasMatrix().mapPoints(values);
    float[] offset = {indicator.offset, 0};
    // mapVectors rotates the offset without translating it, so it stays a displacement along the
    // rotated map.
    projection.getScaleRotateCanvasMatrix().mapVectors(offset);
    // Screen controls the target must not end up under.
    List<MapHudMath.Bounds> blockers = new ArrayList<>(controls.size());
    for (RectF bounds : controls) blockers.add(bounds(bounds));
    double current = map.getZoomLevelDouble();
    // The ray runs from the screen center to the target; controls are grown by 20 dp plus one
    // pixel so the revealed target is not left touching them.
    double zoom = MapHudMath.revealZoom(current, map.getMinZoomLevel(),
        values[0], values[1],
        values[2] + offset[0] - values[0], values[3] + offset[1] - values[1],
        bounds(usable), blockers, 20 * unit + 1);
    // revealZoom never returns more than the current zoom, so only a real zoom-out is applied.
    if (zoom < current) map.getController().setZoom(zoom);
  }

  private static MapHudMath.Bounds bounds(RectF rect) {
    return new MapHudMath.Bounds(rect.left, rect.top, rect.right, rect.bottom);
  }

  /**
   * The caller's RectF is stored as is, not copied, and it blocks both indicator placement and the
   * spot where a tap reveals a target.
   */
  void reserve(RectF bounds) {
    occupied.add(bounds);
    controls.add(bounds);
  }
}
