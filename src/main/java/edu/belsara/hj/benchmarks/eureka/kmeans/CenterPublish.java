/*
 * Hands one iteration's new centers to the next iteration by putting the array into the
 * data-driven future that IterationStep stored in the tracker under this iteration's index.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class CenterPublish extends HjSuspendable {
    final HjDataDrivenFuture updatedCentersFuture;
    final KMeansConfig.Point[] updatedCenters;
    final IterationStep step;

    CenterPublish(IterationStep step2, HjDataDrivenFuture updatedCentersFuture1, KMeansConfig.Point[] updatedCenters1) {
        this.step = step2;
        this.updatedCentersFuture = updatedCentersFuture1;
        this.updatedCenters = updatedCenters1;
    }

    public void run() throws SuspendableException {
        // IterationStep schedules this only after every CenterUpdate future is done. Slots whose
        // updates were skipped after convergence stay null.
        this.updatedCentersFuture.put(this.updatedCenters);
    }
}
