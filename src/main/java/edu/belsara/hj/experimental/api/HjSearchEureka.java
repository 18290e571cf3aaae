package edu.belsara.hj.experimental.api;

/**
 * Resolved by the first value offered; the tasks of its finish then stop at their next check.
 */
public interface HjSearchEureka<T> extends HjEureka<T, Object, T> {
}
