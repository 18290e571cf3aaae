/*
 * A CountDownLatch under its own name, counting down from the given count.
 */
package edu.belsara.hj.runtime.util;

import java.util.concurrent.CountDownLatch;

/**
 * A count-down latch.
 */
public final class ModCountDownLatch extends CountDownLatch {

    public ModCountDownLatch(final int count) {
        super(count);
    }
}
