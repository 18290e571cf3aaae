package edu.belsara.hj.benchmarks.maze.algorithm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Sequential breadth-first search. The FIFO queue means that the first time the goal is polled,
 * its parent chain has the fewest moves.
 */
public class BfsSeq implements Search {

    private SearchListener listener = null;
    private static enum Color {

        WHITE, GRAY, BLACK
    }
    /**
     * Absence of a key means WHITE. These maps and the queue are never cleared, so they carry over
     * into later calls on the same instance.
     */
    private final HashMap<Long, Color> color = new HashMap<>();
    private final HashMap<Long, Long> parent = new HashMap<>();
    private final Queue<Long> queue = new LinkedList<>();

    private void alertRoomStatusChange(int x, int y, SearchListener.RoomStatus status) {
        if (listener != null) {
            listener.changeRoomStatus(x, y, status);
        }
    }

    private void alertRoomStart(int x, int y) {
        if (listener != null) {
            listener.startProcessRoomEvent(x, y);
        }
    }

    private void alertRoomEnd(int x, int y) {
        if (listener != null) {
            listener.endProcessRoomEvent(x, y);
        }
    }

    /**
     * Tells this algorithm about a listener
     */
    @Override
    public void addSearchListener(SearchListener listener) {
        // A second registration throws, even if it passes the same listener.
        if (this.listener == null) {
            this.listener = listener;
        } else {
            throw new IllegalStateException("Multiple listener registration attempted!");
        }
    }

    @Override
    public boolean search(final int startX, final int startY, final int goalX, final int goalY, LegalMoveGenerator g) {
        // add the start node to the queue, but first change the color to gray since we have enqueued it
        long startAsLong = Util.toLong(startX, startY);
        color.put(startAsLong, Color.GRAY);
        alertRoomStatusChange(startX, startY, SearchListener.RoomStatus.PROCESSING);
        // A null parent stops the trace-back loop at the start room.
        parent.put(startAsLong, null);
        queue.add(startAsLong);

        // begin the search
        while (!queue.isEmpty()) {
            long v_asLong = queue.poll();
            int[] v = Util.toPoint(v_asLong);

            alertRoomStart(v[0], v[1]);

            // check if we are at the goal
            if (v[0] == goalX && v[1] == goalY) {

                // mark and trace the path from the goal to the start as being on the path
                int[] cur = v;
                while (cur != null) {
                    alertRoomStatusChange(cur[0], cur[1], SearchListener.RoomStatus.ON_PATH);
                    Long cur_asLong = parent.get(Util.toLong(cur));
                    if (cur_asLong != null) {
                        cur = Util.toPoint(cur_asLong);
                    } else {
                        cur = null;
                    }
                }
                return true;
            }

            // enqueue the adjacent nodes if they are not already on the queue
            for (int[] u : g.getLegalMoves(v[0], v[1])) {
                long u_asLong = Util.toLong(u);
                // Rooms turn GRAY when enqueued, not when polled, so no room enters the queue
                // twice.
                if (color.containsKey(u_asLong) && color.get(u_asLong) != Color.WHITE) {
                    continue;
                }
                color.put(u_asLong, Color.GRAY);
                alertRoomStatusChange(u[0], u[1], SearchListener.RoomStatus.PROCESSING);
                parent.put(u_asLong, v_asLong);
                queue.add(u_asLong);
            }
            color.put(v_asLong, Color.BLACK);
            alertRoomEnd(v[0], v[1]);
            // rooms that end up on the final path are marked ON_PATH
            // again once the goal has been reached.
            alertRoomStatusChange(v[0], v[1], SearchListener.RoomStatus.ABANDONED);
        }
        return false;
    }
}
