/*
 * Rate-limits Wi-Fi discovery requests: at most four inside a sliding two-minute window, plus a
 * 30-second backoff after a rejection; delay returns the larger wait. isFresh treats a timestamp
 * as fresh for 30 seconds.
 */
package dev.tracker.app;

import java.util.ArrayDeque;

final class WifiDiscoveryPolicy {
  static final long FRESH_MS = 30_000;
  static final long WINDOW_MS = 2 * 60_000;
  private final ArrayDeque<Long> requests = new ArrayDeque<>();
  private long retryAfter;

  synchronized long delay(long now) {
    while (!requests.isEmpty() && now - requests.peekFirst() >= WINDOW_MS) requests.removeFirst();
    // With requests at 0, 10, 20 and 30 s and now at 40 s, the wait is 0 + 120 - 40 = 80 s.
    long limitWait = requests.size() >= 4 ? requests.peekFirst() + WINDOW_MS - now : 0;
    return Math.max(limitWait, Math.max(0, retryAfter - now));
  }

  synchronized void requested(long now) { requests.addLast(now); }
  synchronized void rejected(long now) { retryAfter = now + FRESH_MS; }

  static boolean isFresh(long now, long timestamp) {
    // A timestamp of zero or below, or one in the future, is never fresh.
    return timestamp > 0 && now >= timestamp && now - timestamp <= FRESH_MS;
  }
}
