package edu.belsara.hj.util.function;

/**
 * A test of two values.
 */
public interface BiPredicate<T, U> {
    boolean test(T t, U u);
}
