/*
 * Runs three sequential maze searches over a small character grid and checks the rooms each one
 * marks as on the path. grid turns rows of text into a LegalMoveGenerator in which x is the column
 * and y the row. pathOf attaches a listener that records ON_PATH rooms, runs the search from (0,0)
 * to (6,0), and hands the success flag back through a one-element array. The tests check three
 * things: that each search reaches the goal, the path length for the searches other than DfsSeq,
 * and failure when a wall column cuts the goal off.
 */
package edu.belsara.hj.benchmarks.maze;

import edu.belsara.hj.benchmarks.maze.algorithm.AStarSeq;
import edu.belsara.hj.benchmarks.maze.algorithm.BfsSeq;
import edu.belsara.hj.benchmarks.maze.algorithm.DfsSeq;
import edu.belsara.hj.benchmarks.maze.algorithm.LegalMoveGenerator;
import edu.belsara.hj.benchmarks.maze.algorithm.Search;
import edu.belsara.hj.benchmarks.maze.algorithm.SearchListener;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MazeSearchTest {

    /** '#' is a wall; moves go to the four neighbours that are open. */
    static LegalMoveGenerator grid(final String... rows) {
        return (x, y) -> {
            // An int[] in a HashSet is compared by identity, so equal coordinates would not merge;
            // each of the four directions adds at most one array, so no room appears twice.
            final Set<int[]> moves = new HashSet<>();
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                final int nx = x + d[0], ny = y + d[1];
                // The row index is checked before rows[ny] is read, and each row's own length
                // bounds x, so rows of different lengths work.
                if (ny >= 0 && ny < rows.length && nx >= 0 && nx < rows[ny].length() && rows[ny].charAt(nx) != '#') {
                    moves.add(new int[]{nx, ny});
                }
            }
            return moves;
        };
    }

    static final String[] MAZE = {
            "..#....",
            ".##.##.",
            "....#..",
            "##.##.#",
            "......."};

    /** Rooms that end ON_PATH, in the order they were marked. */
    static List<String> pathOf(final Search search, final LegalMoveGenerator moves, final boolean[] found) {
        final List<String> path = new ArrayList<>();
        search.addSearchListener(new SearchListener() {
            public void startProcessRoomEvent(int x, int y) { }
            public void backtrackRoomEvent(int x, int y) { }
            public void endProcessRoomEvent(int x, int y) { }
            public void changeRoomStatus(int x, int y, RoomStatus status) {
                if (status == RoomStatus.ON_PATH) {
                    // Rooms are kept as "x,y" strings so the test can look them up with contains.
                    path.add(x + "," + y);
                }
            }
        });
        found[0] = search.search(0, 0, 6, 0, moves);
        return path;
    }

    @Test
    public void eachSearchFindsThePathThroughTheMaze() {
        for (Search search : new Search[]{new BfsSeq(), new DfsSeq(), new AStarSeq()}) {
            final boolean[] found = new boolean[1];
            final List<String> path = pathOf(search, grid(MAZE), found);
            assertTrue(search.getClass().getSimpleName(), found[0]);
            assertTrue(path.contains("0,0") && path.contains("6,0"));
            if (!(search instanceof DfsSeq)) {
                // the shortest way goes up through (3,1): 10 moves, so 11 rooms
                assertEquals(search.getClass().getSimpleName(), 11, path.size());
            }
        }
    }

    @Test
    public void noSearchReachesAWalledOffGoal() {
        // Column 2 is a wall on all three rows, so (4,0) cannot be reached from (0,0).
        final String[] walled = {"..#..", "..#..", "..#.."};
        for (Search search : new Search[]{new BfsSeq(), new DfsSeq(), new AStarSeq()}) {
            assertFalse(search.getClass().getSimpleName(), search.search(0, 0, 4, 0, grid(walled)));
        }
    }
}
