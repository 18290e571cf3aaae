/*
 * Runs three dual-item search variants in both modes and checks, for each case, whether the miss
 * error is printed.
 */
package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DualLinearSearchTest {

    /**
     * 40 rows of 50 in blocks of 8: items 123 and 1987 are in rows 2 and 39; -1 is nowhere. AND
     * needs both, OR either.
     */
    @Test
    public void everyVariantReportsAMissOnlyWhenTheModeIsNotMet() {
        for (Class<?> program : new Class<?>[]{DualLinearSearchHjAsyncFinishBenchmark.class,
                DualLinearSearchHjManualAbortBenchmark.class, DualLinearSearchHjScopedAbortBenchmark.class}) {
            final String name = program.getSimpleName();
            // The four calls test each mode both ways. AND with both items present finds them, and
            // AND with one absent misses. OR with one present finds, and OR with both absent
            // misses.
            assertEquals(name, false, missed(program, "and", "123", "1987"));
            assertEquals(name, true, missed(program, "and", "123", "-1"));
            assertEquals(name, false, missed(program, "or", "-1", "1987"));
            assertEquals(name, true, missed(program, "or", "-1", "-1"));
        }
    }

    private static boolean missed(final Class<?> program, final String mode, final String item1, final String item2) {
        // True exactly when the output holds the error text; a run that fails without printing
        // that text counts as a find.
        return Programs.run(program, "-r", "40", "-c", "50", "-b", "8", "-g", "10", "-mode", mode,
                "-item1", item1, "-item2", item2, "-iter", "1").contains("[ERROR] Did not find element(s)!");
    }
}
