package edu.belsara.hj.benchmarks.eureka.shortestpath;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShortestPathTest {

    @Test
    public void bothAbortsFindTheNearestGoal() {
        for (Class<?> program : new Class<?>[]{ShortestPathHjExceptionAbortBenchmark.class, ShortestPathHjManualAbortBenchmark.class}) {
            final String out = Programs.run(program, "-m", "5", "-gr", "20", "-ng", "4", "-cg", "2", "-count", "-iter", "1");
            // 963: the least distance to a goal over a walk of the whole 771-node tree
            assertEquals("Shortest path to goal = 963", lineWith(out, "Shortest path"));
            assertTrue(out, lineWith(out, "Comparisons").matches("Comparisons = [1-9][0-9]*"));
        }
    }
}
