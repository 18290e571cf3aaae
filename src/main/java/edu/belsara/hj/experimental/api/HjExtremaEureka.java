package edu.belsara.hj.experimental.api;

/**
 * Keeps the best value offered; a check aborts a task whose candidate cannot improve on it.
 */
public interface HjExtremaEureka<T> extends HjEureka<T, T, T> {
}
