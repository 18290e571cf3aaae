/*
 * Runs the same blocked repeated search, coordinated by a phaser instead of a eureka. runIteration
 * builds a body that creates one SIG_WAIT phaser and spawns one task per block registered on it,
 * then runs that body under ModuleZ.finish. Each task loops over the phases itself: block 0 times
 * them, apply and searchRow scan the task's rows for phase p's item, and ModuleZ.next is called
 * before moving to p + 1. Hits go into a shared map keyed by phase, and its size is printed at the
 * end. fiber.pc and fiber.up() drive resuming and saving as in the other search benchmarks.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I3;
import edu.belsara.kilim.S_IL;
import edu.belsara.kilim.S_O;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepeatedSearchHjPhaserBenchmark extends Benchmark {

    /**
     * The constructor is private, so instances come only from main, which hands one to
     * BenchmarkRunner.
     */
    private RepeatedSearchHjPhaserBenchmark () {
    }

    public static void main (final String[] args) {
        BenchmarkRunner.runBenchmark(args, new RepeatedSearchHjPhaserBenchmark());
    }

    @Override
    public void initialize (final String[] args) throws IOException {
        // runIteration later reads dataArray, blockSize and numPhases as RepeatedSearchConfig
        // statics.
        RepeatedSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo () {
        RepeatedSearchConfig.printArgs();
    }

    @Override
    public void runIteration (final Fiber fiber) throws SuspendableException {
        Map<Integer, RepeatedSearchConfig.IntPair> resultObject;
        HjSuspendable body;
        // pc 0 starts fresh; pc 1 resumes the paused finish, which restores its own state
        switch (fiber.pc) {
            case 0: {
                final Object[][] dataArray = RepeatedSearchConfig.dataArray;
                // The map is concurrent because every block task writes into it. Keys are phases,
                // so size() counts the phases with at least one hit, whichever blocks found them.
                final Map<Integer, RepeatedSearchConfig.IntPair> results = new ConcurrentHashMap<>();
                resultObject = results;

                body = new HjSuspendable() {
                    @SuppressWarnings("suspend")
                    public void run (final Fiber fiber) throws SuspendableException {

                        // One phaser serves the whole iteration. Each task below joins it in
                        // SIG_WAIT mode, so it both signals and waits at every next().
                        final HjPhaser hjPhaser = ModuleZ.newPhaser(HjPhaserMode.SIG_WAIT);

                        final int blockSize = RepeatedSearchConfig.blockSize;
                        // Integer division drops a trailing partial block. For example, 10 rows
                        // with blockSize 3 give 3 blocks over rows 0 to 8, and row 9 is never
                        // searched. A blockSize of zero throws ArithmeticException here.
                        final int numBlocks = dataArray.length / blockSize;

                        for (int bb = 0; bb < numBlocks; bb++) {
                            // bb changes on every pass, so each inner task captures this final
                            // copy of its block number.
                            final int b = bb;
                            ModuleZ.asyncPhased(hjPhaser.inMode(HjPhaserMode.SIG_WAIT), new HjSuspendable() {

                                @SuppressWarnings("suspend")
                                public void run (final Fiber fiber) throws SuspendableException {
                                    // phase-order timing
                                    long startTime = 0L;
                                    // p and startTime are locals here, unlike in a field-based
                                    // body, so both are saved in an S_IL whenever apply or next
                                    // pauses.
                                    int p = 0;
                                    // 0: start of phase, 1: search, 2: wait at the phaser
                                    int step;
                                    // pc 1 resumes inside apply and pc 2 resumes inside next,
                                    // matching the pc stored by the two save branches below.
                                    switch (fiber.pc) {
                                        case 0:
                                            step = 0;
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            step = 1;
                                            break;
                                        case 2:
                                            step = 2;
                                            break;
                                    }
                                    while (true) {
                                        if (step == 0) {
                                            // Exits once p reaches numPhases. For example,
                                            // numPhases 3 runs phases 0, 1 and 2, and each is
                                            // followed by a next().
                                            if (p >= RepeatedSearchConfig.numPhases) {
                                                return;
                                            }

                                            // Only block 0 prints. At p = 1 the Phase-1 line shows
                                            // the time since the p = 0 stamp, which covers phase
                                            // 0's search and barrier, and a new stamp is then
                                            // taken.
                                            if (b == 0) {
                                                if (p == 0) {
                                                    startTime = System.nanoTime();
                                                } else {
                                                    final long endTime = System.nanoTime();
                                                    final double execTimeMillis = (endTime - startTime) / 1e6;
                                                    final String phaseName = " Phase-" + p;
                                                    System.out
                                                            .printf("%23s %20s: %9.3f ms \n", "HjPhaser", phaseName, execTimeMillis);
                                                    startTime = endTime;
                                                }
                                            }
                                            step = 1;
                                        }

                                        if (step == 1) {
                                            apply(b, p, fiber.down());
                                            switch (fiber.up()) {
                                                // apply resumed and finished, so p and startTime
                                                // come back from the S_IL this frame saved, and
                                                // control goes on to next().
                                                case 1: {
                                                    final S_IL state = (S_IL) fiber.curState;
                                                    startTime = state.f1;
                                                    p = state.f0;
                                                    break;
                                                }
                                                // apply paused, so p and startTime are saved with pc
                                                // 1, which makes the next entry go straight back
                                                // into apply.
                                                case 2: {
                                                    final S_IL state = new S_IL();
                                                    state.self = this;
                                                    state.pc = 1;
                                                    state.f0 = p;
                                                    state.f1 = startTime;
                                                    fiber.setState(state);
                                                    return;
                                                }
                                                case 3:
                                                    return;
                                                default:
                                                    break;
                                            }
                                        }

                                        // Barrier between phases: p advances only after this call
                                        // returns normally, so no task starts phase p + 1 through
                                        // this path before passing it.
                                        ModuleZ.next(fiber.down());
                                        switch (fiber.up()) {
                                            case 1: {
                                                final S_IL state = (S_IL) fiber.curState;
                                                startTime = state.f1;
                                                p = state.f0;
                                                break;
                                            }
                                            // next paused, so p and startTime are saved with pc 2,
                                            // which skips the timing and the search on the next
                                            // entry.
                                            case 2: {
                                                final S_IL state = new S_IL();
                                                state.self = this;
                                                state.pc = 2;
                                                state.f0 = p;
                                                state.f1 = startTime;
                                                fiber.setState(state);
                                                return;
                                            }
                                            case 3:
                                                return;
                                            default:
                                                break;
                                        }
                                        // Resets step so that the next pass checks the phase limit
                                        // and does the timing for the new p.
                                        p++;
                                        step = 0;
                                    }
                                }

                                public void run () throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                /**
                                 * Searches the rows of block b for the item of phase p, stopping at the first hit.
                                 */
                                @SuppressWarnings("suspend")
                                public void apply (final int b, int p, final Fiber fiber)
                                        throws SuspendableException {
                                    // A fresh entry starts at row i = b * blockSize. For example,
                                    // block 2 with blockSize 4 covers rows 8 to 11.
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
                                    // resuming forces one pass that re-enters the paused searchRow
                                    // with a null row, then clears itself so that later passes
                                    // read real rows.
                                    for (; resuming || rowInBlock < blockSize; rowInBlock++, i++) {
                                        final Object[] arrayToSearch = resuming ? null : dataArray[i];
                                        resuming = false;
                                        final boolean rowFound = searchRow(i, arrayToSearch, p, fiber.down());
                                        switch (fiber.up()) {
                                            case 1: {
                                                // searchRow resumed and returned, so p, i and
                                                // rowInBlock come back from the S_I3 this frame
                                                // saved.
                                                final S_I3 state = (S_I3) fiber.curState;
                                                p = state.f0;
                                                i = state.f1;
                                                rowInBlock = state.f2;
                                                break;
                                            }
                                            case 2: {
                                                // searchRow paused, so p, i and rowInBlock are saved
                                                // with pc 1 before returning.
                                                final S_I3 state = new S_I3();
                                                state.self = this;
                                                state.pc = 1;
                                                state.f0 = p;
                                                state.f1 = i;
                                                state.f2 = rowInBlock;
                                                fiber.setState(state);
                                                return;
                                            }
                                            case 3:
                                                return;
                                            default:
                                                break;
                                        }
                                        // Stops at the first row with a hit, so later rows of this
                                        // block are not scanned in this phase.
                                        if (rowFound) {
                                            return;
                                        }
                                    }
                                }

                                public void apply (final int b, final int p) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                @SuppressWarnings("suspend")
                                protected boolean searchRow (final int i, final Object[] arrayToSearch, final int p,
                                                             final Fiber fiber) throws SuspendableException {
                                    // for each entry in current row
                                    for (int j = 0; j < arrayToSearch.length; j++) {
                                        if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch, j, p)) {
                                            // remember the index of found element
                                            results.put(p, new RepeatedSearchConfig.IntPair(i, j));
                                            return true;
                                        }
                                    }
                                    // false tells apply to move on to the next row of the block.
                                    return false;
                                }

                                protected boolean searchRow (final int idx, final Object[] rowItems, final int p)
                                        throws SuspendableException {
                                    // The overload without a fiber only calls
                                    // KilimTask.errNotWoven; the return value exists only to
                                    // satisfy the signature.
                                    KilimTask.errNotWoven();
                                    return false;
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
                // These are placeholders. finish restores its own state, and the result map comes
                // back from the S_O in case 1 below.
                resultObject = null;
                body = null;
                break;
        }

        // Up code 2 means finish paused. The map is then stored in an S_O with pc 1 so that the
        // resume branch can print its size.
        ModuleZ.finish(body, fiber.down());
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

        // Prints how many distinct phases had a hit, after finish has returned without pausing.
        System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
    }

    @Override
    public void runIteration () throws SuspendableException {
        // Benchmark's hook without a fiber only calls KilimTask.errNotWoven; iterations go through
        // the Fiber overload.
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration (final boolean lastIter, final double execTimeMillis) {
        // Runs after every iteration, passing this benchmark to RepeatedSearchConfig.cleanup.
        RepeatedSearchConfig.cleanup(this);
    }
}
