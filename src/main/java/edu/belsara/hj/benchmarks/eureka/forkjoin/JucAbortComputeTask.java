/*
 * Compute task that recurses from the spawner's callDepth down to zero, doing each level's work
 * before recursing on even depths and after it on odd depths, then throws AbortedException at the
 * bottom instead of returning.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.javafj.AbortedException;

class JucAbortComputeTask extends HjSuspendable {
    final JucAbortTaskSpawner spawner;

    JucAbortComputeTask(final JucAbortTaskSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public void run() throws SuspendableException {
        this.asyncBody(spawner.callDepth);
    }

    private double asyncBody(final int currentCallDepth) {
        if (currentCallDepth == 0) {
            // Unwinding skips all post-order work, so only even depths above zero run theirs
            // before the abort.
            throw AbortedException.INSTANCE;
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

        return recRes + workRes;
    }
}
