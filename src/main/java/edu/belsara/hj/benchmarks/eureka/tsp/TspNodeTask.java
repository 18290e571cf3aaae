/*
 * Runs one spawned part of the search. A fresh start drops the whole queue if the lower bound of
 * its head node already exceeds the shared best cost. Otherwise it hands the queue and its
 * granularity to TspComputeTask.callComputeTsp, resuming through the same pc protocol.
 */
package edu.belsara.hj.benchmarks.eureka.tsp;

import edu.belsara.kilim.State;

import java.util.PriorityQueue;

class TspNodeTask extends edu.belsara.hj.api.HjSuspendable {

  final PriorityQueue loopQueue;
  final int newGranularity;
  final TspComputeTask owner;
  public static final boolean $isWoven = true;


  TspNodeTask(final TspComputeTask owner, final PriorityQueue queue, final int newGranularity) {
    super();
    this.owner = owner;
    this.loopQueue = queue;
    this.newGranularity = newGranularity;
  }


  public void run(edu.belsara.kilim.Fiber fiber)throws edu.belsara.hj.api.SuspendableException {
    TspComputeTask o;
    PriorityQueue queue;
    int granularity;

    // pc 0: fresh call; pc 1: resuming, the callee restores its own frame
    switch(fiber.pc) {
      case 0: {
        // The queue is non-empty here because processPendingNodes spawns tasks only for non-empty
        // parts.
        final Node headNode = (Node) loopQueue.peek();
        final int bestCost = owner.benchmark.bestSolution.get().solutionCost();
        // prune: no tour in this queue can beat the best known one
        if (headNode.lowerBound() > bestCost) {
          return;
        }
        o = owner;
        queue = loopQueue;
        granularity = newGranularity;
        break;
      }
      default:
        fiber.wrongPC();
      case 1:
        // Null is enough on resume, since callComputeTsp then takes the task instance from
        // fiber.getCallee().
        o = null;
        queue = null;
        granularity = 0;
        break;
    }

    TspComputeTask.callComputeTsp(o, queue, granularity, fiber.down());

    switch (fiber.up()) {
      case 2: {
        // paused: save the state needed to resume at pc 1
        final State state = new State();
        state.self = this;
        state.pc = 1;
        fiber.setState(state);
        return;
      }
      case 3:
        return;
      default:
        return;
    }
  }


  public void run()throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

}
