package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjLambda;

/**
 * Convergence is strict: a delta equal to epsilon does not count.
 */
class ConvergenceChecker implements HjLambda<Double, Boolean> {

    final Jacobi2dHjManualAbortBenchmark benchmark;

    ConvergenceChecker(final Jacobi2dHjManualAbortBenchmark benchmark) {
        this.benchmark = benchmark;
    }

    @Override
    public Boolean apply(final Double delta) {
        return delta < Jacobi2dConfig.epsilon;
    }
}
