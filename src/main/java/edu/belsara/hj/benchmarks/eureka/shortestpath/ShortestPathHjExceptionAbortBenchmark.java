/*
 * Runs a parallel best-first search from rootNode for a node that foundElement accepts, keeping
 * the shortest goal distance in one AtomicLong shared by every task. The root task polls a
 * PriorityQueue and adds each polled node's children to it. When shouldCreateAsync approves, the
 * pending queue is split and each non-empty part is searched by a new async task running the same
 * findElement loop. A task stops by throwing AbortedException.INSTANCE when it reaches a goal or
 * when its next distance already exceeds the best, and the result is printed after finish returns.
 */
package edu.belsara.hj.benchmarks.eureka.shortestpath;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.eureka.util.Counter;
import edu.belsara.hj.runtime.javafj.AbortedException;

import java.io.IOException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import static edu.belsara.hj.Module0.finish;
import static edu.belsara.hj.Module1.async;
import static edu.belsara.hj.benchmarks.eureka.shortestpath.ShortestPathConfig.*;
import static edu.belsara.hj.benchmarks.eureka.util.Counter.Counter;

/**
 * Implementation of the looking for Eureka benchmark.
 */
public class ShortestPathHjExceptionAbortBenchmark extends edu.belsara.hj.benchmarks.Benchmark {
    private ShortestPathHjExceptionAbortBenchmark() {

    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ShortestPathHjExceptionAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        ShortestPathConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        ShortestPathConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {

        // Reverses natural Long order, so compare(distance, best) < 0 holds exactly when best <
        // distance: distance 15 against best 12 gives 12.compareTo(15) = -1 and aborts, while an
        // equal distance of 12 does not.
        final Comparator<Long> resultComparator = new Comparator<Long>() {
            @Override
            public int compare(final Long o1, final Long o2) {
                return o2.compareTo(o1);
            }
        };

        // Long.MAX_VALUE marks that no goal has been reached yet; tasks lower it only through the
        // compare-and-set loop in findElement.
        final AtomicLong result = new AtomicLong(Long.MAX_VALUE);

        finish(new HjSuspendable() {
            @Override
            public void run() {
                final Node root = rootNode;
                // With no comparator given, the queue polls in NodeDistance's natural ordering.
                final Queue<NodeDistance> workingCopy = new PriorityQueue<>();
                workingCopy.offer(new NodeDistance(root, 0));
                // The root task starts with Counter(0), whereas every spawned task starts with
                // Counter(nodeGranularity).
                findElement(result, workingCopy, Counter(0));
            }

            final void findElement(final AtomicLong resultObject, final Queue<NodeDistance> workingCopy, final Counter processedCounter) {
                // The shared best is read only on every checkGranularity-th polled node rather
                // than on each one, which keeps reads of the AtomicLong down.
                int g = checkGranularity;
                while (true) {
                    if (workingCopy.isEmpty()) {
                        break;
                    }
                    final NodeDistance nodeDistance = workingCopy.poll();
                    final Node node = nodeDistance.node;
                    final long distance = nodeDistance.distance;
                    if (foundElement(node)) {
                        long currentBest;
                        boolean success;
                        // Retries if another task changed the best between get and compareAndSet;
                        // Math.min keeps a smaller stored value, so best 12 with distance 9 stores
                        // 9, while best 7 with distance 9 stores 7 again.
                        do {
                            currentBest = resultObject.get();
                            success = resultObject.compareAndSet(currentBest, Math.min(currentBest, distance));
                        } while (!success);
                        // The throw unwinds this task's whole stack, so the rest of its queue is
                        // abandoned once a goal is recorded.
                        throw AbortedException.INSTANCE;
                    }
                    if (--g == 0) {
                        // Prunes when this node is already farther than the best goal distance any
                        // task has recorded.
                        if (resultComparator.compare(distance, resultObject.get()) < 0) {
                            throw AbortedException.INSTANCE;
                        } else {
                            g = checkGranularity;
                        }
                    }

                    // The count drops once per expanded node, and shouldCreateAsync uses it
                    // together with the node to decide when to hand off pending work.
                    processedCounter.decrement();
                    addChildren(node, distance, workingCopy);
                    if (shouldCreateAsync(processedCounter, node)) {
                        processPendingNodes(resultObject, workingCopy);
                    }
                }
            }

            private void processPendingNodes(final AtomicLong resultObject, final Queue<NodeDistance> workingCopy) {
                if (!workingCopy.isEmpty()) {
                    final Queue<NodeDistance>[] candidates = split(workingCopy);
                    for (final Queue<NodeDistance> candidate : candidates) {
                        if (candidate.isEmpty()) {
                            continue;  // split leaves the second queue empty for a single node
                        }
                        async(new HjSuspendable() {
                            @Override
                            public void run() {
                                // A new task first compares its head distance with the best, so
                                // work queued before a goal was found is dropped without being
                                // expanded.
                                final NodeDistance nodeDistance = candidate.peek();
                                final long currentBest = resultObject.get();
                                if (resultComparator.compare(nodeDistance.distance, currentBest) < 0) {
                                    throw AbortedException.INSTANCE;
                                }
                                findElement(resultObject, candidate, Counter(nodeGranularity));
                            }
                        });
                    }
                }
            }
        });

        // Read once finish returns; MAX_VALUE is left only if no task reached a goal.
        if (result.get() == Long.MAX_VALUE) {
            System.out.println("ERROR: Did not find element!");
        } else {
            System.out.printf("%25s = %-10s \n", "Shortest path to goal", result.get());
        }
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double totalTimeMillis) {
        ShortestPathConfig.cleanup(this);
    }
}
