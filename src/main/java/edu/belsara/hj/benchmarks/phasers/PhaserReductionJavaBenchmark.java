/*
 * Runs the same summation on plain Java threads: each iteration makes a new ForkJoinPool and
 * submits ntasks Runnables that share one CyclicBarrier sized to ntasks. ExecutorUtil.phaserNext
 * is the step between each task adding 1 to its thread's slot and task 0 summing the slots into
 * `total`. The pool is shut down and awaited before `total` is compared with ntasks * rounds.
 */
package edu.belsara.hj.benchmarks.phasers;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.util.ExecutorUtil;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public class PhaserReductionJavaBenchmark extends Benchmark {

    static ForkJoinPool executorService;

    /**
     * Gives each worker thread its own one-element counter, so send needs no lock, and registers
     * every counter in a shared map so result can add them all.
     */
    static class SumAccumulator {

        private Map<Long, int[]> privateVarMap = new ConcurrentHashMap<>();

        /**
         * The first get on a thread creates that thread's slot and records it under the thread's
         * id; later gets on the same thread return the same array.
         */
        private ThreadLocal<int[]> intStore = new ThreadLocal<int[]>() {
            @Override
            protected int[] initialValue() {
                int[] store = new int[1];
                final long threadId = Thread.currentThread().getId();
                privateVarMap.put(threadId, store);
                return store;
            }
        };

        private SumAccumulator() {
        }

        public void send(final int i) {
            final int[] store = intStore.get();
            // Only the owning thread writes its slot, so a plain increment is used.
            store[0] += i;
        }

        /**
         * Counts are kept per thread, not per task, so a thread that ran two tasks holds both
         * counts. Three slots holding 2, 3 and 4 sum to 9.
         */
        public Number result() {
            int sum = 0;

            final Collection<int[]> values = privateVarMap.values();
            for (final int[] value : values) {
                sum += value[0];
            }

            return sum;
        }
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new PhaserReductionJavaBenchmark());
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
        // The static field is replaced every iteration, and the Runnables read it when they call
        // phaserNext.
        executorService = ExecutorUtil.createExecutorService();
        final int nth = ntasks;
        // The barrier trips only when all nth tasks reach it, so each of the nth submitted tasks
        // must make the same number of phaserNext calls.
        final CyclicBarrier cyclicBarrier = new CyclicBarrier(nth);

        // A new accumulator per iteration means every slot starts at zero.
        final SumAccumulator a = new SumAccumulator();

        for (int thd = 0; thd < nth; thd++) {
            final int taskId = thd;

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (int s = 0; s < rounds; s++) {
                        a.send(1);
                        ExecutorUtil.phaserNext(executorService, cyclicBarrier);

                        if (taskId == 0) {
                            // only one thread sets total
                            setTotal(a.result());
                        }

                        ExecutorUtil.phaserNext(executorService, cyclicBarrier);
                    }
                }
            });
        }

        executorService.shutdown();
        try {
            // A Long.MAX_VALUE timeout waits for every submitted task; an interrupt prints the
            // trace and ends the process with status -1.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (final InterruptedException ex) {
            ex.printStackTrace();
            System.exit(-1);
        }

        // With the defaults 3 and 3 this is 9, one send per task per round.
        final int expected = ntasks * rounds;
        if (total.intValue() != expected) {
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

    public Number total = new Integer(0);

    public static final boolean $isWoven = true;

    public void setTotal(Number val) {
        this.total = val;
    }

}
