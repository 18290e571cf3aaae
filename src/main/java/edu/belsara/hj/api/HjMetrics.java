package edu.belsara.hj.api;

/**
 * Abstract metrics of a run: the work units its tasks did, the longest chain of dependent work,
 * and their ratio.
 */
public interface HjMetrics {

    long totalWork();

    long criticalPathLength();

    double idealParallelism();
}
