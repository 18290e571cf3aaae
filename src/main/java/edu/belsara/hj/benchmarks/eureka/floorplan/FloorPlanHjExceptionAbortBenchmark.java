package edu.belsara.hj.benchmarks.eureka.floorplan;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.hj.runtime.javafj.AbortedException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import static edu.belsara.hj.benchmarks.eureka.floorplan.FloorPlanConfig.*;

/**
 * Searches for the minimum-area floor plan. Asyncs whose cell cannot be laid down end by throwing
 * AbortedException.
 */
public class FloorPlanHjExceptionAbortBenchmark extends Benchmark {

    /*
     * Aborting asyncs by throwing AbortedException when a cell cannot be laid down
     * on the board.
     */

    protected static BoardResult boardResult = null;

    /**
     * Private so that only main creates an instance.
     */
    private FloorPlanHjExceptionAbortBenchmark() {
        // no-op
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new FloorPlanHjExceptionAbortBenchmark());
    }

    /**
     * The fork-join runtime is selected here, before any finish or async runs in runIteration.
     */
    @Override
    public void initialize(String[] args) throws IOException {
        // use the fork-join runtime
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        FloorPlanConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        FloorPlanConfig.printArgs();
    }

    /**
     * The pc switch lets the body be entered again after the finish suspends. Only pc 0 resets
     * boardResult and builds a new root task. pc 1 passes null because the finish is already under
     * way.
     */
    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
      class RootTask extends HjSuspendable {
        public static final boolean $isWoven = true;

        public void run(Fiber taskFiber) throws SuspendableException {
            IntPair footprint = new IntPair();
            // calling the start of the benchmark
            System.out.printf("\nComputing floor plan... \n");
            // The search starts at cell id 1 with an empty footprint at level 0. At this level
            // asyncs are always spawned unless cutoffLevel is 0 or less.
            addCellPar(1, footprint, FloorPlanConfig.board, FloorPlanConfig.gcells, 0);
        }
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        }
        RootTask rootTask;
        // pc 0 starts a fresh iteration, pc 1 resumes a suspended finish
        switch (fiber.pc) {
        case 0:
            // Each iteration starts with a fresh result, so areas from an earlier run never count
            // as the current minimum.
            boardResult = new BoardResult();
            rootTask = new RootTask();
            break;
        default:
            fiber.wrongPC();
        case 1:
            rootTask = null;
            break;
        }
        // Returns only after every async spawned under the root task has ended, so boardResult is
        // final once it completes.
        Module0.finish(rootTask, fiber.down());
        switch (fiber.up()) {
        // Case 2 means the finish paused with no saved frame. Storing pc 1 makes resumption skip
        // the setup above.
        case 2:
            {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
        case 3:
        default:
            return;
        }
    }

    // Only the woven fiber variant may be invoked.
    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Runs after runIteration, so boardResult is still set. Clearing it means each iteration must
     * build its own.
     */
    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        floorPlanVerify(boardResult.area());
        boardResult = null;
    }

    /**
     * Guards updateArea so that concurrent asyncs reaching a complete layout record their results
     * one at a time.
     */
    static final AtomicBoolean lockObject = new AtomicBoolean(false);
    public static final boolean $isWoven = true;

    /**
     * Same search as addCellPar but with no asyncs. It is used at or past cutoffLevel to bound the
     * number of tasks.
     */
    static void addCellSeq(final int id, final IntPair pFootprint, final Board pBoard,
                           final Cell[] pCells, final int level) {
        Cell[] cells;
        int nn;
        /**
         * cell_locations contains the (x, y) coordinate pair representing the (c)ell and (l)ocation.
         */
        IntPair[] cellLocations = IntPair.array(64);

        for (int i = 0; i < pCells[id].n; i++) {
            // Get the possible locations of the cell;
            nn = starts(id, i, cellLocations, pCells);

            final int i0 = i;

            for (int j = 0; j < nn; j++) {
                // Extract this cell from the cells and put it at cell_locations[j]
                cells = extractCells(id, pCells, cellLocations[j], i0);
                // Try adding the picked cell to the board
                final Board board = Board.instance(pBoard);
                if (board.lay_down(id, cells)) {
                    /*
                     * If the cell was successfully added the calculate the new footprint
                     * and add it to the current footprint.
                     */
                    IntPair footprint = calculateFootprint(cells[id], pFootprint);
                    // The footprint's width times height, for example 4 x 6 gives 24.
                    final int area = footprint.v0 * footprint.v1;
                    // A next of 0 ends the cell chain, so the layout is complete and only its area
                    // is recorded.
                    if (cells[id].next == 0) {
                        // Unlocked early filter on the area. The write itself happens under
                        // lockObject.
                        if (boardResult.checkArea(area)) {
                            criticalSection(lockObject, new Runnable() {
                                public void run() {
                                    updateArea(boardResult, area, board, footprint);
                                }
                            });
                        }
                    } else {
                        // Prunes this branch when its partial area already fails checkArea, since
                        // adding cells cannot be checked further here.
                        if (boardResult.checkArea(area)) {
                            final int newLevel = level + 1;
                            addCellSeq(cells[id].next, footprint, board, cells, newLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Spawns one async per candidate position. It must run inside the finish in runIteration so
     * that all asyncs end before verification.
     */
    static void addCellPar(final int id, final IntPair pFootprint, final Board pBoard,
                           final Cell[] pCells, final int level) {
        int nn;
        /**
         * cell_locations contains the (x, y) coordinate pair representing the (c)ell and (l)ocation.
         */
        IntPair[] cellLocations = IntPair.array(64);

        for (int i = 0; i < pCells[id].n; i++) {
            // Get the possible locations of the cell; each orientation gets its own array
            // because asyncs read it after the loop moves on.
            final IntPair[] locations = i == 0 ? cellLocations : IntPair.array(64);
            nn = starts(id, i, locations, pCells);
            final int i0 = i;

            for (int j = 0; j < nn; j++) {
                // Copy of the loop index for the async. j keeps changing after the async is
                // spawned.
                final int j0 = j;
                Module1.async(new HjSuspendable() {
                    @Override
                    public void run(Fiber finish) throws SuspendableException{
                        // Extract this cell from the cells and put it at cell_locations[j]
                        Cell[] cells = extractCells(id, pCells, locations[j0], i0);
                        // Try adding the picked cell to the board
                        final Board board = Board.instance(pBoard);
                        // Each candidate gets its own board from Board.instance(pBoard), so
                        // sibling asyncs do not share one board.
                        if (board.lay_down(id, cells)) {
                            /*
                             * If the cell was successfully added the calculate the new footprint
                             * and add it to the current footprint. If the new area is less than the
                             * previously computed minimum then update the latest minimum area.
                             */
                            IntPair footprint = calculateFootprint(cells[id], pFootprint);
                            final int area = footprint.v0 * footprint.v1;
                            if (cells[id].next == 0) {
                                if (boardResult.checkArea(area)) {
                                    criticalSection(lockObject, new Runnable() {
                                        public void run() {
                                            updateArea(boardResult, area, board, footprint);
                                        }
                                    });
                                }
                            } else {
                                if (boardResult.checkArea(area)) {
                                    final int newLevel = level + 1;
                                /* Spawn asyncs only below the cutoff level; deeper levels of
                                 * the recursive tree are processed sequentially to limit the
                                 * number of tasks.
                                 */
                                    if (newLevel < cutoffLevel) {

                                        // Example with cutoffLevel 2: a call at level 0 spawns
                                        // asyncs, newLevel 1 still recurses in parallel, and
                                        // newLevel 2 switches to addCellSeq.
                                        addCellPar(cells[id].next, footprint, board, cells, newLevel);
                                    } else {

                                        addCellSeq(cells[id].next, footprint, board, cells, newLevel);
                                    }

                                }
                            }
                        } else {
                            // Ends this async through the shared exception instance, without
                            // spawning any work below this position.
                            throw AbortedException.INSTANCE;
                        }

                    }

                  public static final boolean $isWoven = true;
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                });
            }
        }
    }

}
