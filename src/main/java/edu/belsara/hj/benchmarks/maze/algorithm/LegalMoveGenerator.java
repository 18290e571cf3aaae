package edu.belsara.hj.benchmarks.maze.algorithm;

import java.util.Set;

/**
 * Get legal moves from this point.
 * <br/>
 * Ex: finding a path through a room in a maze would return points
 *     that have no walls between them.
 * 
 */
public interface LegalMoveGenerator {

    /**
     * Sets of int[] compare by identity, so duplicate coordinates may appear.
     */
    public Set<int[]> getLegalMoves(int x, int y);
}
