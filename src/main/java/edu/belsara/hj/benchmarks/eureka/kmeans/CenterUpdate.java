/*
 * Computes one center of one iteration into its own slot of a shared array. IterationStep starts
 * one task per center after all chunk counts finish, so each task writes a distinct index.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;

class CenterUpdate extends HjSuspendingCallable {
    final KMeansConfig.Point[] updatedCenters;
    final int centerIndex;
    final IterationStep step;

    CenterUpdate(IterationStep step2, KMeansConfig.Point[] updatedCenters1, int centerIndex1) {
        this.step = step2;
        this.updatedCenters = updatedCenters1;
        this.centerIndex = centerIndex1;
    }

    public Boolean call() throws SuspendableException {
        // Once the result reports resolved, the slot is left untouched. True is still returned, so
        // CenterPublish's wait still completes.
        if (this.step.resultObject.resolved()) {
            return true;
        }
        this.updatedCenters[this.centerIndex] = KMeansConfig.computeUpdatedCenter(this.centerIndex);
        return true;
    }
}
