package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RicianDenoisingTest {

    @Test
    public void theSpeculationsStopWhereTheSequentialSweepsConverge() {
        final String sequential = Programs.run(RicianDenoisingSequentialBenchmark.class, "-n", "16", "-iter", "1");
        assertTrue(sequential, sequential.contains("Converged in 101 iterations"));
        // on one worker the iterations record their deltas in order
        final String hj = Programs.run(RicianDenoisingHjSpeculationBenchmark.class, new String[]{"runtime=seq"}, "-n", "16", "-iter", "1");
        assertEquals("#iterations = 101", lineWith(hj, "#iterations"));
        // in parallel the first of the (3) iterations in flight to record a converged delta wins;
        // each waiting iteration blocks a worker
        final String juc = Programs.run(RicianDenoisingJucSpeculationBenchmark.class, new String[]{"numWorkers=8"}, "-n", "16", "-iter", "1");
        assertTrue(juc, lineWith(juc, "#iterations").matches("#iterations = 10[123]"));
    }
}
