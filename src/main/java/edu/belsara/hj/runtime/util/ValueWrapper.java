/*
 * Holds a value and, when it failed, the exception; failed() and wrapped() read them back.
 */
package edu.belsara.hj.runtime.util;

/**
 * A value, or the exception that took its place.
 */
public final class ValueWrapper<T> {

    private final T value;
    private final Exception exception;

    public ValueWrapper(final T value) {
        this(value, null);
    }

    public ValueWrapper(final T value, final Exception exception) {
        this.value = value;
        this.exception = exception;
    }

    /**
     * True only when an exception was given; the one-argument constructor never fails.
     */
    public boolean failed() {
        return exception != null;
    }

    public T wrapped() {
        return value;
    }
}
