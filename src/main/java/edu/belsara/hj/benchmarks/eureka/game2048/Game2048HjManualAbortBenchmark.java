/*
 * Searches in parallel, under the fork-join runtime, for a solved 2048 board reachable from
 * Game2048Config.initialBoard. runIteration seeds a priority queue and calls computeSudoku inside
 * a finish block. computeSudoku polls boards and passes each to Game2048Config.processGameNode,
 * and once its board count reaches its granularity it hands the queue to processPendingNodes,
 * which splits the queue and starts one async task per piece. All tasks share the solution
 * reference: the first solved board is stored by compare-and-set, and running tasks poll the
 * reference so they can stop early.
 */
package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public class Game2048HjManualAbortBenchmark extends Benchmark {

    /**
     * Shared by every task and null until a solved board is stored; only the first compareAndSet
     * from null takes effect.
     */
    protected AtomicReference<Game2048Config.Game2048Board> solution;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Game2048HjManualAbortBenchmark());
    }

    private Game2048HjManualAbortBenchmark() {

    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Selects the fork-join runtime before any finish or async in runIteration runs.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        Game2048Config.parseArgs(args);
        solution = new AtomicReference<>();
    }

    @Override
    public void printArgInfo() {
        Game2048Config.printArgs();
    }

    @Override
    public void runIteration()  throws SuspendableException {
        final Queue<Game2048Config.Game2048Board> queue = new PriorityQueue<>();

        queue.add(Game2048Config.initialBoard);

        Module0.finish(new HjSuspendable() {
            public void run() throws SuspendableException {
                // Starting at granularity 1 splits the queue after the very first board;
                // descendant tasks double this up to asyncGranularity.
                computeSudoku(queue, 1, Game2048Config.asyncGranularity);
            }
        });

        // Read only after the finish block returns, once the search tasks have stopped.
        final Game2048Config.Game2048Board solutionBoard = solution.get();
        if (solutionBoard != null) {
            System.out.printf("%25s = %-10s \n", "Num Moves to Solution", solutionBoard.numMoves);
        }
        else {
            System.out.printf("%25s = %-10s \n", "ERROR", "No solution found!");
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        Game2048Config.validate(solution.get());
        if(!lastIter) {
            // A fresh reference lets the next iteration search from scratch, while the last
            // iteration keeps the found board.
            solution =  new AtomicReference<>();
        }
        System.out.println();
    }

    final void computeSudoku(final Queue<Game2048Config.Game2048Board> queue, final int granularity, final int maxGranularity) throws SuspendableException {
        int counter = 0;
        int g = Game2048Config.checkGranularity;
        while (!queue.isEmpty()) {
            // counter is never reset, so once it reaches granularity, every later board triggers
            // another split while the queue is non-empty.
            counter++;
            final Game2048Config.Game2048Board loopNode = queue.poll();
            if (loopNode.isSolution()) {
                // Any later finder leaves the stored board in place and simply ends its own loop.
                solution.compareAndSet(null, loopNode);
                return;
            }

            // check for abort
            --g;
            // The shared reference is read only every checkGranularity boards; with 4 it is read
            // on the 4th, 8th and 12th board, and so on.
            if(g == 0) {
                if (solution.get() != null) {
                    return;
                }
                g = Game2048Config.checkGranularity;
            }

            Game2048Config.processGameNode(queue, loopNode);

            if (counter >= granularity) {
                processPendingNodes(queue, granularity, maxGranularity);
            }
        }
    }

    private void processPendingNodes(final Queue<Game2048Config.Game2048Board> workingCopy, final int granularity, final int maxGranularity) {
        if (!workingCopy.isEmpty()) {
            final Queue<Game2048Config.Game2048Board>[] queues = Game2048Config.split(workingCopy);

            // Child tasks process more boards before they split, capped at maxGranularity; with
            // maxGranularity 5 the sequence runs 1, 2, 4, 5, 5.
            final int newGranularity = Math.min(2 * granularity, maxGranularity);

            for (final Queue<Game2048Config.Game2048Board> loopQueue : queues) {
                Module1.async(new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        // A task that starts after another task has stored a solution does no
                        // work.
                        if (solution.get() != null) {
                            return;
                        }
                        computeSudoku(loopQueue, newGranularity, maxGranularity);
                    }
                });
            }
        }
    }
}
