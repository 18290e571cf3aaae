/*
 * Sums BBP terms for pi until a term falls to the tolerance 10^-scale. A master actor hands out
 * terms on demand to 48 workers. main reads the scale, 5000 by default, and launches PiActor2Run.
 * The master first deals up to ten terms per worker, then answers each result by giving that same
 * worker the next unassigned term index. When a result is at or below the tolerance, the master
 * sends every worker a stop message. Each worker echoes one back and exits, and the master exits
 * once it has counted numWorkers echoes.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.Module1;
import edu.belsara.hj.runtime.actors.Actor;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

public class PiActor2 {

    public static void main(String[] args) {
        final int scale;
        if (args.length > 0) {
            scale = Integer.parseInt(args[0]);
        } else {
            scale = 5000;
        }
        System.out.println("required precision = " + scale);
        final int numWorkers = 48;
        Module1.launchHabaneroApp(new PiActor2Run(scale));
    }

    private static class StopMessage2 {
        /**
         * One shared instance serves as both the master's stop request and the worker's reply,
         * since the message carries no data.
         */
        public static StopMessage2 ONLY = new StopMessage2();
    }

    private static class WorkMessage2 {
        public final int scale;
        public final int term;

        public WorkMessage2(int scale, int term){
            this.scale = scale;
            this.term = term;
        }
    }

    private static class ResultMessage2 {
        public final BigDecimal result;
        public final int workerId;

        public ResultMessage2(BigDecimal result, int workerId) {
            this.result = result;
            this.workerId = workerId;
        }
    }

    static class Master2 extends Actor<Object> {

        private final int numWorkers;
        private final int scale;
        private final Worker2[] workers;
        private BigDecimal result = BigDecimal.ZERO;
        private BigDecimal tolerance;
        /**
         * Counts stop replies from workers; the master exits when this reaches numWorkers.
         */
        private AtomicInteger numWorkersTerminated = new AtomicInteger(0);
        /**
         * The next term index to hand out. Indices go out once each, in increasing order,
         * whichever worker asks.
         */
        private int numTermsRequested = 0;

        public Master2(final int numWorkers, final int scale) {
            this.numWorkers = numWorkers;
            this.scale = scale;
            // movePointLeft(scale) gives 10^-scale, so a scale of 5000 yields 1E-5000 as the
            // threshold a term must reach.
            this.tolerance = BigDecimal.ONE.movePointLeft(scale);
            this.workers = new Worker2[numWorkers];
        }

        @Override
        public void onPostStart() {
            // start workers
            for (int i = 0; i < numWorkers; i++) {
                workers[i] = new Worker2(this, i);
                workers[i].start();
            }
            // assign the initial set of tasks to workers
            for (int t = 0; t < Math.min(scale, 10 * numWorkers); t++) {
                generateWork(t % numWorkers);
            }
        }

        private void generateWork(final int workerId) {
            // send a work message to the worker with the given worker-id
            WorkMessage2 wm = new WorkMessage2(scale, numTermsRequested);
            workers[workerId].send(wm);
            // The counter advances only after the send, so the message carries the index that was
            // current before the call.
            numTermsRequested++;
        }

        public void requestWorkersToExit() {
            // ask workers to exit
            for (int t = 0; t < numWorkers; t++) {
                workers[t].send(StopMessage2.ONLY);
            }
        }

        @Override
        protected void process(final Object msg) {
            if (msg instanceof ResultMessage2) {
                ResultMessage2 rm = (ResultMessage2) msg;
                // conduct reduction or combine the worker results
                result = result.add(rm.result);

                // request workers to exit once a term is within the tolerance, else give the
                // worker more work
                if (rm.result.compareTo(tolerance) <= 0) {
                    requestWorkersToExit();
                } else {
                    // Refilling the worker that just answered keeps each busy worker supplied with
                    // one more term per result.
                    generateWork(rm.workerId);
                }
            } else if (msg instanceof StopMessage2) {
                // stop the master once the last worker has stopped
                if (numWorkersTerminated.incrementAndGet() == numWorkers) {
                    exit();
                }
            }
        }

        public String getResult() {
            return result.toPlainString();
        }
    }

    private static class Worker2 extends Actor<Object> {
        private final Master2 master;
        private final int id;

        public Worker2(final Master2 master, final int id) {
            this.master = master;
            this.id = id;
        }

        @Override
        protected void process(final Object msg) {
            if (msg instanceof StopMessage2) {
                // tell the master this worker stops
                master.send(StopMessage2.ONLY);
                exit();
            } else if (msg instanceof WorkMessage2) {
                WorkMessage2 wm = (WorkMessage2) msg;
                // The scale comes from the message, so workers compute at the master's precision.
                BigDecimal result = PiUtil.calculateBbpTerm(wm.scale, wm.term);
                // return the result message to the master
                master.send(new ResultMessage2(result, id));
            }
        }
    }

}
