/*
 * Converts a version 1 parametric shape into a GeoJSON Polygon. Vertices are laid out as
 * east/north offsets around the origin, rotated, and projected from the center with great-circle
 * destination points. The ring is then closed and checked for poles, antimeridian crossing and
 * degenerate size. `labelPoint` separately picks an interior point of the largest polygon of a
 * Polygon or MultiPolygon, using JTS.
 */
package dev.tracker.app;

import static dev.tracker.app.AppLanguage.tr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.osmdroid.util.GeoPoint;

final class LibraryShapes {
    /**
     * Distances are scaled by 6378137 divided by this value before being passed to
     * `destinationPoint`.
     */
    private static final double TURF_RADIUS = 6371008.8;

    static JSONObject geometry(JSONObject shape) throws Exception {
        if (shape.getInt("version") != 1) throw new Exception(tr(R.string.geo_unsupported_shape_version));
        JSONArray center = shape.getJSONArray("center");
        double lon = center.getDouble(0), lat = center.getDouble(1), rotation = shape.optDouble("rotation", 0);
        // Rotation must lie in [0, 360).
        if (!CloudActivity.validCenter(lat, lon) || !Double.isFinite(rotation) || rotation < 0 || rotation >= 360)
            throw new Exception(tr(R.string.geo_check_the_shape_center_and_rotation));
        List<double[]> p = new ArrayList<>();
        String type = shape.getString("type");
        if (type.equals("circle") || type.equals("ellipse")) {
            double rx=dimension(shape,type.equals("circle")?"radius":"radiusX"),ry=dimension(shape,type.equals("circle")?"radius":"radiusY");
            // For 128 evenly spaced vertices, x is the east offset and y the north offset.
            for(int i=0;i<128;i++){double a=Math.PI*2*i/128;p.add(new double[]{Math.cos(a)*rx,Math.sin(a)*ry});}
        } else if (type.equals("square")||type.equals("rectangle")) {
            // The values are half the side lengths, so the corners run counterclockwise from the
            // south-west corner.
            double w=dimension(shape,type.equals("square")?"side":"width")/2,h=dimension(shape,type.equals("square")?"side":"height")/2;
            p.add(new double[]{-w,-h});p.add(new double[]{w,-h});p.add(new double[]{w,h});p.add(new double[]{-w,h});
        } else if (type.equals("triangle")) {
            // The vertices sit at -h/3 and 2h/3, so the centroid lands on the center. For example,
            // a height of 300 puts the base 100 below the center and the apex 200 above it.
            double b=dimension(shape,"base"),h=dimension(shape,"height");p.add(new double[]{-b/2,-h/3});p.add(new double[]{b/2,-h/3});p.add(new double[]{0,h*2/3});
        } else if (type.equals("star")) {
            // Points must be a whole number from 3 to 64, and the inner ratio must be strictly
            // between 0 and 1.
            double r=dimension(shape,"radius"),ir=shape.getDouble("innerRatio"),n=shape.getDouble("points");if(n!=Math.rint(n)||n<3||n>64||!Double.isFinite(ir)||ir<=0||ir>=1)throw new Exception(tr(R.string.geo_star_use_3_64_points_and_an_inner_radius));
            // The star gets 2n vertices, π/n apart, alternating between outer radius r and inner
            // radius `ir*r` and starting straight north. For example, 5 points give 10 vertices
            // 36° apart.
            int count=(int)n; for(int i=0;i<count*2;i++){double a=Math.PI*i/n+Math.PI/2,d=(i%2==1?ir:1)*r;p.add(new double[]{d*Math.cos(a),d*Math.sin(a)});}
        } else throw new Exception(tr(R.string.geo_unknown_shape));
        GeoPoint c=new GeoPoint(lat,lon); JSONArray ring=new JSONArray(); double radians=rotation*Math.PI/180;
        // The offset is rotated clockwise, so with rotation 90 a north offset (0,1) becomes east
        // (1,0). The bearing `atan2(x,y)` is measured from north toward east. Longitude is wrapped
        // into [-180, 180).
        for(double[]q:p){double x=q[0]*Math.cos(radians)+q[1]*Math.sin(radians),y=-q[0]*Math.sin(radians)+q[1]*Math.cos(radians);GeoPoint d=c.destinationPoint(Math.hypot(x,y)*6378137.0/TURF_RADIUS,Math.toDegrees(Math.atan2(x,y)));double lng=((d.getLongitude()+180)%360+360)%360-180;ring.put(new JSONArray().put(lng).put(d.getLatitude()));}
        // The ring is closed with a separate copy of the first vertex.
        ring.put(new JSONArray(ring.getJSONArray(0).toString())); Set<String> unique=new HashSet<>();
        // A longitude jump over 180 between neighbouring vertices means the ring wraps across the
        // antimeridian. Vertices are compared after rounding to 10 decimals.
        for(int i=0;i<ring.length();i++){JSONArray q=ring.getJSONArray(i);if(Math.abs(q.getDouble(1))>=90)throw new Exception(tr(R.string.geo_shape_reaches_a_pole_change_its_size_or_center));unique.add(String.format(Locale.ROOT,"%.10f,%.10f",q.getDouble(0),q.getDouble(1)));if(i>0&&Math.abs(q.getDouble(0)-ring.getJSONArray(i-1).getDouble(0))>180)throw new Exception(tr(R.string.geo_shape_crosses_the_antimeridian_change_its_size_or_center));}
        // The closing copy collapses into the first vertex, so at least three distinct corners are
        // needed.
        if(unique.size()<3)throw new Exception(tr(R.string.geo_shape_too_small));return new JSONObject().put("type","Polygon").put("coordinates",new JSONArray().put(ring));
    }
    /**
     * A dimension must be finite, greater than 0 and at most 2,000,000.
     */
    private static double dimension(JSONObject s,String k)throws Exception{double v=s.getDouble(k);if(!Double.isFinite(v)||v<=0||v>2000000)throw new Exception(tr(R.string.geo_size_must_be_between_0_and_2_000_000));return v;}
    private static LinearRing ring(GeometryFactory f,JSONArray ring)throws Exception{Coordinate[]c=new Coordinate[ring.length()];for(int i=0;i<ring.length();i++){JSONArray q=ring.getJSONArray(i);c[i]=new Coordinate(q.getDouble(0),q.getDouble(1));}return f.createLinearRing(c);}
    /**
     * The first ring is the shell, and any further rings become holes.
     */
    private static Polygon polygon(JSONArray rings)throws Exception{GeometryFactory f=new GeometryFactory();LinearRing[]holes=new LinearRing[rings.length()-1];for(int i=1;i<rings.length();i++)holes[i-1]=ring(f,rings.getJSONArray(i));return f.createPolygon(ring(f,rings.getJSONArray(0)),holes);}
    /**
     * A single Polygon is wrapped as a one-polygon list, so both types share the loop. The largest
     * polygon is chosen by planar area in degrees. Its JTS interior point gives (x, y) as (lon,
     * lat), which is swapped for the GeoPoint.
     */
    static GeoPoint labelPoint(JSONObject geometry)throws Exception{JSONArray d=geometry.getJSONArray("coordinates");if(!geometry.getString("type").equals("MultiPolygon")){JSONArray x=new JSONArray();x.put(d);d=x;}Polygon best=null;for(int i=0;i<d.length();i++){Polygon p=polygon(d.getJSONArray(i));if(best==null||p.getArea()>best.getArea())best=p;}if(best==null||best.isEmpty())throw new Exception(tr(R.string.geo_empty_polygon));Coordinate c=best.getInteriorPoint().getCoordinate();return new GeoPoint(c.y,c.x);}
}
