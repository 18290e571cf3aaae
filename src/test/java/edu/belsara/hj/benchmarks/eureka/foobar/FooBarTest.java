package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class FooBarTest {

    /**
     * Every task offers its own compute(k + 1) at least once, and its sums are larger, so the
     * result is the least of them; the tasks that run to the end spend 3 calls past a budget of 10.
     */
    @Test
    public void theEurekaAndBothJucVariantsKeepTheLeastOffer() {
        double least = Double.MAX_VALUE;
        for (int data = 1; data <= 20; data++) {
            least = Math.min(least, FooBarConfig.compute(data));
        }
        final String[] args = {"-t", "20", "-c", "10", "-iter", "1"};
        for (Class<?> program : new Class<?>[]{FooBarHjEurekaBenchmark.class, FooBarJucTaskBenchmark.class, FooBarJucAbortBenchmark.class}) {
            final String out = Programs.run(program, args);
            assertEquals(program.getSimpleName(), "Computed result = " + least, lineWith(out, "Computed result"));
            final String extra = program == FooBarJucAbortBenchmark.class ? "0" : "-20";
            assertEquals(program.getSimpleName(), "Num extra method calls = " + extra, lineWith(out, "Num extra method calls"));
        }
    }
}
