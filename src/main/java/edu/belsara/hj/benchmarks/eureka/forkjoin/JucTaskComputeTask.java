/*
 * Compute task that recurses from the spawner's callDepth down to zero, doing each level's work
 * before the recursive call on even depths and after it on odd depths, with no early exit.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class JucTaskComputeTask extends HjSuspendable {
    final JucTaskTaskSpawner spawner;

    JucTaskComputeTask(final JucTaskTaskSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public void run() throws SuspendableException {

        this.asyncBody(spawner.callDepth);
    }

    private double asyncBody(final int currentCallDepth) {

        if (currentCallDepth == 0) {
            return ForkJoinConfig.performComputation(currentCallDepth);
        }

        double recRes;
        double workRes;

        if (currentCallDepth % 2 == 0) {
            // pre-order traversal
            workRes = ForkJoinConfig.performComputation(currentCallDepth);
            recRes = asyncBody(currentCallDepth - 1);
        } else {
            // post-order traversal
            recRes = asyncBody(currentCallDepth - 1);
            workRes = ForkJoinConfig.performComputation(currentCallDepth);
        }

        // Sums the work of every level; e.g. callDepth 2 adds the results for depths 2, 1 and 0,
        // and run discards the total.
        return recRes + workRes;
    }
}
