/*
 * Runs both abort variants of the version sort with debug output. One version must report its
 * result, and nothing may print ERROR.
 */
package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionSortTest {

    @Test
    public void bothAbortsDeclareOneWinnerWithASortedCopy() {
        for (Class<?> program : new Class<?>[]{VersionSortHjManualAbortBenchmark.class, VersionSortHjScopedAbortBenchmark.class}) {
            final String out = Programs.run(program, "-n", "64", "-debug", "-iter", "1");
            // Two pieces means the marker occurs once with text after it, so exactly one version
            // returned a result.
            assertTrue(out, out.split("returned result!").length == 2);
            assertFalse(out, out.contains("ERROR"));
        }
    }
}
