/*
 * Runs the parallel LULESH benchmark in two ways. One test compares the origin energy line from
 * one worker and from four after 40 steps. The other runs it in this JVM through BenchmarkRunner,
 * then reads its domain. The energy must be unchanged under any swap of the three coordinates, and
 * each symmetry plane entry's coordinates must sum to zero.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LuleshParBenchmarkTest {

    /**
     * -i 40 matches the "Steps = 40" line expected below.
     */
    private static final String[] ARGS = {"-s", "6", "-i", "40", "-iter", "1"};

    @Test
    public void oneAndFourWorkersEndWithTheSameOriginEnergy() {
        final String one = Programs.run(LuleshParBenchmark.class, new String[]{"numWorkers=1"}, ARGS);
        final String four = Programs.run(LuleshParBenchmark.class, new String[]{"numWorkers=4"}, ARGS);
        assertEquals("Steps = 40", lineWith(one, "Steps"));
        assertEquals(lineWith(one, "Final origin energy"), lineWith(four, "Final origin energy"));
    }

    @Test
    public void energyIsSymmetricAcrossTheThreeAxesAndTheSymmetryPlanesHold() {
        final LuleshParBenchmark benchmark = new LuleshParBenchmark();
        // Runs in this JVM so the benchmark's domain can be read afterwards.
        BenchmarkRunner.runBenchmark(ARGS, benchmark);
        final Domain domain = benchmark.domain;
        final int s = domain.edge;
        // Laid out so element (k, j, i) is at (k * s + j) * s + i.
        final double[] e = domain.e;
        // the blast has reached beyond its neighbours, so the check is not vacuous
        assertTrue(e[2] > 0.0 && e[(2 * s + 1) * s + 1] > 0.0);
        for (int k = 0; k < s; k++) {
            for (int j = 0; j < s; j++) {
                for (int i = 0; i < s; i++) {
                    final double energy = e[(k * s + j) * s + i];
                    // These checks swap i with j, i with k, and rotate to (j, k, i). The tolerance
                    // is scaled by the origin energy e[0].
                    assertEquals(energy, e[(k * s + i) * s + j], 1e-9 * e[0]);
                    assertEquals(energy, e[(i * s + j) * s + k], 1e-9 * e[0]);
                    assertEquals(energy, e[(j * s + k) * s + i], 1e-9 * e[0]);
                }
            }
        }
        for (int i = 0; i < domain.symmX.length; i++) {
            // Tolerance 0.0 requires an exact zero. The loop uses the length of symmX, so symmY
            // and symmZ must be at least that long.
            assertEquals(0.0, domain.x[domain.symmX[i]] + domain.y[domain.symmY[i]] + domain.z[domain.symmZ[i]], 0.0);
        }
    }
}
