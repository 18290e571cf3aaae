/*
 * Tests of the core runtime through Module1: a hand-woven task pausing on a data-driven future and
 * resuming, a finish waiting for nested asyncs, a task's exception reaching the launch, and the
 * single-assignment rule of puts. Each test launches one app, then checks the values its tasks
 * wrote into fields, arrays or atomics.
 */
package edu.belsara.hj;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CoreRuntimeTest {

    @Before
    public void defaultSettings() {
        // Other test classes set hj.* properties such as the worker count. Clearing all of them
        // makes these tests run on the defaults, whatever ran before.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
    }

    /** Woven body that waits on a DDF another task puts later. */
    static final class Waiter extends HjSuspendable {
        final HjDataDrivenFuture<Integer> ddf = Module1.newDDF();
        int value;
        int resumes;

        @Override
        public void run(final Fiber fiber) throws SuspendableException {
            // Hand-woven form: pc 0 is a fresh call and pc 1 is a resume after the pause at the
            // get below. Any other pc goes to wrongPC and then falls into case 1.
            switch (fiber.pc) {
                case 0:
                    // The put comes 50 ms later from another task, so the get below finds the
                    // future empty and the body pauses there once.
                    Module1.async(new HjSuspendable() {
                        @Override
                        public void run() {
                            sleep(50);
                            ddf.put(42);
                        }
                    });
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    resumes++;
                    break;
            }
            final Integer got = ddf.get(fiber.down());
            // On 2 this frame stores a State with pc 1 and itself as self, so a resume re-enters
            // case 1 and calls get again. On 3 it returns without storing one. Any other value
            // means get returned, and got holds the put value.
            switch (fiber.up()) {
                case 2: {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    value = got;
            }
        }

        @Override
        public void run() throws SuspendableException {
            KilimTask.errNotWoven();
        }
    }

    @Test
    public void aWovenTaskPausesOnAFutureNotYetPutAndResumesWithItsValue() {
        final Waiter waiter = new Waiter();
        Module1.launchHabaneroApp(waiter);
        assertEquals(42, waiter.value);
        assertEquals("the task paused and was resumed once", 1, waiter.resumes);
    }

    @Test
    public void aFinishWaitsForNestedAsyncs() {
        final AtomicInteger done = new AtomicInteger();
        // A one-element array lets the anonymous class write a result the test reads. The -1 tells
        // a body that never ran apart from a wrong count.
        final int[] seenAfterFinish = {-1};
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        // Four outer asyncs each start one inner async, and each of the eight
                        // bumps the counter once, so 8 is expected. The inner ones sleep 20 ms
                        // first, so a finish that returned early would see fewer.
                        for (int i = 0; i < 4; i++) {
                            Module1.async(new HjSuspendable() {
                                @Override
                                public void run() {
                                    Module1.async(new HjSuspendable() {
                                        @Override
                                        public void run() {
                                            sleep(20);
                                            done.incrementAndGet();
                                        }
                                    });
                                    done.incrementAndGet();
                                }
                            });
                        }
                    }
                });
                seenAfterFinish[0] = done.get();
            }
        });
        assertEquals(8, seenAfterFinish[0]);
    }

    @Test
    public void anExceptionOfATaskReachesTheCallerOfTheLaunch() {
        try {
            Module1.launchHabaneroApp(new HjSuspendable() {
                @Override
                public void run() {
                    Module1.async(new HjSuspendable() {
                        @Override
                        public void run() {
                            // The exception is thrown in a child async, not in the launched body,
                            // so it must cross tasks to reach the launch.
                            throw new IllegalArgumentException("boom");
                        }
                    });
                }
            });
            fail("the launch returned normally");
        } catch (final IllegalArgumentException expected) {
            assertEquals("boom", expected.getMessage());
        }
    }

    @Test
    public void aSecondPutIsRefusedUnlessItRepeatsTheValueOfADdfThatAllowsDuplicates() {
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                final HjDataDrivenFuture<Integer> single = Module1.newDDF();
                single.put(1);
                // A plain future refuses a second put, even of the same value.
                assertRefused(() -> single.put(1));
                final HjDataDrivenFuture<Integer> duplicates = Module1.newDDF(true);
                duplicates.put(1);
                duplicates.put(1);
                // With duplicates allowed, repeating 1 is accepted, but a different value is
                // refused and the first value stays.
                assertRefused(() -> duplicates.put(2));
                assertEquals(Integer.valueOf(1), duplicates.get());
            }
        });
    }

    /**
     * fail throws an AssertionError, which the catch lets through, so an accepted put fails the
     * test. A refusal must be an IllegalStateException whose message names single assignment.
     */
    static void assertRefused(final Runnable put) {
        try {
            put.run();
            fail("the put was accepted");
        } catch (final IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("single assignment"));
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }
}
