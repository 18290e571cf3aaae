/*
 * Runs one benchmark iteration that spawns numTasks asynchronous tasks inside a single finish,
 * where each task runs a chain of callDepth + 1 sin² computations and throws the result away.
 * initialize selects the fork-join runtime and loads the options into ForkJoinConfig's static
 * fields, and runIteration later reads those fields. Each method that takes a Fiber branches on
 * its pc: 0 starts fresh, and 1 resumes after a suspension inside the call it made.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;

public class ForkJoinHjAsyncFinishBenchmark extends Benchmark  {

    private ForkJoinHjAsyncFinishBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinHjAsyncFinishBenchmark());
    }

    @Override
    public void initialize(final String[] args)  throws IOException {
        // Both steps change shared static state: the runtime property and the ForkJoinConfig
        // fields that runIteration reads on every iteration.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        ForkJoinConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        ForkJoinConfig.printArgs();
    }


    @Override
    public void runIteration(final Fiber _fiber) throws SuspendableException {
        int numTasks;
        int callDepth;
        switch (_fiber.pc) {
            case 0:
                numTasks = ForkJoinConfig.numTasks;
                callDepth = ForkJoinConfig.callDepth;
                break;
            default:
                _fiber.wrongPC();
            case 1:
                // on resumption the callee restores its own state, so the arguments are placeholders
                numTasks = 0;
                callDepth = 0;
                break;
        }
        // down() hands the fiber to run, and up() then reports how run ended. On 2 it suspended,
        // so a State with pc 1 is saved and the next call enters at case 1. On 3 the method
        // returns without saving anything.
        run(numTasks, callDepth, _fiber.down());
        switch (_fiber.up()) {
            case 2: {
                State _s;
                _fiber.setState(_s = new State());
                _s.self = this;
                _s.pc = 1;
                return;
            }
            case 3: return;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        // Only the Fiber overload does the work; this one just calls KilimTask.errNotWoven.
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // do nothing
    }


    /**
     * Builds the task-spawning body only on a fresh entry (pc 0) and passes it to Module1.finish,
     * so that every async spawned in the loop belongs to that one finish.
     */
    public void run(final int numTasks, final int callDepth, final Fiber _fiber) throws SuspendableException {

        HjSuspendable body;
        switch (_fiber.pc) {
            case 0:
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(final Fiber _fiber) throws SuspendableException {

                        // If numTasks is zero or negative, no task is spawned and the finish body
                        // does nothing.
                        for (int k = 0; k < numTasks; ++k) {
                            HjSuspendable body;

                            body = new HjSuspendable() {
                                public static final boolean $isWoven = true;

                                @Override
                                public void run(final Fiber _fiber) throws SuspendableException {
                                    // The sum that asyncBody returns is discarded, so a task's
                                    // only effect is the time its computation takes.
                                    asyncBody(callDepth);
                                }

                                @Override
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                // Even depths compute before they recurse, odd depths recurse
                                // first, and depth 0 ends the chain with sin²(0) = 0. For 4 the
                                // computations run at 4, 2, 0, 1, 3, for a sum of about 0.573 +
                                // 0.827 + 0 + 0.708 + 0.020 ≈ 2.128. callDepth must be
                                // non-negative, because a negative value keeps falling and never
                                // reaches 0.
                                private double asyncBody(final int callDepth) {
                                    if (callDepth == 0) {
                                        return ForkJoinConfig.performComputation(callDepth);
                                    }

                                    if (callDepth % 2 == 0) {
                                        final double workRes = ForkJoinConfig.performComputation(callDepth);
                                        final double recRes = asyncBody(callDepth - 1);
                                        return recRes + workRes;
                                    } else {
                                        final double recRes = asyncBody(callDepth - 1);
                                        final double workRes = ForkJoinConfig.performComputation(callDepth);
                                        return recRes + workRes;
                                    }
                                }

                            };

                            // The loop itself never suspends, so this body has no pc handling and
                            // just spawns each task in turn.
                            Module1.async(body);
                        }

                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }

                };
                break;
            default:
                _fiber.wrongPC();
            case 1:
                // on resumption the suspended finish restores its own state
                body = null;
                break;
        }
        Module1.finish(body, _fiber.down());
        switch (_fiber.up()) {
            case 2: {
                State _s;
                _fiber.setState(_s = new State());
                _s.self = this;
                _s.pc = 1;
                return;
            }
            case 3: return;
        }
    }

    public void run(final int numTasks, final int callDepth) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    public static final boolean $isWoven = true;
}
