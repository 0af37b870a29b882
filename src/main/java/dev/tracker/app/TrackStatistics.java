/*
 * Computes the length and the time span of a GeoJSON-style feature and formats them as text. read
 * sums great-circle distances over LineString or MultiLineString coordinates and walks the "times"
 * value recursively to find the earliest and latest timestamps. describe formats these as length,
 * duration and an optional source.
 */
package dev.tracker.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackStatistics
{
    final double metres;
    /**
     * Null when no timestamp in "times" could be read.
     */
    final Long durationMs;

    private TrackStatistics(double metres, Long durationMs)
    {
        this.metres = metres;
        this.durationMs = durationMs;
    }

    static TrackStatistics read(JSONObject feature)
    {
        double metres = 0.0;
        JSONObject geometry = feature.optJSONObject("geometry");
        if (geometry != null)
        {
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            // Any other geometry type, or a missing geometry, leaves the length at 0.
            if ("LineString".equals(geometry.optString("type"))) metres = segment(coordinates);
            else if ("MultiLineString".equals(geometry.optString("type")) && coordinates != null)
                for (int index = 0; index < coordinates.length(); index++)
                    metres += segment(coordinates.optJSONArray(index));
        }
        // Earliest and latest timestamp found in "times".
        long[] bounds = {Long.MAX_VALUE, Long.MIN_VALUE};
        times(feature.opt("times"), bounds);
        // Example: timestamps 1000 and 61000 give a duration of 60000 ms; if no timestamp was
        // found, the lower bound is still Long.MAX_VALUE and the duration is null.
        Long durationMs = bounds[0] == Long.MAX_VALUE ? null : Math.max(0L, bounds[1] - bounds[0]);
        return new TrackStatistics(metres, durationMs);
    }

    private static double segment(JSONArray coordinates)
    {
        double value = 0.0;
        if (coordinates == null) return value;
        for (int index = 1; index < coordinates.length(); index++)
        {
            JSONArray previous = coordinates.optJSONArray(index - 1);
            JSONArray current = coordinates.optJSONArray(index);
            // Each point is [lon, lat]. A missing or invalid point skips both pairs it belongs to,
            // so the gap around it adds no distance.
            if (previous == null || current == null) continue;
            double lat1 = previous.optDouble(1);
            double lon1 = previous.optDouble(0);
            double lat2 = current.optDouble(1);
            double lon2 = current.optDouble(0);
            if (!valid(lat1, lon1) || !valid(lat2, lon2)) continue;
            // Haversine distance in metres.
            double distLat = Math.toRadians(lat2 - lat1);
            double distLon = Math.toRadians(lon2 - lon1);
            double angle = Math.sin(distLat / 2) * Math.sin(distLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(distLon / 2) * Math.sin(distLon / 2);
            // 6371008.8 is the mean Earth radius in metres; clamping keeps asin's argument inside
            // [0, 1] when rounding pushes it slightly out.
            value += 2 * 6371008.8 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, angle))));
        }
        return value;
    }

    private static boolean valid(double lat, double lon)
    {
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    /**
     * Arrays are walked recursively at any depth. Numbers are taken as epoch milliseconds, and
     * anything that is neither a number nor a parsable string is ignored.
     */
    private static void times(Object value, long[] bounds)
    {
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) times(array.opt(index), bounds);
            return;
        }
        Long epoch = null;
        if (value instanceof Number) epoch = ((Number) value).longValue();
        else if (value instanceof String)
        {
            // SimpleDateFormat's Z expects offsets such as +0000, so a trailing Z becomes +0000
            // and +05:30 becomes +0530.
            String text = ((String) value).replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
            for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"})
            {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(text, position);
                // Parsing is strict, and a match must consume the whole text; the form with
                // milliseconds is tried first.
                if (date != null && position.getIndex() == text.length())
                {
                    epoch = date.getTime();
                    break;
                }
            }
        }
        if (epoch != null)
        {
            bounds[0] = Math.min(bounds[0], epoch);
            bounds[1] = Math.max(bounds[1], epoch);
        }
    }

    static String describe(JSONObject feature)
    {
        TrackStatistics statistics = read(feature);
        // Lengths of 1000 m or more use the kilometre format string; shorter ones are rounded to
        // whole metres.
        String distance = statistics.metres >= 1000
                ? String.format(AppLanguage.locale(), AppLanguage.tr(R.string.ui_2f_km), statistics.metres / 1000)
                : Math.round(statistics.metres) + AppLanguage.tr(R.string.ui_m_2);
        String duration = AppLanguage.tr(R.string.ui_no_data);
        if (statistics.durationMs != null)
        {
            long seconds = statistics.durationMs / 1000;
            // Example: 3725000 ms is 3725 s, shown as "1:02:05"; the hour count is not limited to
            // two digits.
            duration = String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // The source part is appended only when the feature has a non-empty "source" value.
        String source = feature.optString("source", "");
        return AppLanguage.tr(R.string.ui_track_length) + distance + AppLanguage.tr(R.string.ui_duration) + duration
                + (source.isEmpty() ? "" : AppLanguage.tr(R.string.ui_source) + source);
    }
}
