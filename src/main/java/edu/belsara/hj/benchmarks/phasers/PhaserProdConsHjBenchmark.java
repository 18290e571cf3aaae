/*
 * Runs a phaser producer-consumer pattern inside one finish scope per iteration. A fresh SIG_WAIT
 * phaser is created, `prods` signal-only tasks each write their round number into a shared
 * AtomicInteger and advance, and `cons` wait-only tasks advance each round and then check the
 * value they read. initialize sets the three counts from command-line flags, and printArgInfo
 * echoes them.
 */
package edu.belsara.hj.benchmarks.phasers;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PhaserProdConsHjBenchmark extends Benchmark {
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new PhaserProdConsHjBenchmark());
    }

    public Integer prods = 2;
    public Integer cons = 3;
    public Integer rounds = 4;

    public static final boolean $isWoven = true;

    @Override
    public void initialize(String[] args) throws IOException {
        // Stopping one short of the end keeps args[i + 1] in bounds, so a flag given as the last
        // argument is ignored. Every index is scanned, flag names match case-insensitively,
        // unknown names are skipped, and a non-numeric value throws NumberFormatException.
        final int argLimit = args.length - 1;
        for (int i = 0; i < argLimit; i++) {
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

    @Override
    public void printArgInfo() {
        // Prints the name right-aligned in 25 columns and the value left-aligned in 10.
        System.out.printf("%25s = %-10s \n", "prods", prods);
        System.out.printf("%25s = %-10s \n", "cons", cons);
        System.out.printf("%25s = %-10s \n", "rounds", rounds);
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        final HjSuspendable r1 = new HjSuspendable() {
            public static final boolean $isWoven = true;

            @Override
            public void run(Fiber fiber) throws SuspendableException {
                // The enclosing task holds this phaser in SIG_WAIT, and each spawned task is
                // registered through a restricted view of it made by inMode.
                final HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);
                final AtomicInteger a = new AtomicInteger();

                for (int p = 0; p < prods; p++) {
                    // SIG registration lets producers signal a phase without waiting on it, so
                    // they may run ahead of the consumers.
                    Module1.asyncPhased(ph.inMode(HjPhaserMode.SIG), new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        public void run() throws SuspendableException {KilimTask.errNotWoven();}
                        public void run(Fiber fiber) throws SuspendableException {
                            // x and i grow together, so round i stores i and every written value
                            // lies in 0..rounds-1.
                            for (int x = 0, i = 0; i < rounds; i++) {
                                a.set(x++);
                                Module1.next();
                            }
                        }
                    });
                }

                for (int c = 0; c < cons; c++) {
                    // WAIT registration makes consumers block on phase advances without their own
                    // signal being needed for the phase to advance.
                    Module1.asyncPhased(ph.inMode(HjPhaserMode.WAIT), new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        public void run() throws SuspendableException {KilimTask.errNotWoven();}
                        public void run(Fiber fiber) throws SuspendableException {
                            // Each round waits for the phase to advance before reading a: every
                            // producer has then published round i, and may have gone on, so a
                            // holds i or a later round's value. A mismatch is printed, not thrown,
                            // so the iteration still runs to the end.
                            for (int i = 0; i < rounds; i++) {
                                Module1.next();
                                final int ans = a.get();
                                // With rounds = 4, at i = 1 the accepted values are 1, 2 and 3,
                                // and 0 or 4 would be reported.
                                if (ans < i || ans >= rounds) {
                                    System.out.println("Error: ans=" + ans + ", expected=" + i + ".." + (rounds - 1));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        };
        // The finish returns only after r1 and the producer and consumer tasks it spawned have
        // completed.
        Module1.finish(r1, fiber.down());
        fiber.up();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // All real work is in the Fiber overload, and this one only calls errNotWoven, as do the
        // no-argument run methods above.
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    }
}
