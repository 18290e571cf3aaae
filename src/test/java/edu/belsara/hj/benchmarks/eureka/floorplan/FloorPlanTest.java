/*
 * Runs both floor plan variants with no size arguments, so on their default input, and requires a
 * minimum area of 30 and no ERROR text.
 */
package edu.belsara.hj.benchmarks.eureka.floorplan;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FloorPlanTest {

    @Test
    public void bothVariantsFindTheSmallestArea() {
        for (Class<?> program : new Class<?>[]{FloorPlanHjExceptionAbortBenchmark.class, FloorPlanHjManualAbortBenchmark.class}) {
            final String out = Programs.run(program, "-iter", "1");
            assertEquals(program.getSimpleName(), "Minimum Area = 30", lineWith(out, "Minimum Area"));
            // The full output is the failure message, so any error line shows in the report.
            assertFalse(out, out.contains("ERROR"));
        }
    }
}
