package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Variant of the TSP benchmark with the abort solution made implicit by thrown Exception.
 */
public class TspHjExceptionAbortBenchmark extends Benchmark {

    /**
     * Replaced with a new reference in every iteration. Tasks read it through the benchmark, and
     * the best node changes only through TspConfig.updateSolution.
     */
    protected AtomicReference<Node> bestSolution;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new TspHjExceptionAbortBenchmark());
    }

    private TspHjExceptionAbortBenchmark() {
        //do nothing
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Selects the fork-join runtime before any task is scheduled. The tasks abort with
        // AbortedException, which comes from that runtime's package.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        TspConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        TspConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // create the root node
        final Node root = new Node(new byte[]{0, 1}, 1, 1);

        // the root node is the initial best solution
        bestSolution = new AtomicReference<Node>(root);

        // start finish
        Module0.finish(new TspExceptionAbortTask(this, root));
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        //validate the best solution
        TspConfig.validate(bestSolution.get());
        // Runs only after validation has read this iteration's best node.
        TspConfig.initialize();
        System.out.println();
    }
}
