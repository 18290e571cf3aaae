package edu.belsara.hj.api;

/**
 * A future body that never pauses.
 */
public interface HjCallable<V> {
    V call();
}
