/*
 * Runs the async-when linear search on a 10 by 50 grid and checks its found line for an item in
 * the last cell and for -1, which is absent.
 */
package edu.belsara.hj.benchmarks.asyncwhen.linearsearch;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class LinearSearchAsyncWhenTest {

    /**
     * 10 rows of 50: 499 is the last cell; -1 is nowhere, so every future fails.
     */
    @Test
    public void theFuturesFindAPresentItemAndMissAnAbsentOne() {
        assertEquals("Item found = true", lineWith(run("499"), "Item found"));
        assertEquals("Item found = false", lineWith(run("-1"), "Item found"));
    }

    private static String run(final String item) {
        // Every run shares the grid and a single iteration, so the two calls differ only in the
        // item.
        return Programs.run(LinearSearchAsyncWhenBenchmark.class, "-r", "10", "-c", "50", "-item", item, "-iter", "1");
    }
}
