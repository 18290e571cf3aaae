/*
 * Drives the manual-abort branch-and-bound TSP search. run seeds a priority queue with the root
 * and starts computeTsp at granularity 1. computeTsp polls nodes, stores cheaper complete tours in
 * the benchmark's shared AtomicReference, and at intervals returns early when the current node's
 * lower bound cannot beat the best cost. Once enough nodes are expanded, processPendingNodes
 * splits the remaining queue and spawns a subtask per non-empty part; each subtask re-enters
 * computeTsp with a doubled granularity.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.PriorityQueue;
import java.util.Queue;

class TspManualAbortTask extends HjSuspendable {

    final Node root;
    final TspHjManualAbortBenchmark benchmark;

    TspManualAbortTask(final TspHjManualAbortBenchmark benchmark, final Node root) {
        this.benchmark = benchmark;
        this.root = root;
    }

    @Override
    public void run() throws SuspendableException {
        // create a new priority queue and insert the root node
        final PriorityQueue<Node> queue = new PriorityQueue<Node>();
        queue.add(root);

        //to know the problem size
        System.out.printf("%25s = %-10s \n", "Root Lower Bound", root.lowerBound());

        computeTsp(queue, 1);
    }

    final void computeTsp(final PriorityQueue<Node> workingCopy, final int granularity) throws SuspendableException {
        //create local values
        int counter = 0;
        // g counts down to the next bound check; with checkGranularity 3 the test runs on the 3rd,
        // 6th, 9th polled node.
        int g = TspConfig.checkGranularity;

        while (!workingCopy.isEmpty()) {
            counter++;

            //generate search tree node
            final Node loopNode = workingCopy.poll();

            TspConfig.trackVisit(loopNode);

            //reconsider the bestSolution value
            final int loopNodeCost = loopNode.solutionCost();
            // Read before any update at this node, so the abort test below uses this snapshot.
            final int bestKnownCost = benchmark.bestSolution.get().solutionCost();
            if (loopNode.size() == TspConfig.numCities-1 && loopNodeCost < bestKnownCost) {
                TspConfig.updateSolution(loopNode, benchmark.bestSolution);
            }

            //check the abort
            g--;
            if (g == 0) {
                if (loopNode.lowerBound() >= bestKnownCost) {
                    // The return ends only this call, leaving the nodes still in workingCopy
                    // unexplored; subtasks already spawned keep running.
                    return;
                }
                g = TspConfig.checkGranularity;
            }

            TspConfig.addChildren(workingCopy, loopNode);

            if (counter >= granularity) {
                processPendingNodes(workingCopy, granularity);
            }
        }
    }

    private void processPendingNodes(final Queue<Node> workingCopy, final int granularity) {
        if (!workingCopy.isEmpty()) {
            // Granularity doubles up to nodeGranularity: 1 becomes 2, then 4, then 8, until the
            // cap.
            final int newGranularity = Math.min(2 * granularity, TspConfig.nodeGranularity);

            final PriorityQueue<Node>[] queues = TspConfig.split(workingCopy);
            for (final PriorityQueue<Node> loopQueue : queues) {
                if (!loopQueue.isEmpty()) {
                    Module1.async(new TspManualAbortSubtask(this, loopQueue, newGranularity));
                }
            }
        }
    }
}
