/*
 * Runs the sequential program and four parallel variants with identical arguments. Every one must
 * print the same iteration count and the same Delta text.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class Jacobi2dTest {

    /**
     * Later iterations converge too, and their completion tasks may run first.
     */
    @Test
    public void everyVariantConvergesAtTheSameIteration() {
        for (Class<?> program : new Class<?>[]{Jacobi2dSequentialProgram.class, Jacobi2dHjAsyncFinishBenchmark.class,
                Jacobi2dHjExceptionAbortBenchmark.class, Jacobi2dHjManualAbortBenchmark.class,
                Jacobi2dHjScopedAbortBenchmark.class}) {
            final String out = Programs.run(program, "-ds", "40", "-bs", "10", "-e", "0.01", "-m", "100", "-iter", "1");
            assertEquals(program.getSimpleName(), "#iterations = 36", lineWith(out, "#iterations"));
            // Compared as text, so every digit of the double must match. The expected 0.00972...
            // lies below the 0.01 passed as -e.
            assertEquals(program.getSimpleName(), "Delta = 0.009722625720612499", lineWith(out, "Delta"));
        }
    }
}
