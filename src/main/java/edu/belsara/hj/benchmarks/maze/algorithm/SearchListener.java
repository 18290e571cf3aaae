package edu.belsara.hj.benchmarks.maze.algorithm;

/**
 * Provides event information for a search algorithm. This listener's interface
 * is fairly self describing, but the specific implementation details are
 * specified here.
 */
public interface SearchListener {

    /**
     * Alerts the listener that the current room being processed is beginning.
     */
    public void startProcessRoomEvent(int x, int y);

    /**
     * Alerts the listener that a room is being backtracked to.
     */
    public void backtrackRoomEvent(int x, int y);

    /**
     * Alerts the listener that the current room being processed is stopping.
     */
    public void endProcessRoomEvent(int x, int y);

    /**
     * Changes the room's status.
     */
    public void changeRoomStatus(int x, int y, RoomStatus status);

    /**
     * BFS and A* send PROCESSING on enqueue, ABANDONED after expansion, and ON_PATH during
     * trace-back. DFS sends only ON_PATH and ABANDONED.
     */
    public static enum RoomStatus {

        NOT_VISITED, PROCESSING, ON_PATH, ABANDONED
    }
}
