/*
 * Runs the 2048 search in parallel as a benchmark: each iteration seeds a priority queue with the
 * starting board and runs a finish block whose body searches it. computeSudoku expands boards
 * best-first and, once it has handled its node budget, splits the remaining queue in two and
 * spawns an async task per half with double the budget, capped at asyncGranularity. The first
 * target board stored through compareAndSet on the shared reference is the result. Methods taking
 * a Fiber save and resume their position through fiber.pc, while the overloads without one only
 * call KilimTask.errNotWoven.
 */
package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.eureka.game2048.Game2048Config.Game2048Board;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public class Game2048HjAsyncFinishBenchmark extends Benchmark {

    /**
     * Shared by every task of an iteration; replaced with a fresh reference after each iteration
     * except the last.
     */
    protected AtomicReference<Game2048Board> solution;
    public static final boolean $isWoven = true;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new Game2048HjAsyncFinishBenchmark());
    }

    private Game2048HjAsyncFinishBenchmark() {

    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Selects the fork-join runtime before the search options are parsed.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        Game2048Config.parseArgs(args);
        solution = new AtomicReference<>();
    }

    @Override
    public void printArgInfo() {
        Game2048Config.printArgs();
    }

    @Override
    public void runIteration(final Fiber fiber) throws SuspendableException {
        HjSuspendable finishBody;
        // pc 0 is the first entry, which builds the queue and finish body; pc 1 is a resume, where
        // finishBody is null and the call below continues from saved state. Any other pc reaches
        // fiber.wrongPC() and then falls into case 1.
        switch (fiber.pc) {
            case 0: {
                final Queue<Game2048Board> queue = new PriorityQueue<>();
                queue.add(Game2048Config.initialBoard);
                finishBody = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(final Fiber fiber) throws SuspendableException {
                        Game2048HjAsyncFinishBenchmark benchmark;
                        Queue<Game2048Board> nodes;
                        int startGranularity;
                        int granularityLimit;
                        switch (fiber.pc) {
                            case 0:
                                benchmark = Game2048HjAsyncFinishBenchmark.this;
                                nodes = queue;
                                // The root task's budget starts at 1, so right after its first
                                // node it hands the children to two tasks.
                                startGranularity = 1;
                                granularityLimit = Game2048Config.asyncGranularity;
                                break;
                            default:
                                fiber.wrongPC();
                            case 1:
                                benchmark = null;
                                nodes = null;
                                startGranularity = 0;
                                granularityLimit = 0;
                                break;
                        }
                        runComputeSudoku(benchmark, nodes, startGranularity, granularityLimit, fiber.down());
                        // A result of 2 saves a State with pc 1 and returns so the next run
                        // resumes at the call above; 3 returns at once; any other value means the
                        // call finished.
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                finishBody = null;
                break;
        }

        Module0.finish(finishBody, fiber.down());
        // Only the default branch, reached when the finish call completes, reports the solution's
        // move count; results 2 and 3 leave without reporting.
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default: {
                final Game2048Board solutionBoard = solution.get();
                if (solutionBoard != null) {
                    System.out.printf("%25s = %-10s \n", "Num Moves to Solution", solutionBoard.numMoves);
                } else {
                    System.out.printf("%25s = %-10s \n", "ERROR", "No solution found!");
                }
                return;
            }
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // Checks the solution before the reference is replaced; validate also resets the counters
        // for the next iteration.
        Game2048Config.validate(solution.get());

        if (!lastIteration) {
            solution = new AtomicReference<>();
        }

        System.out.println();
    }

    final void computeSudoku(final Queue<Game2048Board> queue, final int granularity, final int maxGranularity,
                             final Fiber fiber) throws SuspendableException {

        // counter is never reset, so once it reaches granularity the handoff happens on that pass.
        int counter = 0;
        while (!queue.isEmpty()) {
            counter++;
            final Game2048Board loopNode = queue.poll();
            // Other tasks do not read solution, so each keeps searching until it finds its own
            // target board or empties its queue; compareAndSet keeps only the first one stored.
            if (loopNode.isSolution()) {
                // halt processing on the first solution found
                this.solution.compareAndSet(null, loopNode);
                break;
            }

            Game2048Config.processGameNode(queue, loopNode);

            // processPendingNodes drains the queue into two new tasks, so this loop ends right
            // after the handoff. Example: with granularity 1 the root expands the starting board,
            // its children go to two tasks with granularity 2, whose remaining boards go to tasks
            // with 4, and so on.
            if (counter >= granularity) {
                processPendingNodes(queue, granularity, maxGranularity);
            }
        }
    }

    private void computeSudoku(final Queue<Game2048Board> queue, final int granularity,
                               final int maxGranularity) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    private void processPendingNodes(
            final Queue<Game2048Board> workingCopy,
            final int granularity, final int maxGranularity) {
        // Nothing is spawned for an empty queue, so a task that used up its boards ends without
        // children.
        if (!workingCopy.isEmpty()) {
            final Queue<Game2048Board>[] queues = Game2048Config.split(workingCopy);

            // Caps the growth of task size; e.g. with maxGranularity 10000, a granularity of 8192
            // becomes 10000 rather than 16384.
            final int newGranularity = Math.min(2 * granularity, maxGranularity);

            // Both halves are spawned even when one is empty, as after splitting a single board;
            // such a task's while loop never runs.
            for (final Queue<Game2048Board> loopQueue : queues) {
                Module1.async(new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(final Fiber fiber) throws SuspendableException {
                        Game2048HjAsyncFinishBenchmark benchmark;
                        Queue<Game2048Board> nodes;
                        int startGranularity;
                        int granularityLimit;
                        switch (fiber.pc) {
                            case 0:
                                benchmark = Game2048HjAsyncFinishBenchmark.this;
                                // The captured values are used on first entry only; on resume they
                                // are passed as null and zero.
                                nodes = loopQueue;
                                startGranularity = newGranularity;
                                granularityLimit = maxGranularity;
                                break;
                            default:
                                fiber.wrongPC();
                            case 1:
                                benchmark = null;
                                nodes = null;
                                startGranularity = 0;
                                granularityLimit = 0;
                                break;
                        }
                        runComputeSudoku(benchmark, nodes, startGranularity, granularityLimit, fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                });
            }
        }
    }

    // on resume the benchmark instance is restored from the fiber's callee
    static void runComputeSudoku(final Game2048HjAsyncFinishBenchmark benchmark, final Queue<Game2048Board> queue,
                                 final int granularity, final int maxGranularity,
                                 final Fiber fiber) throws SuspendableException {
        Game2048HjAsyncFinishBenchmark target;
        Queue<Game2048Board> nodes;
        int startGranularity;
        int granularityLimit;
        // On first entry the arguments are used; on resume only target is recovered, and nodes and
        // both budgets are passed as null and zero.
        switch (fiber.pc) {
            case 0:
                target = benchmark;
                nodes = queue;
                startGranularity = granularity;
                granularityLimit = maxGranularity;
                break;
            default:
                fiber.wrongPC();
            case 1:
                target = (Game2048HjAsyncFinishBenchmark) fiber.getCallee();
                nodes = null;
                startGranularity = 0;
                granularityLimit = 0;
                break;
        }
        target.computeSudoku(nodes, startGranularity, granularityLimit, fiber.down());
        // The saved State sets no self here, since this method is static.
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing but call KilimTask.errNotWoven; the search runs only through the Fiber
     * overload.
     */
    static void runComputeSudoku(final Game2048HjAsyncFinishBenchmark benchmark, final Queue<Game2048Board> queue,
                                 final int granularity, final int maxGranularity) throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
