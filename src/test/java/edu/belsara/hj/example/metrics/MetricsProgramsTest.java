package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Programs;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Each program checks its own metrics in its finalizer and throws on a mismatch.
 */
public class MetricsProgramsTest {

    @Test
    public void aFutureGetJoinsTheReaderToThePutter() {
        final String out = Programs.run(Futures1.class);
        assertTrue(out, out.contains("Critical path length = 5"));
        // the event log: the reader joins the future the producer stored
        assertTrue(out, out.matches("(?s).*STORE future-\\d+ (future@\\w+).*JOIN async-\\d+ \\1.*"));
        // a get that ran before the put's STORE joined the old clock in about one run of three
        for (int run = 0; run < 30; run++) {
            assertTrue(Programs.run(Futures1.class, new String[]{"numWorkers=4"}).contains("Critical path length = 5"));
        }
    }

    @Test
    public void dataDrivenFuturesRunTheirDag() {
        assertTrue(Programs.run(DataDrivenFutures4.class).contains("Res = 4"));
    }

    @Test
    public void isolatedSectionsCountAsTheProgramsExpect() {
        for (Class<?> program : new Class<?>[]{IsolatedMetrics1.class, IsolatedMetrics2.class, IsolatedMetrics3.class,
                IsolatedMetrics4.class, IsolatedMetrics5.class, IsolatedMetrics6.class}) {
            assertTrue(program.getSimpleName(), Programs.run(program).contains("Critical path length"));
        }
    }
}
