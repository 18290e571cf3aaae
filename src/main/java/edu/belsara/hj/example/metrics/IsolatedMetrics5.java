/*
 * Six non-blocking tasks, one per forseqNb index, each do two units of work, one unit inside an
 * isolated section over two shared objects, and two more units. Even indices take anObj1 in write
 * mode and odd indices only read it, while every task reads anObj2. After the app ends, total work
 * is checked exactly and critical path against a lower bound.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.runtime.config.HjSystemProperty;

import static edu.belsara.hj.Module1.abstractMetrics;
import static edu.belsara.hj.Module1.asyncNb;
import static edu.belsara.hj.Module1.doWork;
import static edu.belsara.hj.Module1.finish;
import static edu.belsara.hj.Module1.forseqNb;
import static edu.belsara.hj.Module2.isolated;
import static edu.belsara.hj.Module2.launchHabaneroApp;
import static edu.belsara.hj.Module2.readMode;
import static edu.belsara.hj.Module2.writeMode;
import static edu.belsara.hj.runtime.metrics.AbstractMetricsManager.dumpStatistics;

public class IsolatedMetrics5 {

    public static void main(final String[] args) {

        HjSystemProperty.abstractMetrics.setProperty(true);
        HjSystemProperty.isolatedLocks.setProperty("4");

        final int numTasks = 6;
        final int parWorkItem = 2;
        final int seqWorkItem = 1;

        launchHabaneroApp(() -> {

            final Object anObj1 = 1;
            final Object anObj2 = new Object();

            finish(() -> {

                // The totals below count numTasks tasks, so they rely on this loop giving one task
                // for each index from 1 to 6. Each task keeps its own captured i.
                forseqNb(1, numTasks, (i) -> {

                    asyncNb(() -> {

                        // units of real work in par dag
                        doWork(parWorkItem);

                        // Indices 2, 4 and 6 write anObj1, while 1, 3 and 5 only read it. The mix
                        // makes the ordering between sections depend on which modes meet.
                        if (i % 2 == 0) {
                            isolated(writeMode(anObj1), readMode(anObj2), () -> {
                                doWork(seqWorkItem);
                            });
                        } else {
                            isolated(readMode(anObj1), readMode(anObj2), () -> {
                                doWork(seqWorkItem);
                            });
                        }

                        // units of real work in par dag
                        doWork(parWorkItem);
                    });

                });

            });

        }, () -> {
            final HjMetrics actualMetrics = abstractMetrics();
            dumpStatistics(actualMetrics);

            // 6 * (1 + 2 * 2) = 30 units.
            final int totalWork = numTasks * (seqWorkItem + 2 * parWorkItem);
            // 6 * 1 + 2 = 8 is checked only as a floor: it counts the six isolated units plus a
            // single parWorkItem, since the exact chain depends on how readers and writers
            // interleave.
            final long minCriticalPath = (numTasks * seqWorkItem) + parWorkItem;

            if (actualMetrics.totalWork() != totalWork) {
                throw new IllegalStateException("Total Work: Expected: " +
                        totalWork + ", found: " +
                        actualMetrics.totalWork());
            }

            if (actualMetrics.criticalPathLength() < minCriticalPath) {
                throw new IllegalStateException("CPL: Expected: >=" +
                        minCriticalPath + ", found: " +
                        actualMetrics.criticalPathLength());
            }

        });
    }
}
