package dev.tracker.app;

import java.util.List;

// Pure map-HUD geometry, stateless and free of Android views.
final class MapHudMath {
  /**
   * A point on the viewport border and the arrow angle in degrees. vertical is true when the ray
   * leaves through the left or right side.
   */
  static final class Edge {
    final float x, y, angle; final boolean vertical;
    Edge(float x, float y, float angle, boolean vertical) {
      this.x = x; this.y = y; this.angle = angle; this.vertical = vertical;
    }
  }

  static final class Bounds {
    final double left, top, right, bottom;
    Bounds(double left, double top, double right, double bottom) {
      this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }

    // Range of t for which (x + t * dx, y + t * dy) lies inside this rectangle
    // inset by `slop` (negative: grown), or null when there is none.
    double[] scales(double x, double y, double dx, double dy, double slop) {
      double l = left + slop, r = right - slop, t = top + slop, b = bottom - slop;
      // With a zero direction component, the start point must already lie within that axis, or no
      // t exists.
      if (l > r || t > b || dx == 0 && (x < l || x > r) || dy == 0 && (y < t || y > b))
        return null;
      double lo = Double.NEGATIVE_INFINITY, hi = Double.POSITIVE_INFINITY;
      // For x = 0, dx = 2, l = 10 and r = 30, t runs from 5 to 15.
      if (dx != 0) { lo = Math.max(lo, ((dx > 0 ? l : r) - x) / dx); hi = Math.min(hi, ((dx > 0 ? r : l) - x) / dx); }
      if (dy != 0) { lo = Math.max(lo, ((dy > 0 ? t : b) - y) / dy); hi = Math.min(hi, ((dy > 0 ? b : t) - y) / dy); }
      return lo <= hi ? new double[] {lo, hi} : null;
    }
  }

  // Rounded whole degree in 0..359, or -1 when the heading is unknown.
  static int compassDegree(float heading) {
    if (!Float.isFinite(heading)) return -1;
    // Java % keeps the sign, so +360 folds negatives back. For example, -90.6 gives 269 and 359.6
    // gives 0.
    return (Math.round(heading % 360f) + 360) % 360;
  }

  static String compassLabel(int degree) {
    return degree < 0 ? "" : degree + "° " + cardinal(degree);
  }

  private static final int[] DIRECTIONS = {
      R.string.ui_n, R.string.ui_ne, R.string.ui_e, R.string.ui_se,
      R.string.ui_s_3, R.string.ui_sw, R.string.ui_w, R.string.ui_nw
  };

  private MapHudMath() {}

  static String cardinal(int degree) {
    // Eight 45° buckets centered on their compass direction.
    return AppLanguage.tr(DIRECTIONS[((degree + 22) / 45) % 8]);
  }

  // Returns the point where a ray from center crosses the usable viewport and
  // the indicator arrow angle. Bounds are already insets for half the label box.
  static Edge intersect(float vx, float vy, float center, float middle, float left,
                        float top, float right, float bottom) {
    if (left > right || top > bottom || vx == 0 && vy == 0) return null;
    // The center is clamped into the bounds so the ray starts inside them.
    float x = Math.max(left, Math.min(right, center));
    float y = Math.max(top, Math.min(bottom, middle));
    float time = vx == 0 ? Float.POSITIVE_INFINITY :
        ((vx > 0 ? right : left) - x) / vx;
    float yTime = vy == 0 ? Float.POSITIVE_INFINITY :
        ((vy > 0 ? bottom : top) - y) / vy;
    // The first wall hit wins. On a tie, the exit counts as a top or bottom edge.
    float exit = Math.min(time, yTime);
    return new Edge(x + exit * vx, y + exit * vy,
        (float) Math.toDegrees(Math.atan2(vx, -vy)), time < yTime);
  }

  // Zoom level (not below minZoom) at which the target, seen along the ray
  // (dx, dy) from (cx, cy), lands inside the usable area and outside the
  // control rectangles grown by `markerSlop`. Only ever zooms out.
  static double revealZoom(double zoom, double minZoom, double cx, double cy, double dx,
                           double dy, Bounds usable, List<Bounds> markers, double markerSlop) {
    if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(dx)
        || !Double.isFinite(dy) || zoom <= minZoom) return zoom;
    if (usable.right - usable.left <= 2 * markerSlop || usable.bottom - usable.top <= 2 * markerSlop)
      return zoom;
    double[] viewport = usable.scales(cx, cy, dx, dy, markerSlop);
    // The start point is not inside the usable area: leave the zoom alone.
    if (viewport == null || viewport[0] > 1 || viewport[1] <= 0) return zoom;
    // A scale of 1 is the target's current position. Capping at 1 means the zoom never increases.
    double upper = Math.min(1, viewport[1]);
    // Repeat until no control cuts the scaled ray any further.
    for (int pass = 0; pass < markers.size(); pass++) {
      double next = upper;
      for (Bounds marker : markers) {
        // An axis-aligned ray running exactly along a control's grown edge
        // does not count as blocked by it.
        if (dx == 0 && (cx == marker.left - markerSlop || cx == marker.right + markerSlop)
            || dy == 0 && (cy == marker.top - markerSlop || cy == marker.bottom + markerSlop))
          continue;
        double[] span = marker.scales(cx, cy, dx, dy, -markerSlop);
        // If the current end point lies strictly inside a grown control, it is pulled back to
        // where the ray enters it.
        if (span != null && span[0] < next && next < span[1]) next = span[0];
      }
      if (upper == next) break;
      upper = next;
    }
    // Fall back to the viewport limit when the controls leave no usable scale.
    if (upper <= 0 || upper < viewport[0]) upper = Math.min(1, viewport[1]);
    // Each halving of upper is one zoom level out; for example, upper 0.25 gives zoom - 2.
    return Math.max(minZoom, zoom + Math.log(upper) / Math.log(2));
  }

  static float signed(float degrees) {
    // The result lies in [-180, 180). For example, 190 gives -170, -190 gives 170, and 180 gives
    // -180.
    return ((degrees % 360f) + 540f) % 360f - 180f;
  }
}
