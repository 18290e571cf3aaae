package edu.belsara.hj.api;

import java.util.Arrays;

/**
 * A point of a region: its coordinates, equal to any point with the same coordinates.
 */
public final class HjPoint {

    private final int[] coordinates;

    public HjPoint(final int... coordinates) {
        this.coordinates = coordinates.clone();
    }

    public int get(final int dim) {
        return coordinates[dim];
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof HjPoint && Arrays.equals(coordinates, ((HjPoint) other).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return Arrays.toString(coordinates);
    }
}
