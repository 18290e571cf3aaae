package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.Module1;
import edu.belsara.hj.runtime.actors.Actor;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds BBP terms until a single term falls to or below 10^-scale. Each result brings new work to
 * the worker that sent it, so every worker keeps a fixed number of tasks queued.
 */
public class PiActor2_Sol {

    public static void main(String[] args) {
        final int scale;
        if (args.length > 0) {
            scale = Integer.parseInt(args[0]);
        } else {
            scale = 5000;
        }
        System.out.println("required precision = " + scale);
        final int numWorkers = 48;
        Module1.launchHabaneroApp(new PiActor2_SolRun(scale));
    }

    private static class StopMessage2 {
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
        private AtomicInteger numWorkersTerminated = new AtomicInteger(0);
        private int numTermsRequested = 0;
        private boolean workerExitRequestSent = false;

        public Master2(final int numWorkers, final int scale) {
            this.numWorkers = numWorkers;
            this.scale = scale;
            // The tolerance is 10^-scale. With the default scale of 5000 it is 1E-5000.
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
            for (int t = 0; t < Math.min(scale,10 * numWorkers); t++) {
                generateWork(t % numWorkers);
            }
        }

        private void generateWork(final int workerId) {
            // send a work message to the worker with the given worker-id
            WorkMessage2 wm = new WorkMessage2(scale, numTermsRequested);
            workers[workerId].send(wm);
            // Terms are numbered from this counter, so each index is handed out once. Only the
            // master's own callbacks change it.
            numTermsRequested++;
        }
        
        public void requestWorkersToExit() {
            // ask workers to exit
            for (int t = 0; t < numWorkers; t++) {
                // The same shared stop instance is sent to every worker.
                workers[t].send(StopMessage2.ONLY);
            }
            workerExitRequestSent = true;
        }

        @Override
        protected void process(final Object msg) {
            if (msg instanceof ResultMessage2) {
                ResultMessage2 rm = (ResultMessage2) msg;
                 // conduct reduction or combine the worker results
                result = result.add(rm.result);

                // request workers to exit if the stopping criterion has been met,
                // else generate more work for the worker
                if (workerExitRequestSent) {
                    // workers are already stopping; send neither work nor further stop requests
                } else if (rm.result.compareTo(tolerance) <= 0) {
                    requestWorkersToExit(); // stopping criterion met
                } else {
                    // Refilling the worker that just replied keeps its queue at the same depth.
                    generateWork(rm.workerId);
                }
            } else if (msg instanceof StopMessage2) {
                // increment number of workers that have terminated so far
                int numTerminated = numWorkersTerminated.incrementAndGet();
                // The master exits only after every worker has acknowledged its stop. That exit is
                // what releases the finish in the run loop.
                if (numTerminated == numWorkers) {
                    // stop the Master actor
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
                // inform the master of the worker's termination
                master.send(new StopMessage2());
                exit();
            } else if (msg instanceof WorkMessage2) {
                WorkMessage2 wm = (WorkMessage2) msg;
                final BigDecimal result = PiUtil.calculateBbpTerm(wm.scale, wm.term);
                // return the result message to the master
                master.send(new ResultMessage2(result, id));
            }
        }
    }

}
