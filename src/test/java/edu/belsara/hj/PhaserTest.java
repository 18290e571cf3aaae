/*
 * Tests of phasers through Module0 and Module1 on two workers. In the first, four hand-woven
 * SIG_WAIT tasks record their arrival at each round in an array before calling next. After each
 * next they check that every task still registered had arrived. One task stops after two rounds to
 * show that an ended task holds no one back. In the second, a signal-only task runs all its phases
 * before a wait-only task starts waiting.
 */
package edu.belsara.hj;

import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.S_I;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhaserTest {

    static final int TASKS = 4;
    static final int ROUNDS = 5;

    @Before
    public void twoWorkers() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.numWorkers", "2");
    }

    /** Woven SIG_WAIT task: counts its arrival at each round, pauses in next, then checks. */
    static final class Round extends HjSuspendable {
        /**
         * arrived[k] counts the tasks that reached round k before calling next for it.
         */
        final AtomicIntegerArray arrived;
        final AtomicInteger violations;
        final int rounds;

        Round(final AtomicIntegerArray arrived, final AtomicInteger violations, final int rounds) {
            this.arrived = arrived;
            this.violations = violations;
            this.rounds = rounds;
        }

        @Override
        public void run(final Fiber fiber) throws SuspendableException {
            // k is the only local that lives across a pause. A resume at pc 1 takes it from the
            // saved S_I, while a fresh call starts at round 0 and records its arrival there.
            int k = 0;
            if (fiber.pc == 1) {
                k = ((S_I) fiber.curState).f0;
            } else {
                arrived.incrementAndGet(0);
            }
            for (; k < rounds; k++) {
                Module0.next(fiber.down());
                // On 2 the task saves k with pc 1 and returns, so the resume calls next again for
                // the same round.
                if (fiber.up() == 2) {
                    final S_I state = new S_I();
                    state.pc = 1;
                    state.f0 = k;
                    fiber.setState(state);
                    return;
                }
                // every task still registered has arrived at round k before anyone passes it
                if (arrived.get(k) < expected(k)) {
                    violations.incrementAndGet();
                }
                // An arrival is recorded for the next round before the next call for it. The guard
                // keeps k + 1 inside the array of ROUNDS entries, so the last round records
                // nothing.
                if (k + 1 < ROUNDS) {
                    arrived.incrementAndGet(k + 1);
                }
            }
        }

        @Override
        public void run() {
        }
    }

    /** One task leaves after round 1: later rounds expect only the others. */
    static int expected(final int k) {
        // This is a lower bound, not an exact count. Task 0 runs rounds 0 and 1, but after round 1
        // it still records an arrival at round 2, so arrived[2] reaches 4 while expected(2) is 3,
        // which the < check accepts.
        return k < 2 ? TASKS : TASKS - 1;
    }

    @Test
    public void noTaskPassesAPhaseBeforeEverySignallerAndAnEndedTaskHoldsNoOneBack() {
        final AtomicIntegerArray arrived = new AtomicIntegerArray(ROUNDS);
        final AtomicInteger violations = new AtomicInteger();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        final HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);
                        for (int t = 0; t < TASKS; t++) {
                            // Task 0 gets 2 rounds and the others all get 5; every task registers
                            // in SIG_WAIT mode.
                            Module1.asyncPhased(ph.inMode(HjPhaserMode.SIG_WAIT), new Round(arrived, violations, t == 0 ? 2 : ROUNDS));
                        }
                    }
                });
            }
        });
        // No violations means no next returned early. arrived[4] being 3 means the three remaining
        // tasks all reached the last round after task 0 ended.
        assertEquals(0, violations.get());
        assertEquals(TASKS - 1, arrived.get(ROUNDS - 1));
    }

    @Test
    public void aSignalOnlyTaskNeverBlocks() {
        // the consumer blocks its worker outside the runtime: leave the producer one
        System.setProperty("hj.numWorkers", "4");
        // The producer counts this down only after its five next calls, so the consumer waits on
        // it outside the phaser.
        final CountDownLatch producerDone = new CountDownLatch(1);
        final AtomicInteger consumed = new AtomicInteger();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() {
                        final HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);
                        Module1.asyncPhased(ph.inMode(HjPhaserMode.WAIT), new HjSuspendable() {
                            @Override
                            public void run() throws SuspendableException {
                                // the consumer starts waiting only after the producer is through
                                try {
                                    // If the producer's next blocked waiting for the consumer,
                                    // this await would time out after 10 seconds and fail.
                                    assertTrue(producerDone.await(10, TimeUnit.SECONDS));
                                } catch (final InterruptedException e) {
                                    throw new IllegalStateException(e);
                                }
                                // The five phases were already signalled, so the consumer's five
                                // next calls are expected to pass and consumed to reach ROUNDS.
                                for (int k = 0; k < ROUNDS; k++) {
                                    Module1.next();
                                    consumed.incrementAndGet();
                                }
                            }
                        });
                        Module1.asyncPhased(ph.inMode(HjPhaserMode.SIG), new HjSuspendable() {
                            @Override
                            public void run() throws SuspendableException {
                                for (int k = 0; k < ROUNDS; k++) {
                                    Module1.next();
                                }
                                producerDone.countDown();
                            }
                        });
                    }
                });
            }
        });
        assertEquals(ROUNDS, consumed.get());
    }
}
