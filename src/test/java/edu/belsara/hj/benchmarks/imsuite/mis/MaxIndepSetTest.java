/*
 * Runs the maximal independent set benchmark for two iterations with -ver and requires "Output
 * verified" once for each iteration.
 */
package edu.belsara.hj.benchmarks.imsuite.mis;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MaxIndepSetTest {

    @Test
    public void everyIterationPassesTheIndependenceCheck() {
        final String out = Programs.run(MaxIndepSetAsyncFinishBenchmark.class, "-in", "data/mis16.txt",
                "-out", "target/mis16-out.txt", "-ver", "-lfon", "1000", "-iter", "2");
        // Limit -1 keeps a trailing empty piece, so this counts markers exactly; two iterations
        // must give 2.
        assertEquals(out, 2, out.split("Output verified", -1).length - 1);
    }
}
