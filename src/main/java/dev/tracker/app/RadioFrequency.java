package dev.tracker.app;

/**
 * Keeps the fixed table of allowed channel frequencies and converts between a frequency, its table
 * index and a display label. Any value not in the table is invalid.
 */
final class RadioFrequency {

    static final int MIN_HZ = 850_125_000;
    static final int STEP_HZ = 1_000_000;
    static final int DEFAULT_HZ = 869_125_000;
    private static final int[] FREQUENCIES = {
        864_125_000, 866_125_000, 867_125_000, 869_125_000
    };
    static final int CHANNELS = FREQUENCIES.length;

    static boolean valid(long frequencyHz) {
        return index(frequencyHz) >= 0;
    }

    static int index(long frequencyHz) {
        for (int index = 0; index < CHANNELS; index++)
            if (FREQUENCIES[index] == frequencyHz) return index;
        return -1;
    }

    /**
     * An index outside 0 to CHANNELS - 1 throws.
     */
    static int hz(int index) {
        return FREQUENCIES[index];
    }

    static int legacyDraftHz(int legacyMhzIndex) {
        // Index 14 gives 850,125,000 + 14,000,000 = 864,125,000, which is valid; index 0 gives
        // 850,125,000, which is not in the table and falls back to DEFAULT_HZ.
        long value = (long) MIN_HZ + (long) legacyMhzIndex * STEP_HZ;
        return valid(value) ? (int) value : DEFAULT_HZ;
    }

    static String label(long frequencyHz) {
        // 869,125,000 Hz is passed as 869.125 to the localized format string.
        return String.format(AppLanguage.locale(),
                AppLanguage.tr(R.string.ui_3f_mhz), frequencyHz / 1_000_000.0d);
    }
}
