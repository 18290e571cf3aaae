/*
 * Runs the same Boruvka merging over Loader's graph with plain Java threads, using each
 * component's tryLock instead of isolated sections. Each thread polls a component and locks it. It
 * then locks the other end of its cheapest edge, marks that neighbour dead, merges it in and
 * offers the component back. A failed tryLock on either side counts as a conflict and requeues the
 * component unchanged. The static result and counters are shared across threads and iterations.
 */
package edu.belsara.hj.benchmarks.isolated.boruvka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;

public class BoruvkaJava extends Benchmark {
    public static long conflicts = 0;
    public static long successes = 0;
    private String filename;
    private int numThreads;

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new BoruvkaJava());
    }

    private BoruvkaJava() {
    }

    public void initialize(String[] args) throws IOException {
        filename = args[0];
        numThreads = Integer.parseInt(args[1]);

        Loader.read(filename);

        conflicts = 0;
        successes = 0;
    }

    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "filename", filename);
        System.out.printf("%25s = %-10s \n", "numThreads", numThreads);
    }

    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Starts every thread before joining any, so they run concurrently; an interrupted join prints
     * its stack trace and moves on to the next thread.
     */
    public void runIteration(Fiber __task) throws SuspendableException {
        final int numThreads = this.numThreads;
        final Thread[] ths = new Thread[numThreads];
        final BoruvkaThread[] bth = new BoruvkaThread[numThreads];
        int i;

        for (i = 0; i < numThreads; i++) {
            bth[i] = new BoruvkaThread(i);
            ths[i] = new Thread(bth[i]);
        }

        for (i = 0; i < numThreads; i++) {
            ths[i].start();
        }

        for (i = 0; i < numThreads; i++) {
            try {
                ths[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace(System.err);
            }
        }


        // Adds onto the static totals, which initialize and cleanupIteration zero before each
        // iteration.
        for (i = 0; i < numThreads; i++) {
            conflicts += bth[i].conflicts;
            successes += bth[i].successes;
        }

        System.out.println("Pending nodes = " + Loader.nodesLoaded.size());
        System.out.println("Result = " + BoruvkaThread.result);
        System.out.println("Finished with edges = " + BoruvkaThread.result.totalEdges + ",  total weight = " + BoruvkaThread.result.totalWeight + " Conflicts: " + conflicts + " Successes: " + successes);
    }

    /**
     * The graph is reloaded because a run merges components and drains the queue; the final
     * iteration skips this.
     */
    public void cleanupIteration(boolean lastIter, double execTimeMillis) {
        if (lastIter) {return;}
        System.out.println();

        Loader.read(filename);

        conflicts = 0;
        successes = 0;
    }

    private static class BoruvkaThread implements Runnable {
        public static Component result = null;
        public int conflicts = 0;
        public int successes = 0;
        int th;

        public BoruvkaThread(int th) {
            this.th = th;
        }

        public void run() {
            Component select;

            // The loop ends when the queue is empty or when a component with no minimum edge is
            // found.
            while ((select = Loader.nodesLoaded.poll()) != null) {
                boolean lock = select.tryLock();
                if (lock) {
                    // check if the node has turned dead
                    if (!select.isDead) {
                        Edge e = select.getMinEdge();
                        // A component with no minimum edge spans the whole tree; break leaves
                        // select non-null so it becomes result.
                        if (e == null) {
                            //found the result
                            break;
                        } else {
                            Component other = e.getOther(select);
                            boolean lockOther = other.tryLock();
                            // Example: if A's cheapest edge leads to B but another thread holds
                            // B's lock, this counts a conflict and A goes back on the queue to
                            // retry later.
                            if (lockOther) {
                                if (!other.isDead) {
                                    assert !other.isDead;
                                    other.isDead = true;
                                    select.merge(other, e.weight);
                                }
                                other.releaseLock();
                                successes++;
                            } else {
                                conflicts++;
                            }
                        }
                    } else {
                        // dead nodes are dropped from the queue
                        select.releaseLock();
                        // continue skips the offer below, so dead components drop out of the
                        // queue.
                        continue;
                    }
                    select.releaseLock();
                } else {
                    conflicts++;
                }
                Loader.nodesLoaded.offer(select);
            }
            if (select != null) {
                result = select;
            }
        }
    }
}
