package dev.tracker.app;

/** LoRa transmit-power steps and their labels. */
final class RadioPower {
  static final int DEFAULT_DBM = 22;
  private static final int[] POWERS = { 10, 13, 17, 22 };
  static final int COUNT = POWERS.length;

  /**
   * Throws for an index outside 0..COUNT-1.
   */
  static int dbm(int index) { return POWERS[index]; }

  /**
   * Returns -1 for powers not in the list.
   */
  static int index(long dbm) {
    for (int index = 0; index < COUNT; index++) if (POWERS[index] == dbm) return index;
    return -1;
  }

  static boolean valid(long dbm) { return index(dbm) >= 0; }

  /** Label with the power in dBm and its rounded milliwatt equivalent. */
  static String label(int index) {
    // 22 dBm gives 10^2.2, about 158 mW.
    return dbm(index) + " dBm · " + Math.round(Math.pow(10d, dbm(index) / 10d))
        + AppLanguage.tr(R.string.ui_mw);
  }
}
