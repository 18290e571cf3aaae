/*
 * Runs the Jacobi, LU and matrix product benchmarks on small inputs and checks what they print.
 * Jacobi runs twice with the same arguments: once on the default runtime and once with the extra
 * setting "runtime=juc". Both "max diff" lines must equal a fixed value. The LU and matrix product
 * runs rely on their own -check output.
 */
package edu.belsara.hj.benchmarks.asyncfinish;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.asyncfinish.jacobi.JacobiHjBenchmark;
import edu.belsara.hj.benchmarks.asyncfinish.ludecomp.LudHjBenchmark;
import edu.belsara.hj.benchmarks.asyncfinish.matmul.MatMulHjBenchmark;
import edu.belsara.hj.benchmarks.asyncfinish.matmul.MatMulSeqBenchmark;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AsyncFinishProgramsTest {

    @Test
    public void jacobiGivesTheSameDifferenceOnForkJoinAndOnTheGrowingPool() {
        final String[] args = {"-n", "64", "-s", "3", "-iter", "1"};
        final String fj = lineWith(Programs.run(JacobiHjBenchmark.class, args), "max diff");
        final String juc = lineWith(Programs.run(JacobiHjBenchmark.class, new String[]{"runtime=juc"}, args), "max diff");
        // Pins the exact text, so a change in the three steps fails here even when both runtimes
        // agree.
        assertEquals("Jacobi: max diff after 3 steps = 0.1249875", fj);
        assertEquals(fj, juc);
    }

    @Test
    public void luDecompositionPassesItsCheck() {
        final String out = Programs.run(LudHjBenchmark.class, "-size", "64", "-block", "16", "-check", "true", "-iter", "1");
        // Shows the run reached its first iteration, so the absence of "Bad Result" cannot come
        // from an empty run.
        assertTrue(out.contains("Iteration-0"));
        assertFalse(out, out.contains("Bad Result"));
    }

    @Test
    public void bothMatrixProductsPassTheirCheck() {
        for (Class<?> program : new Class<?>[]{MatMulHjBenchmark.class, MatMulSeqBenchmark.class}) {
            final String out = Programs.run(program, "-n", "48", "-g", "16", "-check", "true", "-iter", "2");
            // Iteration-1 shows that both of the two requested iterations ran and were checked.
            assertTrue(out.contains("Iteration-1"));
            assertFalse(out, out.contains("Check Failed"));
        }
    }
}
