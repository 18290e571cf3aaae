/*
 * Strips "-iter N" from the arguments, initializes and describes the benchmark, then launches a
 * fiber-woven loop under the Habanero runtime that times each iteration. If runIteration pauses,
 * the loop saves its counter and start time in an S_IL state with pc 1 and returns. When resumed,
 * it restores them and finishes the same iteration. Each finished iteration prints its
 * milliseconds, calls cleanupIteration and prints the counts from takeTracked.
 */
package edu.belsara.hj.benchmarks;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_IL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs a benchmark: initialize and printArgInfo, then one launch in which the timed iterations
 * run, each followed by cleanupIteration. {@code -iter N} sets the number of iterations (default
 * {@value #DEFAULT_ITERATIONS}) and is taken out before the benchmark sees its arguments.
 */
public final class BenchmarkRunner {

    static final int DEFAULT_ITERATIONS = 3;
    private static final String execTimeOutputFormat = "%20s %20s: %9.3f ms \n";

    private BenchmarkRunner() {
    }

    public static void runBenchmark(final String[] args, final Benchmark benchmark) {
        final List<String> benchmarkArgs = new ArrayList<String>(Arrays.asList(args));
        int iterations = DEFAULT_ITERATIONS;
        // Only the first "-iter" counts; as the last argument it has no value, so it stays in the
        // arguments and the default holds.
        final int iterFlag = benchmarkArgs.indexOf("-iter");
        if (iterFlag >= 0 && iterFlag + 1 < benchmarkArgs.size()) {
            // The value goes before the flag so iterFlag still points at the flag; removing the
            // flag first would shift the value down to iterFlag.
            iterations = Integer.parseInt(benchmarkArgs.remove(iterFlag + 1));
            benchmarkArgs.remove(iterFlag);
        }
        try {
            benchmark.initialize(benchmarkArgs.toArray(new String[0]));
        } catch (final IOException e) {
            throw new IllegalStateException("Benchmark initialization failed: " + e.getMessage(), e);
        }
        System.out.printf("%25s = %-10s \n", "Iterations", iterations);
        benchmark.printArgInfo();
        Module1.launchHabaneroApp(new IterationLoop(benchmark, iterations));
    }

    /**
     * The timed loop, woven: an iteration that pauses resumes at pc 1 with i and its start time.
     */
    private static final class IterationLoop extends HjSuspendable {
        private final Benchmark benchmark;
        private final int iterations;
        public static final boolean $isWoven = true;

        IterationLoop(final Benchmark benchmark, final int iterations) {
            this.benchmark = benchmark;
            this.iterations = iterations;
        }

        @Override
        public void run(final Fiber fiber) throws SuspendableException {
            int i = 0;
            long startTime = 0L;
            boolean resumeIteration;
            // pc 0 is a fresh call, pc 1 a resumption; any other pc goes to wrongPC and, if that
            // returns, is treated as a resumption.
            switch (fiber.pc) {
                case 0:
                    resumeIteration = false;
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    resumeIteration = true;
                    break;
            }
            final String name = benchmark.getClass().getSimpleName();
            // On resumption i is still 0 here; resumeIteration makes the loop re-enter until the
            // fiber state restores i.
            while (resumeIteration || i < iterations) {
                if (!resumeIteration) {
                    // A resumed iteration keeps the start time of its first attempt, so its time
                    // includes the pause.
                    startTime = System.nanoTime();
                }
                benchmark.runIteration(fiber.down());
                switch (fiber.up()) {
                    case 1: {
                        final S_IL state = (S_IL) fiber.curState;
                        i = state.f0;
                        startTime = state.f1;
                        break;
                    }
                    // The callee paused and nothing is saved for this frame yet: store i and
                    // startTime so a call at pc 1 continues here.
                    case 2: {
                        final S_IL state = new S_IL();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = i;
                        state.f1 = startTime;
                        fiber.setState(state);
                        return;
                    }
                    // Paused with state already set, so nothing is saved.
                    case 3:
                        return;
                    default:
                        break;
                }
                // For example 12,345,678 ns gives 12.346 ms in the %9.3f format.
                final double execTimeMillis = ((double) (System.nanoTime() - startTime)) / 1e6;
                System.out.printf(execTimeOutputFormat, name, " Iteration-" + i, execTimeMillis);
                // True only for the final iteration; with 3 iterations, at i = 2.
                benchmark.cleanupIteration(i == iterations - 1, execTimeMillis);
                for (final Map.Entry<String, Long> count : benchmark.takeTracked().entrySet()) {
                    System.out.printf("%25s = %-10s \n", count.getKey(), count.getValue());
                }
                i++;
                resumeIteration = false;
            }
        }

        @Override
        public void run() throws SuspendableException {
            // Only the fiber overload runs the loop.
            KilimTask.errNotWoven();
        }
    }
}
