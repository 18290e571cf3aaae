/*
 * Runs the sequential TSP program and five parallel variants on 8 cities and requires each to
 * print the same tour cost and the same tour.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;

public class TspTest {

    /**
     * The shortest tour of the 8 cities, found by trying every tour.
     */
    @Test
    public void everyVariantFindsTheShortestTour() {
        for (Class<?> program : new Class<?>[]{TspSequentialProgram.class, TspHjAsyncFinishBenchmark.class,
                TspHjEurekaBenchmark.class, TspHjExceptionAbortBenchmark.class, TspHjManualAbortBenchmark.class,
                TspHjScopedAbortBenchmark.class}) {
            final String out = Programs.run(program, "-n", "8", "-iter", "1");
            assertEquals(program.getSimpleName(), "Tour Cost = 2867", lineWith(out, "Tour Cost"));
            // The "=" in the key stops lineWith from matching "Tour Cost", which also begins with
            // "Tour". The city order must match exactly.
            assertEquals(program.getSimpleName(), "Tour = 0 3 2 4 1 5 6 7", lineWith(out, "Tour ="));
        }
    }
}
