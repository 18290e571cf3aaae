/*
 * Computes a minimum spanning tree of the graph that Loader reads from a file, using Boruvka-style
 * merging run by numTasks parallel tasks under the HJ runtime. Each BoruvkaTask polls a component
 * from Loader.nodesLoaded and finds its cheapest edge in one isolated section. In a second
 * isolated section over both endpoints, it merges the neighbour in if nothing changed in between.
 * Tasks share the queue, the components and the static result, and per-task counts are summed into
 * the static totals after finish.
 */
package edu.belsara.hj.benchmarks.isolated.boruvka;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;

public class BoruvkaHjLib extends Benchmark {
    public static long conflicts = 0;
    public static long successes = 0;
    private String filename;
    int numTasks;

    private BoruvkaHjLib() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new BoruvkaHjLib());
    }

    /**
     * Expects args[0] as the graph file and args[1] as the task count; a non-numeric count throws
     * before anything is loaded.
     */
    public void initialize(String[] args) throws IOException {
        filename = args[0];
        numTasks = Integer.parseInt(args[1]);

        Loader.read(filename);

        conflicts = 0;
        successes = 0;

        // Sets the isolatedLocks runtime property before any iteration enters an isolated section.
        HjSystemProperty.isolatedLocks.setProperty("32");
    }

    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "filename", filename);
        System.out.printf("%25s = %-10s \n", "numTasks", numTasks);
    }

    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }


    /**
     * Needs numTasks of at least 1, because bth[0] is run directly by the enclosing activity while
     * tasks 1 to numTasks-1 are spawned with asyncNb.
     */
    public void runIteration(Fiber __task) throws SuspendableException {
        final BoruvkaTask[] bth = new BoruvkaTask[numTasks];

        Module1.finish(new HjSuspendable() {
            public static final boolean $isWoven = true;
            public void run(Fiber __task) throws SuspendableException {
                for (int i = 0; i < numTasks; i++) {
                    bth[i] = new BoruvkaTask(i);
                }

                for (int ii = 1; ii < numTasks; ii++) {
                    // Copies the loop index into a final local so the anonymous runnable can
                    // capture it.
                    final int iii = ii;
                    Module1.asyncNb(new HjRunnable() {
                        public void run() {
                            bth[iii].run();
                        }
                    });
                }
                bth[0].run();

            }
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        });

        // The statics are zeroed so the printed totals cover only this iteration; the per-task
        // counters are read after finish returns, once the spawned tasks have ended.
        conflicts = 0;
        successes = 0;
        for (int i = 0; i < numTasks; i++) {
            conflicts += bth[i].conflicts;
            successes += bth[i].successes;
        }

        System.out.println("Pending nodes = " + Loader.nodesLoaded.size());
        System.out.println("Result = " + BoruvkaTask.result);
        System.out.println("Finished with edges = " + BoruvkaTask.result.totalEdges + ",  total weight = " + BoruvkaTask.result.totalWeight + " Conflicts: " + conflicts + " Successes: " + successes);
    }

    public void cleanupIteration(boolean lastIter, double execTimeMillis) {
        if (lastIter) {return;}
        System.out.println();

        Loader.read(filename);

        conflicts = 0;
        successes = 0;
    }

    static class BoruvkaTask implements Runnable {
        final int th;
        public static Component result = null;
        public int conflicts = 0;
        public int successes = 0;

        public BoruvkaTask(int th) {
            this.th = th;
        }

        public void run() {
            // Single-element arrays let the anonymous runnables set these values, since captured
            // locals must be effectively final.
            final boolean[] keepLooping = new boolean[]{true};
            Component select;
            do {
                select = Loader.nodesLoaded.poll();
                final Component selectComp = select;
                // An empty queue ends this task without setting result.
                if (select == null) {
                    keepLooping[0] = false;
                } else {
                    final boolean[] processComp = new boolean[]{true};
                    final Edge[] edgeToProcess = new Edge[]{null};
                    final Component[] otherComp = new Component[]{null};
                    // Phase one, isolated on the selected component only: a dead component is
                    // skipped and not re-offered, so it leaves the queue; a component with no
                    // minimum edge is the finished tree and stops this task.
                    Module2.isolated(selectComp, new HjRunnable() {
                        public void run() {
                            if (selectComp.isDead) {
                                processComp[0] = false;
                            } else {
                                final Edge edge = selectComp.getMinEdge();
                                if (edge == null) {
                                    System.out.println("Task-" + BoruvkaTask.this.th + " RESULT=" + selectComp);
                                    keepLooping[0] = false;
                                } else {
                                    otherComp[0] = edge.getOther(selectComp);
                                }
                                edgeToProcess[0] = edge;
                            }
                        }
                    });

                    if (processComp[0] && keepLooping[0]) {
                        final Component otherComponent = otherComp[0];
                        // Phase two, isolated on both endpoints: it merges only if the minimum
                        // edge is still the same object found in phase one and neither side has
                        // died meanwhile, otherwise it counts a conflict; either way the selected
                        // component goes back on the queue.
                        Module2.isolated(selectComp, otherComponent, new HjRunnable() {
                            public void run() {
                                Edge edge = selectComp.getMinEdge();
                                if (edge != edgeToProcess[0]) {
                                    conflicts++;
                                } else if (selectComp.isDead || otherComponent.isDead) {
                                    conflicts++;
                                } else {
                                    assert !otherComponent.isDead;
                                    otherComponent.isDead = true;
                                    selectComp.merge(otherComponent, edge.weight);
                                    successes++;
                                }
                            }
                        });
                        Loader.nodesLoaded.offer(selectComp);
                    }
                }
            } while (keepLooping[0]);
            // select is non-null here only when the loop stopped on a component with no minimum
            // edge, so result holds the finished tree.
            if (select != null) {
                result = select;
            }
        }


    }
}
