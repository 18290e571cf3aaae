package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.hj.runtime.javafj.AbortedException;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Searches for a 2048 game solution, aborting tasks with an exception once a solution is found.
 */
@SuppressWarnings({"PackageVisibleField", "ConstantConditions"})
public class Game2048HjExceptionAbortBenchmark extends Benchmark {

    /**
     * final solution.
     */
    protected AtomicReference<Game2048Config.Game2048Board> solution;

    /**
     * private constructor.
     */
    private Game2048HjExceptionAbortBenchmark() {
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        Game2048Config.parseArgs(args);
        // null in this reference means no solution has been found yet.
        solution = new AtomicReference<>();
    }

    @Override
    public void printArgInfo() {
        Game2048Config.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        final Queue<Game2048Config.Game2048Board> q = new PriorityQueue<>();
        q.add(Game2048Config.initialBoard);

        Module0.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // With threshold 1, the root task splits after its first node.
                computeSudoku(q, 1, Game2048Config.asyncGranularity);
            }

        });

        final Game2048Config.Game2048Board solutionBoard = solution.get();
        if (solutionBoard != null) {
            System.out.printf("%25s = %-10s \n", "Num Moves to Solution", solutionBoard.numMoves);
        } else {
            System.out.printf("%25s = %-10s \n", "ERROR", "No solution found!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        Game2048Config.validate(solution.get());

        if (!lastIteration) {
            // A fresh reference is needed, because a solution left over from the previous
            // iteration would make every check abort at once.
            solution = new AtomicReference<>();
        }
        System.out.println();
    }

    /**
     * @param q               The input queue (worklist) for find a solution.
     *                        The queue may have items left in it when the recursion ends.
     * @param threshold       Maximum number of nodes to evaluate in a particular queue.
     * @param maxAsyncAllowed Upper bound for the threshold of newly spawned tasks.
     */
    private void computeSudoku(final Queue<Game2048Config.Game2048Board> q,
                               final int threshold, final int maxAsyncAllowed) throws SuspendableException {
        int processed = 0;
        int checkCount = Game2048Config.checkGranularity;
        while (!q.isEmpty()) {
            processed++;
            final Game2048Config.Game2048Board b = q.poll();
            if (b.isSolution()) {
                // compareAndSet keeps only the first solution stored. A later solution from a
                // racing task is dropped.
                solution.compareAndSet(null, b);
                // The task unwinds with the shared exception instance rather than allocating a new
                // exception each time.
                throw AbortedException.INSTANCE;
            }

            checkCount--;
            // check if a prior task found a solution
            if (checkCount == 0) {
                // Other tasks notice a stored solution only here, once every checkGranularity
                // nodes. Until then they keep expanding boards.
                if (solution.get() != null) {
                    throw AbortedException.INSTANCE;
                }
                checkCount = Game2048Config.checkGranularity;
            }

            Game2048Config.processGameNode(q, b);

            if (processed >= threshold) {
                processPendingNodes(q, threshold, maxAsyncAllowed);
            }
        }
    }

    /**
     * @param workingCopy     The input queue (worklist) for find a solution.
     *                        The queue may have items left in it when the recursion ends.
     * @param threshold       Maximum number of nodes to evaluate in a particular queue.
     * @param maxAsyncAllowed Upper bound for the threshold of newly spawned tasks.
     */
    private void processPendingNodes(final Queue<Game2048Config.Game2048Board> workingCopy,
                                     final int threshold, final int maxAsyncAllowed) {
        // process pending nodes
        if (!workingCopy.isEmpty()) {
            // process pending nodes
            @SuppressWarnings("unchecked") final Queue<Game2048Config.Game2048Board>[] qList = Game2048Config.split(workingCopy);
            // Doubling capped at maxAsyncAllowed, e.g. a cap of 16 gives 1, 2, 4, 8, 16, 16.
            final int newThreshold = Math.min(2 * threshold, maxAsyncAllowed);
            for (final Queue<Game2048Config.Game2048Board> loopQ : qList) {
                Module1.async(new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        // A task that starts after a solution was stored aborts before touching
                        // its queue.
                        if (solution.get() != null) {
                            throw AbortedException.INSTANCE;
                        }
                        computeSudoku(loopQ, newThreshold, maxAsyncAllowed);
                    }
                });
            }
        }

    }

    /**
     * main entry point.
     *
     * @param argv arguments
     */
    public static void main(final String[] argv) {
        BenchmarkRunner.runBenchmark(argv, new Game2048HjExceptionAbortBenchmark());
    }

}
