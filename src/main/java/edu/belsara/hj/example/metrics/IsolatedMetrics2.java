/*
 * Runs IsolatedMetrics2App with abstract metrics on and checks the result against hand-computed
 * work figures, raising IllegalStateException on a mismatch. There are five tasks; each does 2
 * units, then a 1-unit isolated section, then 2 more.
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
public class IsolatedMetrics2 {
    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);

        HjSuspendable entryPoint = new IsolatedMetrics2App();

        final int numTasks = 5;
        final int parWorkItem = 2;
        final int seqWorkItem = 1;

        Runnable dynamicCheck = new Runnable() {
            public void run() {
                HjMetrics actualMetrics = Module1.abstractMetrics();
                AbstractMetricsManager.dumpStatistics(actualMetrics);

                /**
                 * Total Work: numTasks * (2 * parWorkItem + seqWorkItem)
                 */

                int totalWork = 25;     // 5 tasks, each 2 + 1 (isolated) + 2
                long critPathWork = 9;   // 2*parWork + numTasks * singleIsolateWork = 9
                // Casting totalWork to double before dividing keeps the fraction, 25 / 9 ≈ 2.78.
                // Integer division would yield 2, so the expected parallelism would be wrong.
                HjMetrics expectedMetrics = new HjMetricsImpl(totalWork, critPathWork, (double) totalWork/critPathWork);
                if (!expectedMetrics.equals(actualMetrics)) {
                    throw new IllegalStateException("Expected: " + expectedMetrics + ", found: " + actualMetrics);
                }
            }
        };


        Module1.launchHabaneroApp(entryPoint, dynamicCheck);
    }
}
