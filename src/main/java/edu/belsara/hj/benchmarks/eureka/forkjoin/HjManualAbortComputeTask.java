/*
 * Compute task that recurses from the spawner's callDepth down to zero, doing each level's work
 * before the recursive call on even depths and after it on odd depths. A one-element array created
 * per task carries the done flag through all its frames.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class HjManualAbortComputeTask extends HjSuspendable {
    final HjManualAbortTaskSpawner spawner;

    HjManualAbortComputeTask(final HjManualAbortTaskSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public void run() throws SuspendableException {

        this.asyncBody(spawner.callDepth, new boolean[]{false});
    }

    private double asyncBody(final int currentCallDepth,
                             final boolean[] done) throws SuspendableException {

        if (currentCallDepth == 0) {
            done[0] = true;
            return ForkJoinConfig.performComputation(currentCallDepth);
        }

        double recRes;
        double workRes;

        // Since the depth-0 call always sets the flag, each frame returns 0 after recursing; e.g.
        // callDepth 3 runs work only at depth 2, which precedes its recursive call.
        if (currentCallDepth % 2 == 0) {
            // pre-order traversal
            workRes = ForkJoinConfig.performComputation(currentCallDepth);
            recRes = asyncBody(currentCallDepth - 1, done);
            if (done[0]) {
                // give up as soon as the flag is set
                return 0;
            }
        } else {
            // post-order traversal
            recRes = asyncBody(currentCallDepth - 1, done);
            if (done[0]) {
                // give up as soon as the flag is set
                return 0;
            }
            workRes = ForkJoinConfig.performComputation(currentCallDepth);
        }

        return recRes + workRes;
    }
}
