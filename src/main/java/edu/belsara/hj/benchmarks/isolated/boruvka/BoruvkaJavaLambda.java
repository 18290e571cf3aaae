/*
 * Merges graph components in parallel along each component's cheapest edge and reports the
 * resulting edge count and total weight. A fixed number of worker threads poll components from the
 * shared Loader.nodesLoaded queue. Each worker locks a component, then locks the other end of its
 * minimum edge, marks that end dead and merges it in. Workers share the queue and the static
 * result field. Per-thread success and conflict counts are summed into static totals only after
 * all threads are joined. The graph must be reloaded before each run, because a run drains the
 * queue and kills merged components.
 */
package edu.belsara.hj.benchmarks.isolated.boruvka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;

public class BoruvkaJavaLambda extends Benchmark {
    /**
     * Static totals built from every worker's counters after the join; initialize and
     * cleanupIteration reset them so each iteration counts from zero.
     */
    public static long conflicts = 0;
    public static long successes = 0;
    private String filename;
    private int numThreads;

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new BoruvkaJavaLambda());
    }

    private BoruvkaJavaLambda() {
    }

    @Override
    public void initialize(String[] args) throws IOException {
        filename = args[0];
        numThreads = Integer.parseInt(args[1]);

        // Reads the graph named by filename; the workers then draw components from
        // Loader.nodesLoaded.
        Loader.read(filename);

        conflicts = 0;
        successes = 0;
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "filename", filename);
        System.out.printf("%25s = %-10s \n", "numThreads", numThreads);
    }

    @Override
    public void runIteration() throws SuspendableException {
        // The plain entry point only reports that the class was not woven; the Fiber overload
        // below does the actual work.
        KilimTask.errNotWoven();
    }

    @Override
    public void runIteration(Fiber __task) throws SuspendableException {
        final int numThreads = this.numThreads;
        final Thread[] ths = new Thread[numThreads];
        final BoruvkaThread[] bth = new BoruvkaThread[numThreads];
        int i;

        for (i = 0; i < numThreads; i++) {
            bth[i] = new BoruvkaThread(i);
            ths[i] = new Thread(bth[i]);
        }

        // Every thread is created before any starts and joined before the counters are read, so
        // the per-thread fields are read only after their worker has finished.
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


        for (i = 0; i < numThreads; i++) {
            conflicts += bth[i].conflicts;
            successes += bth[i].successes;
        }

        // Components still in the queue once all workers have stopped.
        System.out.println("Pending nodes = " + Loader.nodesLoaded.size());
        System.out.println("Result = " + BoruvkaThread.result);
        System.out.println("Finished with edges = " + BoruvkaThread.result.totalEdges + ",  total weight = " + BoruvkaThread.result.totalWeight + " Conflicts: " + conflicts + " Successes: " + successes);
    }

    @Override
    public void cleanupIteration(boolean lastIter, double execTimeMillis) {
        // Skips the reload after the final iteration; otherwise it rereads the file because the
        // previous run merged components and drained the queue.
        if (lastIter) {return;}
        System.out.println();

        Loader.read(filename);

        conflicts = 0;
        successes = 0;
    }

    private static class BoruvkaThread implements Runnable {
        /**
         * Written by whichever worker finds a component with no minimum edge; it is shared by all
         * threads and kept across iterations until overwritten.
         */
        public static Component result = null;
        public int conflicts = 0;
        public int successes = 0;
        int th;

        public BoruvkaThread(int th) {
            this.th = th;
        }

        /**
         * Here the re-offer happens inside the selectComp lock, and only while selectComp is
         * alive. It also happens for the final component before the loop stops.
         */
        public void run() {
            // This is a one-element array so the anonymous runnables can clear it.
            final boolean[] keepLooping = new boolean[]{true};
            Component select;

            // A dead component is dropped because nothing re-offers it. A live one goes back on
            // the queue either after its merge attempt or after a failed lock, so another poll
            // retries it.
            do {
                select = Loader.nodesLoaded.poll();
                if (select != null) {
                    final Component selectComp = select;
                    boolean outerLockSuccess = tryLock(selectComp, new Runnable() {
                        public void run() {
                            // check if the node has turned dead
                            if (!selectComp.isDead) {
                                Edge e = selectComp.getMinEdge();
                                // A null edge means nothing is left to join, for example once
                                // every other component has been merged into this one.
                                if (e == null) {
                                    //found the result
                                    keepLooping[0] = false;
                                } else {
                                    Component other = e.getOther(selectComp);
                                    boolean innerLockSuccess = tryLock(other, new Runnable() {
                                        public void run() {
                                            // other can die between getMinEdge and acquiring its
                                            // lock if another thread merged it first, so its state
                                            // is checked again under the lock.
                                            if (!other.isDead) {
                                                assert !other.isDead;
                                                // Marking other dead while its lock is held makes
                                                // any thread that later polls and locks it skip it
                                                // instead of merging it twice.
                                                other.isDead = true;
                                                selectComp.merge(other, e.weight);
                                            }
                                        }
                                    });

                                    // An inner success is counted even when other was already dead
                                    // and no merge happened.
                                    if (innerLockSuccess) {
                                        successes++;
                                    } else {
                                        conflicts++;
                                    }
                                }
                                Loader.nodesLoaded.offer(selectComp);
                            }
                        }
                    });
                    // This is counted separately from the inner attempt, so one merge adds 2 to
                    // successes.
                    if (outerLockSuccess) {
                        successes++;
                    } else {
                        conflicts++;
                        // The component was not processed, so it is re-offered unchanged rather
                        // than lost.
                        Loader.nodesLoaded.offer(selectComp);
                    }

                } else {
                    keepLooping[0] = false;
                }
            } while (keepLooping[0]);

            // select is non-null only when a component with no minimum edge cleared keepLooping.
            if (select != null) {
                result = select;
            }
        }
    }

    /**
     * Runs runnable only if the lock was acquired. The finally block releases the lock even when
     * runnable throws. The return value says whether runnable ran.
     */
    private static boolean tryLock(Component component, Runnable runnable) {
        boolean success = component.tryLock();
        if (success) {
            try {
                runnable.run();
            } finally {
                component.releaseLock();
            }
            return true;
        } else {
            return false;
        }
    }
}
