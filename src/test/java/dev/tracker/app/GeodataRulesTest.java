/*
 * Checks the geodata rules without the screens: which files GeoFormats refuses and with which
 * message, that exports in each format read back as the same objects, how LibraryMapArchive checks
 * an exported map zip, how LibraryShapes turns parameters into rings, how LibraryV2Codec compares
 * and converts values, and how LibraryThemes validates a theme. Most refusals go through refuses,
 * which matches the start of the thrown message against the translated string. The archive test
 * exports a real map once and then builds altered copies of its zip with entries, rewrite and
 * manifest, so each refusal starts from the same valid archive.
 */
package dev.tracker.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeodataRulesTest {
  /**
   * Passes when run throws anything whose message begins with the translated text, so the thrown
   * message may carry details after it; String.valueOf turns a null message into "null", which
   * fails the prefix check instead of throwing, and the actual message is shown on failure.
   */
  static void refuses(int message, ThrowingRunnable run) {
    Throwable error = assertThrows(Throwable.class, run);
    assertTrue(error.getMessage(), String.valueOf(error.getMessage()).startsWith(AppLanguage.tr(message)));
  }

  /**
   * Feeds the text to the stream parser as UTF-8 bytes, with "test" as the source name.
   */
  static List<JSONObject> parse(String text) throws Exception {
    return GeoFormats.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "test");
  }

  /**
   * Opening kml element with the KML 2.2 namespace; each test appends the body and the closing
   * tag.
   */
  static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\">";

  @Test public void geoFormatsRefusesUnsafeAndOversizedFiles() {
    // An internal entity declaration in the DOCTYPE is enough for refusal, even though the entity
    // is never used.
    refuses(R.string.geo_dtds_and_external_entities_are_not_allowed, () -> parse(
        "<?xml version=\"1.0\"?><!doctype kml [<!ENTITY x \"y\">]>" + KML + "</kml>"));
    // 33 levels of nested objects around a single number.
    refuses(R.string.geo_json_nesting_too_deep, () -> parse("{\"a\":".repeat(33) + "1" + "}".repeat(33)));
    // A valid Point followed by a second JSON value; the trailing {} makes the whole file fail.
    refuses(R.string.geo_unexpected_data_after_json, () -> parse(
        "{\"type\":\"Point\",\"coordinates\":[37.6,55.7]} {}"));
    // 40 nested Folder elements inside an otherwise empty kml.
    refuses(R.string.geo_xml_too_complex, () -> parse(KML + "<Folder>".repeat(40) + "</Folder>".repeat(40) + "</kml>"));
    // The placemark is valid, yet the NetworkLink beside it refuses the whole file instead of
    // being skipped.
    refuses(R.string.geo_linked_or_raster_kml_objects_are_not_supported, () -> parse(
        KML + "<Document><Placemark><name>A</name><Point><coordinates>37.6,55.7</coordinates></Point></Placemark>"
            + "<NetworkLink><Link><href>x.kml</href></Link></NetworkLink></Document></kml>"));
    // Each line has 50,001 vertices: the first [0,0] and 50,000 more whose x alternates 1, 0, so
    // neighbouring points differ.
    StringBuilder line = new StringBuilder("[0,0]");
    for (int i = 1; i < 50_001; i++) line.append(",[").append(i % 2).append(",0]");
    String feature = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + line + "]}}";
    // Two such features make 100,002 vertices, just over the 100,000 cap; each alone is under it,
    // so the refusal comes from the file total.
    refuses(R.string.geo_a_file_can_contain_up_to_100_000_vertices, () -> parse(
        "{\"type\":\"FeatureCollection\",\"features\":[" + feature + "," + feature + "]}"));
    String point = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[37.6,55.7]}}";
    // 501 point features, one more than the 500 objects allowed.
    refuses(R.string.geo_file_contains_more_than_500_objects, () -> parse(
        "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", java.util.Collections.nCopies(501, point)) + "]}"));
    // The edge (0,0)-(2,2) crosses the edge (2,0)-(0,1) at (2/3, 2/3), so the ring intersects
    // itself.
    refuses(R.string.geo_polygon_rings_intersect_or_touch, () -> parse(
        "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[2,2],[2,0],[0,1],[0,0]]]}"));
    // The hole lies at 2..3 on both axes, wholly outside the unit-square outer ring.
    refuses(R.string.geo_hole_must_be_inside_the_outer_ring, () -> parse("{\"type\":\"Polygon\",\"coordinates\":"
        + "[[[0,0],[1,0],[1,1],[0,1],[0,0]],[[2,2],[3,2],[3,3],[2,2]]]}"));
    // One timestamp for a two-vertex line.
    refuses(R.string.geo_timestamp_count_doesnt_match_vertex_count, () -> parse("{\"type\":\"Feature\",\"properties\":"
        + "{\"coordTimes\":[\"2024-05-01T10:00:00Z\"]},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[1,1]]}}"));
  }

  /**
   * Parses a point with elevation and one time, a two-part line whose times include a null and a
   * +03:00 offset, and a polygon with a hole, then exports and re-imports them in each format.
   */
  @Test public void exportsReadBackAsTheSameObjects() throws Exception {
    // Copied into an ArrayList so the GPX pass can remove the polygon.
    List<JSONObject> objects = new ArrayList<>(parse("{\"type\":\"FeatureCollection\",\"features\":["
        + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Spring\",\"color\":\"#26734d\",\"coordTimes\":\"2024-05-01T10:00:00Z\"},"
        + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[37.6,55.7,120]}},"
        + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Ridge\",\"description\":\"Two days\",\"color\":\"#286bb5\","
        + "\"coordTimes\":[[\"2024-05-01T10:00:00Z\",\"2024-05-01T11:00:00+03:00\"],[null,\"2024-05-02T09:30:00Z\"]]},"
        + "\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[37.6,55.7],[37.7,55.8]],[[37.8,55.8],[37.9,55.9,200]]]}},"
        + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Meadow\",\"color\":\"#a45b12\"},\"geometry\":{\"type\":\"Polygon\","
        + "\"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]],[[1,1],[2,1],[2,2],[1,1]]]}}]}"));
    for (String format : new String[] {"geojson", "kml", "gpx"}) {
      // GPX has no polygons: the export is refused first, then the polygon at index 2 is dropped;
      // gpx comes last in the loop, so the earlier formats round-trip all three objects.
      if (format.equals("gpx")) {
        refuses(R.string.geo_gpx_doesnt_support_polygons_choose_kml_or_geojson, () -> GeoFormats.export(objects, "gpx"));
        objects.remove(2);
      }
      List<JSONObject> back = GeoFormats.importData(GeoFormats.export(objects, format), null);
      assertEquals(objects.size(), back.size());
      // Compares six keys through LibraryV2Codec.equal, which treats 2 and 2.0 and key order as
      // equal (see the codec test), so number formatting in an export does not fail the check.
      for (int i = 0; i < objects.size(); i++) for (String key : new String[] {"name", "description", "color", "kind", "geometry", "times"})
        assertTrue(format + " " + key, LibraryV2Codec.equal(objects.get(i).opt(key), back.get(i).opt(key)));
    }
  }

  /**
   * Reads every entry into an insertion-ordered map of name to bytes, so rewrite keeps the
   * original entry order.
   */
  static Map<String, byte[]> entries(File zip) throws Exception {
    Map<String, byte[]> out = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) out.put(entry.getName(), in.readAllBytes());
    }
    return out;
  }

  /**
   * Writes a new temporary zip beside the original with the changed entries; the original stays
   * intact, so each refusal in the archive test starts from the same export.
   */
  static File rewrite(File zip, UnaryOperator<Map<String, byte[]>> change) throws Exception {
    File out = File.createTempFile("changed", ".zip", zip.getParentFile());
    try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(out))) {
      for (Map.Entry<String, byte[]> entry : change.apply(entries(zip)).entrySet()) {
        stream.putNextEntry(new ZipEntry(entry.getKey()));
        stream.write(entry.getValue());
      }
    }
    return out;
  }

  /**
   * Returns a change that sets one key in manifest.json; UnaryOperator cannot throw checked
   * exceptions, so JSON errors become AssertionError.
   */
  static UnaryOperator<Map<String, byte[]>> manifest(String key, Object value) {
    return files -> {
      try {
        files.put("manifest.json", new JSONObject(new String(files.get("manifest.json"), StandardCharsets.UTF_8))
            .put(key, value).toString().getBytes(StandardCharsets.UTF_8));
        return files;
      } catch (Exception e) { throw new AssertionError(e); }
    };
  }

  @Test public void mapArchiveManifestIsChecked() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File zip = new File(app.getCacheDir(), "map.zip");
    try (GeoLibrary library = new GeoLibrary(app)) {
      library.save(library.point(55.7, 37.6, "Well", "#286bb5").put("groupId", "default"), "");
      new LibraryArchiveTransfer(app, library, "").export(zip, "default", false);
    }
    // The unaltered export opens and reports the one saved point.
    try (LibraryMapArchive archive = new LibraryMapArchive(zip)) { assertEquals(1, archive.count); }
    refuses(R.string.geo_archive_contains_an_unsupported_field, () -> new LibraryMapArchive(rewrite(zip, manifest("extra", 1))));
    refuses(R.string.geo_unsupported_archive_version, () -> new LibraryMapArchive(rewrite(zip, manifest("version", 2))));
    // The string "1" is refused like version 2, so the version's type is checked, not only its
    // value.
    refuses(R.string.geo_unsupported_archive_version, () -> new LibraryMapArchive(rewrite(zip, manifest("version", "1"))));
    refuses(R.string.geo_archive_contains_undeclared_files, () -> new LibraryMapArchive(rewrite(zip, files -> {
      files.put("geodata/7.geojson", files.get("geodata/0.geojson"));
      return files;
    })));
    // Well and Wall have the same length, so the size still matches and only the checksum catches
    // the change.
    refuses(R.string.geo_file_checksum_mismatch, () -> new LibraryMapArchive(rewrite(zip, files -> {
      files.put("geodata/0.geojson", new String(files.get("geodata/0.geojson"), StandardCharsets.UTF_8)
          .replace("Well", "Wall").getBytes(StandardCharsets.UTF_8));
      return files;
    })));
    // The longer name changes both size and content; the expected message shows the size check
    // runs before the checksum.
    refuses(R.string.geo_file_size_mismatch, () -> new LibraryMapArchive(rewrite(zip, files -> {
      files.put("geodata/0.geojson", new String(files.get("geodata/0.geojson"), StandardCharsets.UTF_8)
          .replace("Well", "Old well").getBytes(StandardCharsets.UTF_8));
      return files;
    })));
    // An entry name that climbs out of its folder with ../ is refused as invalid.
    refuses(R.string.geo_invalid_file_in_archive, () -> new LibraryMapArchive(rewrite(zip, files -> {
      files.put("../geodata/0.geojson", files.get("geodata/0.geojson"));
      return files;
    })));
  }

  /**
   * Exports a map with a saved view at zoom 15, then imports it through stage and apply, which
   * returns the new map's id; the new map must have the same zoom and hold exactly the one
   * exported object.
   */
  @Test public void archiveKeepsTheInitialViewOfASyncedMap() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File zip = new File(app.getCacheDir(), "view.zip");
    try (GeoLibrary library = new GeoLibrary(app)) {
      LibraryV2Store store = library.v2("");
      store.meta("schema", "2");
      String map = library.groups("").get(0).getString("id");
      library.save(library.point(55.7, 37.6, "Well", "#286bb5").put("groupId", map), "");
      store.saveView(map, 55.7, 37.6, 15);
      LibraryArchiveTransfer transfer = new LibraryArchiveTransfer(app, library, "");
      transfer.export(zip, map, false);
      transfer.stage(new FileInputStream(zip));
      String imported = transfer.apply();
      assertEquals(store.view(map).getDouble("zoom"), store.view(imported).getDouble("zoom"), 1e-9);
      assertEquals(1, store.objects().stream().filter(object -> imported.equals(object.optString("groupId"))).count());
    }
  }

  /**
   * Builds a version 1 shape with rotation 0 and centre [lon, lat] = [37.61, 55.75]; parameters
   * come as alternating name and value.
   */
  static JSONObject shape(String type, Object... parameters) throws Exception {
    JSONObject shape = new JSONObject().put("version", 1).put("type", type).put("rotation", 0)
        .put("center", new JSONArray().put(37.61).put(55.75));
    for (int i = 0; i < parameters.length; i += 2) shape.put((String) parameters[i], parameters[i + 1]);
    return shape;
  }

  /**
   * Reads one position from the first ring; positions are [lon, lat], so they are swapped into
   * GeoPoint(lat, lon).
   */
  static GeoPoint vertex(JSONObject geometry, int index) throws Exception {
    JSONArray position = geometry.getJSONArray("coordinates").getJSONArray(0).getJSONArray(index);
    return new GeoPoint(position.getDouble(1), position.getDouble(0));
  }

  @Test public void shapesFollowTheirParameters() throws Exception {
    JSONObject rectangle = LibraryShapes.geometry(shape("rectangle", "width", 200, "height", 100));
    // Four corners plus the closing copy of the first make 5 positions.
    assertEquals(5, rectangle.getJSONArray("coordinates").getJSONArray(0).length());
    assertEquals(200, vertex(rectangle, 0).distanceToAsDouble(vertex(rectangle, 1)), 1);
    // The first edge is the 200 m width and runs east-west, so both ends share a latitude; turned
    // 90 degrees it runs north-south and they share a longitude.
    assertEquals(vertex(rectangle, 0).getLatitude(), vertex(rectangle, 1).getLatitude(), 1e-6);
    JSONObject turned = LibraryShapes.geometry(shape("rectangle", "width", 200, "height", 100).put("rotation", 90));
    assertEquals(vertex(turned, 0).getLongitude(), vertex(turned, 1).getLongitude(), 1e-6);
    // Five points with inner vertices between them give 10 vertices plus the closing one: 11.
    assertEquals(11, LibraryShapes.geometry(shape("star", "radius", 100, "points", 5, "innerRatio", .5))
        .getJSONArray("coordinates").getJSONArray(0).length());
    JSONObject circle = LibraryShapes.geometry(shape("circle", "radius", 100));
    // 128 vertices plus the closing one; vertex 7 lies 100 m from the centre within half a metre.
    assertEquals(129, circle.getJSONArray("coordinates").getJSONArray(0).length());
    assertEquals(100, new GeoPoint(55.75, 37.61).distanceToAsDouble(vertex(circle, 7)), 0.5);
    GeoFormats.validate(new JSONObject().put("name", "Pond").put("geometry", circle));
    // A side of 0 is outside the size range.
    refuses(R.string.geo_size_must_be_between_0_and_2_000_000, () -> LibraryShapes.geometry(shape("square", "side", 0)));
    refuses(R.string.geo_star_use_3_64_points_and_an_inner_radius, () -> LibraryShapes.geometry(
        shape("star", "radius", 100, "points", 2, "innerRatio", .5)));
    // Rotation 360 is refused, so the allowed range excludes it.
    refuses(R.string.geo_check_the_shape_center_and_rotation, () -> LibraryShapes.geometry(
        shape("circle", "radius", 100).put("rotation", 360)));
    // 5 km east of longitude 179.99 passes 180, so the circle would cross the antimeridian.
    refuses(R.string.geo_shape_crosses_the_antimeridian_change_its_size_or_center, () -> LibraryShapes.geometry(
        shape("circle", "radius", 5000).put("center", new JSONArray().put(179.99).put(0))));
  }

  @Test public void v2CodecComparesCanonicallyAndDerivesStableIds() throws Exception {
    // Equal despite different key order and 2 versus 2.0.
    assertTrue(LibraryV2Codec.equal(new JSONObject("{\"a\":2,\"b\":[1]}"), new JSONObject("{\"b\":[1.0],\"a\":2.0}")));
    assertTrue(LibraryV2Codec.equal(null, JSONObject.NULL));
    assertFalse(LibraryV2Codec.equal("true", true));
    assertThrows(Exception.class, () -> LibraryV2Codec.canonical(Double.NaN));
    String id = LibraryV2Codec.migrationId("a", "b,c", "d");
    assertTrue(id.matches("legacy-[0-9a-f]{64}"));
    assertEquals(id, LibraryV2Codec.migrationId("a", "b,c", "d"));
    // Joining the parts with commas would make these two calls collide; different ids show the
    // boundaries between arguments are kept.
    assertNotEquals(id, LibraryV2Codec.migrationId("a,b", "c", "d"));
    // A decimal comma is accepted, a leading comma reads as 0.5 and a blank string gives null.
    assertEquals(Arrays.asList(1.5, 0.5, null), Arrays.asList(LibraryV2Codec.decimal("1,5"), LibraryV2Codec.decimal(",5"),
        LibraryV2Codec.decimal(" ")));
    // 1e400 does not fit in a double and is refused as out of range.
    refuses(R.string.geo_number_outside_allowed_range, () -> LibraryV2Codec.decimal("1e400"));
    refuses(R.string.geo_enter_a_number_a_decimal_comma_is_accepted, () -> LibraryV2Codec.decimal("1.2.3"));
    JSONObject archived = new JSONObject().put("name", "Well").put("geometry", new JSONObject("{\"type\":\"Point\",\"coordinates\":[0,0]}"))
        .put("_archiveSource", new JSONObject().put("canonicalName", "Well"))
        .put("_archiveEntry", new JSONObject().put("titleOverride", JSONObject.NULL));
    // The name still equals the archived canonical name, so the entry keeps a null title override;
    // once renamed, the new name becomes the override.
    assertTrue(LibraryV2Codec.entry(archived, null).isNull("titleOverride"));
    assertEquals("New well", LibraryV2Codec.entry(archived.put("name", "New well"), null).getString("titleOverride"));
    assertEquals("Well", LibraryV2Codec.source(archived).getString("canonicalName"));
    // Of the listed keys, the result holds only name with the new value B; description, absent
    // from the new object, is not included.
    assertEquals("{\"name\":\"B\"}", LibraryV2Codec.changes(new JSONObject("{\"name\":\"A\",\"description\":\"x\"}"),
        new JSONObject("{\"name\":\"B\"}"), new String[] {"name", "description"}).toString());
  }

  @Test public void themesAreValidated() throws Exception {
    // The empty theme itself must pass.
    LibraryThemes.validate(LibraryV2Codec.emptyTheme());
    refuses(R.string.geo_unknown_color_mode, () -> LibraryThemes.validate(LibraryV2Codec.emptyTheme().put("mode", "auto")));
    refuses(R.string.geo_unknown_label_mode, () -> LibraryThemes.validate(LibraryV2Codec.emptyTheme().put("labelMode", "all")));
    // Value mode needs an indicator name, which the empty theme lacks.
    refuses(R.string.geo_enter_an_indicator_name, () -> LibraryThemes.validate(LibraryV2Codec.emptyTheme().put("mode", "value")));
    JSONObject theme = LibraryV2Codec.emptyTheme();
    JSONObject palette = theme.getJSONObject("palette");
    // Each case validates a copy made through toString, so the shared theme and palette stay
    // unchanged between cases.
    refuses(R.string.geo_palette_1_32_colors_and_one_fewer_boundary, () -> LibraryThemes.validate(
        new JSONObject(theme.toString()).put("palette", new JSONObject(palette.toString()).put("breaks", new JSONArray().put(10)))));
    refuses(R.string.geo_boundaries_must_be_strictly_increasing, () -> LibraryThemes.validate(
        new JSONObject(theme.toString()).put("palette", new JSONObject(palette.toString()).put("breaks", new JSONArray().put(10).put(10)))));
    // A named colour such as red is not accepted.
    refuses(R.string.geo_invalid_palette_color, () -> LibraryThemes.validate(
        new JSONObject(theme.toString()).put("palette", new JSONObject(palette.toString()).put("strokeColor", "red"))));
    refuses(R.string.geo_invalid_style_value, () -> LibraryThemes.validate(
        new JSONObject(theme.toString()).put("palette", new JSONObject(palette.toString()).put("strokeWidth", 33))));
  }
}
