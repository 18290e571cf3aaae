/*
 * Runs after all of an iteration's ChunkCounter futures finish. It sums their counts and passes
 * the total, together with the iteration index, to the shared result object.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.List;

class ChunkReduce extends HjSuspendable {
    final List chunkRefs;
    final IterationStep step;

    ChunkReduce(IterationStep step2, List chunkRefs1) {
        this.step = step2;
        this.chunkRefs = chunkRefs1;
    }

    public void run() throws SuspendableException {
        // check if an earlier iteration already converged
        if (this.step.resultObject.resolved() && this.step.resultObject.get() < this.step.iterIndex) {
            return;
        }

        int totalDelta = KMeansConfig.sumReduce(this.chunkRefs);
        this.step.resultObject.update(totalDelta, this.step.iterIndex);
    }
}
