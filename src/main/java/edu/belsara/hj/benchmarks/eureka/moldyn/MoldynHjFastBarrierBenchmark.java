/*
 * Drives a phased parallel benchmark. `initialize` parses configuration and prepares state through
 * inherited routines. Each `runIteration` then starts one task per configured worker inside a
 * finish scope tied to a fast barrier, and every task cycles through nine phase bodies that call
 * the inherited `phase1` to `phase9`. After the finish returns, the barrier's reached phase count
 * is divided by nine to give the completed moves, which are stored in `move` and printed. The
 * Fiber-taking methods do the work; the overloads without a Fiber only call
 * `KilimTask.errNotWoven()`.
 */
package edu.belsara.hj.benchmarks.eureka.moldyn;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjFastBarrierEureka;
import edu.belsara.hj.experimental.api.HjPhasedBody;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;

public class MoldynHjFastBarrierBenchmark extends AbstractMoldyn {
    public static final boolean $isWoven = true;

    /**
     * Private, so the only instance is the one `main` hands to `BenchmarkRunner`.
     */
    private MoldynHjFastBarrierBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new MoldynHjFastBarrierBenchmark());
    }

    @Override
    public void initialize(String[] args) throws IOException {

        // Parsing comes first because `MoldynConfig.numTasks`, read by `runIteration`, is set from
        // these arguments.
        MoldynConfig.parseArgs(args);

        initialise();

        cleanupIteration(false, 0.0);
    }

    @Override
    public void printArgInfo() {
        MoldynConfig.printArgs();
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        final int nproc = MoldynConfig.numTasks;
        // Must equal the number of phase bodies passed to `asyncFastPhased` below; both the
        // barrier bound and the move count divide or multiply by it.
        final int numPhasesPerIter = 9;

        HjFastBarrierEureka aFastBarrier = null;

        // The bound is the move limit times the phases per move, e.g. `movemx` 50 gives 450.
        aFastBarrier = ModuleZ.newFastBarrierEureka(movemx * numPhasesPerIter);


        HjSuspendable body = new HjSuspendable() {
            public static final boolean $isWoven = true;


            public void run(Fiber fiber) throws SuspendableException {
                // Spawns one phased task per worker, with `proc` running from 0 to `nproc - 1`.
                for (int p = 0; p < nproc; p++) {
                    // A final copy is needed so the anonymous bodies can capture the loop index.
                    final int proc = p;
                    ModuleZ.asyncFastPhased(new HjPhasedBody() {

                        public static final boolean $isWoven = true;




                        // Per-task counter that starts at 0 and is incremented after each call, so
                        // `phase1` receives move indices 0, 1, 2 and so on; `phaseNum` is not
                        // used.
                        int lmove = 0;


                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase1(lmove, proc, nproc);
                            lmove++;
                        }

                        public void run(int phase) throws SuspendableException {
                            // Overload without a Fiber; it only reports that the body was not
                            // woven, and every body below repeats this pattern.
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            // Unlike the first and last bodies, this one passes no move index,
                            // only the task number.
                            phase2(proc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase3(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase4(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase5(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase6(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase7(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase8(proc, nproc);
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    }, new HjPhasedBody() {
                        public static final boolean $isWoven = true;




                        // Kept separately from the first body's counter; since both advance once
                        // per move, `phase9` sees the same index `phase1` saw in that move.
                        int lmove = 0;


                        public void run(int phaseNum, Fiber fiber) throws SuspendableException {
                            phase9(lmove, proc, nproc);
                            lmove++;
                        }

                        public void run(int phase) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    });

                }
            }


            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        };

        // Returns after the body and every task it spawned have finished under `aFastBarrier`.
        ModuleZ.finish(aFastBarrier, body);

        // Integer division counts only whole moves, e.g. a current phase of 450 gives 50, and 455
        // also gives 50.
        move = aFastBarrier.curPhase() / numPhasesPerIter;
        // Prints the label right-aligned in 25 columns and the count left-aligned in 10.
        System.out.printf("%25s = %-10s \n", "Moves", move);
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
