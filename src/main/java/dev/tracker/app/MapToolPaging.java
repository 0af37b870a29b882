package dev.tracker.app;

final class MapToolPaging {
    static final int PER_PAGE = 16;

    private MapToolPaging() {}

    /**
     * Gives 1 to 4 columns; width 300 with cellWidth 144 gives 2. cellWidth must be above zero.
     */
    static int columns(int width, int cellWidth) {
        return Math.max(1, Math.min(4, width / cellWidth));
    }

    /** Picks the page to settle on once a drag is released; vertical drags keep the current page. */
    static int release(
            int current, int count, float displacementX, float displacementY,
            int minimumDrag, int flingDirection, boolean reversed) {
        // A drag longer than minimumDrag picks the page by its sign; otherwise the fling sign
        // does, and 0 stays put. The result is clamped to 0..count-1.
        if (Math.abs(displacementY) > Math.abs(displacementX)) return current;
        int forward = Math.abs(displacementX) > minimumDrag
                ? (displacementX > 0 ? 1 : -1)
                : Integer.signum(flingDirection);
        return Math.max(0, Math.min(count - 1,
                current + (reversed ? -forward : forward)));
    }
}
