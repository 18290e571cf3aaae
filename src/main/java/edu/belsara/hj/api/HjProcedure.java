package edu.belsara.hj.api;

/**
 * A loop body that never pauses.
 */
public interface HjProcedure<T> {
    void apply(T t);
}
