package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjSearchEureka;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Searches for a 2048 game solution, stopping the search through a search eureka.
 */
@SuppressWarnings({"PackageVisibleField", "ConstantConditions"})
public class Game2048HjEurekaBenchmark extends Benchmark {

    /**
     * final solution.
     */
    protected Game2048Config.Game2048Board solutionBoard;

    /**
     * private constructor.
     */
    private Game2048HjEurekaBenchmark() {
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // The runtime is set to fork-join here, before any finish or async in runIteration uses
        // it.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        Game2048Config.parseArgs(args);
        solutionBoard = null;
    }

    @Override
    public void printArgInfo() {
        Game2048Config.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        final Queue<Game2048Config.Game2048Board> q = new PriorityQueue<>();
        q.add(Game2048Config.initialBoard);

        // A null result from this eureka's get() is treated below as "no solution found".
        final HjSearchEureka<Game2048Config.Game2048Board> eureka = ModuleZ.<Game2048Config.Game2048Board>newSearchEureka(null);
        // Tasks spawned transitively by computeSudoku run under this finish, so they are the ones
        // that can offer to and check this eureka.
        ModuleZ.finish(eureka, new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // A starting threshold of 1 makes the first task split its queue after one node,
                // so parallel work appears early.
                computeSudoku(q, 1, Game2048Config.asyncGranularity);
            }

        });

        // Read after finish, once the spawned tasks have been waited on.
        solutionBoard = eureka.get();
        if (solutionBoard != null) {
            System.out.printf("%25s = %-10s \n", "Num Moves to Solution", solutionBoard.numMoves);
        } else {
            System.out.printf("%25s = %-10s \n", "ERROR", "No solution found!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        Game2048Config.validate(solutionBoard);

        // The board is kept after the last iteration and cleared between iterations.
        if (!lastIteration) {
            solutionBoard = null;
        }
        System.out.println();
    }

    /**
     * @param q               The input queue (worklist) for find a solution.
     *                        The queue may have items left in it when the recursion ends.
     * @param threshold       Maximum number of nodes to evaluate in a particular queue.
     * @param maxAsyncAllowed Upper bound for the threshold of newly spawned tasks.
     */
    private void computeSudoku(final Queue<Game2048Config.Game2048Board> q, final int threshold, final int maxAsyncAllowed) throws SuspendableException {
        int processed = 0;
        int checkCount = Game2048Config.checkGranularity;
        while (!q.isEmpty()) {
            processed++;
            final Game2048Config.Game2048Board b = q.poll();
            // Offering does not leave the loop here; other tasks see the result only at their
            // periodic checkEureka.
            if (b.isSolution()) {
                ModuleZ.offerEureka(b);
            }

            // The counter runs down from checkGranularity, so with a granularity of 10 the eureka
            // is checked on every 10th node. A granularity of zero or less never reaches zero, so
            // no check happens.
            checkCount--;
            // check if a prior task found a solution
            if (checkCount == 0) {
                ModuleZ.checkEureka();
                checkCount = Game2048Config.checkGranularity;
            }

            Game2048Config.processGameNode(q, b);

            // processed is never reset, so once it reaches threshold this branch runs on every
            // later pass.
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
    private void processPendingNodes(final Queue<Game2048Config.Game2048Board> workingCopy, final int threshold, final int maxAsyncAllowed) {
        // process pending nodes
        if (!workingCopy.isEmpty()) {
            // process pending nodes
            @SuppressWarnings("unchecked") final Queue<Game2048Config.Game2048Board>[] qList = Game2048Config.split(workingCopy);
            // The threshold doubles per generation of tasks, capped at maxAsyncAllowed. For
            // example, with a cap of 16 it goes 1, 2, 4, 8, 16, 16.
            final int newThreshold = Math.min(2 * threshold, maxAsyncAllowed);
            for (final Queue<Game2048Config.Game2048Board> loopQ : qList) {
                Module1.async(new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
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
        BenchmarkRunner.runBenchmark(argv, new Game2048HjEurekaBenchmark());
    }
}
