/*
 * Runs the future-grid Smith-Waterman benchmark on the sequential runtime and the Java futures
 * version with the same arguments. Their alignment score lines must be identical.
 */
package edu.belsara.hj.benchmarks.futures;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.futures.smithwaterman.SmithWatermanHjFutureBenchmark;
import edu.belsara.hj.benchmarks.futures.smithwaterman.SmithWatermanJavaFutureBenchmark;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class SmithWatermanTest {

    @Test
    public void theFutureGridAndTheJavaFuturesFindTheSameScore() {
        final String[] args = {"-n", "25", "-m", "20", "-iter", "1"};
        // "runtime=seq" is passed as a setting, separate from the program arguments.
        final String hj = lineWith(Programs.run(SmithWatermanHjFutureBenchmark.class, new String[]{"runtime=seq"}, args), "Alignment score");
        final String java = lineWith(Programs.run(SmithWatermanJavaFutureBenchmark.class, args), "Alignment score");
        assertEquals(java, hj);
    }
}
