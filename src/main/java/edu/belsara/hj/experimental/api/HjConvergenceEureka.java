package edu.belsara.hj.experimental.api;

/**
 * Resolved once an offer converges with the value before it.
 */
public interface HjConvergenceEureka<T> extends HjEureka<T, T, T> {
}
