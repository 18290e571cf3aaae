/*
 * Runs benchmarks under the simt runtime, some as whole programs through Programs.run and some by
 * driving woven code by hand inside Module1.launchHabaneroApp. Before each test every hj.* system
 * property is cleared and hj.runtime is set to simt, so one test's settings do not carry into the
 * next. The hand-driven bodies share one pattern: they call the woven method with fiber.down(),
 * treat 2 from fiber.up() as a pause, and save a State with pc 1 so work guarded by pc 0 is not
 * repeated when the body is entered again.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Programs;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.asyncfinish.fft.Complex;
import edu.belsara.hj.benchmarks.asyncfinish.fft.FftAsyncFinishBenchmark;
import edu.belsara.hj.benchmarks.asyncfinish.fft.FftSimtBenchmark;
import edu.belsara.hj.benchmarks.imsuite.dijkstra.BfsDijkstraSimtBenchmark;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.State;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SimtProgramsTest {

    @Before
    public void simt() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.runtime", "simt");
    }

    @Test(timeout = 120000)
    public void theQuicksortsSortOnEitherPool() {
        // 8,200,000 elements on the work-sharing pool, above the size at which the partition stays
        // on one worker, so the output must report the parallel partition.
        final String parallel = Programs.run(QuickSortBenchmark.class, new String[]{"simtPool=sharing"}, "-len", "8200000", "-iter", "1");
        assertTrue(parallel, parallel.contains("Parallel sort, parallel partition") && parallel.contains("Verify ok!"));
        // its ranges fall under 1,024,000 elements, where the partition still takes one worker
        final String million = Programs.run(QuickSortBenchmark.class, "-len", "1000000", "-iter", "1");
        assertTrue(million, million.contains("Verify ok!"));
        for (Class<?> program : new Class<?>[]{QuickSortBlockBenchmark.class, QuickSortWebBenchmark.class}) {
            // Three iterations are numbered from Iteration-0, so Iteration-2 marks the last.
            final String out = Programs.run(program, "-len", "200000", "-iter", "3");
            assertTrue(out.contains("Iteration-2"));
            assertFalse(program.getSimpleName(), out.contains("Verify failed"));
        }
    }

    @Test(timeout = 60000)
    public void mergeSortSorts() throws Exception {
        // at length 7 both thresholds are 1, so the sort and the merge split down to single and
        // empty ranges
        for (String length : new String[]{"100000", "7"}) {
            // The no-argument constructor is opened by reflection, and initialize then parses the
            // same flags a program run would pass.
            final Constructor<MergeSortBenchmark> constructor = MergeSortBenchmark.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            final Benchmark sort = constructor.newInstance();
            sort.initialize(new String[]{"-len", length});
            Module1.launchHabaneroApp(new HjSuspendable() {
                @Override
                public void run(final Fiber fiber) throws SuspendableException {
                    sort.runIteration(fiber.down());
                    // A return of 2 means the sort paused; saving a State with pc 1 records that
                    // the run is resuming.
                    if (fiber.up() == 2) {
                        final State state = new State();
                        state.pc = 1;
                        fiber.setState(state);
                    }
                }

                @Override
                public void run() {
                }
            });
            // The sorted array sits in the private field numbers and is read back after the app
            // returns; each element must not exceed the next, and for length 7 all seven are
            // compared.
            final Field numbers = MergeSortBenchmark.class.getDeclaredField("numbers");
            numbers.setAccessible(true);
            final short[] sorted = (short[]) numbers.get(sort);
            for (int i = 1; i < sorted.length; i++) {
                assertTrue("at " + i, sorted[i - 1] <= sorted[i]);
            }
        }
    }

    @Test(timeout = 60000)
    public void bothFftsTransformASpike() {
        // the program's own run also sets the worker count its recombine step divides by
        assertTrue(Programs.run(FftSimtBenchmark.class, "-n", "256", "-iter", "2").contains("Iteration-1"));
        // Set again before the hand-launched app so that it runs under simt, whatever the program
        // run above left in the properties.
        System.setProperty("hj.runtime", "simt");
        // one worker: a worker blocked in the async-finish transform's finish is replaced
        System.setProperty("hj.numWorkers", "1");
        final Complex[] simt = new Complex[256];
        final Complex[] asyncFinish = new Complex[256];
        // Both arrays get the same spike, built from 256 and 5, and checkFft later checks each
        // result against those same numbers.
        FftSimtBenchmark.makeSpike(simt, 256, 5);
        FftAsyncFinishBenchmark.makeSpike(asyncFinish, 256, 5);
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run(final Fiber fiber) throws SuspendableException {
                // pc is 0 only on first entry, so the async-finish transform runs once even if the
                // simt transform pauses and the body is entered again.
                if (fiber.pc == 0) {
                    FftAsyncFinishBenchmark.fft(asyncFinish, 256);
                }
                // On resumption null is passed, because the paused transform continues from its
                // own saved state rather than from its arguments.
                FftSimtBenchmark.fft(fiber.pc == 0 ? simt : null, 256, fiber.down());
                if (fiber.up() == 2) {
                    final State state = new State();
                    state.pc = 1;
                    fiber.setState(state);
                }
            }

            @Override
            public void run() {
            }
        });
        assertTrue(FftSimtBenchmark.checkFft(simt, 256, 5));
        assertTrue(FftAsyncFinishBenchmark.checkFft(asyncFinish, 256, 5));
    }

    @Test(timeout = 60000)
    public void theBfsTreeReachesEveryNodeOnce() {
        final String out = Programs.run(BfsDijkstraSimtBenchmark.class, "-in", "data/inputbfsDijkstra16.txt",
                "-out", "target/bfs.txt", "-ver", "-lfon", "1000", "-iter", "2");
        // -iter 2 runs twice, and splitting on the phrase counts one message per run.
        assertEquals(out, 2, out.split("Output verified").length - 1);
    }

    @Test(timeout = 60000)
    public void theMicroBenchmarksRunEveryVariant() {
        // lines() splits the output so that each heading line starting with ===== is counted once.
        assertEquals(4, Programs.run(SimtForkJoinMicro.class).lines().filter(line -> line.startsWith("=====")).count());
        for (Class<?> program : new Class<?>[]{ForkJoinLocMicroBenchmark.class, ForkJoinLocSimMicroBenchmark.class}) {
            assertTrue(Programs.run(program, "-tasks", "4", "-load", "200", "-loadV", "200", "-iter", "2").contains("Iteration-1"));
        }
        // no load is valid input: the tasks that break locality report no error either
        final String noLoad = Programs.run(ForkJoinLocMicroBenchmark.class, "-tasks", "4", "-load", "0", "-loadV", "200", "-iter", "1");
        assertFalse(noLoad, noLoad.contains("Error"));
    }
}
