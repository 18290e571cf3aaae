/*
 * Runs IsolatedMetrics1App with abstract metrics on, then compares the measured total work,
 * critical path and parallelism with fixed values. After the statistics are dumped, any mismatch
 * raises IllegalStateException.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.HjMetricsImpl;

/**
 * A simple test for checking that asyncs and isolateds are combined correctly.
 */
public class IsolatedMetrics1 {
    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);

        HjSuspendable entryPoint = new IsolatedMetrics1App();

        Runnable dynamicCheck = new Runnable() {
            public void run() {
                HjMetrics actualMetrics = Module1.abstractMetrics();
                AbstractMetricsManager.dumpStatistics(actualMetrics);

                int totalWork = 14;     // two tasks, each 2 + 3 (isolated) + 2
                int critPathWork = 10;   // the second isolated waits for the first: 2 + 3 + 3 + 2
                // Parallelism is total work over critical path, 14 / 10 = 1.4. Because the
                // isolated sections cannot overlap, the path is longer than one task's 2 + 3 + 2 =
                // 7.
                HjMetrics expectedMetrics = new HjMetricsImpl(totalWork, critPathWork, 1.4);
                if (!expectedMetrics.equals(actualMetrics)) {
                    throw new IllegalStateException("Expected: " + expectedMetrics + ", found: " + actualMetrics);
                }
            }
        };


        Module1.launchHabaneroApp(entryPoint, dynamicCheck);
    }
}
