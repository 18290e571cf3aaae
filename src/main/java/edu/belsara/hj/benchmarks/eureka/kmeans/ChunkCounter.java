/*
 * Reassigns each point in one fixed-size chunk of the global point array to its nearest current
 * center and counts how many points changed cluster. IterationStep launches one task per chunk,
 * and ChunkReduce sums the returned counts into the iteration's total change.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;

class ChunkCounter extends HjSuspendingCallable {
    final int chunkIndex;
    final KMeansConfig.Point[] currentCenters;
    final IterationStep step;

    ChunkCounter(IterationStep step2, int chunkIndex2, KMeansConfig.Point[] currentCenters1) {
        this.step = step2;
        this.chunkIndex = chunkIndex2;
        this.currentCenters = currentCenters1;
    }

    public Integer call() throws SuspendableException {
        // After convergence, points keep their memberships and the chunk contributes zero.
        if (this.step.resultObject.resolved()) {
            return 0;
        }
        int deltaCounter = 0;

        // Chunk c covers indices c*chunkSize to c*chunkSize+chunkSize-1. For example, with
        // chunkSize 100, chunk 3 spans 300 to 399.
        int i = this.chunkIndex * KMeansConfig.chunkSize;
        for (int j = 0; j < KMeansConfig.chunkSize; j++) {
            final KMeansConfig.Point loopPoint = KMeansConfig.allPoints[i];
            // now actually find the cluster membership
            final int closestCenterIndex = KMeansConfig.findClusterForPoint(loopPoint, currentCenters);
            if (loopPoint.clusterIndex != closestCenterIndex) {
                deltaCounter++;
            }
            // The stored index is written after the comparison, so the count measures change
            // against the previous iteration's assignment.
            loopPoint.clusterIndex = closestCenterIndex;
            i++;
        }
        return deltaCounter;
    }
}
