/*
 * Runs six variants of a phased search and checks the printed count of items found. The count must
 * be 4 with the shared arguments and -p 4, and 0 when the block size exceeds the array.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class RepeatedSearchTest {

    @Test
    public void everyVariantFindsTheItemOfEachPhase() {
        for (Class<?> program : new Class<?>[]{RepeatedSearchHjAbortEurekaBenchmark.class, RepeatedSearchHjAbortManualBenchmark.class,
                RepeatedSearchHjAsyncFinishBenchmark.class, RepeatedSearchHjCancelEurekaBenchmark.class,
                RepeatedSearchHjFastBarrierBenchmark.class, RepeatedSearchHjPhaserBenchmark.class}) {
            final String out = Programs.run(program, "-rows", "40", "-cols", "50", "-p", "4", "-bs", "10", "-g", "7", "-iter", "1");
            // The expected count equals the -p value: one item for each phase.
            assertEquals(program.getSimpleName(), "Items found = 4", lineWith(out, "Items found"));
        }
    }

    @Test
    public void aBlockLargerThanTheArrayStartsNoTasks() {
        // -bs 20 exceeds both the 10 rows and the 10 columns, so nothing is found even though five
        // phases are requested.
        final String out = Programs.run(RepeatedSearchHjFastBarrierBenchmark.class, "-rows", "10", "-cols", "10", "-p", "5", "-bs", "20", "-iter", "1");
        assertEquals("Items found = 0", lineWith(out, "Items found"));
    }
}
