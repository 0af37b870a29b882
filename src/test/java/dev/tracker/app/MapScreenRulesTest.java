/*
 * Checks the map screen's rules with small fixed inputs: HUD edge geometry, heading folding and
 * zoom-out, tool paging, marker label placement, navigation mode confirmation, route dwell
 * arrival, the motion pulse and paged journal reads. Robolectric supplies an Application and the
 * notification service for the navigator and journal tests. The other tests call the helpers
 * directly, without Android state. Expected numbers are worked by hand from the inputs, so
 * changing a rule's constants means reworking them here.
 */
package dev.tracker.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapScreenRulesTest {
  @Test public void hudMathFindsTheEdgeFoldsHeadingsAndZoomsOutOnlyAsFarAsNeeded() {
    // The first pair (10, 0) leads from (50, 50) in a 100 by 100 box to the right side at (100,
    // 50), reported as 90 degrees on a vertical edge.
    MapHudMath.Edge right = MapHudMath.intersect(10, 0, 50, 50, 0, 0, 100, 100);
    assertEquals(100, right.x, 0);
    assertEquals(50, right.y, 0);
    assertEquals(90, right.angle, 1e-4);
    assertTrue(right.vertical);
    // A zero first pair yields no edge at all.
    assertNull(MapHudMath.intersect(0, 0, 50, 50, 0, 0, 100, 100));
    // -90.6 folds to 269.4 and rounds to 269, while NaN maps to -1.
    assertEquals(269, MapHudMath.compassDegree(-90.6f));
    assertEquals(-1, MapHudMath.compassDegree(Float.NaN));
    // 190 degrees folds into the signed range as 190 - 360 = -170.
    assertEquals(-170, MapHudMath.signed(190), 1e-4);
    MapHudMath.Bounds usable = new MapHudMath.Bounds(0, 0, 100, 100);
    // A target twice as far as the right edge needs one level out; one inside needs none.
    assertEquals(14, MapHudMath.revealZoom(15, 0, 50, 50, 100, 0, usable, new ArrayList<>(), 0), 1e-9);
    assertEquals(15, MapHudMath.revealZoom(15, 0, 50, 50, 20, 0, usable, new ArrayList<>(), 0), 1e-9);
    // With 13 as the second argument, a target at x 1000 stops at zoom 13 instead of going further
    // out.
    assertEquals(13, MapHudMath.revealZoom(15, 13, 50, 50, 1000, 0, usable, new ArrayList<>(), 0), 1e-9);
  }

  @Test public void toolPagingPicksColumnsAndTheReleasedPage() {
    // 300 wide at 144 per tool gives 2 columns, a too-narrow width still gets 1, and 1000 / 48
    // stops at 4.
    assertEquals(2, MapToolPaging.columns(300, 144));
    assertEquals(1, MapToolPaging.columns(10, 48));
    assertEquals(4, MapToolPaging.columns(1000, 48));
    // From page 0 of 2, a third argument of 120 against 100 moves to page 1. The true flag or a
    // fourth argument of 200 keeps page 0, a sixth argument of 1 moves even at 10, and page 1
    // cannot go past the last page.
    assertEquals(1, MapToolPaging.release(0, 2, 120, 0, 100, 0, false));
    assertEquals(0, MapToolPaging.release(0, 2, 120, 0, 100, 0, true));
    assertEquals(0, MapToolPaging.release(0, 2, 120, 200, 100, 0, false));
    assertEquals(1, MapToolPaging.release(0, 2, 10, 0, 100, 1, false));
    assertEquals(1, MapToolPaging.release(1, 2, 500, 0, 100, 0, false));
  }

  @Test public void labelsTakeTheFirstFreeSideAndStayInsideTheView() {
    MarkerLabelLayout layout = new MarkerLabelLayout(200, 200, 4);
    RectF first = new RectF(), second = new RectF(), edge = new RectF();
    layout.place(first, 0, 100, 100, 10, 40, 10);
    // Even rows try the left side first: margin 10 * 1.3 + 8 = 21.
    assertEquals(new RectF(39, 95, 79, 105), first);
    // The same spot placed again finds the left side taken and falls to the right: 100 + 21 = 121,
    // out to 161.
    layout.place(second, 0, 100, 100, 10, 40, 10);
    assertEquals(new RectF(121, 95, 161, 105), second);
    // A label near the top right corner is pushed back inside the 4-unit inset of the 200 by 200
    // view.
    layout.place(edge, 1, 195, 2, 10, 40, 10);
    assertTrue(edge.right <= 196 && edge.top >= 4);
    // A negative coordinate counts as off screen.
    assertFalse(layout.markerVisible(-1, 5));
  }

  @Test public void navigationModeAsksOnlyWhenLeavingAnActiveMode() {
    // Leaving NONE or staying on the same mode does not ask. ROUTE to FOLLOW with a false flag
    // does not ask, while FOLLOW to OFFSET with a true flag does.
    assertFalse(NavigationMode.NONE.confirmChangeTo(NavigationMode.ROUTE, true));
    assertTrue(NavigationMode.ROUTE.confirmChangeTo(NavigationMode.NONE, false));
    assertFalse(NavigationMode.ROUTE.confirmChangeTo(NavigationMode.FOLLOW, false));
    assertTrue(NavigationMode.FOLLOW.confirmChangeTo(NavigationMode.OFFSET, true));
    assertFalse(NavigationMode.OFFSET.confirmChangeTo(NavigationMode.OFFSET, true));
  }

  @Test public void routeArrivesAfterTwoSecondsInsideTheRadiusAndStopsAtTheLastPin() {
    Application app = RuntimeEnvironment.getApplication();
    FieldRouteNavigator navigator = new FieldRouteNavigator(app);
    // The pins lie 0.001 degrees of latitude apart, about 111 m, far beyond the 20 m radius.
    List<FieldRouteNavigator.Pin> pins = List.of(new FieldRouteNavigator.Pin(56.0, 64.0), new FieldRouteNavigator.Pin(56.001, 64.0));
    // The edit is applied against the current snapshot, then play starts the run.
    assertTrue(navigator.replaceReviewed(navigator.snapshot(), pins));
    navigator.play();
    long now = 100_000;
    // The first fix inside the radius only starts the dwell clock, and 1,999 ms later is still
    // short of the 2,000 ms needed.
    assertNull(navigator.accept(fix(56.0, now), now, 0));
    navigator.accept(fix(56.0, now + 1_999), now + 1_999, 0);
    assertEquals(0, navigator.snapshot().next);
    navigator.accept(fix(56.0, now + 2_000), now + 2_000, 0);
    assertEquals(1, navigator.snapshot().next);
    // A fix outside the 20 m radius restarts the dwell time.
    navigator.accept(fix(56.001, now + 3_000), now + 3_000, 0);
    // 56.0015 lies about 55 m past the second pin, so the dwell restarts at +5,000 and completes
    // only at +7,000, which passes the last pin and stops playback.
    navigator.accept(fix(56.0015, now + 4_000), now + 4_000, 0);
    navigator.accept(fix(56.001, now + 5_000), now + 5_000, 0);
    assertTrue(navigator.snapshot().playing);
    navigator.accept(fix(56.001, now + 7_000), now + 7_000, 0);
    assertEquals(2, navigator.snapshot().next);
    assertFalse(navigator.snapshot().playing);
  }

  /**
   * Builds a fix at longitude 64.0 at the given time, with the two trailing values left as NaN.
   */
  private static FieldRouteNavigator.Fix fix(double lat, long elapsed) {
    return new FieldRouteNavigator.Fix("gps", elapsed, lat, 64.0, 5, Double.NaN, Double.NaN);
  }

  @Test public void motionPulseBlinksUntilItsDeadlineAndRedrawsOnceMore() {
    MotionPulse pulse = new MotionPulse();
    // The later but shorter deadline of 500 does not pull back the 1,000 one, as the redraw checks
    // below show.
    pulse.extendUntil(1_000);
    pulse.extendUntil(500);
    assertTrue(pulse.isLit(0));
    assertFalse(pulse.isLit(250));
    assertTrue(pulse.needsRedraw(999));
    // A redraw is still due exactly at the deadline so the last frame gets painted, and none is
    // due after it.
    assertTrue(pulse.needsRedraw(1_000));
    assertFalse(pulse.needsRedraw(1_001));
    // Past the deadline the pulse reports lit again instead of blinking.
    assertTrue(pulse.isLit(1_250));
  }

  @Test public void journalPagesTakeLimitAndOffset() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
    // The journal's store is process-wide, so other tests' notifications are cleared first.
    NotificationJournal.clear(app);
    for (int i = 0; i < 3; i++) {
      NotificationJournal.post(app, manager, null, i, new Notification.Builder(app, "alerts")
          .setSmallIcon(R.drawable.ic_motion_sensor_24).setContentTitle("n" + i).build());
      // The short sleep gives each post a distinct timestamp, so the newest-first order is fixed.
      Thread.sleep(2);
    }
    // Polls for up to about two seconds until all three entries can be read.
    for (int i = 0; i < 100 && NotificationJournal.list(app, 10, 0).size() < 3; i++) Thread.sleep(20);
    // Newest first, offset 1 skips n2 and lands on n1. Paging before n1's time and id continues
    // with n0, and an offset of 3 is past the end.
    List<NotificationJournal.Entry> page = NotificationJournal.list(app, 1, 1);
    assertEquals(1, page.size());
    assertEquals("n1", page.get(0).title);
    assertEquals("n0", NotificationJournal.listBefore(app, 5, page.get(0).postedAtMs, page.get(0).id).get(0).title);
    assertEquals(0, NotificationJournal.list(app, 2, 3).size());
  }
}
