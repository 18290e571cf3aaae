/*
 * Runs a phaser-based producer/consumer workload under abstract metrics for each pair of producer
 * and consumer work amounts from 2 to 5, and checks the measured total work, critical path length
 * and parallelism against a closed-form prediction. Command-line options can override the static
 * producer count, consumer count and round count, and runIteration reads those fields. Each pair
 * launches its own app, whose finish wraps runIteration. Its completion callback compares the
 * metrics and throws on any mismatch.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.HjMetricsImpl;

public class PhaserProdCons1 {

    /**
     * Defaults used when no matching option is given; they must be set before the loop in main,
     * since both the tasks and the expected formulas read them.
     */
    static int prods = 2;
    static int cons = 3;
    static int rounds = 4;

    public static void main(final String[] args) {

        initialize(args);

        printArgInfo();

        // Abstract metrics are switched on before any app launches, so that
        // Module1.abstractMetrics has doWork counts to report.
        HjSystemProperty.abstractMetrics.setProperty(true);

        // Sixteen combinations run in all, p and c each taking the values 2 through 5.
        for (int p = 2; p < 6; p++) {
            for (int c = 2; c < 6; c++) {

                final int producerWork = p;
                final int consumerWork = c;

                System.out.printf("%s = %d \n", "Producer Work per Item", producerWork);
                System.out.printf("%s = %d \n", "Consumer Work per Item", consumerWork);

                Module1.launchHabaneroApp(new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        Module1.finish(new HjSuspendable() {
                            @Override
                            public void run() throws SuspendableException {
                                runIteration(producerWork, consumerWork);
                            }
                        });
                    }
                }, () -> {
                    final HjMetrics actualMetrics = Module1.abstractMetrics();

                    AbstractMetricsManager.dumpStatistics(actualMetrics);

                    // Only the doWork amounts enter this formula; for example, defaults with p=2
                    // and c=3 give 4*(2*2+3*3) = 52.
                    final int expectedWork = rounds * (prods * producerWork + cons * consumerWork);
                    // critical path: first production, the slower side for each middle round, last consumption
                    final int expectedCpl = producerWork + Math.max(producerWork, consumerWork) * (rounds - 1) + consumerWork;
                    // With the example above, the critical path is 2 + 3*3 + 3 = 14, so the
                    // parallelism is 52/14, about 3.714.
                    final double expectedParallelism = (1.0 * expectedWork) / expectedCpl;
                    final HjMetrics expectedMetrics = new HjMetricsImpl(expectedWork, expectedCpl, expectedParallelism);

                    // Equality is judged by HjMetricsImpl, so any difference in work, critical
                    // path or parallelism stops the whole run at this pair.
                    if (!expectedMetrics.equals(actualMetrics)) {
                        throw new IllegalStateException("Expected: " + expectedMetrics + ", found: " + actualMetrics);
                    }
                });
            }
        }

    }

    private static void initialize(final String[] args) {
        // Stopping one short keeps args[i + 1] in bounds; with no args the limit is -1 and the
        // loop is skipped.
        final int argLimit = args.length - 1;
        // Advancing by one means an option's value is also examined as a name, and unknown names
        // are ignored; a non-integer value makes parseInt throw.
        for (int i = 0; i < argLimit; i += 1) {
            final String argName = args[i];
            final String argValue = args[i + 1];
            if (argName.equalsIgnoreCase("-prods")) {
                prods = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-cons")) {
                cons = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-rounds")) {
                rounds = Integer.parseInt(argValue);
            }
        }
    }

    private static void printArgInfo() {
        System.out.printf("%s = %d \n", "prods", prods);
        System.out.printf("%s = %d \n", "cons", cons);
        System.out.printf("%s = %d \n", "rounds", rounds);
    }

    static void busyWait() {
        // Spins for a random count below one million iterations, adding wall-clock delay that the
        // expected metrics do not include.
        final int waitNum = (int) (Math.random() * 1e6);
        for (int i = 0; i < waitNum; i += 1) {
            Math.random();
        }
    }

    private static void runIteration(final int producerWork, final int consumerWork) throws SuspendableException {
        Module1.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // One phaser is shared by all tasks, and the mode each task registers with sets
                // how its next() behaves.
                final HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);

                // Create the producers...
                for (int p = 0; p < prods; p++) {
                    final int prodId = p;

                    // Producers register as signalers, so each next() contributes their signal to
                    // the phase's advance.
                    Module1.asyncPhased(ph.inMode(HjPhaserMode.SIG), new HjSuspendable() {
                        @Override
                        public void run() throws SuspendableException {
                            for (int round = 0; round < rounds; ) {
                                // producer produces an item,
                                // then waits for consumer(s) to use it
                                busyWait();
                                Module1.doWork(producerWork);
                                Module1.next();        // wait for consumer(s) to take it
                                round++;
                            }
                        }
                    });
                }

                // Create the consumers...
                for (int c = 0; c < cons; c++) {
                    final int consId = c;

                    // Consumers register as waiters, so each next() blocks until the phase
                    // advances, and that requires signals from every producer.
                    Module1.asyncPhased(ph.inMode(HjPhaserMode.WAIT), new HjSuspendable() {
                        @Override
                        public void run() throws SuspendableException {
                            for (int round = 0; round < rounds; ) {
                                // consumer consumes an item, and needs an item
                                Module1.next();        // wait for producer(s) to produce
                                // then takes it.
                                busyWait();
                                Module1.doWork(consumerWork);
                                round++;
                            }
                        }
                    });
                }
            }
        });
    }

}
