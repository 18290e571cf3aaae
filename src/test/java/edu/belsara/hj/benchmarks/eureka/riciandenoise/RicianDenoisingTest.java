package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.Programs;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RicianDenoisingTest {

    @Test
    public void theSpeculationsStopWhereTheSequentialSweepsConverge() throws IOException {
        final String sequential = Programs.run(RicianDenoisingSequentialBenchmark.class, "-n", "16", "-iter", "1");
        assertTrue(sequential, sequential.contains("Converged in 9 iterations"));
        // An iteration released before its own delta check let a later one record first, or
        // overwrite the buffer it read: seen in half of the Hj runs of a new JVM (as the README
        // starts them), where the sweeps are not yet compiled. Each waiting Juc iteration blocks a
        // worker.
        for (int run = 0; run < 10; run++) {
            for (Class<?> program : new Class<?>[]{RicianDenoisingHjSpeculationBenchmark.class, RicianDenoisingJucSpeculationBenchmark.class}) {
                final Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhj.numWorkers=8",
                        "-cp", "target/classes", program.getName(), "-n", "16", "-iter", "1").redirectErrorStream(true).start();
                final String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(out, "#iterations = 9", lineWith(out, "#iterations"));
            }
        }
    }
}
