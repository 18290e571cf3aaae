/*
 * Fans out the benchmark: run() spawns an async SortRunner for every Sort in Sort.sortInstances,
 * passing itself so each runner can reach the shared input array.
 */
package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class SortLauncher extends HjSuspendable {

    /**
     * Shared input; runners copy it before sorting, so its contents are left unchanged by them.
     */
    final int[] dataArray;
    final VersionSortHjEurekaBenchmark benchmark;

     SortLauncher(VersionSortHjEurekaBenchmark benchmark, final int[] data) {
        this.benchmark = benchmark;
        this.dataArray = data;
    }

     public void run() throws SuspendableException {

        final VersionSortHjEurekaBenchmark.Sort[] sortInstances = VersionSortHjEurekaBenchmark.Sort.sortInstances;
        for (int i = 0; i < sortInstances.length; i++) {
            final VersionSortHjEurekaBenchmark.Sort sortInstance = sortInstances[i];
            Module1.async(new SortRunner(this, sortInstance)); // one task per sort implementation
        }
    }
}
