/*
 * Runs three k-means variants with the same arguments for two iterations and requires each to
 * report convergence at iteration 23.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class KMeansTest {

    @Test
    public void everyVariantConvergesAtTheSameIteration() {
        for (Class<?> program : new Class<?>[]{KMeansHjAsyncFinishBenchmark.class, KMeansHjManualAbortBenchmark.class,
                KMeansHjScopedAbortBenchmark.class}) {
            final String out = Programs.run(program, "-n", "200", "-c", "20", "-k", "4", "-m", "60", "-iter", "2");
            // One expected value for all three, so a variant that stops at any other iteration
            // fails here.
            assertEquals(program.getSimpleName(), "Convergence Iteration = 23", lineWith(out, "Convergence Iteration"));
        }
    }
}
