/*
 * Runs a repeated-search benchmark in which the rows of RepeatedSearchConfig.dataArray are grouped
 * into blocks. Each block gets its own phased task, and in phase p that task scans its rows for
 * the item of phase p, recording each hit in a map keyed by phase. runIteration builds the
 * task-spawning body and passes it to ModuleZ.finish along with a fast-barrier eureka sized by
 * numPhases. searchRow calls ModuleZ.checkEureka every granularity entries and calls
 * ModuleZ.offerEureka after a hit. Each suspendable method reads fiber.pc to start fresh or
 * resume, passes fiber.down() to callees, and uses fiber.up() to restore, save or continue.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjFastBarrierEureka;
import edu.belsara.hj.experimental.api.HjPhasedBody;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I3;
import edu.belsara.kilim.S_OI3;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepeatedSearchHjFastBarrierBenchmark extends Benchmark {

    /**
     * The constructor is private, so instances come only from main, which hands one to
     * BenchmarkRunner to drive the Benchmark callbacks.
     */
    private RepeatedSearchHjFastBarrierBenchmark () {
    }

    public static void main (final String[] args) {
        BenchmarkRunner.runBenchmark(args, new RepeatedSearchHjFastBarrierBenchmark());
    }

    @Override
    public void initialize (final String[] args) throws IOException {
        // runIteration later reads dataArray, blockSize, granularity and numPhases as
        // RepeatedSearchConfig statics.
        RepeatedSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo () {
        RepeatedSearchConfig.printArgs();
    }

    @Override
    public void runIteration (final Fiber fiber) throws SuspendableException {
        // These are declared ahead of the switch so that both the fresh branch and the resume
        // branch assign them before the shared finish call below.
        Map<Integer, RepeatedSearchConfig.IntPair> resultObject;
        HjFastBarrierEureka eureka;
        HjSuspendable body;
        // pc 0 starts fresh; pc 1 resumes the paused finish, which restores its own state
        switch (fiber.pc) {
            case 0: {
                final Object[][] dataArray = RepeatedSearchConfig.dataArray;
                // The map is concurrent because every block task writes into it. Keys are phase
                // numbers, so several blocks hitting in the same phase leave a single entry, and
                // size() counts the phases that had at least one hit.
                final Map<Integer, RepeatedSearchConfig.IntPair> results = new ConcurrentHashMap<>();
                resultObject = results;

                // This eureka is sized by numPhases and handed only to finish. The eureka that
                // searchRow checks and offers is its own local Boolean of the same name.
                eureka = ModuleZ.newFastBarrierEureka(RepeatedSearchConfig.numPhases);
                // Runs inside finish and spawns one phased task per block; the tasks capture
                // dataArray and results from this branch.
                body = new HjSuspendable() {

                    @SuppressWarnings("suspend")
                    public void run (final Fiber fiber) throws SuspendableException {
                        final int blockSize = RepeatedSearchConfig.blockSize;
                        // Integer division drops a trailing partial block. For example, 10 rows
                        // with blockSize 3 give 3 blocks over rows 0 to 8, and row 9 is never
                        // searched. A blockSize of zero throws ArithmeticException here.
                        final int numBlocks = dataArray.length / blockSize;

                        for (int bb = 0; bb < numBlocks; bb++) {
                            // An inner class can capture only effectively final locals, and bb
                            // changes on every pass, so each task captures this copy of its block
                            // number.
                            final int b = bb;
                            ModuleZ.asyncFastPhased(new HjPhasedBody() {

                                // Counts down to the next checkEureka call. As a field it carries
                                // across rows and phases of this task, and it is reset from
                                // RepeatedSearchConfig.granularity at the start of each run call
                                // and after each check.
                                int localGranularity = 0;

                                // phase-order timing
                                long startTime = 0L;

                                @SuppressWarnings("suspend")
                                public void run (int p, Fiber fiber) throws SuspendableException {
                                    int block;
                                    int phase;
                                    switch (fiber.pc) {
                                        case 0:
                                            localGranularity = RepeatedSearchConfig.granularity;
                                            // Only block 0 times phases, so each line prints once
                                            // per phase. At p = 0 it takes a stamp. At p = 1 it
                                            // prints Phase-1 with the time since that stamp, which
                                            // covers phase 0's work, and then takes a new stamp.
                                            if (b == 0) {
                                                if (p == 0) {
                                                    startTime = System.nanoTime();
                                                } else {
                                                    final long endTime = System.nanoTime();
                                                    final double execTimeMillis = (endTime - startTime) / 1e6;
                                                    final String phaseName = " Phase-" + p;
                                                    System.out.printf("%23s %20s: %9.3f ms \n", "HjFastBarrier", phaseName,
                                                            execTimeMillis);
                                                    startTime = endTime;
                                                }
                                            }
                                            block = b;
                                            phase = p;
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        // On the resume path, block and phase are placeholders,
                                        // because the paused apply restores its own p and row
                                        // position.
                                        case 1:
                                            block = 0;
                                            phase = 0;
                                            break;
                                    }

                                    apply(block, phase, fiber.down());
                                    // Up code 2 means apply paused after saving its own state.
                                    // This frame adds a plain State with pc 1, carrying no locals
                                    // because nothing after apply uses them, so that the next
                                    // entry takes the resume branch.
                                    if (fiber.up() == 2) {
                                        final State state = new State();
                                        state.self = this;
                                        state.pc = 1;
                                        fiber.setState(state);
                                    }
                                }

                                public void run (int p) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                /**
                                 * Searches every row of block b for the item of phase p.
                                 */
                                @SuppressWarnings("suspend")
                                public void apply (int b, int p, Fiber fiber) throws SuspendableException {
                                    // A fresh entry starts at row i = b * blockSize. For example,
                                    // block 2 with blockSize 4 scans rows 8 to 11.
                                    int i;
                                    int rowInBlock;
                                    boolean resuming;
                                    switch (fiber.pc) {
                                        case 0:
                                            // for each row in block
                                            i = b * blockSize;
                                            rowInBlock = 0;
                                            resuming = false;
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            // the paused search restores its own state
                                            i = 0;
                                            rowInBlock = 0;
                                            resuming = true;
                                            break;
                                    }
                                    // resuming forces exactly one pass that re-enters the paused
                                    // searchRow with a null row, since that call restores its own
                                    // row. Every row of the block is scanned whatever it finds,
                                    // because searchRow returns nothing.
                                    for (; resuming || rowInBlock < blockSize; rowInBlock++, i++) {
                                        final Object[] arrayToSearch = resuming ? null : dataArray[i];
                                        resuming = false;
                                        searchRow(i, arrayToSearch, p, fiber.down());
                                        switch (fiber.up()) {
                                            // searchRow resumed and finished, so p, i and
                                            // rowInBlock come back from the S_I3 this frame saved.
                                            // The loop increment then moves on to the next row.
                                            case 1: {
                                                final S_I3 state = (S_I3) fiber.curState;
                                                p = state.f0;
                                                i = state.f1;
                                                rowInBlock = state.f2;
                                                break;
                                            }
                                            // searchRow paused, so this frame saves p, i and
                                            // rowInBlock with pc 1 and returns so that its caller
                                            // can save its own frame.
                                            case 2: {
                                                final S_I3 state = new S_I3();
                                                state.self = this;
                                                state.pc = 1;
                                                state.f0 = p;
                                                state.f1 = i;
                                                state.f2 = rowInBlock;
                                                fiber.setState(state);
                                                return;
                                            }
                                            // Up code 3 returns at once without saving anything.
                                            case 3:
                                                return;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                // The overload without a fiber only calls KilimTask.errNotWoven;
                                // the work is done in the Fiber overload.
                                public void apply (int b, int p) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                @SuppressWarnings("suspend")
                                protected void searchRow (int i, Object[] arrayToSearch, int p, Fiber fiber)
                                        throws SuspendableException {
                                    // This local flag is what checkEureka and offerEureka receive.
                                    // It stays null until the countdown or a hit sets it to TRUE.
                                    Boolean eureka = null;
                                    int j = 0;
                                    boolean checkPending = false;
                                    boolean found = false;
                                    switch (fiber.pc) {
                                        case 0:
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        // pc 1 resumes a paused checkEureka. In that case i,
                                        // arrayToSearch, p and j come back from the S_OI3 that was
                                        // saved below.
                                        case 1:
                                            checkPending = true;
                                            break;
                                        case 2:
                                            // resume the paused offer
                                            found = true;
                                            break;
                                    }
                                    // for each entry in current row
                                    while (!found) {
                                        if (checkPending) {
                                            ModuleZ.checkEureka(eureka, fiber.down());
                                            switch (fiber.up()) {
                                                case 1: {
                                                    final S_OI3 state = (S_OI3) fiber.curState;
                                                    i = state.f1;
                                                    arrayToSearch = (Object[]) state.f0;
                                                    p = state.f2;
                                                    j = state.f3;
                                                    break;
                                                }
                                                // checkEureka paused, so the row, its index, the
                                                // phase and the entry position j are saved with pc 1
                                                // before returning.
                                                case 2: {
                                                    final S_OI3 state = new S_OI3();
                                                    state.self = this;
                                                    state.pc = 1;
                                                    state.f0 = arrayToSearch;
                                                    state.f1 = i;
                                                    state.f2 = p;
                                                    state.f3 = j;
                                                    fiber.setState(state);
                                                    return;
                                                }
                                                case 3:
                                                    return;
                                                default:
                                                    break;
                                            }
                                            // After each check the countdown restarts, and the
                                            // loop falls through to test entry j, which was not
                                            // tested before the check.
                                            localGranularity = RepeatedSearchConfig.granularity;
                                            checkPending = false;
                                        } else {
                                            // Bounds are checked only on this branch. The check
                                            // branch is entered only from here, with j already in
                                            // range, so the test that follows it stays in bounds.
                                            if (j >= arrayToSearch.length) {
                                                return;
                                            }
                                            // check quit condition
                                            localGranularity--;
                                            if (localGranularity == 0) {
                                                eureka = Boolean.TRUE;
                                                checkPending = true;
                                                continue;
                                            }
                                        }

                                        if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch, j, p)) {
                                            eureka = Boolean.TRUE;
                                            // remember the index of found element
                                            results.put(p, new RepeatedSearchConfig.IntPair(i, j));
                                            found = true;
                                        } else {
                                            j++;
                                        }
                                    }
                                    // Reached only after a hit or on a resume from pc 2. Up code 2
                                    // saves a State with pc 2, which skips the search on the next
                                    // entry.
                                    ModuleZ.offerEureka(eureka, fiber.down());
                                    if (fiber.up() == 2) {
                                        final State state = new State();
                                        state.self = this;
                                        state.pc = 2;
                                        fiber.setState(state);
                                    }
                                }

                                // The overload without a fiber only calls KilimTask.errNotWoven.
                                protected void searchRow (int idx, Object[] rowItems, int p) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                            });
                        }
                    }

                    public void run () throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                // These are placeholders. finish restores itself on resume, and the result map
                // comes back from the S_O state in case 1 below.
                resultObject = null;
                eureka = null;
                body = null;
                break;
        }

        // Up code 2 means finish paused. The map is then stored in an S_O with pc 1 so that the
        // resume branch can print its size.
        ModuleZ.finish(eureka, body, fiber.down());
        switch (fiber.up()) {
            case 1:
                resultObject = (ConcurrentHashMap<Integer, RepeatedSearchConfig.IntPair>) ((S_O) fiber.curState).f0;
                break;
            case 2: {
                final S_O state = new S_O();
                state.self = this;
                state.pc = 1;
                state.f0 = resultObject;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }

        // Prints the number of distinct phases that had a hit, after finish has returned without
        // pausing.
        System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
    }

    @Override
    public void runIteration () throws SuspendableException {
        // Benchmark's hook without a fiber only calls KilimTask.errNotWoven; iterations go through
        // the Fiber overload.
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration (boolean lastIter, double execTimeMillis) {
        // Runs after every iteration, passing this benchmark to RepeatedSearchConfig.cleanup.
        RepeatedSearchConfig.cleanup(this);
    }
}
