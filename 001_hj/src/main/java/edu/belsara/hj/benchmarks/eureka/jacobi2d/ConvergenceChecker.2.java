package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjLambda;

class ConvergenceChecker implements HjLambda<Double, Boolean> {

    final Jacobi2dHjScopedAbortBenchmark benchmark;

    ConvergenceChecker(final Jacobi2dHjScopedAbortBenchmark benchmark) {
        this.benchmark = benchmark;
    }

    @Override
    public Boolean apply(final Double delta) {
        // Strict comparison: a delta equal to epsilon does not count as converged.
        return delta < Jacobi2dConfig.epsilon;
    }
}
