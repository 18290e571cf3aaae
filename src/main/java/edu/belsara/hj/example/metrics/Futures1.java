/*
 * Runs FuturesApp with abstract metrics and event logging on, then checks the measured work
 * against fixed expectations. The check runs after the app finishes and dumps the statistics. It
 * throws IllegalStateException on any mismatch, so the event log is printed only when the metrics
 * match.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.HjMetricsImpl;

/**
 * A simple HJ future example that tests the eager version of the future computations.
 */
public class Futures1 {
    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);
        HjSystemProperty.eventLogging.setProperty(true);

        HjSuspendable entryPoint = new FuturesApp();


        Runnable dynamicCheck = new Runnable() {
            public void run() {
                HjMetrics actualMetrics = Module1.abstractMetrics();
                AbstractMetricsManager.dumpStatistics(actualMetrics);

                int totalWork = 6;   // future: 2, async: 1 + 3
                int critPathWork = 5; // future: 2, then the async's 3 after the get
                // The third value is total work over critical path, 6 / 5 = 1.2. The async's first
                // unit overlaps the future's two units, which is why it adds nothing to the path.
                HjMetrics expectedMetrics = new HjMetricsImpl(totalWork, critPathWork, 1.2);
                if (!expectedMetrics.equals(actualMetrics)) {
                    throw new IllegalStateException("Expected: " + expectedMetrics + ", found: " + actualMetrics);
                }

                Module1.dumpEventLog(System.out);

            }
        };


        Module1.launchHabaneroApp(entryPoint, dynamicCheck);
    }
}
