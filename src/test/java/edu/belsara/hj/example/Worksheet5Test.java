/*
 * Runs Worksheet5 once per runtime and reads its output as whitespace-separated names. It checks
 * the count of names, the first and the last, and that D follows B and C and E follows C.
 */
package edu.belsara.hj.example;

import edu.belsara.hj.Programs;
import edu.belsara.hj.example.comp322.Worksheet5;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Worksheet5Test {

    /** The futures print in an order their dependences allow, under each of the three runtimes. */
    @Test
    public void theFuturesRunInDependenceOrderUnderEveryRuntime() {
        for (String runtime : new String[]{"fj", "juc", "seq"}) {
            // trim removes leading whitespace, so split yields no empty first token.
            final List<String> order = Arrays.asList(Programs.run(Worksheet5.class, new String[]{"runtime=" + runtime}).trim().split("\\s+"));
            assertEquals(runtime, 6, order.size());
            assertEquals("A", order.get(0));
            assertEquals("F", order.get(5));
            assertTrue(order.indexOf("D") > order.indexOf("B") && order.indexOf("D") > order.indexOf("C"));
            assertTrue(order.indexOf("E") > order.indexOf("C"));
        }
    }
}
