package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.List;

/**
 * Runs after all block futures of one iteration are done. It schedules later iterations and
 * records the result on convergence.
 */
class BlockCompletion extends HjSuspendable {

    final List currBlockList;
    final IterationBody iterationBody;

    BlockCompletion(final IterationBody iterationBody, final List currBlockList) {
        this.iterationBody = iterationBody;
        this.currBlockList = currBlockList;
    }

    public void run() throws SuspendableException {
        // Has an earlier iteration converged? If yes, terminate
        if (Jacobi2dConfig.convergedBefore(iterationBody.resultRef, iterationBody.iteration)) {
            return;
        }
        // Now completed, the next iterations can be spawned!
        Jacobi2dHjScopedAbortBenchmark.spawnIterations(iterationBody.iteration + 1, iterationBody.resultRef,
                iterationBody.iterSpawnTracker, iterationBody.iterDataBlockTracker, iterationBody.convergenceChecker);

        // Later iterations are already scheduled before this delta is known; they stop doing work
        // once resultRef is set. safeGet does not block, since every block future here has
        // completed.
        double delta = 0.0d;
        for (int i = 0; i < currBlockList.size(); i++) {
            final HjFuture<Double> loopDelta = (HjFuture<Double>) currBlockList.get(i);
            delta = Math.max(delta, loopDelta.safeGet());
        }
        // The earliest converged iteration keeps its result, even when a later one gets here first.
        if ((Boolean) iterationBody.convergenceChecker.apply(delta)) {
            // We have converged !!!
            Jacobi2dConfig.recordConvergence(iterationBody.resultRef, iterationBody.iteration, delta);
        }
    }
}
