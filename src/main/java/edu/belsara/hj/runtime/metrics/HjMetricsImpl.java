/*
 * Immutable holder for the three launch metrics that compares by value with any HjMetrics
 * implementation.
 */
package edu.belsara.hj.runtime.metrics;

import edu.belsara.hj.api.HjMetrics;

/**
 * Metrics as values: equal when all three are equal.
 */
public final class HjMetricsImpl implements HjMetrics {

    private final long totalWork;
    private final long criticalPathLength;
    private final double idealParallelism;

    public HjMetricsImpl(final long totalWork, final long criticalPathLength, final double idealParallelism) {
        this.totalWork = totalWork;
        this.criticalPathLength = criticalPathLength;
        this.idealParallelism = idealParallelism;
    }

    @Override
    public long totalWork() {
        return totalWork;
    }

    @Override
    public long criticalPathLength() {
        return criticalPathLength;
    }

    @Override
    public double idealParallelism() {
        return idealParallelism;
    }

    @Override
    public boolean equals(final Object other) {
        // Accepts any HjMetrics, not only this class, and compares through its accessors.
        if (!(other instanceof HjMetrics)) {
            return false;
        }
        final HjMetrics that = (HjMetrics) other;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which keeps
        // equals consistent with Double.hashCode.
        return totalWork == that.totalWork() && criticalPathLength == that.criticalPathLength()
                && Double.compare(idealParallelism, that.idealParallelism()) == 0;
    }

    @Override
    public int hashCode() {
        // Each term depends only on a field that equals compares, so equal metrics give equal
        // hashes. For example, totalWork 2 and criticalPathLength 1 contribute 62 + 17, plus
        // Double.hashCode of the parallelism.
        return Long.hashCode(totalWork) * 31 + Long.hashCode(criticalPathLength) * 17 + Double.hashCode(idealParallelism);
    }

    @Override
    public String toString() {
        return "HjMetrics{totalWork=" + totalWork + ", criticalPathLength=" + criticalPathLength
                + ", idealParallelism=" + idealParallelism + "}";
    }
}
