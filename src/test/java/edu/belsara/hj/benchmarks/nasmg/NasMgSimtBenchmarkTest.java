/*
 * Runs NasMgSimtBenchmark on class S for one iteration with two workers, first on the default pool
 * and then with simtPool=sharing. Each run must print a successful verification line and the
 * expected leading digits of the L2 norm, and must write a successful verification entry to
 * target/nasmg.txt.
 */
package edu.belsara.hj.benchmarks.nasmg;

import edu.belsara.hj.Programs;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NasMgSimtBenchmarkTest {

    @Test
    public void classSMatchesTheReferenceNormOnTheStealingAndTheSharingPools() throws Exception {
        // the default pool (work stealing), then the work-sharing one
        for (String[] settings : new String[][]{{"numWorkers=2"}, {"numWorkers=2", "simtPool=sharing"}}) {
            final String out = Programs.run(NasMgSimtBenchmark.class, settings,
                    "-class", "S", "-ver", "-out", "target/nasmg.txt", "-iter", "1");
            // The last setting labels failures: numWorkers=2 for the default pool,
            // simtPool=sharing for the other.
            final String pool = settings[settings.length - 1];
            assertEquals(pool, "S: Verification Successful", lineWith(out, "Verification"));
            assertTrue(pool, lineWith(out, "L2 Norm").startsWith("L2 Norm is 5.30770700573"));
            assertTrue(pool, new String(Files.readAllBytes(Paths.get("target/nasmg.txt"))).contains("Verification      = Successful"));
        }
    }
}
