package edu.belsara.hj.benchmarks.maze;

/**
 * The status of a room during cell traversal.
 * <br/>
 * A room may not have been visited with any traversal event yet.
 * During the (first) traversal the room may be on the current
 * estimated path or it may not.  During a second traversal,
 * a process knows that a room that has been abandoned by the first traversal process.
 * 
 */
public enum Status {

    /**
     * Declaration order fixes the ordinals 0, 1, 2, so reordering changes ordinal() and compareTo.
     */
    NotVisited, OnPath, Abandoned
}
