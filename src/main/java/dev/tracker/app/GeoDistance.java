/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the haversine formula on a sphere of radius EARTH_RADIUS_METERS.
 */
package dev.tracker.app;

final class GeoDistance {
  static final double EARTH_RADIUS_METERS = 6_371_008.8;

  private GeoDistance() {}

  static double meters(double startLatitude, double startLongitude, double finishLatitude, double finishLongitude) {
    double startLatitudeRadians = Math.toRadians(startLatitude);
    double finishLatitudeRadians = Math.toRadians(finishLatitude);
    double longitudeDelta = Math.toRadians(finishLongitude - startLongitude);
    double latitudeHalf = Math.sin((finishLatitudeRadians - startLatitudeRadians) / 2.0);
    double longitudeHalf = Math.sin(longitudeDelta / 2.0);
    double arc =
        latitudeHalf * latitudeHalf
            + Math.cos(startLatitudeRadians) * Math.cos(finishLatitudeRadians) * longitudeHalf * longitudeHalf;
    // The haversine term is clamped to [0, 1] so that rounding error cannot hand sqrt a negative
    // value and produce NaN; atan2 of the two roots then gives the central angle in radians.
    double angle =
        2.0 * Math.atan2(Math.sqrt(Math.min(1.0, Math.max(0.0, arc))), Math.sqrt(1.0 - Math.min(1.0, Math.max(0.0, arc))));
    return EARTH_RADIUS_METERS * angle;
  }
}
