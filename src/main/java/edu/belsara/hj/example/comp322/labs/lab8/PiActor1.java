/*
 * Sums a fixed number of BBP series terms for pi using one master actor and a pool of worker
 * actors. main reads the term count, 1000 by default, and launches PiActor1Run, which builds a
 * Master1 with 30 workers. On start the master creates the workers and deals out term indices
 * round-robin. Each worker computes its term at scale 10000 and sends a ResultMessage1 back. The
 * master adds each result and exits after numTerms results, and its exit hook then sends every
 * worker a StopMessage1.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.Module1;
import edu.belsara.hj.runtime.actors.Actor;
import edu.belsara.hj.runtime.actors.Message;

import java.math.BigDecimal;

public class PiActor1 {

    public static void main(String[] args) {
        final int terms;
        if (args.length > 0) {
            // The first argument, if given, must parse as an int, or Integer.parseInt throws
            // NumberFormatException.
            terms = Integer.parseInt(args[0]);
        } else {
            terms = 1000;
        }
        System.out.println("num terms = " + terms);
        final int numWorkers = 30;
        Module1.launchHabaneroApp(new PiActor1Run(terms));
    }

    private static class StopMessage1 implements Message {}

    private static class WorkMessage1 implements Message {
        public final int term;

        public WorkMessage1(int term) {
            this.term = term;
        }
    }

    private static class ResultMessage1 implements Message {
        public final BigDecimal result;


        public ResultMessage1(BigDecimal result) {
            this.result = result;
        }
    }

    static class Master1 extends Actor<Message> {

        private final int numWorkers;
        private final int numTerms;
        private final Worker1[] workers;
        private BigDecimal result = BigDecimal.ZERO;
        private int numMessagesReceived = 0;

        public Master1(final int numWorkers, final int numTerms) {
            this.numWorkers = numWorkers;
            this.numTerms = numTerms;
            this.workers = new Worker1[numWorkers];
        }

        @Override
        public void onPostStart() {
            // start workers
            for (int i = 0; i < numWorkers; i++) {
                workers[i] = new Worker1(this);
                workers[i].start();
            }

            // assign work to workers
            for (int i = 0; i < numTerms; i++) {
                WorkMessage1 wm = new WorkMessage1(i);
                // Term i goes to worker i % numWorkers: with 1000 terms and 30 workers, worker 0
                // gets terms 0, 30, 60 and so on, 34 terms in all.
                workers[i % numWorkers].send(wm);
            }
        }

        @Override
        public void onPostExit() {
            // ask workers to exit
            for (int i = 0; i < numWorkers; i++) {
                // This runs only after the master has exited, which happens after every result has
                // arrived, so no worker is stopped with a term still pending.
                workers[i].send(new StopMessage1());
            }
        }

        @Override
        protected void process(final Message msg) {
            // process the message and print result when all work is done
            if (msg instanceof ResultMessage1) {
                ResultMessage1 rm = (ResultMessage1) msg;

                // conduct reduction or combine all the worker results
                result = result.add(rm.result);

                // increment number of results received so far
                numMessagesReceived++;
                // Each term yields exactly one ResultMessage1, so reaching numTerms means all
                // assigned work has been combined.
                if (numMessagesReceived == numTerms) {
                    // stop the Master actor
                    exit();
                }
            }
        }

        public String getResult() {
            return result.toPlainString();
        }
    }

    private static class Worker1 extends Actor<Object> {

        private final Master1 master;

        public Worker1(Master1 master) {
            this.master = master;
        }

        @Override
        protected void process(Object msg) {
            if (msg instanceof StopMessage1) {
                exit();
            } else if (msg instanceof WorkMessage1) {
                WorkMessage1 wm = (WorkMessage1) msg;
                BigDecimal result = calculatePiFor(wm.term);
                master.send(new ResultMessage1(result));
            }
        }

        private BigDecimal calculatePiFor(final int k) {
            // The precision is fixed at 10000 here, independent of how many terms are summed.
            final int scale = 10000;
            return PiUtil.calculateBbpTerm(scale, k);
        }
    }

}
