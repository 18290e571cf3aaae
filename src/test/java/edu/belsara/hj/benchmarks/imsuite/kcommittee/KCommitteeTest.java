/*
 * Runs the k-committee benchmark for two iterations over data/kcommittee16.txt with -ver and
 * requires "Output verified" once per iteration.
 */
package edu.belsara.hj.benchmarks.imsuite.kcommittee;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KCommitteeTest {

    @Test
    public void everyIterationPassesTheCommitteeSizeCheck() {
        final String out = Programs.run(KCommitteeObjectIsolationBenchmark.class, "-in", "data/kcommittee16.txt",
                "-out", "target/kcommittee16-out.txt", "-ver", "-lfon", "1000", "-iter", "2");
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the exact
        // number of occurrences, even when the output ends with the marker.
        assertEquals(out, 2, out.split("Output verified", -1).length - 1);
    }
}
