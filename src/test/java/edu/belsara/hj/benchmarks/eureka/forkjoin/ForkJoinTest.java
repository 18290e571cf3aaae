/*
 * Runs five fork-join variants with the same arguments and checks only that each prints its
 * "Iteration-0" report, so a run that throws or stops before it fails.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ForkJoinTest {

    /**
     * Every task but the aborting ones computes sin²(0) = 0 at its leaf.
     */
    @Test
    public void everyVariantRunsItsTasksToTheEnd() {
        for (Class<?> program : new Class<?>[]{ForkJoinHjAsyncFinishBenchmark.class, ForkJoinHjEurekaBenchmark.class,
                ForkJoinHjManualAbortBenchmark.class, ForkJoinJucAbortBenchmark.class, ForkJoinJucTaskBenchmark.class}) {
            final String out = Programs.run(program, "-t", "200", "-c", "3", "-iter", "1");
            // The message joins the variant's name and its full output.
            assertTrue(program.getSimpleName() + out, out.contains("Iteration-0"));
        }
    }
}
