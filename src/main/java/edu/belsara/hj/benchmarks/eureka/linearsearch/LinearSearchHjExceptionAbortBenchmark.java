/*
 * Times the abort-based parallel linear search. Each iteration gives a fresh AtomicBoolean to an
 * AbortSearchTask, runs it inside a finish, and then reads the flag to confirm that the element
 * was found.
 */
package edu.belsara.hj.benchmarks.eureka.linearsearch;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parallel linear search benchmark that stops the remaining tasks by throwing an
 * AbortedException once the element has been found.
 */
public class LinearSearchHjExceptionAbortBenchmark extends Benchmark {

    private LinearSearchHjExceptionAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new LinearSearchHjExceptionAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // use the fork-join runtime
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);

        // process command line args
        LinearSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        LinearSearchConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {

        // A new flag per iteration matters because block tasks abort as soon as they see it set; a
        // flag left true from an earlier iteration would stop every block before it scanned a row.
        final AtomicBoolean resultObject = new AtomicBoolean();
        final AbortSearchTask abortSearchTask = new AbortSearchTask(this, resultObject);

        Module0.finish(abortSearchTask);

        // Reading the flag after the finish returns sees the value set by whichever task found the
        // element.
        if (!resultObject.get()) {
            System.out.println("[ERROR] Did not find element!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        LinearSearchConfig.cleanup(this);
    }
}
