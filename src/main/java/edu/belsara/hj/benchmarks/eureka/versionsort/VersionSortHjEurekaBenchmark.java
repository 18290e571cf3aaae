package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.api.SuspendableException;

/**
 * The search-eureka variant as SortLauncher and SortRunner see it: one task per sort in
 * {@link Sort#sortInstances}, the first to finish offers the eureka.
 */
class VersionSortHjEurekaBenchmark {

    abstract static class Sort {

        static Sort[] sortInstances = {};

        protected abstract String name();

        protected abstract void sort(int[] array) throws SuspendableException;
    }
}
