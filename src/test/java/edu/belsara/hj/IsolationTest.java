/*
 * Tests of isolated sections through Module2 on four workers and two lock stripes. They cover
 * mutual exclusion on one object or on none, read mode sections overlapping while a write mode
 * section waits, and sections on several objects, in any order or repeated, all completing.
 * Counters are plain ints, so lost increments show up as short counts.
 */
package edu.belsara.hj;

import edu.belsara.hj.api.HjSuspendable;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IsolationTest {

    @Before
    public void fourWorkersTwoStripes() {
        // Clears every hj.* property left by other tests before setting the two this class needs.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.numWorkers", "4");
        System.setProperty("hj.isolatedLocks", "2");
    }

    /**
     * Starts the given number of non-blocking asyncs, each running the task. The counters are read
     * right after this returns, so the tests rely on the launch waiting for them.
     */
    static void launchTasks(final int tasks, final Runnable task) {
        Module2.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() {
                for (int i = 0; i < tasks; i++) {
                    Module2.asyncNb(task::run);
                }
            }
        });
    }

    @Test
    public void sectionsOnOneObjectOrOnNoneExcludeEachOther() {
        final int[] counter = {0, 0};
        final Object shared = new Object();
        // 8 tasks times 500 passes gives 4000 increments per counter.
        launchTasks(8, () -> {
            for (int i = 0; i < 500; i++) {
                Module2.isolated(shared, () -> counter[0]++);
                Module2.isolated(() -> counter[1]++);
            }
        });
        assertEquals(4000, counter[0]);
        assertEquals(4000, counter[1]);
    }

    @Test
    public void readersOverlapWhileAWriterWaitsForThem() throws InterruptedException {
        final Object data = new Object();
        final CountDownLatch bothReading = new CountDownLatch(2);
        final AtomicInteger readersInside = new AtomicInteger();
        final int[] seenByWriter = {-1};
        Module2.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() {
                for (int r = 0; r < 2; r++) {
                    // Each reader counts down and then waits for the latch, so neither leaves
                    // until both are inside at once. If read sections excluded each other, the
                    // second could not enter and the 10 second await would fail.
                    Module2.asyncNb(() -> Module2.isolated(Module2.readMode(data), () -> {
                        readersInside.incrementAndGet();
                        bothReading.countDown();
                        await(bothReading);
                        // Holds both readers inside for 50 ms after the writer is released, so the
                        // writer has to wait for them.
                        sleep();
                        readersInside.decrementAndGet();
                    }));
                }
                Module2.asyncNb(() -> {
                    await(bothReading);
                    // This runs only once both readers are inside, so seeing 0 readers means the
                    // write section began after both left. A remaining -1 would mean it never ran.
                    Module2.isolated(Module2.writeMode(data), () -> seenByWriter[0] = readersInside.get());
                });
            }
        });
        assertEquals("both readers were inside at once", 0, bothReading.getCount());
        assertEquals("the writer ran alone", 0, seenByWriter[0]);
    }

    @Test
    public void theSameObjectTwiceOrObjectsInOtherOrdersNeverDeadlock() {
        final Object a = new Object(), b = new Object(), c = new Object();
        final int[] counter = {0, 0};
        // with two stripes, at least two of a, b, c share a stripe; counter[0] is guarded by a,
        // counter[1] by c
        launchTasks(6, () -> {
            for (int i = 0; i < 300; i++) {
                // Each pass adds 3 to counter[0] and 1 to counter[1], so 6 tasks times 300 passes
                // give 5400 and 1800.
                Module2.isolated(a, b, () -> counter[0]++);
                Module2.isolated(b, a, () -> counter[0]++);
                Module2.isolated(c, a, () -> counter[0]++);
                Module2.isolated(Module2.writeMode(c), Module2.readMode(c), () -> counter[1]++);
            }
        });
        assertEquals(6 * 300 * 3, counter[0]);
        assertEquals(6 * 300, counter[1]);
    }

    static void await(final CountDownLatch latch) {
        try {
            // A timeout becomes a failed assertion instead of a hang.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (final InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (final InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
