/*
 * Five non-blocking tasks each do one unit of work, one unit inside an isolated section that names
 * no object, and one more unit. After the app ends, the recorded metrics must equal an exact
 * expected total work, critical path and parallelism.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.metrics.HjMetricsImpl;

import static edu.belsara.hj.Module1.abstractMetrics;
import static edu.belsara.hj.Module1.asyncNb;
import static edu.belsara.hj.Module1.doWork;
import static edu.belsara.hj.Module1.finish;
import static edu.belsara.hj.Module1.launchHabaneroApp;
import static edu.belsara.hj.Module2.isolated;
import static edu.belsara.hj.runtime.metrics.AbstractMetricsManager.dumpStatistics;

public class IsolatedMetrics6 {

    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);

        final int numTasks = 5;
        final int workItem = 1;

        launchHabaneroApp(() -> {

            finish(() -> {

                for(int i = 0; i < numTasks; i++) {

                   asyncNb(() -> {
                       doWork(workItem);
                       // This section names no object, so the expected path below treats every
                       // task's section as exclusive with all the others.
                       isolated(() -> {
                           doWork(workItem);
                       });
                       doWork(workItem);
                   });
                }

            });

        } , () -> {
            final HjMetrics actualMetrics = abstractMetrics();
            dumpStatistics(actualMetrics);

            // 2 * 5 unisolated units plus 5 isolated units gives 15.
            final int totalWork = (2 * numTasks) + numTasks;
            // One leading unit and one trailing unit plus the five isolated units in a chain give
            // 2 + 5 = 7.
            final int criticalPath = (2 * 1) + numTasks;

            // Expected parallelism is 15 / 7.0, about 2.14, computed in double so the division is
            // not truncated.
            final HjMetrics expectedMetrics = new HjMetricsImpl(totalWork, criticalPath, totalWork/((double) criticalPath));

            if (!expectedMetrics.equals(actualMetrics)) {
                throw new IllegalStateException("Expected: " + expectedMetrics +
                        ", found: " + actualMetrics);
            }

        });
    }
}
