/*
 * Runs four composite search variants with identical arguments and requires each to report the
 * same cell for 1500 and null for -1.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class CompositeSearchTest {

    /**
     * Each class listed here goes through both checks below.
     */
    private static final Class<?>[] PROGRAMS = {CompositeSearchHjEurekaBenchmark.class, CompositeSearchHjExceptionAbortBenchmark.class,
            CompositeSearchHjHandCodedBenchmark.class, CompositeSearchHjScopedAbortBenchmark.class};

    /**
     * 3 x 3 slices of 16 x 16: 1500 = 5 * 256 + 13 * 16 + 12 is cell [1, 2, 13, 12]; -1 is nowhere.
     */
    @Test
    public void everyVariantFindsTheSameCellAndNoneForAnAbsentItem() {
        for (Class<?> program : PROGRAMS) {
            // The slice index 5 from the javadoc splits as 1 * 3 + 2 over three slices a side,
            // which gives the first two coordinates, 1 and 2.
            assertEquals(program.getSimpleName(), "Result = [1, 2, 13, 12]", lineWith(run(program, "1500"), "Result"));
            assertEquals(program.getSimpleName(), "Result = null", lineWith(run(program, "-1"), "Result"));
        }
    }

    private static String run(final Class<?> program, final String item) {
        // Every flag except -item is the same for each variant and call, so results differ only by
        // class and item.
        return Programs.run(program, "-d", "3", "-r", "16", "-c", "16", "-b", "4", "-g", "5", "-item", item, "-iter", "1");
    }
}
