package edu.belsara.hj.benchmarks.maze.algorithm;

import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * Sequential A* search that only enqueues points that have not been seen yet.
 */
public class AStarSeq implements Search {

    private SearchListener listener = null;
    private static enum Color {

        WHITE, GRAY, BLACK
    }
    /**
     * Only GRAY and BLACK are ever stored; a missing key counts as WHITE. These maps are never
     * cleared, so their entries carry over into later calls on the same instance.
     */
    private final HashMap<Long, Color> color = new HashMap<>();
    private final HashMap<Long, Long> parent = new HashMap<>();
    private final HashMap<Long, Integer> distance = new HashMap<>();
    /**
     * Rebuilt on every call to search. Its comparator reads distance, so every key needs a
     * distance entry before it is added.
     */
    private PriorityQueue<Long> queue;

    /**
     * Compares locations in the queue based on the paths found so far to get to the location
     * plus the estimate to the goal.
     */
    private class GoalEstimateComparator implements Comparator<Long> {

        int _goalX;
        int _goalY;

        public GoalEstimateComparator(int goalX, int goalY) {
            _goalX = goalX;
            _goalY = goalY;
        }

        @Override
        public int compare(Long first, Long second) {
            int[] p1 = Util.toPoint(first);
            int[] p2 = Util.toPoint(second);

            // for the first point, compute the distance from here to the goal
            int d1 = distance.get(first);
            d1 += Math.abs(_goalX - p1[0]) + Math.abs(_goalY - p1[1]);

            // and now, do the same for the second point
            int d2 = distance.get(second);
            d2 += Math.abs(_goalX - p2[0]) + Math.abs(_goalY - p2[1]);

            // Orders by steps taken plus Manhattan distance to the goal. With goal (5,5), point
            // (2,3) reached in 4 steps scores 4 + 3 + 2 = 9.
            return d1 - d2;
        }
    }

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
        // Only one listener may be registered; a second call throws, even with the same listener.
        if (this.listener == null) {
            this.listener = listener;
        } else {
            throw new IllegalStateException("Multiple listener registration attempted!");
        }
    }

    @Override
    public boolean search(final int startX, final int startY, final int goalX, final int goalY, LegalMoveGenerator g) {
        GoalEstimateComparator comparator = new GoalEstimateComparator(goalX, goalY);
        // This is only an initial capacity hint. Goal (20,30) gives 60. A goal on row or column 0
        // gives 0, which PriorityQueue rejects, hence the clamp to 1.
        int initialSize = (goalX * goalY) / 10;

        // the following could occur if we have a maze of some small number of points.
        if (initialSize < 1) {
            initialSize = 1;
        }

        queue = new PriorityQueue<>(initialSize, comparator);

        // add the start node to the queue, but first change the color to gray since we have enqueued it
        long startAsLong = Util.toLong(startX, startY);
        color.put(startAsLong, Color.GRAY);
        // This must be set before queue.add, because the comparator unboxes distance.get for every
        // key it compares.
        distance.put(startAsLong, 0);
        alertRoomStatusChange(startX, startY, SearchListener.RoomStatus.PROCESSING);
        // The start's null parent is what ends the trace back from the goal.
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
                // A room is enqueued at most once and its distance never changes afterwards, so
                // the heap ordering stays consistent without re-insertion.
                if (color.containsKey(u_asLong) && color.get(u_asLong) != Color.WHITE) {
                    continue;
                }

                color.put(u_asLong, Color.GRAY);
                alertRoomStatusChange(u[0], u[1], SearchListener.RoomStatus.PROCESSING);
                parent.put(u_asLong, v_asLong);
                distance.put(u_asLong, distance.get(v_asLong) + 1);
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
