/*
 * Runs one spawned piece of the exception-abort TSP search. It compares the head of its queue with
 * the shared best tour cost, then either throws the abort exception or continues through the
 * owning task's computeTsp with the raised granularity.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.javafj.AbortedException;

import java.util.PriorityQueue;

class TspExceptionAbortSubtask extends HjSuspendable {

    final PriorityQueue loopQueue;
    final int newGranularity;
    final TspExceptionAbortTask task;

    TspExceptionAbortSubtask(final TspExceptionAbortTask task, final PriorityQueue loopQueue, final int newGranularity) {
        this.task = task;
        this.loopQueue = loopQueue;
        this.newGranularity = newGranularity;
    }

    @Override
    public void run() throws SuspendableException {
        // processPendingNodes spawns this only for a non-empty queue, so peek yields a node: the
        // first one under Node's natural ordering.
        final Node headNode = (Node)loopQueue.peek();
        final int bestKnownCost = task.benchmark.bestSolution.get().solutionCost();
        if (headNode.lowerBound() > bestKnownCost) {
            throw AbortedException.INSTANCE;
        }

        task.computeTsp(loopQueue, newGranularity);
    }
}
