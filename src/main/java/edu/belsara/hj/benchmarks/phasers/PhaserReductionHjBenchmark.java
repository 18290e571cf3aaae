/*
 * Checks a phaser-based sum: ntasks tasks, all registered SIG_WAIT on one phaser, each add 1 to a
 * shared counter per round. At the phase boundary task 0 copies the counter into `total`, and a
 * second boundary holds the other tasks until that copy is done. After the finish scope,
 * runIteration compares `total` with ntasks * rounds and prints an error on mismatch.
 */
package edu.belsara.hj.benchmarks.phasers;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PhaserReductionHjBenchmark extends Benchmark {

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new PhaserReductionHjBenchmark());
    }

    public Integer ntasks = 3;
    public Integer rounds = 3;

    @Override
    public void initialize(String[] args) throws IOException {
        final int argLimit = args.length - 1;
        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            final String argValue = args[i + 1];
            if (argName.equalsIgnoreCase("-ntasks")) {
                ntasks = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-rounds")) {
                rounds = Integer.parseInt(argValue);
            }
        }
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "ntasks", ntasks);
        System.out.printf("%25s = %-10s \n", "rounds", rounds);
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        // Copied once, so the range below has a fixed size of nth ids, 0 through nth - 1, which is
        // what the ntasks * rounds check assumes.
        final int nth = ntasks;
        final HjSuspendable r1 = new HjSuspendable() {
            public static final boolean $isWoven = true;

            @Override
            public void run(Fiber fiber) throws SuspendableException {
                final AtomicInteger a = new AtomicInteger();

                final HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);
                // Every task spawned with this list both signals and waits, so each next() acts as
                // a barrier across all of them.
                final List<HjPhaserPair> phList = Arrays.asList(ph.inMode(HjPhaserMode.SIG_WAIT));

                Module1.forasyncPhased(0, nth - 1, phList, new HjSuspendingProcedure() {
                    public static final boolean $isWoven = true;

                    public void apply(final Integer thd) throws SuspendableException {KilimTask.errNotWoven();}
                    public void apply(final Integer thd, Fiber fiber) throws SuspendableException {
                        for (int s = 0; s < rounds; s++) {
                            a.addAndGet(1);
                            // After this advance, all nth increments for round s are done. With
                            // ntasks = 3 and rounds = 3, task 0 stores 3, then 6, then 9.
                            Module1.next();

                            if (thd == 0) {
                                // only one thread sets total
                                setTotal(a.get());
                            }

                            // Without this second advance, other tasks could add for round s + 1
                            // before task 0 reads, and the stored value would run ahead of the
                            // round.
                            Module1.next();
                        }
                    }
                    public void apply(final Object x) throws SuspendableException {KilimTask.errNotWoven();}

                    // The untyped entry point casts to Integer and delegates, so a non-Integer
                    // argument throws ClassCastException.
                    public void apply(final Object x, Fiber fiber) throws SuspendableException {apply(((Integer) x), fiber);}
                });

            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        };
        Module1.finish(r1, fiber.down());
        if (fiber.up() >= 2) {
            return;
        }
        // Both sides are unboxed to int; the defaults give 3 * 3 = 9 as the expected total.
        if (total.intValue() != ntasks.intValue() * rounds.intValue()) {
            System.out.println("Error: ntasks=" + ntasks + ", total=" + total.intValue());
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    }

    /**
     * Written only by task 0 through setTotal and never reset between iterations, so it holds the
     * last stored value until overwritten.
     */
    public Number total;

    public static final boolean $isWoven = true;

    {
        total = 0;
    }

    final void setTotal(Number val) {
        this.total = val;
    }
}
