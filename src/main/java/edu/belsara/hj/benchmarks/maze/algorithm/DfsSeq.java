package edu.belsara.hj.benchmarks.maze.algorithm;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Recursive depth-first search. Call depth grows with the length of the current path, so long
 * corridors deepen the Java stack.
 */
public class DfsSeq implements Search {

    private SearchListener listener = null;
    /**
     * onPath holds the rooms on the current trial path. visited only grows, so each room is
     * entered at most once per instance.
     */
    private final HashSet<Long> onPath = new HashSet<>();
    private final HashSet<Long> visited = new HashSet<>();

    private void alertStart(int x, int y) {
        if (listener != null) {
            listener.startProcessRoomEvent(x, y);
        }
    }

    private void alertBacktrack(int x, int y) {
        if (listener != null) {
            listener.backtrackRoomEvent(x, y);
        }
    }

    private void alertEnd(int x, int y) {
        if (listener != null) {
            listener.endProcessRoomEvent(x, y);
        }
    }

    private void alertRoomStatusChange(int x, int y, SearchListener.RoomStatus status) {
        if (listener != null) {
            listener.changeRoomStatus(x, y, status);
        }
    }

    @Override
    public void addSearchListener(SearchListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        } else {
            throw new IllegalStateException("Multiple listener registration attempted!");
        }
    }

    @Override
    public boolean search(int startX, int startY, int goalX, int goalY, LegalMoveGenerator g) {
        boolean found = false;

        // we're visiting the current node, so let's indicate this to the listener
        alertStart(startX, startY);

        // mark the current node as being on the assumed path and as visited
        int[] cur = new int[2];
        cur[0] = startX;
        cur[1] = startY;
        onPath.add(Util.toLong(cur));
        visited.add(Util.toLong(cur));
        alertRoomStatusChange(startX, startY, SearchListener.RoomStatus.ON_PATH);

        // if the current node is not the goal, then compute its adjacent nodes,
        // recurse on the nodes not yet visited, and return true if 
        // one of the recursive calls returns true.  If none return true, remove
        // the current node from the assumed path and return false.
        if (startX != goalX || startY != goalY) {
            // get legal moves
            ArrayList<int[]> legalMoves = new ArrayList<>(g.getLegalMoves(startX, startY));

            // test each move to see if it leads to the goal
            for (int[] move : legalMoves) {
                // This also skips rooms that were abandoned earlier, since they stay in visited.
                if (visited.contains(Util.toLong(move))) {
                    continue;
                }

                // recurse, and stop as soon as the recursive call reaches the goal
                if (search(move[0], move[1], goalX, goalY, g)) {
                    found = true;
                    break;
                }
                else{
                    // notify the listener that we backtracked
                    alertBacktrack(startX, startY);
                }
            }

            // This covers rooms with no legal moves too. On success the room stays in onPath, so
            // onPath ends up holding the found path.
            if (!found) {
                onPath.remove(Util.toLong(cur));
                alertRoomStatusChange(startX, startY, SearchListener.RoomStatus.ABANDONED);
            }
        } else {
            // this branch fires when the current node is equal to the goal.
            found = true;
        }
        // This fires for every room after its recursive calls, so start and end events nest like
        // the call stack.
        alertEnd(startX, startY);
        return found;
    }
}
