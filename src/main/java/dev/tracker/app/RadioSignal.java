/*
 * Holds one received radio reading and turns it into a 0–100 strength percentage with a color
 * band, valid until an expiry derived from a minutes setting.
 */
package dev.tracker.app;

final class RadioSignal {
  static final int HIGH_COLOR = -15302595;
  static final int LOW_COLOR = -3790808;
  static final int MEDIUM_COLOR = -7705344;
  final double rssi;
  final int hops;
  final long receivedAt;
  final long timeout;

  RadioSignal(double rssi, int hops, long receivedAt, long timeout) {
    this.rssi = rssi;
    this.hops = hops;
    this.receivedAt = receivedAt;
    this.timeout = timeout;
  }

  /**
   * Minutes are clamped to 1–3600, then 2 s per minute plus 10 s, at least 60 s; for example, 30
   * gives 70,000 ms.
   */
  static long timeout(long minutes) {
    return Math.max(60_000L, Math.max(1L, Math.min(3600L, minutes)) * 2_000L + 10_000L);
  }

  /**
   * Returns -1 for an invalid, out-of-range or expired reading; otherwise -120 maps to 0 and -60
   * to 100, so -90 gives 50.
   */
  int percent(long nowMs) {
    if (Double.isNaN(rssi) || Double.isInfinite(rssi) || rssi < -150d || rssi > 0d
        || hops < 0 || hops > 3 || receivedAt <= 0L || nowMs < receivedAt
        || nowMs - receivedAt > timeout) return -1;
    return (int) Math.max(0L, Math.min(100L, Math.round((rssi + 120d) * 100d / 60d)));
  }

  static int color(int percent) {
    return percent >= 70 ? HIGH_COLOR : percent >= 40 ? MEDIUM_COLOR : LOW_COLOR;
  }
}
