/*
 * Spawner run inside the benchmark's finish scope that launches numTasks compute tasks with async;
 * each task reads callDepth from this object and ends by aborting.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class JucAbortTaskSpawner extends HjSuspendable {
    final int numTasks;
    final int callDepth;
    final ForkJoinJucAbortBenchmark benchmark;

    JucAbortTaskSpawner(final ForkJoinJucAbortBenchmark benchmark, final int numTasks, final int callDepth) {
        this.benchmark = benchmark;
        this.numTasks = numTasks;
        this.callDepth = callDepth;
    }

    @Override
    public void run() throws SuspendableException {
        for (int i = 0; i < this.numTasks; i++) {
            // All tasks share this spawner and read only its final fields.
            Module1.async(new JucAbortComputeTask(this));
        }
    }
}
