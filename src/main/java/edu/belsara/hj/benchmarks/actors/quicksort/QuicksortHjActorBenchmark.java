/*
 * Sorts the shared input array with one master actor and a pool of worker actors. The master hands
 * each work range to a worker in round-robin order. A worker partitions the range and then either
 * returns both halves to the master as new work or, for small ranges, finishes them sequentially,
 * and afterwards reports done. When every range sent has reported done, the master tells each
 * worker to stop and exits once all of them have echoed the stop back. cleanupIteration checks the
 * order and regenerates the input.
 */
package edu.belsara.hj.benchmarks.actors.quicksort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.actors.Actor;

import java.io.IOException;

/**
 * Parallel quicksort benchmark using a master actor and a pool of worker actors.
 */
public class QuicksortHjActorBenchmark extends Benchmark {

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new QuicksortHjActorBenchmark());
    }

    private QuicksortHjActorBenchmark() {
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        QuicksortConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        QuicksortConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {

        // Settings are read into locals before any actor exists, so this iteration sorts the array
        // built by the latest initializeData.
        final int numWorkers = QuicksortConfig.NUM_WORKERS;
        final int[] dataArray = QuicksortConfig.DATA_ARRAY;
        final int priorities = QuicksortConfig.PRIORITIES;

        Module1.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Master master = new Master(numWorkers, dataArray, priorities);
                master.start();
            }
        });
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {

        boolean valid = QuicksortConfig.valid(QuicksortConfig.DATA_ARRAY);
        System.out.printf("%25s = %-10s \n", "Sorting valid", valid);
        // The same seed restores identical unsorted input for the next iteration.
        QuicksortConfig.initializeData();
    }

    static class Master extends Actor<Object> {

        private final int numWorkers;
        private final int[] dataArray;
        private final int priorities;
        private final Worker[] workers;

        private int messageCounter = 0;
        private int numWorkersTerminated = 0;
        private int numWorkSent = 0;
        private int numWorkCompleted = 0;

        Master(final int numWorkers, final int[] dataArray, final int priorities) {
            this.numWorkers = numWorkers;
            this.dataArray = dataArray;
            this.priorities = priorities;
            workers = new Worker[numWorkers];
        }

        @Override
        public void onPostStart() {
            for (int i = 0; i < numWorkers; i++) {
                workers[i] = new Worker(this, i);
                workers[i].start();
            }

            // The whole array starts at priority 0. An empty array gives the range 0..-1, which a
            // worker reports done without sorting.
            final QuicksortConfig.WorkMessage workMessage = new QuicksortConfig.WorkMessage(0, dataArray, 0, dataArray.length - 1);
            sendWork(workMessage);
        }

        private void sendWork(final QuicksortConfig.WorkMessage workMessage) {
            // With 3 workers, successive messages go to workers 0, 1, 2, 0. numWorkers must be at
            // least 1 for this index and modulo.
            workers[messageCounter].send(workMessage);
            messageCounter = (messageCounter + 1) % numWorkers;
            numWorkSent++;
        }

        @Override
        protected void process(final Object theMsg) {
            if (theMsg instanceof QuicksortConfig.WorkMessage) {
                final QuicksortConfig.WorkMessage workMessage = (QuicksortConfig.WorkMessage) theMsg;
                sendWork(workMessage);
            } else if (theMsg instanceof QuicksortConfig.DoneMessage) {
                numWorkCompleted++;
                // The test relies on a worker sending its child WorkMessages to the master before
                // its own DoneMessage, so the children are counted as sent.
                if (numWorkCompleted == numWorkSent) {
                    for (int i = 0; i < numWorkers; i++) {
                        workers[i].send(QuicksortConfig.StopMessage.ONLY);
                    }
                }
            } else if (theMsg instanceof QuicksortConfig.StopMessage) {
                // Each worker echoes the stop just before it exits, so reaching numWorkers means
                // every worker has stopped.
                numWorkersTerminated++;
                if (numWorkersTerminated == numWorkers) {
                    exit();
                }
            }
        }
    }

    private static class Worker extends Actor<Object> {

        private final Master master;
        private final int id;
        private final int threshold;

        public Worker(final Master master, final int id) {
            this.master = master;
            this.id = id;
            this.threshold = QuicksortConfig.THRESHOLD;
        }

        @Override
        protected void process(final Object theMsg) {
            if (theMsg instanceof QuicksortConfig.WorkMessage) {
                final QuicksortConfig.WorkMessage workMessage = (QuicksortConfig.WorkMessage) theMsg;
                // Done follows quicksortPar whether the range was sorted here or its halves were
                // handed back.
                quicksortPar(workMessage, threshold);
                master.send(QuicksortConfig.DoneMessage.ONLY);
            } else if (theMsg instanceof QuicksortConfig.StopMessage) {
                master.send(theMsg);
                exit();
            }
        }

        private void quicksortPar(final QuicksortConfig.WorkMessage workMessage, final int threshold) {
            final int P = workMessage.priority;
            final int[] data = workMessage.data;
            final int start = workMessage.startInc;
            final int end = workMessage.endInc;

            // if the range contains at least two elements
            if (start < end) {
                // partition array around pivot p
                final HjPoint p = QuicksortConfig.partition(data, start, end);
                // i is pivot start, j is pivot end
                final int i = p.get(0);
                final int j = p.get(1);
                // i is the last index of the left part and j the first of the right part, so the
                // pivot between them is left out. With THRESHOLD 1024, a 1025-element range is
                // split, while a 1024-element range is sorted here.
                if ((end - start + 1) > threshold) {
                    // worth the effort
                    // hand both halves back to the master
                    master.send(new QuicksortConfig.WorkMessage(P + 1, data, start, i));
                    master.send(new QuicksortConfig.WorkMessage(P + 1, data, j, end));
                } else {
                    // not worth the effort
                    // compute sequentially
                    quicksortSeq(data, start, i);
                    quicksortSeq(data, j, end);
                }
            }
        }

        /**
         * Recursive sequential quicksort over the inclusive range, which stops at ranges shorter
         * than two elements.
         */
        private static void quicksortSeq(final int[] data, final int start, final int end) {
            if (start < end) {
                // partition array around pivot p
                final HjPoint p = QuicksortConfig.partition(data, start, end);
                // i is pivot start, j is pivot end
                final int i = p.get(0);
                final int j = p.get(1);
                quicksortSeq(data, start, i);
                quicksortSeq(data, j, end);
            }
        }
    }

}
