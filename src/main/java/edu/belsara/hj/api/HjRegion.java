/*
 * Holds a rectangular region as inclusive lower and upper limits per dimension, and maps a point's
 * position in the region's order to its coordinates. The constructor reads the limits as lo, hi
 * pairs. size multiplies the extents, and coordinate divides a position by the product of the
 * extents of the later dimensions. The iterator walks positions 0 to size() - 1 through
 * coordinate, so it yields points in that order.
 */
package edu.belsara.hj.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A rectangular region of 1, 2 or 3 dimensions, each with inclusive lower and upper limits. Its
 * points are ordered with the last dimension varying fastest.
 */
public abstract class HjRegion {

    private final int[] lower;
    private final int[] upper;

    /**
     * Limits are read pairwise: (0, 3, 1, 2) gives lower {0, 1} and upper {3, 2}.
     */
    HjRegion(final int... limits) {
        lower = new int[limits.length / 2];
        upper = new int[limits.length / 2];
        for (int d = 0; d < lower.length; d++) {
            lower[d] = limits[2 * d];
            upper[d] = limits[2 * d + 1];
        }
    }

    public int rank() {
        return lower.length;
    }

    public int lowerLimit(final int dim) {
        return lower[dim];
    }

    public int upperLimit(final int dim) {
        return upper[dim];
    }

    /**
     * The number of points; 0 when a dimension is empty.
     */
    public int size() {
        // The product is built in a long and cast to int at the end. A dimension with hi below lo
        // counts as 0, so 0..3 by 5..4 has size 0.
        long size = 1;
        for (int d = 0; d < lower.length; d++) {
            size *= Math.max(0, upper[d] - lower[d] + 1);
        }
        return (int) size;
    }

    /**
     * Coordinate {@code dim} of the point at position {@code index} in the region's order.
     */
    public int coordinate(final int index, final int dim) {
        // For 0..1 by 0..2 by 0..3, index 17 gives stride 12 for dim 0 (17/12 % 2 = 1), stride 4
        // for dim 1 (17/4 % 3 = 1) and stride 1 for dim 2 (17 % 4 = 1), so the point is (1, 1, 1).
        int stride = 1;
        for (int d = lower.length - 1; d > dim; d--) {
            stride *= upper[d] - lower[d] + 1;
        }
        return lower[dim] + (index / stride) % (upper[dim] - lower[dim] + 1);
    }

    public Iterable<HjPoint> toSeqIterable() {
        return () -> new Iterator<HjPoint>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public HjPoint next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final int[] point = new int[rank()];
                for (int d = 0; d < point.length; d++) {
                    point[d] = coordinate(index, d);
                }
                // Advanced only after the coordinates are read, so the first point is position 0,
                // the point of all lower limits.
                index++;
                return new HjPoint(point);
            }
        };
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("[");
        for (int d = 0; d < lower.length; d++) {
            // Prints, for example, [0..3, 1..2].
            text.append(d == 0 ? "" : ", ").append(lower[d]).append("..").append(upper[d]);
        }
        return text.append("]").toString();
    }

    public static final class HjRegion1D extends HjRegion {
        public HjRegion1D(final int lo, final int hi) {
            super(lo, hi);
        }
    }

    public static final class HjRegion2D extends HjRegion {
        public HjRegion2D(final int lo0, final int hi0, final int lo1, final int hi1) {
            super(lo0, hi0, lo1, hi1);
        }
    }

    public static final class HjRegion3D extends HjRegion {
        public HjRegion3D(final int lo0, final int hi0, final int lo1, final int hi1, final int lo2, final int hi2) {
            super(lo0, hi0, lo1, hi1, lo2, hi2);
        }
    }
}
