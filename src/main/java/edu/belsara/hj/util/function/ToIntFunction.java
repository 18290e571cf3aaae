package edu.belsara.hj.util.function;

/**
 * A function that gives an int.
 */
public interface ToIntFunction<T> {
    int applyAsInt(T value);
}
