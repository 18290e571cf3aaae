/*
 * Five tasks each do two units of work, then one unit inside a write-mode isolated section on a
 * single shared object, then two more units. After the app ends, the recorded metrics must equal
 * an exact expected total work, critical path and parallelism.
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
import static edu.belsara.hj.Module2.writeMode;
import static edu.belsara.hj.runtime.metrics.AbstractMetricsManager.dumpStatistics;

public class IsolatedMetrics4 {

    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);
        HjSystemProperty.isolatedLocks.setProperty("4");

        final int numTasks = 5;
        final int parWorkItem = 2;
        final int seqWorkItem = 1;

        launchHabaneroApp(() -> {

            final Object anObj = 1;

            finish(() -> {

                for (int i = 0; i < numTasks; i++) {

                    asyncNb(() -> {

                        // units of real work in par dag
                        doWork(parWorkItem);

                        // The exact critical path below counts the five one-unit sections back to
                        // back, as write mode on the one shared object requires.
                        isolated(writeMode(anObj), () -> {
                            doWork(seqWorkItem);
                        });

                        // units of real work in par dag
                        doWork(parWorkItem);
                    });
                }

            });

        }, () -> {
            final HjMetrics actualMetrics = abstractMetrics();
            dumpStatistics(actualMetrics);

            final int totalWork = numTasks * (seqWorkItem + 2 * parWorkItem);
            // 2 + 5 * 1 + 2 = 9: the leading par work of the first task, the five isolated units
            // in a chain, and the trailing par work of the last task.
            final long criticalPath = parWorkItem + (numTasks * seqWorkItem) + parWorkItem;

            // The third value is total work over critical path, 25 / 9.0, about 2.78, and the
            // check compares this whole expected object with the actual one through equals.
            final HjMetrics expectedMetrics = new HjMetricsImpl(totalWork, criticalPath, totalWork / (double) criticalPath);

            if (!expectedMetrics.equals(actualMetrics)) {
                throw new IllegalStateException("Expected: " + expectedMetrics + ", found: " + actualMetrics);
            }

        });
    }
}
