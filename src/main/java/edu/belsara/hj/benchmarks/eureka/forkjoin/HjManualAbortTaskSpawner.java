/*
 * Spawner run inside the benchmark's finish scope that launches numTasks independent compute tasks
 * with async, each reading callDepth back from this object.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class HjManualAbortTaskSpawner extends HjSuspendable {
    final int numTasks;
    final int callDepth;
    final ForkJoinHjManualAbortBenchmark benchmark;

    HjManualAbortTaskSpawner(final ForkJoinHjManualAbortBenchmark benchmark, final int numTasks, final int callDepth) {
        this.benchmark = benchmark;
        this.numTasks = numTasks;
        this.callDepth = callDepth;
    }

    @Override
    public void run() throws SuspendableException {
        // With numTasks zero or negative no task starts and the finish ends at once.
        for (int i = 0; i < this.numTasks; i++) {
            Module1.async(new HjManualAbortComputeTask(this));
        }
    }
}
