/*
 * Runs the 2048 search on one thread under the sequential runtime as a baseline for the parallel
 * variants. computeSudoku and processPendingNodes call each other recursively: each call expands
 * up to granularity boards and then recurses into the pieces from Game2048Config.split. The first
 * solved board is stored in solution, and every call checks that field on entry so the recursion
 * unwinds once a board is found.
 */
package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;

public class Game2048SequentialProgram extends Benchmark {

    protected Game2048Config.Game2048Board solution;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Game2048SequentialProgram());
    }

    private Game2048SequentialProgram() {

    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Uses the sequential runtime, so no tasks are involved.
        HjSystemProperty.runtime.set(RuntimeType.SEQUENTIAL.shortName);
        Game2048Config.parseArgs(args);
        solution = null;
    }

    @Override
    public void printArgInfo() {
        Game2048Config.printArgs();
    }

    @Override
    public void runIteration()  throws SuspendableException {
        final Queue<Game2048Config.Game2048Board> queue = new PriorityQueue<>();

        queue.add(Game2048Config.initialBoard);

        // With granularity 1, each call expands a single board and then recurses into the split
        // pieces.
        computeSudoku(queue, 1);

        if (solution != null) {
            // Prints only when a board was found; otherwise nothing is printed for this iteration.
            System.out.printf("%25s = %-10s \n", "Num Moves to Solution", solution.numMoves);
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        Game2048Config.validate(solution);
        if(!lastIter) {
            solution =  null;
        }
        System.out.println();
    }

    private void computeSudoku(final Queue<Game2048Config.Game2048Board> queue, final int granularity) {
        // After any call stores a board, every pending recursive call returns here without work.
        if (solution != null) {
            return;
        }

        int counter = 0;
        // With granularity 1 the body runs once: counter then equals granularity, the split below
        // runs, and the loop condition ends the loop.
        while (!queue.isEmpty() && counter < granularity) {
            counter++;
            final Game2048Config.Game2048Board loopNode = queue.poll();
            if (loopNode.isSolution()) {
                // The entry check stops later calls, so this first board is never replaced.
                solution = loopNode;
                return;
            }

            Game2048Config.processGameNode(queue, loopNode);

            if (counter >= granularity) {
                processPendingNodes(queue, granularity);
            }
        }
    }

    private void processPendingNodes(final Queue<Game2048Config.Game2048Board> workingCopy, final int granularity) {
        if (!workingCopy.isEmpty()) {
            final Queue<Game2048Config.Game2048Board>[] queues = Game2048Config.split(workingCopy);

            for (final Queue<Game2048Config.Game2048Board> loopQueue : queues) {
                // The pieces are searched depth-first in the order split returns them, each one
                // fully before the next begins.
                computeSudoku(loopQueue, granularity);
            }
        }
    }
}
