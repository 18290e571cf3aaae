/*
 * Convergence test used by the completion tasks: an iteration converges when its largest block
 * delta is strictly below Jacobi2dConfig.epsilon.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.benchmarks.Benchmark;

class ConvergenceChecker implements HjLambda<Double, Boolean> {

    final Benchmark benchmark;

    ConvergenceChecker(final Jacobi2dHjManualAbortBenchmark benchmark) {
        this.benchmark = benchmark;
    }

    ConvergenceChecker(final Jacobi2dHjScopedAbortBenchmark benchmark) {
        this.benchmark = benchmark;
    }

    @Override
    public Boolean apply(final Double delta) {
        // A delta exactly equal to epsilon does not count as converged.
        return delta < Jacobi2dConfig.epsilon;
    }
}
