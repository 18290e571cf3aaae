package edu.belsara.hj.benchmarks.eureka.floorplan;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Settings, cells and helpers of the floor-plan search. Cells 1..6, chained by next, are laid on
 * the board one after another, each in one of its shapes (rows x columns), with its top-left
 * corner at a corner of the cells laid before it: its top at row 0 or at a laid cell's bottom,
 * its left side at column 0 or at a laid cell's right side. The search looks for the layout with
 * the smallest footprint, the rectangle from the board's top-left corner that holds every cell.
 */
class FloorPlanConfig {

    static int cutoffLevel = 3;
    static Board board;
    static Cell[] gcells;

    private static final int BOARD_SIZE = 12;
    /**
     * The shapes of cells 1..6. Their areas add up to 30, and they can tile a 5 x 6 rectangle.
     */
    private static final int[][][] SHAPES = {
        null,
        {{2, 4}, {4, 2}, {1, 8}, {8, 1}},
        {{3, 2}, {2, 3}},
        {{3, 2}, {2, 3}},
        {{1, 2}, {2, 1}},
        {{2, 2}, {1, 4}, {4, 1}},
        {{2, 2}},
    };
    private static final int EXPECTED_AREA = 30;

    static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c")) {
                cutoffLevel = Integer.parseInt(args[++i]);
            }
        }
        board = new Board(new int[BOARD_SIZE * BOARD_SIZE]);
        gcells = new Cell[SHAPES.length];
        for (int id = 1; id < SHAPES.length; id++) {
            gcells[id] = new Cell(SHAPES[id], (id + 1) % SHAPES.length);
        }
    }

    static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Num Cells", gcells.length - 1);
        System.out.printf("%25s = %-10s \n", "Board Size", BOARD_SIZE);
        System.out.printf("%25s = %-10s \n", "Cutoff Level", cutoffLevel);
    }

    /**
     * Fills NWS with the candidate top-left corners of cell id and returns their number. The
     * corners do not depend on the shape, so the calls for a cell's shapes write the same list
     * (asyncs spawned for an earlier shape may still be reading it).
     */
    static int starts(final int id, final int shape, final IntPair[] NWS, final Cell[] cells) {
        int k = 0;
        for (int a = 0; a < cells.length; a++) {
            if (a > 0 && cells[a].bot == 0) {
                continue;
            }
            final int row = a == 0 ? 0 : cells[a].bot;
            for (int b = 0; b < cells.length && k < NWS.length; b++) {
                if (b > 0 && cells[b].bot == 0) {
                    continue;
                }
                final int column = b == 0 ? 0 : cells[b].rhs;
                boolean known = false;
                for (int j = 0; j < k; j++) {
                    known |= NWS[j].v0 == row && NWS[j].v1 == column;
                }
                if (!known) {
                    NWS[k].v0 = row;
                    NWS[k].v1 = column;
                    k++;
                }
            }
        }
        return k;
    }

    /**
     * A copy of the cells in which cell id is laid at the location in the given shape.
     */
    static Cell[] extractCells(final int id, final Cell[] cells, final IntPair location, final int shape) {
        final Cell[] result = Arrays.copyOf(cells, cells.length);
        final Cell placed = new Cell(cells[id].alt, cells[id].next);
        placed.top = location.v0;
        placed.lhs = location.v1;
        placed.bot = location.v0 + placed.alt[shape][0];
        placed.rhs = location.v1 + placed.alt[shape][1];
        result[id] = placed;
        return result;
    }

    static IntPair calculateFootprint(final Cell placed, final IntPair footprint) {
        return new IntPair(Math.max(footprint.v0, placed.bot), Math.max(footprint.v1, placed.rhs));
    }

    static void updateArea(final BoardResult result, final int area, final Board board, final IntPair footprint) {
        if (area < result.area) {
            result.area = area;
            result.board = board;
            result.footprint = footprint;
        }
    }

    static void criticalSection(final AtomicBoolean lock, final Runnable body) {
        while (!lock.compareAndSet(false, true)) {
            Thread.onSpinWait();
        }
        try {
            body.run();
        } finally {
            lock.set(false);
        }
    }

    static void floorPlanVerify(final int area) {
        System.out.printf("%25s = %-10s \n", "Minimum Area", area);
        if (area != EXPECTED_AREA) {
            System.out.println("[ERROR] The minimum area should be " + EXPECTED_AREA);
        }
    }

    static class IntPair {
        public int v0;
        public int v1;

        IntPair() {
        }

        IntPair(final int v0, final int v1) {
            this.v0 = v0;
            this.v1 = v1;
        }

        static IntPair[] array(final int n) {
            final IntPair[] result = new IntPair[n];
            for (int i = 0; i < n; i++) {
                result[i] = new IntPair();
            }
            return result;
        }
    }

    /**
     * A cell with its shapes and the id of the next cell (0 ends the chain); once laid, its rows
     * top..bot-1 and columns lhs..rhs-1 (bot is 0 while it is not laid).
     */
    static class Cell {
        public final int n;
        public final int[][] alt;
        public final int next;
        int top;
        int bot;
        int lhs;
        int rhs;

        Cell(final int[][] alt, final int next) {
            this.n = alt.length;
            this.alt = alt;
            this.next = next;
        }
    }

    /**
     * A BOARD_SIZE x BOARD_SIZE board holding at each square the id of the cell laid there, or 0.
     */
    static class Board {
        private final int[] squares;

        private Board(final int[] squares) {
            this.squares = squares;
        }

        static Board instance(final Board source) {
            return new Board(source.squares.clone());
        }

        /**
         * Lays cell id down where the cells say; false if it leaves the board or covers a laid cell.
         */
        boolean lay_down(final int id, final Cell[] cells) {
            final Cell cell = cells[id];
            if (cell.bot > BOARD_SIZE || cell.rhs > BOARD_SIZE) {
                return false;
            }
            for (int r = cell.top; r < cell.bot; r++) {
                for (int c = cell.lhs; c < cell.rhs; c++) {
                    if (squares[r * BOARD_SIZE + c] != 0) {
                        return false;
                    }
                    squares[r * BOARD_SIZE + c] = id;
                }
            }
            return true;
        }
    }

    /**
     * The smallest area found, with its board and footprint; written under a lock, read without.
     */
    static class BoardResult {
        private volatile int area = Integer.MAX_VALUE;
        Board board;
        IntPair footprint;

        boolean checkArea(final int area) {
            return area < this.area;
        }

        int area() {
            return area;
        }
    }
}
