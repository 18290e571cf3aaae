/*
 * Two values in final fields, made through factory, with equals, hashCode and toString built from
 * both sides so a pair can serve as a map key.
 */
package edu.belsara.hj.runtime.util;

import java.util.Objects;

/**
 * Two values, equal when both sides are equal.
 */
public final class Pair<L, R> {

    public final L left;
    public final R right;

    private Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> factory(final L left, final R right) {
        return new Pair<L, R>(left, right);
    }

    @Override
    public boolean equals(final Object other) {
        // Null sides match null sides, so factory(null, 1) equals factory(null, 1).
        return other instanceof Pair && Objects.equals(left, ((Pair<?, ?>) other).left)
                && Objects.equals(right, ((Pair<?, ?>) other).right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
