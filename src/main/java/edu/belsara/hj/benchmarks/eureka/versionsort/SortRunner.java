/*
 * Sorts a private copy of the launcher's array with one Sort implementation, prints its name, then
 * offers a true eureka through ModuleZ; only afterwards, in debug mode, does it check the copy
 * with VersionSortConfig.valid.
 */
package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

import java.util.Arrays;

class SortRunner extends HjSuspendable {

    final VersionSortHjEurekaBenchmark.Sort sortInstance;
    final SortLauncher outer;

     SortRunner(final SortLauncher outer, final VersionSortHjEurekaBenchmark.Sort sort) {
        this.outer = outer;
        this.sortInstance = sort;
    }

     public void run() throws SuspendableException {

        // A full-length copy per runner keeps concurrent sorts from writing into the same shared
        // array.
        final int[] array = Arrays.copyOf(outer.dataArray, outer.dataArray.length);
        sortInstance.sort(array);
        System.out.println(sortInstance.name() + " returned result!");

        // Part1: sorted, and is an Eureka
        ModuleZ.offerEureka(true);

        //Part2: in debug mode, check that the copy was sorted correctly
        if (VersionSortConfig.debug) {
            final boolean sortValid = VersionSortConfig.valid(array);
            if (!sortValid) {
                System.out.println("ERROR: Sorting invalid for " + sortInstance.name());
            }
        }
    }
}
