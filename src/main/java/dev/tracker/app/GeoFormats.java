/*
 * Imports GPX, KML and GeoJSON text into a list of JSON objects, validates and edits their
 * geometry, and exports them back to any of the three formats. Import reads at most MAX_BYTES and
 * decodes strict UTF-8. It treats text starting with a brace or bracket as JSON and anything else
 * as XML, then turns each feature, waypoint, track, route or placemark into an object through add.
 * parse validates every object and caps the total vertex count. validate enforces naming, color,
 * coordinate range, polygon topology and a times structure that mirrors the coordinate nesting.
 * editVertex rewrites one line or ring in place and keeps its parallel times array aligned. export
 * validates everything again before writing.
 */
package dev.tracker.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class GeoFormats {
    /**
     * Namespace URIs put on exported roots; GX is also compared against element namespaces on
     * import, so a Track element is read as a timed track only in that namespace.
     */
    private static final String GPX = "http://www.topografix.com/GPX/1/1";
    private static final String KML = "http://www.opengis.net/kml/2.2";
    private static final String GX = "http://www.google.com/kml/ext/2.2";
    /**
     * Namespace of the color element written inside GPX extensions; on import only the local name
     * "color" is matched, so exported colors read back.
     */
    private static final String VZ = "https://tracker.example/geo/1";
    /**
     * Accepts seconds plus an explicit zone, either Z or a signed hh:mm offset; fractional seconds
     * are allowed by the pattern but ignored by time().
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2})");
    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable parse state and can't be
     * shared between threads.
     */
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // Moving the Gregorian change to the earliest instant makes the calendar purely
            // Gregorian, so very old dates are checked by Gregorian month and leap rules too.
            calendar.setGregorianChange(new Date(Long.MIN_VALUE));
            format.setCalendar(calendar);
            // Non-lenient parsing makes impossible fields such as day 31 of a 30-day month fail
            // instead of rolling into the next month.
            format.setLenient(false);
            return format;
        }
    };
    /**
     * Per-file object cap, checked when features are collected, in add for every source, and again
     * in export.
     */
    static final int MAX_OBJECTS = 500;
    /**
     * Vertex ceiling used per object in validateGeometry, per file in parse, per coordinate string
     * in coordinates(), and before inserts in editVertex.
     */
    static final int MAX_VERTICES = 100_000;
    /**
     * 10 MiB, checked against raw input bytes in read, against character count in importData, and
     * against UTF-8 output size in export.
     */
    static final int MAX_BYTES = 10 * 1024 * 1024;

    private GeoFormats() {}

    /**
     * The character-count check runs first; the text is then re-encoded and goes through parse, so
     * read applies the byte limit to the encoded form as well.
     */
    static List<JSONObject> importData(String text, String source) throws Exception {
        if (text.length() > MAX_BYTES) throw fail(AppLanguage.tr(R.string.geo_file_exceeds_10_mb));
        return parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), source);
    }

    /**
     * try-with-resources closes the caller's stream on every path, including the size and
     * interruption failures.
     */
    static byte[] read(InputStream input) throws Exception {
        if (input == null) throw fail(AppLanguage.tr(R.string.geo_couldnt_open_file));
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = stream.read(buffer)) != -1) {
                // Allow cancellation between reads.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // The size is checked before writing, so the buffer never holds more than
                // MAX_BYTES; an input of exactly 10 MiB passes and one more byte fails.
                if (output.size() + count > MAX_BYTES) throw fail(AppLanguage.tr(R.string.geo_file_exceeds_10_mb));
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Detects the format from content, not from the source name, which is only stored on each
     * result object.
     */
    static List<JSONObject> parse(InputStream input, String source) throws Exception {
        byte[] bytes = read(input);
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of silently becoming
        // replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        // A leading byte-order mark would otherwise hide the opening brace or angle bracket from
        // the checks below.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<JSONObject> result = new ArrayList<>();
        String trimmed = text.trim();
        // A top-level array passes this test but is rejected just after parsing, since only
        // objects are accepted.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            Object root = json(trimmed);
            if (!(root instanceof JSONObject)) throw fail(AppLanguage.tr(R.string.geo_expected_a_geojson_featurecollection_or_feature));
            JSONObject object = (JSONObject) root;
            // A FeatureCollection is counted before its features are read; a Feature is handled
            // alone; any other object is treated as a bare geometry with empty properties and no
            // times.
            if ("FeatureCollection".equals(object.optString("type"))) {
                JSONArray features = object.getJSONArray("features");
                if (features.length() > MAX_OBJECTS) throw fail(AppLanguage.tr(R.string.geo_file_contains_more_than_500_objects));
                for (int i = 0; i < features.length(); i++) feature(features.getJSONObject(i), result);
            } else if ("Feature".equals(object.optString("type"))) feature(object, result);
            else add(result, object, new JSONObject(), null);
        } else {
            // Only the root's local name decides GPX versus KML; its namespace is not checked.
            Node xml = xml(text);
            if ("gpx".equals(xml.name)) gpx(xml, result);
            else if ("kml".equals(xml.name)) {
                // Styles are gathered from the whole tree before placemarks are read, so a
                // styleUrl can point to a Style declared later in the file.
                Map<String, Node> styles = new HashMap<>(); collectStyles(xml, styles); kml(xml, result, styles);
            } else throw fail(AppLanguage.tr(R.string.geo_choose_a_gpx_kml_or_geojson_file));
        }
        // Valid XML or JSON that yields no objects is still an error, so callers never receive an
        // empty list.
        if (result.isEmpty()) throw fail(AppLanguage.tr(R.string.geo_file_contains_no_geodata));
        int vertices = 0;
        for (JSONObject object : result) {
            // The running total is checked after each object, so the error comes as soon as the
            // file passes 100,000 vertices, even if later objects are invalid.
            validate(object);
            vertices += vertexCount(object.getJSONObject("geometry").getJSONArray("coordinates"));
            if (vertices > MAX_VERTICES) throw fail(AppLanguage.tr(R.string.geo_a_file_can_contain_up_to_100_000_vertices));
            // Source is stored cut to at most 100 characters; null becomes an empty string.
            object.put("source", source == null ? "" : source.substring(0, Math.min(source.length(), 100)));
        }
        return result;
    }

    /**
     * Parses exactly one JSON value after bounding its nesting, so deeply nested input can't drive
     * the tokener into very deep recursion.
     */
    static Object json(String text) throws Exception {
        // Cap nesting depth before handing the text to JSONTokener.
        boolean string = false, escaped = false; int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Brackets inside string literals are skipped; the escaped flag stops an escaped quote
            // from ending the string early. With 33 unquoted opening brackets in a row, the 33rd
            // fails.
            if (string) { if (escaped) escaped = false; else if (ch == '\\') escaped = true; else if (ch == '"') string = false; }
            else if (ch == '"') string = true;
            else if (ch == '[' || ch == '{') { if (++depth > 32) throw fail(AppLanguage.tr(R.string.geo_json_nesting_too_deep)); }
            else if (ch == ']' || ch == '}') depth--;
        }
        JSONTokener tokener = new JSONTokener(text);
        // nextClean returns 0 only at end of input, so trailing whitespace is accepted but a
        // second value, as in "{}{}", is rejected.
        Object value = tokener.nextValue();
        // Reject anything after the top-level value.
        if (tokener.nextClean() != 0) throw fail(AppLanguage.tr(R.string.geo_unexpected_data_after_json));
        return value;
    }

    /**
     * Times come from coordTimes or, failing that, coordinateProperties.times; geometry is
     * required, and getJSONObject throws when it is missing.
     */
    private static void feature(JSONObject feature, List<JSONObject> result) throws Exception {
        if (!"Feature".equals(feature.optString("type"))) throw fail(AppLanguage.tr(R.string.geo_invalid_geojson_object));
        JSONObject properties = feature.optJSONObject("properties");
        if (properties == null) properties = new JSONObject();
        Object time = properties.opt("coordTimes");
        if (time == null && properties.optJSONObject("coordinateProperties") != null)
            time = properties.getJSONObject("coordinateProperties").opt("times");
        add(result, feature.getJSONObject("geometry"), properties, time);
    }

    /**
     * Builds the internal object: random UUID id, revision 0, not deleted, empty photos, plus
     * name, description, color, kind and the geometry object itself.
     */
    private static void add(List<JSONObject> result, JSONObject geometry, JSONObject properties, Object times) throws Exception {
        // Checked before adding, so the 501st object from any format fails here.
        if (result.size() >= MAX_OBJECTS) throw fail(AppLanguage.tr(R.string.geo_file_contains_more_than_500_objects));
        String type = geometry.getString("type");
        // Each field has a fallback chain: name then title then a numbered default; description
        // then desc; color then stroke then the default hex. Kind is point for Point, polygon for
        // any type containing Polygon, and track for everything else.
        JSONObject object = new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("revision", 0).put("deleted", false).put("photos", new JSONArray())
                .put("name", properties.optString("name", properties.optString("title", "Объект " + (result.size() + 1))))
                .put("description", properties.optString("description", properties.optString("desc", "")))
                .put("color", properties.optString("color", properties.optString("stroke", "#c92825")))
                .put("kind", "Point".equals(type) ? "point" : type.contains("Polygon") ? "polygon" : "track")
                .put("geometry", geometry);
        // A present but blank name would fail validate, so it is replaced by the numbered default;
        // for the third object the number is 3.
        if (object.getString("name").trim().isEmpty()) object.put("name", "Объект " + (result.size() + 1));
        // Absent and JSON-null times both leave the key out, so validate and export treat them as
        // untimed.
        if (times != null && times != JSONObject.NULL) object.put("times", times);
        result.add(object);
    }

    /**
     * Runs on import and again on export, so edited objects pass the same checks as loaded ones.
     */
    static void validate(JSONObject object) throws Exception {
        String name = object.optString("name").trim();
        if (name.isEmpty() || name.length() > 160) throw fail(AppLanguage.tr(R.string.geo_name_must_contain_1_to_160_characters));
        if (object.optString("description").length() > 4000) throw fail(AppLanguage.tr(R.string.geo_description_exceeds_4000_characters));
        // An absent color passes because of the default; "#00FF7f" passes, while "#fff" or a name
        // such as "red" fails.
        if (!object.optString("color", "#c92825").matches("#[0-9a-fA-F]{6}")) throw fail(AppLanguage.tr(R.string.geo_invalid_color));
        validateGeometry(object.getJSONObject("geometry"));
        // Point geometry lets times be a single string instead of a one-element array.
        if (object.has("times") && !object.isNull("times")) {
            JSONObject geometry = object.getJSONObject("geometry");
            checkTimes(geometry.getJSONArray("coordinates"), object.get("times"), "Point".equals(geometry.getString("type")));
        }
    }

    /**
     * Checks structure and ranges for one geometry; polygons also get full ring topology checks.
     */
    static void validateGeometry(JSONObject geometry) throws Exception {
        String type = geometry.getString("type");
        JSONArray p = geometry.getJSONArray("coordinates");
        // A one-slot array acts as a counter shared by the nested helpers, so the vertex limit
        // covers the whole geometry rather than each ring.
        int[] vertices = new int[] { 0 };
        switch (type) {
            case "Point": position(p, vertices); break;
            case "LineString": line(p, 2, vertices); break;
            case "Polygon": polygon(p, vertices); break;
            case "MultiPolygon":
                if (p.length() == 0) throw fail(AppLanguage.tr(R.string.geo_empty_polygon));
                for (int i = 0; i < p.length(); i++) polygon(p.getJSONArray(i), vertices); break;
            case "MultiLineString":
                if (p.length() == 0) throw fail(AppLanguage.tr(R.string.geo_track_has_no_segments));
                for (int i = 0; i < p.length(); i++) line(p.getJSONArray(i), 2, vertices); break;
            default: throw fail(AppLanguage.tr(R.string.geo_unsupported_geometry) + type);
        }
    }
    /**
     * Validates one position and counts it toward the shared total.
     */
    private static void position(JSONArray p, int[] vertices) throws Exception {
        if (p.length() < 2 || p.length() > 3) throw fail(AppLanguage.tr(R.string.geo_coordinates_must_include_longitude_latitude_and_optionally_elevation));
        for (int i = 0; i < p.length(); i++) {
            // The element must be a JSON number, so a numeric string such as "12.5" is rejected;
            // NaN and infinities are rejected next.
            if (!(p.get(i) instanceof Number)) throw fail(AppLanguage.tr(R.string.geo_coordinates_must_be_numbers));
            double value = p.getDouble(i);
            if (Double.isNaN(value) || Double.isInfinite(value)) throw fail(AppLanguage.tr(R.string.geo_invalid_coordinate));
        }
        // Longitude must lie within ±180 and latitude within ±90; a third value, elevation, only
        // has to be finite.
        if (Math.abs(p.getDouble(0)) > 180 || Math.abs(p.getDouble(1)) > 90) throw fail(AppLanguage.tr(R.string.geo_coordinates_outside_wgs84_bounds));
        if (++vertices[0] > MAX_VERTICES) throw fail(AppLanguage.tr(R.string.geo_object_exceeds_100_000_vertices));
    }
    /**
     * The minimum also chooses the message: 2 means a track segment, any other value a polygon
     * ring.
     */
    private static void line(JSONArray line, int minimum, int[] vertices) throws Exception {
        if (line.length() < minimum) throw fail(AppLanguage.tr(minimum == 2
                ? R.string.geo_track_segments_need_at_least_two_vertices
                : R.string.geo_polygons_need_at_least_three_vertices_and_a_closed));
        for (int i = 0; i < line.length(); i++) position(line.getJSONArray(i), vertices);
    }
    /**
     * Each ring needs at least four positions, identical first and last positions, and nonzero
     * area; the rings are then checked against each other.
     */
    private static void polygon(JSONArray rings, int[] vertices) throws Exception {
        if (rings.length() == 0) throw fail(AppLanguage.tr(R.string.geo_empty_polygon));
        for (int i = 0; i < rings.length(); i++) {
            JSONArray ring = rings.getJSONArray(i); line(ring, 4, vertices);
            if (!samePosition(ring.getJSONArray(0), ring.getJSONArray(ring.length() - 1))) throw fail(AppLanguage.tr(R.string.geo_polygon_ring_is_not_closed));
            // Shoelace sum, twice the signed area. Ring (0,0),(1,0),(1,1),(0,0) gives 0+1+0 = 1
            // and passes; the collinear ring (0,0),(1,1),(2,2),(0,0) gives 0 and fails.
            double area = 0; for (int j = 0; j < ring.length() - 1; j++) { JSONArray a = ring.getJSONArray(j), b = ring.getJSONArray(j + 1); area += a.getDouble(0) * b.getDouble(1) - b.getDouble(0) * a.getDouble(1); }
            if (Math.abs(area) < 1e-14) throw fail(AppLanguage.tr(R.string.geo_polygon_ring_has_no_area));
        }
        // samePosition compares every component, so a ring whose closing point differs only in
        // elevation counts as not closed.
        topology(rings);
    }
    /**
     * Sweep-line test that no two edges of any rings in one polygon cross or touch, followed by
     * hole containment.
     */
    private static void topology(JSONArray rings) throws Exception {
        // Each edge caches its bounding box, ring, index and the ring's edge count; a zero-length
        // edge, meaning a repeated consecutive vertex, is rejected while edges are built.
        class Edge { double ax, ay, bx, by, minX, maxX, minY, maxY; int ring, index, length; Edge(JSONArray a, JSONArray b, int r, int i, int l) throws Exception { ax = a.getDouble(0); ay = a.getDouble(1); bx = b.getDouble(0); by = b.getDouble(1); minX = Math.min(ax, bx); maxX = Math.max(ax, bx); minY = Math.min(ay, by); maxY = Math.max(ay, by); ring = r; index = i; length = l;
        if (ax == bx && ay == by) throw fail(AppLanguage.tr(R.string.geo_adjacent_vertices_in_the_ring_coincide)); } }
        List<Edge> edges = new ArrayList<>();
        // Edge i joins vertex i to i+1; because the last vertex repeats the first, this covers the
        // closing edge, and a ring of n positions yields n-1 edges.
        for (int r = 0; r < rings.length(); r++) { JSONArray ring = rings.getJSONArray(r); for (int i = 0; i < ring.length() - 1; i++) edges.add(new Edge(ring.getJSONArray(i), ring.getJSONArray(i + 1), r, i, ring.length() - 1)); }
        // Sorting by left x lets each edge be compared only with earlier edges whose x range can
        // still reach it.
        Collections.sort(edges, (left, right) -> Double.compare(left.minX, right.minX));
        List<Edge> active = new ArrayList<>(); long checks = 0;
        for (Edge edge : edges) {
            Iterator<Edge> iterator = active.iterator();
            while (iterator.hasNext()) {
                Edge other = iterator.next(); // Advance the cap while iterating,
                if (++checks > 2_000_000) throw fail(AppLanguage.tr(R.string.geo_ring_too_complex_to_validate_safely_split_the_polygon)); // not after a later removal.
                // Because edges arrive in increasing minX, an active edge that ends left of this
                // one can't reach any later edge either, so it is dropped for good.
                if (other.maxX < edge.minX) { iterator.remove(); continue; }
                // Edges whose y ranges don't overlap can't meet.
                if (other.maxY < edge.minY || other.minY > edge.maxY) continue;
                // Neighbouring edges in a ring share a vertex and are skipped: index difference 1,
                // or the first and last edge, whose difference is length-1; with 4 edges, edges 0
                // and 3 share the start vertex.
                if (edge.ring == other.ring && (Math.abs(edge.index - other.index) == 1 || Math.abs(edge.index - other.index) == edge.length - 1)) continue;
                // Each pair of orientation values says on which side of one edge's line the other
                // edge's endpoints lie.
                double first = cross(edge.ax, edge.ay, edge.bx, edge.by, other.ax, other.ay), second = cross(edge.ax, edge.ay, edge.bx, edge.by, other.bx, other.by);
                double third = cross(other.ax, other.ay, other.bx, other.by, edge.ax, edge.ay), fourth = cross(other.ax, other.ay, other.bx, other.by, edge.bx, edge.by);
                // opposite counts zero as a hit, so an endpoint lying on the other edge's line
                // within the overlapping boxes is reported as touching.
                if (opposite(first, second) && opposite(third, fourth)) throw fail(AppLanguage.tr(R.string.geo_polygon_rings_intersect_or_touch));
            }
            active.add(edge);
        }
        // Hole containment costs about rings times edges point tests, so that product is capped
        // before any test runs.
        long holeChecks = (long) rings.length() * edges.size();
        if (holeChecks > 2_000_000) throw fail(AppLanguage.tr(R.string.geo_too_many_holes_to_validate_safely));
        // Rings already proved not to cross, so one vertex decides whether a whole hole lies
        // inside the outer ring or inside another hole; the inner loop starts at 1 so the outer
        // ring is not compared as a hole.
        for (int hole = 1; hole < rings.length(); hole++) { JSONArray point = rings.getJSONArray(hole).getJSONArray(0); if (!inside(point, rings.getJSONArray(0))) throw fail(AppLanguage.tr(R.string.geo_hole_must_be_inside_the_outer_ring)); for (int i = 1; i < rings.length(); i++) if (hole != i && inside(point, rings.getJSONArray(i))) throw fail(AppLanguage.tr(R.string.geo_polygon_holes_overlap)); }
    }
    /**
     * z component of (b−a)×(c−a): positive when c is left of the line a→b. For a=(0,0), b=(1,0),
     * c=(0,1) it is 1.
     */
    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) { return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax); }
    /**
     * True when the values have different signs or either is zero.
     */
    private static boolean opposite(double a, double b) { return a == 0 || b == 0 || (a < 0) != (b < 0); }
    /**
     * Even-odd ray cast towards +x over the ring's distinct vertices; j starts at length-2 because
     * the last position duplicates the first. The point (0.5,0.5) crosses one edge of the unit
     * square and is inside.
     */
    private static boolean inside(JSONArray point, JSONArray ring) throws Exception { double x = point.getDouble(0), y = point.getDouble(1); boolean result = false; for (int i = 0, j = ring.length() - 2; i < ring.length() - 1; j = i++) { JSONArray a = ring.getJSONArray(i), b = ring.getJSONArray(j); double ax = a.getDouble(0), ay = a.getDouble(1), bx = b.getDouble(0), by = b.getDouble(1); if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) result = !result; } return result; }
    static boolean samePosition(JSONArray a, JSONArray b) throws Exception { if (a.length() != b.length()) return false; for (int i = 0; i < a.length(); i++) if (a.getDouble(i) != b.getDouble(i)) return false; return true; }
    /**
     * Recurses until it reaches an array whose first element is a number, which counts as one
     * position; empty arrays count zero. The polygon [[[0,0],[1,0],[1,1],[0,0]]] gives 4.
     */
    static int vertexCount(JSONArray value) throws Exception { if (value.length() == 0) return 0; if (value.opt(0) instanceof Number) return 1; int count = 0; for (int i = 0; i < value.length(); i++) count += vertexCount(value.getJSONArray(i)); return count; }
    /**
     * Times must mirror the coordinate nesting one level at a time, and JSON null is allowed at
     * any level to mean no times for that part.
     */
    private static void checkTimes(JSONArray geometry, Object value, boolean point) throws Exception {
        if (value == JSONObject.NULL) return;
        if (point) {
            if (value instanceof JSONArray) { JSONArray times = (JSONArray) value; if (times.length() != 1) throw fail(AppLanguage.tr(R.string.geo_point_timestamp_doesnt_match_geometry)); time(times.get(0)); }
            else time(value);
            return;
        }
        // A LineString of three positions needs a three-element array such as [t, null, t]; a
        // MultiLineString [[a,b],[c,d,e]] needs two entries, each null or a matching array.
        if (!(value instanceof JSONArray)) throw fail(AppLanguage.tr(R.string.geo_timestamps_dont_match_geometry)); JSONArray times = (JSONArray) value; if (times.length() != geometry.length()) throw fail(AppLanguage.tr(R.string.geo_timestamp_count_doesnt_match_vertex_count));
        // Where the child is a position its entry must be a timestamp or null; otherwise the entry
        // is checked recursively against that child.
        for (int i = 0; i < geometry.length(); i++) { JSONArray child = geometry.getJSONArray(i); if (child.length() > 0 && child.opt(0) instanceof Number) time(times.get(i)); else checkTimes(child, times.get(i), false); }
    }
    /**
     * Null passes; a string must fit TIME_PATTERN and then form a real date, time and offset.
     */
    private static void time(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return;
        if (!(value instanceof String) || !TIME_PATTERN.matcher((String) value).matches()) throw fail(AppLanguage.tr(R.string.geo_use_iso_8601_timestamps_with_a_time_zone));
        // Z becomes +0000; otherwise the last six characters lose their colon, so an ending of
        // +05:30 becomes +0530.
        String zone = ((String) value).endsWith("Z") ? "+0000" : ((String) value).substring(((String) value).length() - 6).replace(":", "");
        if (Integer.parseInt(zone.substring(1, 3)) > 23 || Integer.parseInt(zone.substring(3, 5)) > 59) throw fail(AppLanguage.tr(R.string.geo_invalid_timestamp_time_zone));
        // The first 19 characters hold the date and time to the second, so any fraction is dropped
        // before parsing.
        String text = ((String) value).substring(0, 19) + zone; ParsePosition position = new ParsePosition(0);
        // Requiring the parse position to reach the end rejects text the formatter would only
        // partly consume.
        if (TIME_FORMAT.get().parse(text, position) == null || position.getIndex() != text.length()) throw fail(AppLanguage.tr(R.string.geo_invalid_timestamp_date));
    }
    private static JSONObject geometry(String type, JSONArray coordinates) throws Exception { return new JSONObject().put("type", type).put("coordinates", coordinates); }

    /**
     * Minimal element tree built by the SAX handler in xml().
     */
    private static final class Node {
        /**
         * name is the local name and ns the namespace URI; text gathers all character data
         * directly inside the element, including whitespace between children; attributes are keyed
         * by local name.
         */
        String name, ns; final StringBuilder text = new StringBuilder(); final List<Node> children = new ArrayList<>(); final JSONObject attributes = new JSONObject();
        List<Node> all(String name) { List<Node> result = new ArrayList<>(); for (Node child : children) if (child.name.equals(name)) result.add(child); return result; }
        Node first(String name) { for (Node child : children) if (child.name.equals(name)) return child; return null; }
        /**
         * Returns trimmed text of the first child with that name, and an empty string both when
         * the child is missing and when it is empty.
         */
        String value(String name) { Node child = first(name); return child == null ? "" : child.text.toString().trim(); }
    }
    /**
     * Parses XML into a Node tree under size and depth limits, refusing DTDs and external
     * entities.
     */
    private static Node xml(String text) throws Exception {
        // The test is a case-insensitive substring search, so these markers are refused anywhere
        // in the text, including comments.
        if (text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || text.toUpperCase(Locale.ROOT).contains("<!ENTITY")) throw fail(AppLanguage.tr(R.string.geo_dtds_and_external_entities_are_not_allowed));
        SAXParserFactory factory = SAXParserFactory.newInstance(); factory.setNamespaceAware(true); XMLReader reader = factory.newSAXParser().getXMLReader();
        // Any attempt to resolve an external entity aborts the parse.
        reader.setEntityResolver((publicId, systemId) -> { throw new org.xml.sax.SAXException(AppLanguage.tr(R.string.geo_external_entities_are_not_allowed)); });
        // The one-slot arrays let the anonymous handler update the root and element count, which
        // plain locals can't do from inside it.
        List<Node> stack = new ArrayList<>(); Node[] root = new Node[1]; int[] count = new int[1];
        reader.setContentHandler(new DefaultHandler() {
            // More than 32 open elements or 400,000 elements in total aborts the parse.
            @Override public void startElement(String uri, String local, String qName, Attributes attributes) throws org.xml.sax.SAXException {
                // Depth and element-count ceilings.
                if (stack.size() >= 32 || ++count[0] > 400_000) throw new org.xml.sax.SAXException(AppLanguage.tr(R.string.geo_xml_too_complex));
                Node node = new Node(); node.name = local; node.ns = uri;
                // Attribute copying is wrapped because this handler may only throw SAXException.
                try { for (int i = 0; i < attributes.getLength(); i++) node.attributes.put(attributes.getLocalName(i), attributes.getValue(i)); } catch (Exception error) { throw new org.xml.sax.SAXException(error); }
                if (stack.isEmpty()) root[0] = node; else stack.get(stack.size() - 1).children.add(node); stack.add(node);
            }
            // Character data outside the root element is ignored.
            @Override public void characters(char[] chars, int start, int length) { if (!stack.isEmpty()) stack.get(stack.size() - 1).text.append(chars, start, length); }
            @Override public void endElement(String uri, String local, String qName) { stack.remove(stack.size() - 1); }
        });
        reader.setErrorHandler(new DefaultHandler() {
            // Recoverable parse errors are rethrown, so they abort the parse like fatal ones.
            @Override public void error(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException { throw exception; }
            @Override public void fatalError(org.xml.sax.SAXParseException exception) throws org.xml.sax.SAXException { throw exception; }
        });
        reader.parse(new InputSource(new StringReader(text)));
        // A document with no elements at all is reported as empty.
        if (root[0] == null) throw fail(AppLanguage.tr(R.string.geo_empty_xml)); return root[0];
    }
    /**
     * Name is set only when present so add's fallback applies; desc wins over description; color
     * is read from extensions by local name, which matches the color element export writes.
     */
    private static JSONObject properties(Node node) throws Exception { JSONObject result = new JSONObject(); if (!node.value("name").isEmpty()) result.put("name", node.value("name")); result.put("description", node.value("desc").isEmpty() ? node.value("description") : node.value("desc")); Node extensions = node.first("extensions"); if (extensions != null && !extensions.value("color").isEmpty()) result.put("color", extensions.value("color")); return result; }
    /**
     * Longitude and latitude come from attributes and are required; ele is optional and becomes
     * the third component.
     */
    private static JSONArray gpxPosition(Node node) throws Exception { JSONArray result = new JSONArray().put(Double.parseDouble(node.attributes.getString("lon"))).put(Double.parseDouble(node.attributes.getString("lat"))); if (!node.value("ele").isEmpty()) result.put(Double.parseDouble(node.value("ele"))); return result; }
    /**
     * Only the root's direct children are read. A wpt becomes a Point with its time or null. A trk
     * turns each trkseg into one line and an rte is one line of rtept, with times kept parallel
     * and null where missing.
     */
    private static void gpx(Node root, List<JSONObject> result) throws Exception {
        for (Node child : root.children) {
            if ("wpt".equals(child.name)) add(result, geometry("Point", gpxPosition(child)), properties(child), child.value("time").isEmpty() ? null : child.value("time"));
            if (!"trk".equals(child.name) && !"rte".equals(child.name)) continue;
            JSONArray lines = new JSONArray(), times = new JSONArray(); boolean timed = false;
            for (Node segment : ("rte".equals(child.name) ? java.util.Arrays.asList(child) : child.all("trkseg"))) {
                JSONArray line = new JSONArray(), stamps = new JSONArray();
                for (Node point : segment.all("rte".equals(child.name) ? "rtept" : "trkpt")) { line.put(gpxPosition(point)); String time = point.value("time"); stamps.put(time.isEmpty() ? JSONObject.NULL : time); timed |= !time.isEmpty(); }
                // Every segment needs at least two points, matching the LineString rule in
                // validateGeometry.
                if (line.length() < 2) throw fail(AppLanguage.tr(R.string.geo_gpx_contains_a_segment_with_fewer_than_two_points));
                lines.put(line); times.put(stamps);
            }
            if (lines.length() == 0) throw fail(AppLanguage.tr(R.string.geo_gpx_contains_an_empty_track));
            // One segment gives a LineString, more a MultiLineString; a track with segments of 3
            // and 2 points becomes [[p,p,p],[p,p]]. Times are kept only if at least one point had
            // a time.
            boolean multi = lines.length() > 1; add(result, geometry(multi ? "MultiLineString" : "LineString", multi ? lines : lines.getJSONArray(0)), properties(child), timed ? (multi ? times : times.getJSONArray(0)) : null);
        }
    }
    /**
     * Keys are "#" plus the id to match local styleUrl values; a later element with the same id
     * replaces an earlier one.
     */
    private static void collectStyles(Node root, Map<String, Node> styles) { if (("Style".equals(root.name) || "StyleMap".equals(root.name)) && !root.attributes.optString("id").isEmpty()) styles.put("#" + root.attributes.optString("id"), root); for (Node child : root.children) collectStyles(child, styles); }
    /**
     * Walks the tree depth-first and turns each Placemark into one object, without looking inside
     * it for nested placemarks.
     */
    private static void kml(Node root, List<JSONObject> result, Map<String, Node> styles) throws Exception {
        // These elements abort the whole import wherever they appear outside a Placemark.
        if ("NetworkLink".equals(root.name) || "GroundOverlay".equals(root.name) || "Model".equals(root.name)) throw fail(AppLanguage.tr(R.string.geo_linked_or_raster_kml_objects_are_not_supported));
        if ("Placemark".equals(root.name)) {
            List<JSONObject> shapes = new ArrayList<>(); List<Object> times = new ArrayList<>(); collectShapes(root, shapes, times); if (shapes.isEmpty()) throw fail(AppLanguage.tr(R.string.geo_kml_contains_an_object_without_supported_geometry)); JSONObject properties = properties(root);
            // An inline Style wins over styleUrl. A StyleMap is resolved through its Pair whose
            // key is normal, the last such pair winning, and only that one level of StyleMap is
            // followed.
            Node style = root.first("Style"); if (style == null) style = styles.get(root.value("styleUrl")); if (style != null && "StyleMap".equals(style.name)) { Node selected = null; for (Node pair : style.all("Pair")) if ("normal".equals(pair.value("key"))) selected = pair; style = selected == null ? null : styles.get(selected.value("styleUrl")); }
            // LineStyle is tried first, then IconStyle, then PolyStyle. KML color is aabbggrr, so
            // "ff0000ff" gives red ff, green 00, blue 00, that is "#ff0000"; alpha is dropped.
            if (style != null) { Node line = style.first("LineStyle"); if (line == null) line = style.first("IconStyle"); if (line == null) line = style.first("PolyStyle"); if (line != null && line.value("color").matches("[0-9a-fA-F]{8}")) { String kml = line.value("color"); properties.put("color", "#" + kml.substring(6, 8) + kml.substring(4, 6) + kml.substring(2, 4)); } }
            // Several shapes merge only if all are LineString or all Polygon, into the Multi type;
            // untimed parts get a nullTimes skeleton so nesting still matches, and times are kept
            // only if some part was timed.
            JSONObject geometry = shapes.get(0); Object timed = times.get(0); if (shapes.size() > 1) { String type = geometry.getString("type"); if (!"LineString".equals(type) && !"Polygon".equals(type)) throw fail(AppLanguage.tr(R.string.geo_multiple_points_in_one_placemark_arent_supported_use_separate)); JSONArray geometries = new JSONArray(), timedGeometries = new JSONArray(); boolean anyTimed = false; for (int i = 0; i < shapes.size(); i++) { if (!type.equals(shapes.get(i).getString("type"))) throw fail(AppLanguage.tr(R.string.geo_mixed_kml_geometry_isnt_supported_import_canceled_without_losing)); geometries.put(shapes.get(i).getJSONArray("coordinates")); timedGeometries.put(times.get(i) == null ? nullTimes(shapes.get(i).getJSONArray("coordinates")) : times.get(i)); anyTimed |= times.get(i) != null; } geometry = geometry("Multi" + type, geometries); timed = anyTimed ? timedGeometries : null; }
            // A Data entry with this name, the form writeKml emits, replaces gathered times and is
            // parsed with json(), so its depth cap applies; for a Point, a non-empty TimeStamp
            // when overrides both.
            Node data = root.first("ExtendedData"); if (data != null) for (Node value : data.all("Data")) if ("vzagone:coordTimes".equals(value.attributes.optString("name"))) timed = json(value.value("value")); Node when = root.first("TimeStamp"); add(result, geometry, properties, when != null && "Point".equals(geometry.getString("type")) && !when.value("when").isEmpty() ? when.value("when") : timed);
        } else for (Node child : root.children) kml(child, result, styles);
    }
    /**
     * Collects geometry from direct children, recursing into MultiGeometry and MultiTrack, and
     * adds a times entry for every shape (null unless it is a gx Track); unknown children such as
     * name are ignored.
     */
    private static void collectShapes(Node root, List<JSONObject> shapes, List<Object> times) throws Exception { for (Node node : root.children) {
        // A Point must hold exactly one position. A Polygon needs an outer LinearRing, and every
        // innerBoundaryIs must hold one. A gx Track reads space-separated coord values and needs
        // one when per coord.
        if ("MultiGeometry".equals(node.name) || "MultiTrack".equals(node.name)) collectShapes(node, shapes, times);
        else if ("Point".equals(node.name) || "LineString".equals(node.name)) { JSONArray coordinates = coordinates(node.value("coordinates")); if ("Point".equals(node.name) && coordinates.length() != 1) throw fail(AppLanguage.tr(R.string.geo_invalid_kml_point)); shapes.add(geometry(node.name, "Point".equals(node.name) ? coordinates.getJSONArray(0) : coordinates)); times.add(null); }
        else if ("Polygon".equals(node.name)) { JSONArray rings = new JSONArray(); Node outer = node.first("outerBoundaryIs"); if (outer == null || outer.first("LinearRing") == null) throw fail(AppLanguage.tr(R.string.geo_kml_missing_outer_ring)); rings.put(coordinates(outer.first("LinearRing").value("coordinates"))); for (Node inner : node.all("innerBoundaryIs")) { if (inner.first("LinearRing") == null) throw fail(AppLanguage.tr(R.string.geo_kml_empty_hole)); rings.put(coordinates(inner.first("LinearRing").value("coordinates"))); } shapes.add(geometry("Polygon", rings)); times.add(null); }
        else if ("Track".equals(node.name) && GX.equals(node.ns)) { JSONArray line = new JSONArray(), stamps = new JSONArray(); for (Node coord : node.all("coord")) { String[] numbers = coord.text.toString().trim().split("\\s+"); if (numbers.length < 2 || numbers.length > 3) throw fail(AppLanguage.tr(R.string.geo_invalid_gx_track_vertex)); JSONArray point = new JSONArray(); for (String number : numbers) point.put(Double.parseDouble(number)); line.put(point); } for (Node when : node.all("when")) stamps.put(when.text.toString().trim()); if (stamps.length() != line.length()) throw fail(AppLanguage.tr(R.string.geo_gx_track_timestamp_count_doesnt_match_coordinates)); shapes.add(geometry("LineString", line)); times.add(stamps); }
        else if ("Model".equals(node.name) || "LinearRing".equals(node.name)) throw fail(AppLanguage.tr(R.string.geo_unsupported_kml_geometry) + node.name);
    } }
    /**
     * Tuples are split on whitespace and components on commas; the -1 limit keeps empty parts, so
     * "1,2," has three parts and the empty one fails to parse.
     */
    private static JSONArray coordinates(String value) throws Exception { if (value.trim().isEmpty()) throw fail(AppLanguage.tr(R.string.geo_empty_kml_coordinates)); JSONArray result = new JSONArray(); for (String item : value.trim().split("\\s+")) { String[] numbers = item.split(",", -1); if (numbers.length < 2 || numbers.length > 3) throw fail(AppLanguage.tr(R.string.geo_invalid_kml_coordinates)); JSONArray point = new JSONArray(); for (String number : numbers) point.put(Double.parseDouble(number)); result.put(point); if (result.length() > MAX_VERTICES) throw fail(AppLanguage.tr(R.string.geo_too_many_kml_vertices)); } return result; }
    /**
     * Same nesting as the coordinates with JSON null per position: [[p,p,p,p]] gives
     * [[null,null,null,null]].
     */
    static JSONArray nullTimes(JSONArray geometry) throws Exception { JSONArray result = new JSONArray(); for (int i = 0; i < geometry.length(); i++) { JSONArray child = geometry.getJSONArray(i); result.put(child.length() == 0 || child.opt(0) instanceof Number ? JSONObject.NULL : nullTimes(child)); } return result; }
    /**
     * Lists index paths to each editable vertex list: an empty path for Point and LineString, [i]
     * for polygon rings and lines of a MultiLineString, and [i, j] for MultiPolygon rings.
     */
    static List<int[]> paths(JSONObject geometry) throws Exception { List<int[]> result = new ArrayList<>(); String type = geometry.getString("type"); JSONArray coordinates = geometry.getJSONArray("coordinates"); if ("Point".equals(type) || "LineString".equals(type)) result.add(new int[0]); else if ("Polygon".equals(type) || "MultiLineString".equals(type)) for (int i = 0; i < coordinates.length(); i++) result.add(new int[] { i }); else if ("MultiPolygon".equals(type)) for (int i = 0; i < coordinates.length(); i++) for (int j = 0; j < coordinates.getJSONArray(i).length(); j++) result.add(new int[] { i, j }); else throw fail(AppLanguage.tr(R.string.geo_unsupported_geometry_2)); return result; }
    /**
     * Follows each index in turn; an empty path returns the coordinates themselves.
     */
    static JSONArray atPath(JSONArray coordinates, int[] path) throws Exception { JSONArray result = coordinates; for (int index : path) result = result.getJSONArray(index); return result; }
    static void editVertex(JSONObject object, int[] path, int position, JSONArray value, int operation) throws Exception {
        // 0 moves, 1 inserts before position, 2 removes position.
        JSONObject geometry = object.getJSONObject("geometry"); String type = geometry.getString("type"); if (operation != 2) position(value, new int[] { 0 });
        // The new position is range-checked unless it is a removal. For a Point, move and insert
        // both replace the coordinates, and removal is refused.
        if ("Point".equals(type)) { if (operation == 2) throw fail(AppLanguage.tr(R.string.geo_point_must_have_coordinates)); geometry.put("coordinates", value); return; }
        // Polygon rings store a closing copy of the first vertex, so usable counts distinct
        // vertices: a closed ring of 5 entries has 4.
        JSONArray ring = atPath(geometry.getJSONArray("coordinates"), path); boolean polygon = type.contains("Polygon"); boolean closed = polygon && ring.length() > 1 && samePosition(ring.getJSONArray(0), ring.getJSONArray(ring.length() - 1)); int usable = ring.length() - (closed ? 1 : 0);
        // Move and remove need 0 ≤ position < usable, while insert also accepts usable, which
        // appends before the closing copy.
        if (position < 0 || position > usable || (operation != 1 && position == usable)) throw fail(AppLanguage.tr(R.string.geo_vertex_not_found)); if (operation == 1 && vertexCount(geometry.getJSONArray("coordinates")) >= MAX_VERTICES) throw fail(AppLanguage.tr(R.string.geo_too_many_vertices));
        // Times are followed down the same path; a null level is first replaced by a nullTimes
        // skeleton for that subtree so there is an array to align with.
        JSONArray times = object.optJSONArray("times"); if (times != null) for (int level = 0; level < path.length; level++) { int index = path[level]; if (times.isNull(index)) times.put(index, nullTimes(atPath(geometry.getJSONArray("coordinates"), java.util.Arrays.copyOf(path, level + 1)))); times = times.getJSONArray(index); }
        JSONArray newRing = new JSONArray(), newTimes = new JSONArray();
        // Rebuilds the list: an inserted vertex gets a null time, a removed vertex drops its time,
        // a moved vertex keeps its time. Inserting X at 1 into [A,B,C] gives [A,X,B,C] with times
        // [tA,null,tB,tC].
        for (int i = 0; i <= usable; i++) { if (i == position && operation == 1) { newRing.put(value); newTimes.put(JSONObject.NULL); } if (i == usable) continue; if (i == position && operation == 2) continue; newRing.put(i == position && operation == 0 ? value : ring.getJSONArray(i)); newTimes.put(times == null ? JSONObject.NULL : times.opt(i)); }
        // Polygons are closed again with a copy of the first vertex made through its JSON text, so
        // the closing entry is a separate array, and it takes the first vertex's time.
        if (polygon && newRing.length() > 0) { newRing.put(new JSONArray(newRing.getJSONArray(0).toString())); newTimes.put(newTimes.opt(0)); }
        // Mutating in place means the arrays already held in the object's geometry and times get
        // the new contents.
        replaceArray(ring, newRing); if (times != null) replaceArray(times, newTimes);
    }
    /**
     * Clears the target from the end, then appends every source element.
     */
    private static void replaceArray(JSONArray target, JSONArray source) throws Exception { while (target.length() > 0) target.remove(target.length() - 1); for (int i = 0; i < source.length(); i++) target.put(source.get(i)); }

    /**
     * All objects are validated before anything is written, so one bad object fails the whole
     * export.
     */
    static String export(List<JSONObject> objects, String format) throws Exception {
        if (objects.isEmpty()) throw fail(AppLanguage.tr(R.string.geo_no_objects_to_export)); if (objects.size() > MAX_OBJECTS) throw fail(AppLanguage.tr(R.string.geo_export_no_more_than_500_objects_at_once));
        for (JSONObject object : objects) validate(object);
        String result;
        // GeoJSON carries name, description, color, kind and, when present, times as coordTimes,
        // which feature() reads back on import.
        if ("geojson".equals(format)) { JSONArray features = new JSONArray(); for (JSONObject object : objects) { JSONObject properties = new JSONObject().put("name", object.getString("name")).put("description", object.optString("description")).put("color", object.optString("color", "#c92825")).put("kind", object.optString("kind")); if (object.has("times")) properties.put("coordTimes", object.get("times")); features.put(new JSONObject().put("type", "Feature").put("geometry", object.getJSONObject("geometry")).put("properties", properties)); } result = new JSONObject().put("type", "FeatureCollection").put("features", features).toString(); }
        else if ("gpx".equals(format) || "kml".equals(format)) {
            org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The default namespace is also set as an xmlns attribute so the declaration is
            // written in the output.
            boolean gpx = "gpx".equals(format); Element root = document.createElementNS(gpx ? GPX : KML, gpx ? "gpx" : "kml"); document.appendChild(root); root.setAttribute("xmlns", gpx ? GPX : KML);
            // GPX places objects directly under the root and declares the vz prefix; KML places
            // them inside a Document element.
            Element parent = gpx ? root : tag(root, "Document", null); if (gpx) { root.setAttribute("version", "1.1"); root.setAttribute("creator", "Tracker"); root.setAttribute("xmlns:vz", VZ); }
            for (JSONObject object : objects) { if (gpx) writeGpx(parent, object); else writeKml(parent, object); }
            Transformer transformer = TransformerFactory.newInstance().newTransformer(); transformer.setOutputProperty("encoding", "UTF-8"); java.io.StringWriter writer = new java.io.StringWriter(); transformer.transform(new DOMSource(document), new StreamResult(writer)); result = writer.toString();
        } else throw fail(AppLanguage.tr(R.string.geo_unknown_format));
        // The size check runs on the finished text in UTF-8 bytes, the same limit import uses.
        if (result.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw fail(AppLanguage.tr(R.string.geo_export_exceeds_10_mb_split_the_objects_into_groups));
        return result;
    }
    /**
     * Children inherit the parent's namespace, so every exported element shares the root's
     * namespace; null text adds no text node.
     */
    private static Element tag(Element parent, String name, String text) { Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name); if (text != null) child.appendChild(parent.getOwnerDocument().createTextNode(text)); parent.appendChild(child); return child; }
    /**
     * Returns times when it is a string, or the first element of a times array when that element
     * is a string; otherwise null.
     */
    private static String stamp(JSONObject object) throws Exception { Object times = object.opt("times"); if (times instanceof JSONArray) times = ((JSONArray) times).opt(0); return times instanceof String ? (String) times : null; }
    private static void writeGpx(Element root, JSONObject object) throws Exception {
        // GPX has no polygon form, so polygons fail the whole export here.
        JSONObject geometry = object.getJSONObject("geometry"); String type = geometry.getString("type"); JSONArray coordinates = geometry.getJSONArray("coordinates"); if (type.contains("Polygon")) throw fail(AppLanguage.tr(R.string.geo_gpx_doesnt_support_polygons_choose_kml_or_geojson));
        // Points become waypoints with position and time on the wpt element; lines become one trk.
        Element owner = tag(root, "Point".equals(type) ? "wpt" : "trk", null);
        if ("Point".equals(type)) writeGpxPosition(owner, coordinates, stamp(object));
        // Color goes inside extensions as vz:color, which properties() reads back by its local
        // name.
        tag(owner, "name", object.getString("name")); tag(owner, "desc", object.optString("description")); Element extension = tag(owner, "extensions", null); Element color = owner.getOwnerDocument().createElementNS(VZ, "vz:color"); color.setTextContent(object.optString("color", "#c92825")); extension.appendChild(color);
        if (!"Point".equals(type)) {
            JSONArray lines = "LineString".equals(type) ? new JSONArray().put(coordinates) : coordinates; JSONArray times = object.optJSONArray("times");
            // A LineString uses the whole times array and a MultiLineString the s-th sub-array,
            // null when that entry is null; only string entries become time elements.
            for (int s = 0; s < lines.length(); s++) { Element segment = tag(owner, "trkseg", null); JSONArray line = lines.getJSONArray(s); JSONArray lineTimes = times == null ? null : ("LineString".equals(type) ? times : times.optJSONArray(s)); for (int i = 0; i < line.length(); i++) writeGpxPosition(tag(segment, "trkpt", null), line.getJSONArray(i), lineTimes != null && lineTimes.opt(i) instanceof String ? lineTimes.getString(i) : null); }
        }
    }
    /**
     * Components are written as their JSON text; a third component becomes ele.
     */
    private static void writeGpxPosition(Element point, JSONArray coordinates, String time) throws Exception { point.setAttribute("lon", coordinates.get(0).toString()); point.setAttribute("lat", coordinates.get(1).toString()); if (coordinates.length() == 3) tag(point, "ele", coordinates.get(2).toString()); if (time != null) tag(point, "time", time); }
    private static void writeKml(Element parent, JSONObject object) throws Exception {
        // A TimeStamp is written only for Points with a string time, mirroring what kml() accepts
        // for Points.
        Element placemark = tag(parent, "Placemark", null); tag(placemark, "name", object.getString("name")); tag(placemark, "description", object.optString("description")); JSONObject geometry = object.getJSONObject("geometry"); if ("Point".equals(geometry.getString("type")) && stamp(object) != null) tag(tag(placemark, "TimeStamp", null), "when", stamp(object));
        // #rrggbb becomes aabbggrr with full alpha: "#c92825" gives "ff2528c9".
        String rrggbb = object.optString("color", "#c92825").substring(1), aabbggrr = "ff" + rrggbb.substring(4, 6) + rrggbb.substring(2, 4) + rrggbb.substring(0, 2);
        // The same color goes to line and icon; polygon fill uses alpha 55 instead of ff.
        Element style = tag(placemark, "Style", null); tag(tag(style, "LineStyle", null), "color", aabbggrr); tag(tag(style, "IconStyle", null), "color", aabbggrr); tag(tag(style, "PolyStyle", null), "color", "55" + aabbggrr.substring(2));
        // Times are stored as JSON text; a single string is quoted so json() returns a string
        // again on import.
        if (object.has("times")) { Element data = tag(tag(placemark, "ExtendedData", null), "Data", null); data.setAttribute("name", "vzagone:coordTimes"); Object times = object.get("times"); tag(data, "value", times instanceof String ? JSONObject.quote((String) times) : times.toString()); }
        writeKmlGeometry(placemark, geometry.getString("type"), geometry.getJSONArray("coordinates"));
    }
    /**
     * Multi types become a MultiGeometry holding one base geometry per part, with the "Multi"
     * prefix removed.
     */
    private static void writeKmlGeometry(Element parent, String type, JSONArray coordinates) throws Exception { if (type.startsWith("Multi")) { Element group = tag(parent, "MultiGeometry", null); for (int i = 0; i < coordinates.length(); i++) writeKmlGeometry(group, type.substring(5), coordinates.getJSONArray(i)); return; }
        // The first polygon ring is outer and the rest are inner; a Point is wrapped in a
        // one-element array so coordinateText can write it.
        Element geometry = tag(parent, type, null); if ("Polygon".equals(type)) for (int i = 0; i < coordinates.length(); i++) tag(tag(tag(geometry, i == 0 ? "outerBoundaryIs" : "innerBoundaryIs", null), "LinearRing", null), "coordinates", coordinateText(coordinates.getJSONArray(i))); else tag(geometry, "coordinates", coordinateText("Point".equals(type) ? new JSONArray().put(coordinates) : coordinates)); }
    /**
     * Writes lon,lat[,ele] tuples separated by single spaces, the layout coordinates() splits.
     */
    private static String coordinateText(JSONArray coordinates) throws Exception { StringBuilder result = new StringBuilder(); for (int i = 0; i < coordinates.length(); i++) { if (i > 0) result.append(' '); JSONArray point = coordinates.getJSONArray(i); for (int j = 0; j < point.length(); j++) { if (j > 0) result.append(','); result.append(point.get(j)); } } return result.toString(); }
    /**
     * Returns rather than throws, so callers write throw fail(...) and the compiler sees the
     * branch end.
     */
    private static IllegalArgumentException fail(String message) { return new IllegalArgumentException(message); }
}
