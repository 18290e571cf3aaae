/*
 * Runs the fast barrier, phaser and cyclic barrier variants with the same arguments. Each must
 * report 20 moves and no ERROR, and all must print the same "Total energy" line as the first.
 */
package edu.belsara.hj.benchmarks.eureka.moldyn;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MoldynTest {

    @Test
    public void theThreeBarriersComputeTheSameMoves() {
        String energy = null;
        for (Class<?> program : new Class<?>[]{MoldynHjFastBarrierBenchmark.class, MoldynHjPhaserBenchmark.class,
                MoldynJucCyclicBarrierBenchmark.class}) {
            final String out = Programs.run(program, "-s", "3", "-m", "20", "-t", "3", "-iter", "1");
            // The trailing space in "Moves = " selects the move count line.
            assertEquals(program.getSimpleName(), "Moves = 20", lineWith(out, "Moves = "));
            assertFalse(out, out.contains("ERROR"));
            // The first run's line becomes the reference, and later runs must match it character
            // for character.
            energy = energy == null ? lineWith(out, "Total energy") : energy;
            assertEquals(energy, lineWith(out, "Total energy"));
        }
    }
}
