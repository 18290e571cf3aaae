package edu.belsara.hj.api;

/**
 * A view of a flat int array as a multi-dimensional array over a region.
 */
public interface HjIntArrayView {

    /**
     * A 2-D view: the region's points map row by row onto consecutive elements.
     */
    final class HjIntArrayView2D implements HjIntArrayView {

        private final int[] data;
        private final HjRegion.HjRegion2D region;
        private final int columns;

        public HjIntArrayView2D(final int[] data, final HjRegion.HjRegion2D region) {
            this.data = data;
            this.region = region;
            this.columns = region.upperLimit(1) - region.lowerLimit(1) + 1;
        }

        public void set(final int value, final int i, final int j) {
            data[(i - region.lowerLimit(0)) * columns + (j - region.lowerLimit(1))] = value;
        }

        public HjRegion.HjRegion2D region() {
            return region;
        }
    }
}
