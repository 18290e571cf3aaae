/*
 * Runs the sequential search and five parallel variants with the same arguments. Each must print a
 * move count and no ERROR line, and the solutions themselves are not compared.
 */
package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Game2048Test {

    /**
     * Which solution a parallel search reports depends on timing; each must report one that
     * holds the 32 tile.
     */
    @Test
    public void everyVariantReachesTheTargetTile() {
        for (Class<?> program : new Class<?>[]{Game2048SequentialProgram.class, Game2048HjAsyncFinishBenchmark.class,
                Game2048HjEurekaBenchmark.class, Game2048HjExceptionAbortBenchmark.class,
                Game2048HjManualAbortBenchmark.class, Game2048HjScopedAbortBenchmark.class}) {
            // Identical arguments for every variant, so each faces the same problem the sequential
            // program solves.
            final String out = Programs.run(program, "-t", "5", "-m", "100", "-ng", "100", "-cg", "10", "-iter", "1");
            assertTrue(out, out.contains("Num Moves to Solution"));
            assertFalse(out, out.contains("ERROR"));
        }
    }
}
