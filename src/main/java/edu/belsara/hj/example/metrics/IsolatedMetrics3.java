/*
 * Runs five non-blocking tasks under one finish with abstract metrics turned on. Each task does
 * two units of work, spins for a random time, does one unit inside a read-mode isolated section on
 * a shared object, then does two more units. After the app ends, the second callback reads the
 * collected metrics, prints them, and checks total work exactly but critical path only from below.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.runtime.config.HjSystemProperty;

import static edu.belsara.hj.Module1.abstractMetrics;
import static edu.belsara.hj.Module1.asyncNb;
import static edu.belsara.hj.Module1.doWork;
import static edu.belsara.hj.Module1.finish;
import static edu.belsara.hj.Module1.launchHabaneroApp;
import static edu.belsara.hj.Module2.isolated;
import static edu.belsara.hj.Module2.readMode;
import static edu.belsara.hj.runtime.metrics.AbstractMetricsManager.dumpStatistics;

public class IsolatedMetrics3 {

    public static void main(final String[] args) {

        // Both properties are set before launchHabaneroApp so the runtime starts with metrics
        // collection and the isolated-lock setting already in place.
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

                        // spin for a random number of iterations
                        for (int j = 0; j < Math.random() * 1000; j++) {
                            // Math.random() is evaluated again at each loop test, so the spin
                            // length varies from run to run. The spin calls no doWork, so it
                            // changes timing but adds nothing to the counted work.
                            Math.random();
                        }

                        isolated(readMode(anObj), () -> {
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

            // 5 * (1 + 2 * 2) = 25 units, with nothing from the spin loop.
            final int totalWork = numTasks * (seqWorkItem + 2 * parWorkItem);
            final long minCriticalPath = numTasks * seqWorkItem;

            if (actualMetrics.totalWork() != totalWork) {
                throw new IllegalStateException("Total Work: Expected: " +
                        totalWork + ", found: " +
                        actualMetrics.totalWork());
            }

            // Only a lower bound of 5 * 1 = 5 is checked, because the random spin can change how
            // the isolated sections line up, so the exact path is not fixed.
            if (actualMetrics.criticalPathLength() < minCriticalPath) {
                throw new IllegalStateException("CPL: Expected: >=" +
                        minCriticalPath + ", found: " +
                        actualMetrics.criticalPathLength());
            }

        });
    }
}
