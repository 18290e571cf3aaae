/*
 * Runs one spawned piece of the manual-abort TSP search. It skips its queue when the head's lower
 * bound exceeds the shared best tour cost, and otherwise continues through the owning task's
 * computeTsp.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.PriorityQueue;

class TspManualAbortSubtask extends HjSuspendable {

    final PriorityQueue loopQueue;
    final int newGranularity;
    final TspManualAbortTask task;

    TspManualAbortSubtask(final TspManualAbortTask task, final PriorityQueue loopQueue, final int newGranularity) {
        this.task = task;
        this.loopQueue = loopQueue;
        this.newGranularity = newGranularity;
    }

    @Override
    public void run() throws SuspendableException {
        final Node headNode = (Node)loopQueue.peek();
        final int bestKnownCost = task.benchmark.bestSolution.get().solutionCost();
        // Returning normally drops every node in this queue unexplored, without any exception.
        if (headNode.lowerBound() > bestKnownCost) {
            return;
        }

        task.computeTsp(loopQueue, newGranularity);
    }
}
