/*
 * Turns repeated distance and bearing readings into occasional route hints in Russian or English,
 * returning null when nothing should be announced. The fields keep state between calls: the last
 * announced distance and angle, whether a deviation was already reported, and when the last hint
 * went out, so one instance must be reused per route.
 */
package dev.tracker.app;

final class CourseCorrection {
    static final String TITLE = "Подсказка маршрута";

    /**
     * A negative value marks that no reading has been taken yet, and the first valid call replaces
     * it.
     */
    double distance = -1.0;
    double angle;
    boolean corrected;
    long sent;

    String update(FieldRouteNavigator.Settings settings, long now, double distance, double angle) {
        return update(settings, now, distance, angle, false);
    }

    String update(FieldRouteNavigator.Settings settings, long now, double distance, double angle, boolean english) {
        if (!Double.isFinite(angle) || !Double.isFinite(distance) || distance < 0) return null;
        if (this.distance < 0) this.distance = distance;
        // The deviation flag clears only 12 degrees inside the turn threshold, so an angle
        // hovering near the threshold does not re-trigger the warning.
        if (Math.abs(angle) <= settings.turnDegrees - 12) corrected = false;
        // The cooldown is measured in milliseconds, and a `now` earlier than `sent` skips it.
        if (sent != 0 && now >= sent && now - sent < settings.cooldownSeconds * 1000L) return null;

        boolean deviation = Math.abs(angle) >= settings.turnDegrees;
        if (deviation) {
            // A repeated deviation stays silent unless the heading moved at least 60 degrees from
            // the announced one or the distance changed by a full step.
            if (corrected
                    && Math.abs(FieldRouteNavigator.relative(angle, this.angle)) < 60
                    && Math.abs(distance - this.distance) < settings.distanceStep) return null;
            corrected = true;
            this.angle = angle;
        } else if (this.distance - distance < settings.distanceStep) {
            return null;
        }

        sent = now;
        this.distance = distance;
        long meters = Math.round(distance);
        if (english) {
            String length = englishLength(meters);
            return deviation
                    ? "Off course. Head towards " + FieldRouteNavigator.clock(angle) + " o'clock, " + length + " to the destination."
                    : length + " to the destination.";
        }
        // Chooses the verb form that agrees with the count, so 21 takes the singular and 11 does
        // not.
        boolean singular = meters % 10 == 1 && meters % 100 != 11;
        String distance1 = length(meters);
        if (!deviation) return (singular ? "До цели остался " : "До цели осталось ") + distance1 + ".";
        int clock = FieldRouteNavigator.clock(angle);
        String hours = clock == 1 ? " час" : clock <= 4 ? " часа" : " часов";
        return "Отклонение от курса. Направление на " + clock + hours
                + ", до цели " + distance1 + ".";
    }

    // Picks the Russian plural form of "meter" for the given count.
    static String length(long meters) {
        // For 22, tail is 2 and tail2 is 22, giving " метра", while 12 to 14 fall through to "
        // метров".
        long tail = meters % 10;
        long tail2 = meters % 100;
        String unit = tail == 1 && tail2 != 11
                ? " метр"
                : tail >= 2 && tail <= 4 && (tail2 < 12 || tail2 > 14) ? " метра" : " метров";
        return meters + unit;
    }

    static String englishLength(long meters) {
        return meters + (meters == 1 ? " meter" : " meters");
    }
}
