/*
 * Runs the eureka and exception abort search variants. Each must find an item in the last row
 * searched and must print the miss error for -1.
 */
package edu.belsara.hj.benchmarks.eureka.linearsearch;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LinearSearchTest {

    /**
     * 40 rows of 100 in blocks of 8: 3905 is in row 39, the last one searched; -1 is nowhere.
     */
    @Test
    public void theEurekaAndTheAbortsFindAPresentItemAndMissAnAbsentOne() {
        for (Class<?> program : new Class<?>[]{LinearSearchHjEurekaBenchmark.class, LinearSearchHjExceptionAbortBenchmark.class}) {
            // With 100 columns, 3905 = 39 * 100 + 5, which is row 39, so the search must get
            // through to the last row before it finds the item.
            assertEquals(program.getSimpleName(), false, missed(program, "3905"));
            assertEquals(program.getSimpleName(), true, missed(program, "-1"));
        }
    }

    private static boolean missed(final Class<?> program, final String item) {
        // True exactly when the output holds the miss text.
        return Programs.run(program, "-r", "40", "-c", "100", "-b", "8", "-g", "10", "-item", item, "-iter", "1")
                .contains("[ERROR] Did not find element!");
    }
}
