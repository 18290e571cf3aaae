package edu.belsara.hj.benchmarks.maze.algorithm;

/**
 * To create a search algorithm, you'll need to provide a class
 * that implements this interface.
 */
public interface Search {

    /**
     * Tells this algorithm about a listener
     */
    public void addSearchListener(SearchListener listener);

    /**
     * Returns whether or not the search has found a path to the goal.
     */
    public boolean search(final int startX, final int startY,
            final int goalX, final int goalY,
            LegalMoveGenerator g);
}
