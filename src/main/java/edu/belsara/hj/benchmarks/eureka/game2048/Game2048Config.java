/*
 * Sets up a best-first search over 2048 boards toward a target tile. parseArgs reads the options
 * and then calls initialize, which builds a table of tile placements, one per move number, from a
 * seeded Random and makes the starting board from entry 0. Boards store each tile as its exponent
 * of two, and Direction performs each move by rotating, sliding and merging left, then rotating
 * back. A board's neighbors are the moves that change it, each followed by placing the entry for
 * its move number, so every path at move k draws the same entry. validate prints and resets the
 * shared node counters between iterations.
 */
package edu.belsara.hj.benchmarks.eureka.game2048;

import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;

public final class Game2048Config {
    protected static int boardSize = 4; // board is boardSize x boardSize
    protected static int targetValue = 6; // target tile is 2^N

    /**
     * Length of the placement table; a board whose move count plus one reaches it has no
     * neighbors, so this also caps search depth.
     */
    protected static int maxMoves = 2000;
    /**
     * Upper bound on how many nodes one search task handles before splitting its queue; the task
     * budget doubles from 1 until it reaches this value.
     */
    protected static int asyncGranularity = 10000;
    protected static int checkGranularity = 1000;

    /**
     * When set, neighbors and isSolution increment the two counters, and validate prints them.
     */
    protected static boolean count = false;
    protected static boolean debug = false;

    /**
     * After each reset the generated count starts at 1 to include the initial board; the visited
     * count counts isSolution calls.
     */
    private static ThreadLocalCounter nodesGeneratedCounter = new ThreadLocalCounter();
    private static ThreadLocalCounter nodesVisitedCounter = new ThreadLocalCounter();

    /**
     * Entry m says where and what to place after a board reaches move m; it is built by
     * initialize, so parseArgs must run before any board is expanded.
     */
    private static CellEntry[] generatedCellEntries = null;
    protected static Game2048Board initialBoard = null;

    /**
     * Each option that takes a value advances i to consume the next argument, so a trailing option
     * with no value throws ArrayIndexOutOfBoundsException and a non-numeric value throws
     * NumberFormatException. Unknown arguments are skipped.
     */
    protected static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            final String loopOptionKey = args[i];
            switch (loopOptionKey) {
                case "-s":
                    i++;
                    boardSize = Integer.parseInt(args[i]);
                    break;
                case "-t":
                    i++;
                    targetValue = Integer.parseInt(args[i]);
                    break;
                case "-m":
                    i++;
                    maxMoves = Integer.parseInt(args[i]);
                    break;
                case "-ng":
                    i++;
                    asyncGranularity = Integer.parseInt(args[i]);
                    break;
                case "-cg":
                    i++;
                    checkGranularity = Integer.parseInt(args[i]);
                    break;
                case "-count":
                case "-work":
                    count = true;
                    break;
                case "-debug":
                case "-verbose":
                    debug = true;
                    break;
                default:
                    break;
            }
        }

        // Runs after all options are read, so the placement table and starting board use the final
        // boardSize and maxMoves.
        initialize();
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Board size", boardSize);
        System.out.printf("%25s = %-10s \n", "Target value", targetValue);
        System.out.printf("%25s = %-10s \n", "Max moves", maxMoves);
        System.out.printf("%25s = %-10s \n", "Async Granularity", asyncGranularity);
        System.out.printf("%25s = %-10s \n", "Check Granularity", checkGranularity);
        System.out.printf("%25s = %-10s \n", "Count", count);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Prints the counters before resetting them, so the figures belong to the iteration just run.
     * A null board and a board whose maximum tile is not the target are both reported as errors.
     */
    protected static void validate(final Game2048Board solution) {
        if (Game2048Config.count) {
            System.out.printf("%25s = %-10s \n", "Num Nodes Generated", nodesGeneratedCounter.get());
            System.out.printf("%25s = %-10s \n", "Num Nodes Visited", nodesVisitedCounter.get());
        }

        nodesGeneratedCounter.reset();
        // Restarts the generated count at 1 to include the initial board, as initialize does.
        nodesGeneratedCounter.increment();

        nodesVisitedCounter.reset();

        if (solution == null) {
            System.out.println("ERROR: No solution found!");
        } else if(!solution.isSolution()) {
            System.out.println("ERROR: Computed board is not a valid solution!");
        }
    }

    private static void initialize() {
        final int numCells = boardSize * boardSize;
        // Seeding with the cell count makes the placement table identical on every run for a given
        // board size and move limit.
        final Random generator = new Random(numCells);
        generatedCellEntries = new CellEntry[maxMoves];

        for (int m = 0; m < maxMoves; m++) {
            final int locationIndex = generator.nextInt(numCells);
            // Exponent 1 (a 2 tile) with probability 0.9, otherwise exponent 2 (a 4 tile).
            final byte cellValue = (byte) (generator.nextDouble() < 0.9 ? 1 : 2);
            generatedCellEntries[m] = new CellEntry(locationIndex, cellValue);
        }

        // Entry 0 places one tile on an empty board, so the search starts from a single tile at
        // numMoves 0.
        initialBoard = Game2048Board.factory(generatedCellEntries[0], boardSize, 0);
        nodesGeneratedCounter.reset();
        nodesGeneratedCounter.increment();
        nodesVisitedCounter.reset();
    }

    /**
     * Drains list by polling alternately into two new priority queues, so from a priority-ordered
     * input the 1st, 3rd, 5th best go to the first queue and the 2nd, 4th to the second. With an
     * odd count the first queue gets one more, and list is empty afterwards.
     */
    protected static <T> Queue<T>[] split(final Queue<T> list) {
        @SuppressWarnings("unchecked")
        final Queue<T>[] retValue = new PriorityQueue[]{new PriorityQueue<T>(), new PriorityQueue<T>()};
        while (!list.isEmpty()) {
            retValue[0].add(list.poll());
            if (!list.isEmpty()) {
                retValue[1].add(list.poll());
            }
        }
        return retValue;
    }

    /**
     * Appends every board one move away; at the move limit neighbors returns an empty list and
     * nothing is added.
     */
    protected static void processGameNode(final Queue<Game2048Board> queue, final Game2048Board loopNode) {
        final List<Game2048Board> neighbors = loopNode.neighbors();
        for (Game2048Board neighbor : neighbors) queue.add(neighbor);
    }

    /**
     * locationIndex is reduced modulo the number of empty cells when it is used, so it may be as
     * large as the cell count minus one.
     */
    private static class CellEntry {
        public final int locationIndex;
        public final byte cellValue;

        private CellEntry(final int locationIndex, final byte cellValue) {
            this.locationIndex = locationIndex;
            this.cellValue = cellValue;
        }
    }

    /**
     * Each constant copies the source board with numMoves one higher, reuses the leftward slide by
     * rotating before and after it, and yields null when the move leaves the cells unchanged.
     */
    private enum Direction {
        LEFT {
            @Override
            protected Game2048Board execute(final Game2048Board srcBoard) {
                final Game2048Board newBoard = new Game2048Board(srcBoard.boardData, srcBoard.numMoves + 1);

                final int boardSize = Game2048Config.boardSize;
                final byte[] boardData = newBoard.boardData;
                executeLeft(boardSize, boardData);

                return Direction.executionResult(srcBoard, newBoard);
            }
        },

        UP {
            @Override
            protected Game2048Board execute( final Game2048Board srcBoard) {
                final Game2048Board newBoard = new Game2048Board(srcBoard.boardData, srcBoard.numMoves + 1);

                final int boardSize = Game2048Config.boardSize;
                final byte[] boardData = newBoard.boardData;
                // Four rotations in total restore the original orientation; only the number done
                // before executeLeft decides which edge the tiles slide toward.
                rotateLeft(boardSize, boardData);
                executeLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);

                return Direction.executionResult(srcBoard, newBoard);
            }
        },

        RIGHT {
            @Override
            protected Game2048Board execute(final Game2048Board srcBoard) {
                final Game2048Board newBoard = new Game2048Board(srcBoard.boardData, srcBoard.numMoves + 1);

                final int boardSize = Game2048Config.boardSize;
                final byte[] boardData = newBoard.boardData;
                // A half turn before and after makes the leftward slide act toward the opposite
                // edge.
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                executeLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);

                return Direction.executionResult(srcBoard, newBoard);
            }
        },

        DOWN {
            @Override
            protected Game2048Board execute(final Game2048Board srcBoard) {
                final Game2048Board newBoard = new Game2048Board(srcBoard.boardData, srcBoard.numMoves + 1);

                final int boardSize = Game2048Config.boardSize;
                final byte[] boardData = newBoard.boardData;
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);
                executeLeft(boardSize, boardData);
                rotateLeft(boardSize, boardData);

                return Direction.executionResult(srcBoard, newBoard);
            }
        };

        protected abstract Game2048Board execute(final Game2048Board srcBoard);

        /**
         * The comparison runs before the new tile is placed, so a move that neither slides nor
         * merges produces no neighbor; otherwise the copy's maximum is computed.
         */
        private static Game2048Board executionResult(final Game2048Board srcBoard, final Game2048Board newBoard) {
            if (Arrays.equals(srcBoard.boardData, newBoard.boardData)) return null;
            newBoard.updateMaximum();
            return newBoard;
        }

        /**
         * Slide, merge, slide: mergeLeft needs tiles packed to the left to find equal neighbours
         * and leaves gaps that the second alignLeft closes. Example row [1,1,1,0]: align leaves
         * it, merge gives [2,0,1,0], align gives [2,1,0,0].
         */
        protected void executeLeft(final int boardSize, final byte[] boardData) {
            alignLeft(boardSize, boardData);
            mergeLeft(boardSize, boardData);
            alignLeft(boardSize, boardData);
        }

        /**
         * Aligns a given 2d matrix to the left.
         *
         * @param boardSize board of size boardSizexboardSize
         * @param boardData 2d matrix of Byte values | must have boardSize x boardSize dimensions | gets modified in place
         */
        protected void alignLeft(final int boardSize, final byte[] boardData) {
            // Each empty cell pulls in the nearest non-empty cell to its right. Example row
            // [0,1,0,2]: j=0 takes the 1 giving [1,0,0,2], then j=1 takes the 2 giving [1,2,0,0].
            for (int i = 0; i < boardSize; i++) {
                for (int j = 0; j < boardSize; j++) {
                    final int selfIndex = computeIndex(boardSize, i, j);
                    if (boardData[selfIndex] == 0) {
                        for (int n = j + 1; n < boardSize; n++) {
                            final int neighIndex = computeIndex(boardSize, i, n);
                            if (boardData[neighIndex] != 0) {
                                boardData[selfIndex] = boardData[neighIndex];
                                boardData[neighIndex] = 0;
                                break;
                            }
                        }
                    }
                }
            }

            // Only prints a message on failure; the board is left as it is.
            if (!verifyLeftAligned(boardSize, boardData)) {
                System.out.println("ERROR: board is not left aligned!");
            }
        }

        /**
         * Returns false as soon as a non-empty cell has an empty cell directly to its left.
         */
        protected boolean verifyLeftAligned(final int boardSize, final byte[] boardData) {
            for (int i = 0; i < boardSize; i++) {
                for (int j = 1; j < boardSize; j++) {
                    int selfIndex = computeIndex(boardSize, i, j);
                    int neighIndex = computeIndex(boardSize, i, j - 1);

                    if (boardData[selfIndex] != 0 && boardData[neighIndex] == 0) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Merges a given 2d Matrix Right to Left.
         * Assumes board has already been left aligned.
         *
         * @param boardSize board of size boardSizexboardSize
         * @param boardData 2d matrix of Byte values | must have boardSize x boardSize dimensions | gets modified in place
         */
        protected void mergeLeft(final int boardSize, final byte[] boardData) {
            for (int i = 0; i < boardSize; i++) {
                // Pairs are checked from the left end of the row toward the right.
                for (int j = 0; j < boardSize - 1; j++) {
                    int selfIndex = computeIndex(boardSize, i, j);
                    int neighIndex = computeIndex(boardSize, i, j + 1);

                    // Empty pairs are excluded so zeros never merge; adding one to the exponent
                    // doubles the tile, e.g. two 4s (exponent 2) become an 8 (exponent 3).
                    if (boardData[selfIndex] != 0 && boardData[selfIndex] == boardData[neighIndex]) { // merge
                        boardData[selfIndex] = (byte)(boardData[neighIndex] + 1); // since we store 2^cellValue
                        boardData[neighIndex] = 0;
                        // Together with the loop increment, this skips the pair right of the merged
                        // cell, so a tile that just merged is not merged again in the same move.
                        j++; // jump
                    }
                }
            }
        }

        /**
         * Rotates a given 2d Matrix by 90 degrees towards the left/west.
         *
         * @param boardSize board of size boardSizexboardSize
         * @param boardData 2d matrix of Byte values | must have boardSize x boardSize dimensions | gets modified in place
         */
        protected void rotateLeft(final int boardSize, final byte[] boardData) {
            // last is the highest index and center the innermost ring; odd adds one step per side
            // for even board sizes, whose innermost ring is 2x2. For boardSize 4 this gives last
            // 3, center 1, odd 1.
            int last = boardSize - 1,
                    center = last / 2,
                    odd = last % 2;

            // Each r is one ring, outermost first, and each d cycles four cells, one per side. For
            // boardSize 4 the first step sends (0,3) to (0,0), (3,3) to (0,3), (3,0) to (3,3) and
            // (0,0) to (3,0), a quarter turn counterclockwise.
            for (int r = center; r >= 0; r--) {
                for (int d = center - r; d < center + r + odd; d++) {
                    // clockwise
                    byte temp = boardData[computeIndex(boardSize, center - r, d)];
                    boardData[computeIndex(boardSize, center - r, d)] = boardData[computeIndex(boardSize, d, last - center + r)];
                    boardData[computeIndex(boardSize, d, last - center + r)] = boardData[computeIndex(boardSize, last - center + r, last - d)];
                    boardData[computeIndex(boardSize, last - center + r, last - d)] = boardData[computeIndex(boardSize, last - d, center - r)];
                    boardData[computeIndex(boardSize, last - d, center - r)] = temp;
                }
            }
        }

        private int computeIndex(final int boardSize, final int i, final int j) {
            return i * boardSize + j;
        }
    }

    /**
     * Ordered so a PriorityQueue polls the board with the highest tile first.
     */
    protected static class Game2048Board implements Comparable<Game2048Board> {

        private final byte[] boardData;
        protected final int numMoves;
        /**
         * Exponent of the largest tile, not the tile value itself.
         */
        private int maximumValue;

        /**
         * Places table entry 0 on an empty board and records its maximum.
         */
        protected static Game2048Board factory(final CellEntry cellEntry, final int boardSize, final int numMoves) {
            final Game2048Board board = new Game2048Board(boardSize, numMoves);
            board.fill(cellEntry);
            board.updateMaximum();
            return board;
        }

        private Game2048Board(final int boardSize, final int numMoves) {
            final int numCells = boardSize * boardSize;
            boardData = new byte[numCells];
            this.numMoves = numMoves;
        }

        private Game2048Board(final byte[] boardData, final int numMoves) {
            // Copies the cells so a move never changes the board it was derived from.
            this.boardData = Arrays.copyOf(boardData, boardData.length);
            this.numMoves = numMoves;
        }

        public int maximumValue() {
            return (int) Math.pow(2, maximumValue); // boardData stores power of 2 values
        }

        /**
         * Tries the four directions in declaration order and keeps each board a move changed; the
         * generated counter counts only those.
         */
        protected List<Game2048Board> neighbors() {
            final List<Game2048Board> resultList = new ArrayList<>();
            for (final Direction direction : Direction.values()) {
                final Game2048Board newBoard = move(direction);
                if (newBoard != null) {
                    resultList.add(newBoard);
                    if (Game2048Config.count) nodesGeneratedCounter.increment();
                }
            }

            return resultList;
        }

        private Game2048Board move(final Direction direction) {
            // At the last table index there is no entry for the next move, so the board has no
            // neighbors.
            if (numMoves + 1 == generatedCellEntries.length) return null;

            // The entry depends only on the resulting move number, not on the path taken.
            final CellEntry cellEntry = generatedCellEntries[numMoves + 1];
            final Game2048Board board = direction.execute(this);
            if (board != null) board.fill(cellEntry);

            return board;
        }

        /**
         * Places the entry's value in the k-th empty cell in row-major order, where k is
         * locationIndex modulo the empty count; e.g. empty cells at indices 3, 7 and 9 with
         * locationIndex 5 give k = 2 and index 9. Returns false and changes nothing when the board
         * is full.
         */
        private boolean fill(final CellEntry cellEntry) {
            int numEmptyCells = 0;
            for (int index = 0; index < boardData.length; index++) {
                if (boardData[index] == 0) numEmptyCells++;
            }
            if (numEmptyCells == 0) return false; // there are no more moves

            final int location = cellEntry.locationIndex % numEmptyCells;
            int i = 0;
            for (int j = 0; i <= location && j < boardData.length; j++) {
                if (boardData[j] == 0) {
                    if (i == location) boardData[j] = cellEntry.cellValue;
                    i++;
                }
            }

            return true;
        }

        /**
         * maximumValue is only ever raised; it starts at 0 on each new board, so one call finds
         * that board's largest exponent.
         */
        private void updateMaximum() {
            for (final int loopValue : boardData) {
                if (loopValue > maximumValue) maximumValue = loopValue;
            }
        }

        @Override
        public int compareTo(final Game2048Board other) {
            // A board with a larger maximum compares as smaller, so it sits at the head of a
            // PriorityQueue.
            return other.maximumValue - maximumValue; // max heap
        }

        public boolean isSolution() {
            if(count) nodesVisitedCounter.increment();
            // Exact match of exponents: targetValue 6 matches a 64 tile, and a larger maximum does
            // not count.
            return maximumValue == targetValue; // board data stores power of 2 values
        }
    }
}
