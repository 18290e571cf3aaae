/*
 * Spawner run inside the benchmark's finish scope that launches numTasks full-depth compute tasks
 * with async, each reading callDepth from this object.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class JucTaskTaskSpawner extends HjSuspendable {
    final int numTasks;
    final int callDepth;
    final ForkJoinJucTaskBenchmark benchmark;

    JucTaskTaskSpawner(final ForkJoinJucTaskBenchmark benchmark, final int numTasks, final int callDepth) {
        this.benchmark = benchmark;
        this.numTasks = numTasks;
        this.callDepth = callDepth;
    }

    @Override
    public void run() throws SuspendableException {
        for (int i = 0; i < this.numTasks; i++) {
            // Tasks run concurrently and share only this spawner's final fields.
            Module1.async(new JucTaskComputeTask(this));
        }
    }
}
