package edu.belsara.hj.api;

/**
 * A future whose value any task may put, once.
 */
public interface HjDataDrivenFuture<V> extends HjFuture<V> {

    void put(V value);
}
