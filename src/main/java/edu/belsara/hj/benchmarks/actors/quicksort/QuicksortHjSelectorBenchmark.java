/*
 * Runs the same parallel quicksort, but the master is a selector whose incoming messages go to
 * channels keyed by MessagePriority constants. A work message lands on the channel matching its
 * recursion depth, capped at PRIORITIES-1, while done and stop messages all use P_LOWEST. Channels
 * beyond the configured count are disabled when the master starts. The master dispatches work
 * round-robin, counts sent and completed ranges, and stops the workers once the counts match. It
 * exits after each worker has echoed the stop back.
 */
package edu.belsara.hj.benchmarks.actors.quicksort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.actors.Selector;
import edu.belsara.hj.runtime.actors.Actor;

import java.io.IOException;

/**
 * Parallel quicksort benchmark using a prioritized selector as master and a pool of worker actors.
 */
public class QuicksortHjSelectorBenchmark extends Benchmark {

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new QuicksortHjSelectorBenchmark());
    }

    private QuicksortHjSelectorBenchmark() {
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

        // Locals are taken before the actors start, so the iteration sorts the array from the
        // latest initializeData.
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
        // Regenerating from the same seed gives the next iteration identical unsorted input.
        QuicksortConfig.initializeData();
    }

    static class Master extends Selector<Object> {

        private final int numWorkers;
        private final int[] dataArray;
        private final int priorities;
        private final Worker[] workers;

        private int messageCounter = 0;
        private int numWorkersTerminated = 0;
        private int numWorkSent = 0;
        private int numWorkCompleted = 0;

        Master(final int numWorkers, final int[] dataArray, final int priorities) {
            // Passes the enum whose constants are the keys used by disable and send(channel, msg).
            super(QuicksortConfig.MessagePriority.class);
            this.numWorkers = numWorkers;
            this.dataArray = dataArray;
            this.priorities = priorities;
            workers = new Worker[numWorkers];
        }

        @Override
        public void onPostStart() {
            final QuicksortConfig.MessagePriority[] messagePriorities = QuicksortConfig.MessagePriority.values();
            final int maxPriority = messagePriorities.length - 1;
            // disable the priority channels beyond the configured number of priorities
            for (int p = priorities; p < maxPriority; p++) {
                disable(messagePriorities[p]);
            }

            for (int i = 0; i < numWorkers; i++) {
                workers[i] = new Worker(this, i);
                workers[i].start();
            }

            // The whole array, bounds 0..length-1, starts on channel P00. An empty array gives
            // 0..-1, which a worker reports done at once.
            final QuicksortConfig.WorkMessage workMessage = new QuicksortConfig.WorkMessage(0, dataArray, 0, dataArray.length - 1);
            sendWork(workMessage);
        }

        private void sendWork(final QuicksortConfig.WorkMessage workMessage) {
            // Round-robin dispatch: with 3 workers, messages go to 0, 1, 2, 0. At least one worker
            // is required for the index and modulo.
            workers[messageCounter].send(workMessage);
            messageCounter = (messageCounter + 1) % numWorkers;
            numWorkSent++;
        }

        /**
         * Workers call this through their Master-typed field, so all their messages are routed
         * here. A work priority indexes the enum directly and stays at most 29 because the
         * WorkMessage constructor caps it at PRIORITIES-1.
         */
        public void send(final Object theMsg) {
            if (theMsg instanceof QuicksortConfig.WorkMessage) {
                final QuicksortConfig.WorkMessage workMessage = (QuicksortConfig.WorkMessage) theMsg;
                final QuicksortConfig.MessagePriority channel = QuicksortConfig.MessagePriority.values()[workMessage.priority];
                send(channel, theMsg);
            } else {
                send(QuicksortConfig.MessagePriority.P_LOWEST, theMsg);
            }
        }

        @Override
        protected void process(final Object theMsg) {
            if (theMsg instanceof QuicksortConfig.WorkMessage) {
                final QuicksortConfig.WorkMessage workMessage = (QuicksortConfig.WorkMessage) theMsg;
                sendWork(workMessage);
            } else if (theMsg instanceof QuicksortConfig.DoneMessage) {
                numWorkCompleted++;
                // Completion relies on a worker sending its child WorkMessages before its
                // DoneMessage, which counts those children as sent before the parent counts as
                // completed.
                if (numWorkCompleted == numWorkSent) {
                    for (int i = 0; i < numWorkers; i++) {
                        workers[i].send(QuicksortConfig.StopMessage.ONLY);
                    }
                }
            } else if (theMsg instanceof QuicksortConfig.StopMessage) {
                // Workers echo the stop just before exiting, so this count reaching numWorkers
                // means all of them have stopped.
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
                quicksortPar(workMessage, threshold);
                // Done is sent after quicksortPar returns, whether the range was sorted here or
                // split into two new WorkMessages.
                master.send(QuicksortConfig.DoneMessage.ONLY);
            } else if (theMsg instanceof QuicksortConfig.StopMessage) {
                master.send(theMsg);
                exit();
            }
        }

        private void quicksortPar(final QuicksortConfig.WorkMessage workMessage, final int threshold) {
            final int P = workMessage.priority;
            final int[] data = workMessage.data;
            final int startInc = workMessage.startInc;
            final int endInc = workMessage.endInc;

            // if the range contains at least two elements
            if (startInc < endInc) {
                // partition array around pivot p
                final HjPoint p = QuicksortConfig.partition(data, startInc, endInc);
                // i is pivot start, j is pivot end
                final int i = p.get(0);
                final int j = p.get(1);
                // i ends the left part and j starts the right part, so the pivot between them is
                // excluded. With THRESHOLD 1024, a 1025-element range goes back to the master one
                // priority lower, while 1024 elements are sorted here.
                if ((endInc - startInc + 1) > threshold) {
                    // worth the effort
                    // hand both halves back to the master
                    master.send(new QuicksortConfig.WorkMessage(P + 1, data, startInc, i));
                    master.send(new QuicksortConfig.WorkMessage(P + 1, data, j, endInc));
                } else {
                    // not worth the effort
                    // compute sequentially
                    quicksortSeq(data, startInc, i);
                    quicksortSeq(data, j, endInc);
                }
            }
        }

        /**
         * Sequential recursive quicksort on the inclusive range, which stops once a range holds
         * fewer than two elements.
         */
        private static void quicksortSeq(final int[] data, final int startInc, final int endInc) {
            if (startInc < endInc) {
                // partition array around pivot p
                final HjPoint p = QuicksortConfig.partition(data, startInc, endInc);
                // i is pivot start, j is pivot end
                final int i = p.get(0);
                final int j = p.get(1);
                quicksortSeq(data, startInc, i);
                quicksortSeq(data, j, endInc);
            }
        }
    }

}
