package edu.belsara.hj.benchmarks.eureka.floorplan;

import edu.belsara.hj.Module0;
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
import java.util.concurrent.atomic.AtomicBoolean;

import static edu.belsara.hj.benchmarks.eureka.floorplan.FloorPlanConfig.*;

/**
 * Same minimum-area search as the exception variant, except an async whose cell cannot be laid
 * down just returns.
 */
public class FloorPlanHjManualAbortBenchmark extends Benchmark {

    /*
     * Performing manual abort of asyncs. E.g. once a cell cannot be laid down on the
     * board, the async body returns early.
     */

    protected static BoardResult boardResult = null;

    /**
     * Private so that only main creates an instance.
     */
    private FloorPlanHjManualAbortBenchmark() {
        // no-op
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new FloorPlanHjManualAbortBenchmark());
    }

    /**
     * The fork-join runtime is selected before any finish or async runs.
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
     * Only pc 0 resets boardResult and creates the root task. On pc 1 the finish resumes with a
     * null task.
     */
    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
      class RootTask extends HjSuspendable {
        public static final boolean $isWoven = true;

        public void run(Fiber taskFiber) throws SuspendableException {
                            IntPair footprint = new IntPair();
                            // calling the start of the benchmark
                            System.out.printf("\nComputing floor plan... \n");
                            // The search starts at cell 1 with an empty footprint at level 0.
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
            // A fresh result per iteration keeps earlier minimum areas out of this run.
            boardResult = new BoardResult();
            rootTask = new RootTask();
            break;
        default:
            fiber.wrongPC();
        case 1:
            rootTask = null;
            break;
        }
        // Waits for every async spawned under the root task before cleanupIteration reads
        // boardResult.
        Module0.finish(rootTask, fiber.down());
        switch (fiber.up()) {
        // Case 2 means the finish paused without a saved frame. pc 1 makes resumption skip the
        // setup.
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
     * boardResult is set by runIteration and cleared here, so every iteration must create its own.
     */
    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        floorPlanVerify(boardResult.area());
        boardResult = null;
    }

    /**
     * Serialises updateArea across asyncs that finish a layout at the same time.
     */
    static final AtomicBoolean lockObject = new AtomicBoolean(false);
    public static final boolean $isWoven = true;

    /**
     * Sequential form of the search, used once newLevel reaches cutoffLevel.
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
                    // Width times height of the new footprint, for example 5 x 3 gives 15.
                    final int area = footprint.v0 * footprint.v1;
                    // A next of 0 means every cell is placed, so only the area is recorded.
                    if (cells[id].next == 0) {
                        // Unlocked early filter. The write happens under lockObject.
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
                            addCellSeq(cells[id].next, footprint, board, cells, newLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Spawns one async per candidate position. It must run within the finish in runIteration.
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
            final int i0 = i;
            final IntPair[] locations = i == 0 ? cellLocations : IntPair.array(64);
            nn = starts(id, i, locations, pCells);

            for (int j = 0; j < nn; j++) {
                // i0 and j0 freeze the loop indices for the async, because i and j change after it
                // is spawned.
                final int j0 = j;
                Module1.async(new HjSuspendable() {
                    @Override
                    public void run(Fiber finish) throws SuspendableException{
                        // Extract this cell from the cells and put it at cell_locations[j]
                        Cell[] cells = extractCells(id, pCells, locations[j0], i0);
                        // Try adding the picked cell to the board
                        final Board board = Board.instance(pBoard);
                        // The manual abort: this async returns at once and spawns nothing below
                        // this position.
                        if (!board.lay_down(id, cells)) {
                            return;
                        }

                        /*
                         * If the cell was successfully added the calculate the new footprint
                         * and add it to the current footprint. If the new area is less than the
                         * previously computed minimum then update the latest minimum area.
                         */
                        IntPair footprint = calculateFootprint(cells[id], pFootprint);
                        final int area = footprint.v0 * footprint.v1;
                        // Complete layout: record the area. Otherwise recurse on the next cell if
                        // checkArea still accepts the partial area.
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

                                    // Below cutoffLevel the children are spawned as asyncs again.
                                    addCellPar(cells[id].next, footprint, board, cells, newLevel);
                                } else {

                                    // At or past cutoffLevel the remaining cells are placed in
                                    // this async without spawning more tasks.
                                    addCellSeq(cells[id].next, footprint, board, cells, newLevel);
                                }

                            }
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
