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
            // one node a task: a split leaves one of its two queues empty
            final String out = Programs.run(program, "-m", "4", "-gr", "90", "-ng", "1", "-cg", "1", "-count", "-iter", "1");
            // 1888: the least distance to a goal over a walk of the whole tree
            assertEquals("Shortest path to goal = 1888", lineWith(out, "Shortest path"));
            assertTrue(out, lineWith(out, "Comparisons").matches("Comparisons = [1-9][0-9]*"));
            assertTrue(Programs.run(program, "-m", "4", "-gr", "100000", "-ng", "1", "-cg", "1", "-iter", "1")
                    .contains("ERROR: Did not find element!"));
        }
    }
}
