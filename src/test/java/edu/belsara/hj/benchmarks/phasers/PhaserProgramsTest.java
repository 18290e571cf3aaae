/*
 * Runs four phaser programs and checks what they print: critical-path reports, iteration labels,
 * the absence of "Error", and a verifier's message.
 */
package edu.belsara.hj.benchmarks.phasers;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.imsuite.dominatingset.DomSetPhaserBenchmark;
import edu.belsara.hj.example.metrics.PhaserProdCons1;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhaserProgramsTest {

    @Test
    public void producersAndConsumersMeetTheirCriticalPaths() {
        // the program throws when a launch's metrics differ from p + max(p, c) * (rounds - 1) + c
        final String out = Programs.run(PhaserProdCons1.class);
        // Splitting on the phrase yields one piece more than its occurrences, provided the output
        // does not end with it, so this counts 16 reports.
        assertEquals(16, out.split("Critical path length").length - 1);
    }

    @Test
    public void bothReductionsSumEveryRound() {
        for (Class<?> program : new Class<?>[]{PhaserReductionHjBenchmark.class, PhaserReductionJavaBenchmark.class}) {
            final String out = Programs.run(program, "-ntasks", "4", "-rounds", "5", "-iter", "2");
            // Iteration labels count from Iteration-0, as the single-iteration run below shows, so
            // with -iter 2 Iteration-1 marks the second iteration.
            assertTrue(out.contains("Iteration-1"));
            assertFalse(out, out.contains("Error"));
        }
    }

    @Test
    public void producerConsumerRoundsComplete() {
        // Two producers and two consumers over three rounds; a single iteration prints only
        // Iteration-0.
        final String out = Programs.run(PhaserProdConsHjBenchmark.class, "-prods", "2", "-cons", "2", "-rounds", "3", "-iter", "1");
        assertTrue(out.contains("Iteration-0"));
        assertFalse(out, out.contains("Error"));
    }

    @Test
    public void theDominatingSetPassesItsVerifier() {
        final String out = Programs.run(DomSetPhaserBenchmark.class, "-in", "data/inputdominatingSet16.txt",
                "-out", "target/domset.txt", "-ver", "-iter", "1");
        assertTrue(out, out.contains("Output verified"));
    }
}
