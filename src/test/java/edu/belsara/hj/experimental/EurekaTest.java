/*
 * Exercises the eureka variants by binding each one to a ModuleZ.finish over many asyncs. In
 * offerAll, each task calls checkEureka, counts itself in visited only if the check returns, and
 * then offers its value, so visited shows how many tasks got past the check. Every test runs on
 * two workers after all hj.* properties are cleared. NestedChecker and the last test show how far
 * an abort reaches: the task inside a nested finish stops, but code after that finish and after
 * the eureka's finish still runs.
 */
package edu.belsara.hj.experimental;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjEureka;
import edu.belsara.hj.experimental.api.HjExtremaEureka;
import edu.belsara.hj.experimental.api.HjSearchEureka;
import edu.belsara.hj.runtime.eureka.HjConvergenceEurekaImpl;
import edu.belsara.hj.runtime.eureka.HjCountEurekaImpl;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.State;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EurekaTest {

    @Before
    public void twoWorkers() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.numWorkers", "2");
    }

    /** Runs tasks 0..n-1 in a finish bound to the eureka; each checks, then offers a value. */
    static int offerAll(final HjEureka<?, ?, ?> eureka, final int n, final java.util.function.IntFunction<Object> value) {
        // Atomic because tasks on both workers increment it; it is read after launchHabaneroApp
        // returns.
        final AtomicInteger visited = new AtomicInteger();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                ModuleZ.finish(eureka, new HjSuspendable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < n; i++) {
                            final int task = i;
                            ModuleZ.async(new HjSuspendable() {
                                @Override
                                public void run() throws SuspendableException {
                                    ModuleZ.checkEureka();
                                    visited.incrementAndGet();
                                    ModuleZ.offerEureka(value.apply(task));
                                }
                            });
                        }
                    }
                });
            }
        });
        return visited.get();
    }

    @Test
    public void aSearchEurekaStopsTheRemainingTasks() {
        final HjSearchEureka<Integer> eureka = ModuleZ.newSearchEureka(null);
        // Every offer is a candidate, so once one resolves the eureka the later tasks should stop
        // at their check, leaving fewer than half of the 2000 counted.
        final int visited = offerAll(eureka, 2000, i -> i);
        assertTrue("visited " + visited, visited < 1000);
        assertTrue(eureka.resolved() && eureka.get() != null);
    }

    @Test
    public void anExtremaEurekaKeepsTheBestOffer() {
        final HjExtremaEureka<Integer> eureka = ModuleZ.newExtremaEureka(Integer.MAX_VALUE, (current, candidate) -> candidate.compareTo(current));
        // a smaller candidate wins; the values are 0..999 scrambled
        offerAll(eureka, 1000, i -> (i * 7919) % 1000);
        assertEquals(Integer.valueOf(0), eureka.get());
    }

    @Test
    public void aCountEurekaResolvesAtItsCount() {
        final HjCountEurekaImpl<Object> eureka = new HjCountEurekaImpl<>(3, 10);
        final int visited = offerAll(eureka, 500, i -> i);
        assertTrue(eureka.resolved());
        // The count stops at 3, while the collected result may hold more than 3 offers.
        assertEquals(3, eureka.curCount());
        assertTrue(eureka.get().size() >= 3 && visited < 500);
    }

    @Test
    public void aConvergenceEurekaResolvesWhenOffersConverge() {
        final AtomicInteger callbacks = new AtomicInteger();
        // The starting value is 100.0; two offers within 0.5 of each other converge, and the
        // callback counts how often convergence is reported.
        final HjConvergenceEurekaImpl<Double> eureka = new HjConvergenceEurekaImpl<>(100.0,
                (previous, next) -> Math.abs(previous - next) < 0.5, converged -> callbacks.incrementAndGet());
        // successive offers halve their distance to 1: they converge at some point
        offerAll(eureka, 64, i -> 1 + 64.0 / (1 << Math.min(i, 30)));
        assertTrue(eureka.resolved());
        assertEquals(1, callbacks.get());
    }

    /** Woven task: checks the eureka inside a nested woven finish, then records that it went on. */
    static final class NestedChecker extends HjSuspendable {
        final List<String> log;

        NestedChecker(final List<String> log) {
            this.log = log;
        }

        @Override
        public void run(final Fiber fiber) throws SuspendableException {
            // Only on first entry: offering true resolves the enclosing search eureka, whose start
            // value is false.
            if (fiber.pc == 0) {
                ModuleZ.offerEureka(true);
            }
            Module1.finish(new HjSuspendable() {
                @Override
                public void run(final Fiber fiber) throws SuspendableException {
                    ModuleZ.checkEureka(true, fiber.down());
                    // A result of 2 or more ends the inner task before it logs, so "checked" never
                    // reaches the log.
                    if (fiber.up() >= 2) {
                        return;
                    }
                    log.add("checked");
                }

                @Override
                public void run() {
                }
            }, fiber.down());
            // On a pause pc 1 is saved, so the resumed run skips the offer and re-enters the inner
            // finish.
            if (fiber.up() == 2) {
                final State state = new State();
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            log.add("after inner finish");
        }

        @Override
        public void run() {
        }
    }

    @Test
    public void anAbortEndsWorkOnlyUpToItsFinish() {
        // A copy-on-write list, because entries come from different tasks.
        final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                ModuleZ.finish(ModuleZ.newSearchEureka(false), new HjSuspendable() {
                    @Override
                    public void run() {
                        ModuleZ.async(new NestedChecker(log));
                    }
                });
                log.add("after eureka finish");
            }
        });
        // The nested task still logs after its inner finish, and its entry comes first because the
        // eureka's finish waits for it.
        assertEquals(List.of("after inner finish", "after eureka finish"), log);
    }
}
