package dev.tracker.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;
import android.view.Surface;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureDetector;

// The map compass and the two-finger map-rotation gesture live together, because
// rotating the map by hand turns the compass off. When active, the compass rotates
// the map to match the phone, and independently of that it reports the heading so
// the location marker can show where the device points.
final class MapCompass implements SensorEventListener {
  /**
   * Low-pass weight: each sample moves the heading 35% of the way to the new reading, along the
   * shorter arc.
   */
  private static final float FILTER = 0.35f;

  private final Activity activity;
  private final SensorManager manager;
  private final MapView map;
  private final Runnable changed;
  private final Readout readout;
  private final float[] rotation = new float[9], display = new float[9], angles = new float[3];
  private final float[] gravity = new float[3], magnetic = new float[3];

  private boolean active;
  private boolean markerNeedsHeading;
  private boolean resumed;
  private boolean listening;
  private boolean twisting;
  private boolean pairStarted;
  private boolean haveGravity, haveMagnetic;
  private float twist;
  private float declination;
  private float heading = Float.NaN;
  private float displayedHeading = Float.NaN;

  interface Readout { void update(float heading); }

  MapCompass(Activity activity, MapView map, Runnable changed, Readout readout) {
    this.activity = activity;
    this.map = map;
    this.changed = changed;
    this.readout = readout;
    manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

    // Rotating the map by hand snaps the compass off because their rotations
    // would fight each other.
    RotationGestureDetector detector = new RotationGestureDetector(delta -> {
      // Deltas build up until the 5° threshold is crossed, then apply at once.
      twist += MapHudMath.signed(delta);
      // Small finger drift must not turn a two-finger zoom into map rotation.
      if (!twisting && Math.abs(twist) < 5f) return;
      twisting = true;
      // Passing false keeps the angle the user has just turned the map to.
      if (active) setActive(false, false);
      map.setMapOrientation(MapHudMath.signed(map.getMapOrientation() + twist));
      // Clear the sum so each delta is applied only once.
      twist = 0;
    });

    map.setOnTouchListener((v, e) -> {
      int action = e.getActionMasked();
      boolean twoFingerMove =
          e.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE;
      if (!twoFingerMove) {
        twist = 0;
        twisting = false;
        // Only a gesture that starts with exactly two fingers may rotate the map.
        pairStarted = e.getPointerCount() == 2 && action == MotionEvent.ACTION_POINTER_DOWN;
      }
      // The detector sees only pointer-down and move events of such a gesture.
      if (pairStarted && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE))
        detector.onTouch(e);
      // Never consume, so osmdroid still handles pan, zoom and fling.
      return false;
    });
  }

  boolean active() { return active; }
  float heading() { return heading; }

  // Whether the location marker needs the heading even while the compass is off.
  void setMarkerNeedsHeading(boolean needed) {
    if (markerNeedsHeading == needed) return;
    markerNeedsHeading = needed;
    syncSubscription();
  }

  /**
   * Returns false and leaves the compass off when no sensor could be registered. Switching off
   * here turns the map back to north.
   */
  boolean toggle() {
    setActive(!active, true);
    if (active && !listening) {
      setActive(false, false);
      return false;
    }
    return true;
  }

  void resume() { resumed = true; syncSubscription(); }
  void pause() { resumed = false; unsubscribe(); }

  // The magnetic declination turns the magnetic heading into a true-north heading.
  void setLocation(Location location) {
    // Altitude defaults to 0 when unknown. The declination is taken for the current time.
    var field = new GeomagneticField((float) location.getLatitude(),
        (float) location.getLongitude(),
        location.hasAltitude() ? (float) location.getAltitude() : 0f,
        System.currentTimeMillis());
    declination = field.getDeclination();
  }

  private void setActive(boolean value, boolean resetMap) {
    active = value;
    syncSubscription();
    updateReadout();
    // Only a deliberate switch-off resets to north.
    if (!active && resetMap) map.setMapOrientation(0);
    changed.run();
    map.invalidate();
  }

  private void syncSubscription() {
    // Sensors are needed only while resumed and when the compass is on or the marker wants a
    // heading.
    if (!resumed || !active && !markerNeedsHeading) { unsubscribe(); return; }
    if (listening || manager == null) return;
    var vector = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (vector != null) listening = manager.registerListener(this, vector, SensorManager.SENSOR_DELAY_UI);
    if (listening) return;
    var accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    var magneticField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    // Both fallback sensors are required. If either registration fails, the next line drops any
    // that succeeded.
    listening = accelerometer != null && magneticField != null &&
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI) &&
        manager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
    if (!listening) manager.unregisterListener(this);
  }

  private void unsubscribe() {
    if (listening) manager.unregisterListener(this);
    // Old gravity and magnetic samples must not mix with readings taken after the next
    // subscription.
    listening = haveGravity = haveMagnetic = false;
    heading = Float.NaN;
    updateReadout();
  }

  private void updateReadout() {
    float value = active ? heading : Float.NaN;
    // Float.compare treats NaN as equal to NaN, so a repeated unknown heading does not notify
    // again.
    if (Float.compare(value, displayedHeading) == 0) return;
    // A change under 0.1° that keeps the same whole degree is not reported. For example, 45.02 to
    // 45.08 is skipped.
    if (Float.isFinite(displayedHeading) && Float.isFinite(value) &&
        Math.abs(MapHudMath.signed(value - displayedHeading)) < .1f &&
        MapHudMath.compassDegree(value) == MapHudMath.compassDegree(displayedHeading)) return;
    displayedHeading = value;
    readout.update(value);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Unreliable heading must be invalidated, not kept as the last good value.
    if (listening && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      heading = Float.NaN;
      haveGravity = haveMagnetic = false;
      updateReadout();
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Drops events that arrive after pause or after unsubscribing.
    if (!resumed || !listening || event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return;
    // Prefer the fused rotation vector; fall back to accelerometer plus magnetometer.
    if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
      SensorManager.getRotationMatrixFromVector(rotation, event.values);
    else {
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        { System.arraycopy(event.values, 0, gravity, 0, 3); haveGravity = true; }
      else { System.arraycopy(event.values, 0, magnetic, 0, 3); haveMagnetic = true; }
      // Both sensors must have reported at least once. getRotationMatrix returns false when it
      // cannot build a matrix.
      if (!haveGravity || !haveMagnetic ||
          !SensorManager.getRotationMatrix(rotation, null, gravity, magnetic)) return;
    }

    // Re-map the coordinate system for the current screen rotation so the
    // heading stays correct when the phone is in landscape.
    int rotationValue = activity.getWindowManager().getDefaultDisplay().getRotation();
    int axisX = SensorManager.AXIS_X, axisY = SensorManager.AXIS_Y;
    switch (rotationValue) {
      case Surface.ROTATION_90 -> { axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; }
      case Surface.ROTATION_180 -> { axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; }
      case Surface.ROTATION_270 -> { axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; }
    }
    SensorManager.remapCoordinateSystem(rotation, axisX, axisY, display);

    SensorManager.getOrientation(display, angles);
    // The azimuth is in radians. Adding the declination refers it to true north.
    float raw = (float) Math.toDegrees(angles[0]) + declination;
    // The first sample after NaN is taken as is. Otherwise, with heading 350 and raw 10,
    // signed(20) * 0.35 = 7 gives 357.
    heading = Float.isNaN(heading)
        ? raw : heading + MapHudMath.signed(raw - heading) * FILTER;
    heading = MapHudMath.signed(heading);
    updateReadout();
    // The map orientation is the negative of the heading. It is rotated only when off by 0.5° or
    // more, to avoid redrawing on jitter.
    if (active && Math.abs(MapHudMath.signed(map.getMapOrientation() + heading)) >= .5f)
      map.setMapOrientation(-heading);
  }
}
