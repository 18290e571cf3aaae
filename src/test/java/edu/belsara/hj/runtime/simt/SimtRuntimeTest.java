/*
 * Checks the SIMT runtime, which is chosen through system properties. The launch helper runs one
 * asyncSimt over an index range inside finish and records how often each index ran and how many
 * body calls were made. The tests assert that every index runs exactly once for several
 * parallelism caps on both pool kinds, and that an empty range runs no body. They also check that
 * workers blocked on a data-driven future are replaced without passing the thread cap. The @Before
 * method clears the hj.* properties first so that each test starts from the same settings.
 */
package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import org.junit.Before;
import org.junit.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SimtRuntimeTest {

    @Before
    public void simt() {
        // System properties are shared by the whole JVM, so values such as hj.simtPool or
        // hj.maxThreads set by one test would otherwise carry over into the next.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.runtime", "simt");
        System.setProperty("hj.numWorkers", "4");
    }

    /** Runs one launch over 0..n-1 and returns how often each index ran; calls counts the body's calls. */
    static AtomicIntegerArray launch(final int n, final int maxParallelism, final AtomicInteger calls) {
        // Math.max keeps the array at least one slot long, so an n of 0 still gets a length-1
        // array.
        final AtomicIntegerArray runs = new AtomicIntegerArray(Math.max(n, 1));
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // finish waits for the work spawned inside it, so runs and calls are complete by
                // the time launch returns them.
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        // The range is inclusive, so the last index is n - 1; an n of 0 passes
                        // 0..-1.
                        ModuleS.asyncSimt(20, maxParallelism, 0, n - 1, new HjSuspendingProcedureInt2D() {
                            @Override
                            public void apply(final int start, final int end) {
                                // Each call gets one inclusive chunk start..end, and counting the
                                // calls lets the test bound how many chunks were made.
                                calls.incrementAndGet();
                                for (int i = start; i <= end; i++) {
                                    runs.incrementAndGet(i);
                                }
                            }
                        });
                    }
                });
            }
        });
        return runs;
    }

    @Test(timeout = 60000)
    public void everyIndexRunsOnceHoweverManyWorkersJoinOnEitherPool() {
        for (String pool : new String[]{"stealing", "sharing"}) {
            System.setProperty("hj.simtPool", pool);
            // A cap of 0 is included; the check below treats it like 1.
            for (int maxParallelism : new int[]{0, 1, 3, 8}) {
                final AtomicInteger calls = new AtomicInteger();
                final AtomicIntegerArray runs = launch(1000, maxParallelism, calls);
                for (int i = 0; i < 1000; i++) {
                    assertEquals(pool + " " + maxParallelism + " index " + i, 1, runs.get(i));
                }
                // For example, a cap of 3 allows 1 to 3 body calls, while caps of 0 and 1 both
                // require exactly one call.
                assertTrue(calls.get() >= 1 && calls.get() <= Math.max(1, maxParallelism));
            }
            final AtomicInteger calls = new AtomicInteger();
            // The cap of 4 here cannot force a call, because the range 0..-1 is empty.
            launch(0, 4, calls);
            assertEquals("an empty range runs no body", 0, calls.get());
        }
    }

    @Test(timeout = 60000)
    public void blockedWorkersAreReplacedUpToMaxThreads() {
        System.setProperty("hj.numWorkers", "2");
        System.setProperty("hj.maxThreads", "4");
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        final HjDataDrivenFuture<Boolean> released = Module1.newDDF();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        // Both getters block in released.get() until the last async resolves the
                        // future.
                        for (int t = 0; t < 2; t++) {
                            Module1.async(new HjSuspendable() {
                                @Override
                                public void run() throws SuspendableException {
                                    threads.add(Thread.currentThread().getName());
                                    released.get();
                                }
                            });
                        }
                        Module1.async(new HjSuspendable() {
                            @Override
                            public void run() {
                                threads.add(Thread.currentThread().getName());
                                // Resolving the future releases both getters, which lets finish
                                // complete.
                                released.put(true);
                            }
                        });
                    }
                });
            }
        });
        // the root and the getters block both workers, so the putter ran on a worker made in
        // their place, and no worker beyond maxThreads was made
        assertTrue(released.resolved());
        // Each name keeps only its digits and is read as a number that must be below 4; a name
        // like w3 gives 3 and passes, while w12 gives 12 and fails.
        assertTrue(threads.toString(), threads.stream().allMatch(name -> Integer.parseInt(name.replaceAll("\\D", "")) < 4));
    }
}
