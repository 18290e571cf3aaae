package edu.belsara.hj.benchmarks.eureka.util;

/**
 * A mutable int counter owned by one task; not thread-safe.
 */
public final class Counter {

    private int value;

    private Counter(final int initial) {
        this.value = initial;
    }

    /**
     * A counter starting at the given value (named like the class, for a static import).
     */
    public static Counter Counter(final int initial) {
        return new Counter(initial);
    }

    public int get() {
        return value;
    }

    public void decrement() {
        value--;
    }
}
