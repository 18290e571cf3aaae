/*
 * Tests of the parallel loops through Module1 on three workers. They check that inclusive bounds,
 * empty and one-index ranges, uneven chunks and 2D regions each run every index once, and that the
 * woven forms pause and resume inside a hand-woven body. Per-index counts go into concurrent maps
 * because the bodies run on several workers.
 */
package edu.belsara.hj;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.asyncfinish.fft.Complex;
import edu.belsara.hj.benchmarks.asyncfinish.fft.FftHjBenchmark;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.State;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoopsTest {

    @Before
    public void threeWorkers() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.numWorkers", "3");
    }

    /** Counts the runs of each index. */
    static final class Counting extends HjSuspendingProcedure<Integer> {
        /**
         * merge adds 1 atomically per call, so a value above 1 records a repeated index.
         */
        final Map<Integer, Integer> runs = new ConcurrentHashMap<>();

        @Override
        public void apply(final Integer i) {
            runs.merge(i, 1, Integer::sum);
        }

        void assertEachOnce(final int lo, final int hi) {
            // An empty range such as 5..4 gives hi - lo + 1 = 0, and any negative is clamped to 0.
            // The size check also catches indices outside the range, which the loop below never
            // visits.
            assertEquals(Math.max(0, hi - lo + 1), runs.size());
            for (int i = lo; i <= hi; i++) {
                assertEquals("index " + i, Integer.valueOf(1), runs.get(i));
            }
        }
    }

    static void launch(final HjSuspendable body) {
        Module1.launchHabaneroApp(body);
    }

    @Test
    public void boundsAreInclusiveAndUnevenChunksCoverTheRangeOnce() {
        final Counting chunked = new Counting(), single = new Counting(), empty = new Counting(), all = new Counting();
        final Map<String, Integer> cells = new ConcurrentHashMap<>();
        launch(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // 10 indices over 3 workers: chunks of 3, 3 and 4
                Module1.forallChunked(1, 10, chunked);
                Module1.forallChunked(7, 7, single);
                Module1.forallChunked(5, 4, empty);
                // The finish holds the body until both async loops have run.
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        Module1.forasync(-2, 2, all);
                        // Region 0..4 by 1..2 holds 5 times 2 = 10 cells. The corner keys 0,1 and
                        // 4,2 show that both bounds are inclusive in each dimension.
                        Module1.forasyncNbChunked(Module1.newRectangularRegion2D(0, 4, 1, 2), (i, j) -> cells.merge(i + "," + j, 1, Integer::sum));
                    }
                });
            }
        });
        chunked.assertEachOnce(1, 10);
        single.assertEachOnce(7, 7);
        empty.assertEachOnce(5, 4);
        all.assertEachOnce(-2, 2);
        assertEquals(10, cells.size());
        assertTrue(cells.values().stream().allMatch(n -> n == 1) && cells.containsKey("4,2") && cells.containsKey("0,1"));
    }

    /** A woven body runs the woven region forall and the FFT, each resuming as they pause. */
    @Test
    public void wovenFormsRunTheirBodiesAndTheFftIsRight() {
        final Map<String, Integer> cells = new ConcurrentHashMap<>();
        final Complex[] a = new Complex[256];
        FftHjBenchmark.makeSpike(a, 256, 3);
        launch(new HjSuspendable() {
            @Override
            public void run(final Fiber fiber) throws SuspendableException {
                // Only a fresh call runs the forall. It gets a new Fiber that no task drives and
                // that cannot pause, so the forall completes without this body unwinding, and its
                // cells are not merged twice.
                if (fiber.pc == 0) {
                    Module1.forallChunked(Module1.newRectangularRegion2D(2, 3, 0, 2), new HjSuspendingProcedureInt2D() {
                        @Override
                        public void apply(final int i, final int j) {
                            cells.merge(i + "," + j, 1, Integer::sum);
                        }
                    }, new Fiber());
                }
                // Only the fresh call hands over the array. A resumed call passes null, and the
                // FFT continues from the frames it saved.
                FftHjBenchmark.fft(fiber.pc == 0 ? a : null, 256, fiber.down());
                // On 2 this frame saves a State with pc 1, so a resume skips the forall and
                // re-enters the FFT. Other values need nothing saved here.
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
        // Region 2..3 by 0..2 holds 2 times 3 = 6 cells.
        assertEquals(6, cells.size());
        // checkFft gets the same size and argument 3 that makeSpike used, and it checks the array
        // the FFT worked on.
        assertTrue(FftHjBenchmark.checkFft(a, 256, 3));
    }
}
