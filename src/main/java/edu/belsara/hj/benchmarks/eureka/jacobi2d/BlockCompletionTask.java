package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.List;

/**
 * Runs after all blocks of an iteration finish. It extends the schedule and checks convergence.
 */
@SuppressWarnings("unchecked")
class BlockCompletionTask extends HjSuspendable {

    final List currBlockList;
    final IterationTask iterationTask;

    BlockCompletionTask(final IterationTask iterationTask, final List currBlockList) {
        this.iterationTask = iterationTask;
        this.currBlockList = currBlockList;
    }

    @Override
    public void run() throws SuspendableException {
        // An earlier iteration converged already, so schedule nothing further.
        if (Jacobi2dConfig.convergedBefore(iterationTask.resultRef, iterationTask.iteration)) {
            return;
        }

        // spawn off next iteration
        Jacobi2dHjManualAbortBenchmark.spawnIterations(iterationTask.iteration + 1, iterationTask.resultRef, iterationTask.iterSpawnTracker, iterationTask.iterDataBlockTracker, iterationTask.convergenceChecker);

        // The iteration's delta is the maximum over all blocks. safeGet does not block because
        // every future was awaited.
        double delta = 0.0;
        for (int i = 0; i < currBlockList.size(); i++) {
            //noinspection unchecked
            final HjFuture<Double> loopDelta = (HjFuture<Double>) currBlockList.get(i);
            delta = Math.max(delta, loopDelta.safeGet());
        }

        if ((boolean) iterationTask.convergenceChecker.apply(delta)) {
            // The earliest converged iteration keeps its result, even when a later one's
            // completion task gets here first.
            Jacobi2dConfig.recordConvergence(iterationTask.resultRef, iterationTask.iteration, delta);
        }
    }
}
