package dev.tracker.app;

/**
 * Reads a receiver's pack voltage (2×18650 cells in series) as a colour and a hint. NaN, zero or a
 * negative voltage means there is no reading.
 */
final class BatteryState {
    private BatteryState() {}

    /**
     * Per-cell thresholds: 3.7 V and up is normal (7.4 V for two cells, the lowest voltage that
     * firmware install accepts), from 3.5 V the charge is falling, below that the pack needs
     * replacing. Outside 2.5 to 4.3 V per cell the reading itself is suspect.
     */
    private static int level(double volts, int cells) {
        if (!(volts > 0)) return 0;
        double cell = volts / (cells > 0 ? cells : 2);
        if (cell < 2.5 || cell > 4.3) return 4;
        return cell >= 3.7 ? 1 : cell >= 3.5 ? 2 : 3;
    }

    static int color(double volts, int cells) {
        switch (level(volts, cells)) {
            case 1: return RadioSignal.HIGH_COLOR;
            case 2: return RadioSignal.MEDIUM_COLOR;
            case 3: return RadioSignal.LOW_COLOR;
            case 4: return UiKit.ERROR;
            default: return UiKit.MUTED;
        }
    }

    static String description(double volts, int cells) {
        switch (level(volts, cells)) {
            case 1: return AppLanguage.tr(R.string.ui_voltage_normal_2_18650);
            case 2: return AppLanguage.tr(R.string.ui_charge_falling_prepare_spare_batteries);
            case 3: return AppLanguage.tr(R.string.ui_replace_or_recharge_batteries);
            case 4: return AppLanguage.tr(R.string.ui_check_the_power_supply_and_voltage_reading);
            default: return AppLanguage.tr(R.string.ui_no_voltage_reading_for_the_2_18650_pack);
        }
    }

    /** "" when there is no reading, so the caller leaves the battery part out. */
    static String voltageText(double volts) {
        return volts > 0 ? String.format(AppLanguage.locale(), AppLanguage.tr(R.string.ui_2f_v), volts) : "";
    }
}
