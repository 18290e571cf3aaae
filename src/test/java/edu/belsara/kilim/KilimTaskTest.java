/*
 * Drives KilimTask and Fiber with hand-written methods in woven form. On entry a method switches
 * on fiber.pc to restore its locals, and it brackets each pausable call with down() and up(). On
 * the value from up() it either saves a state with pc 1 and returns (2), just returns (3), or
 * reloads its locals (1). Tests call resumeExecution until isDone and check the pause reason, the
 * restored locals and callee, the depth rebalancing by upEx after a throw, and the errors raised
 * without a driving task or from a body's plain twin.
 */
package edu.belsara.kilim;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KilimTaskTest {

    /**
     * A single shared reason object, so assertSame can check the exact instance each pause
     * reports.
     */
    static final PauseReason<String> TICK = () -> "tick";

    /** Woven callee: pauses once, then returns i * i. */
    static final class Squarer {
        final List<Integer> seen = new ArrayList<>();

        int square(int i, final Fiber fiber) {
            // On pc 1 the incoming i is replaced by the saved value, so a resuming caller may pass
            // any placeholder.
            switch (fiber.pc) {
                case 0:
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    i = ((S_I) fiber.curState).f0;
                    break;
            }
            // The call sits between down() and up(), and the switch on up() then decides whether
            // this frame saves itself, returns, or carries on.
            KilimTask.pause(TICK, fiber.down());
            switch (fiber.up()) {
                // The saved S_I has pc 1, so the next run enters the first switch at case 1; the 0
                // returned here is discarded because the caller returns too.
                case 2: {
                    final S_I state = new S_I();
                    state.self = this;
                    state.pc = 1;
                    state.f0 = i;
                    fiber.setState(state);
                    return 0;
                }
                case 3:
                    return 0;
                case 1:
                    // resumed: locals come back from the state saved under pc 1
                    i = ((S_I) fiber.curState).f0;
                default:
                    break;
            }
            // seen records the i the call actually squared, which the test compares with 0..4 to
            // prove that locals survived the pause.
            seen.add(i);
            return i * i;
        }
    }

    /** Woven caller: sums the squares of 0..n-1, pausing in every nested call. */
    static final class Summer extends KilimTask {
        final int n;
        final Squarer squarer = new Squarer();
        /**
         * total is written only after the loop ends, so it stays 0 while the task is paused.
         */
        long total;
        int calleesRestored;

        Summer(final int n) {
            this.n = n;
        }

        @Override
        public void execute(final Fiber fiber) {
            int i = 0;
            long sum = 0;
            // Starts as the field; on a pc 1 entry it is replaced by fiber.getCallee().
            Squarer callee = squarer;
            switch (fiber.pc) {
                case 0:
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    callee = (Squarer) fiber.getCallee();
                    calleesRestored++;
                    break;
            }
            // resuming forces one pass to finish the paused square call; the 0 passed as its
            // argument is a placeholder, because Squarer restores its own i.
            boolean resuming = fiber.pc == 1;
            while (resuming || i < n) {
                final int r = callee.square(resuming ? 0 : i, fiber.down());
                switch (fiber.up()) {
                    // Reloads i and sum before r is added; for example, restoring i = 2 and sum =
                    // 1 and then getting r = 4 gives sum 5 and i 3.
                    case 1: {
                        final S_IL state = (S_IL) fiber.curState;
                        i = state.f0;
                        sum = state.f1;
                        break;
                    }
                    // Saves the loop position and the running sum under pc 1 and returns.
                    case 2: {
                        final S_IL state = new S_IL();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = i;
                        state.f1 = sum;
                        fiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        break;
                }
                resuming = false;
                sum += r;
                i++;
            }
            total = sum;
        }
    }

    @Test
    public void aTaskPausingInANestedCallInALoopFinishesWithItsLocalsIntact() {
        final Summer task = new Summer(5);
        int pauses = 0;
        task.resumeExecution();
        while (!task.isDone()) {
            assertSame(TICK, task.pauseReason());
            pauses++;
            task.resumeExecution();
        }
        // Each of the five square calls pauses once, so the task runs six times in all: the first
        // resumeExecution plus five in the loop.
        assertEquals(5, pauses);
        assertEquals(0 + 1 + 4 + 9 + 16, task.total);
        assertEquals(List.of(0, 1, 2, 3, 4), task.squarer.seen);
        // every resume found the paused callee through getCallee
        assertEquals(5, task.calleesRestored);
    }

    /** Woven frame that throws two frames below its caller. */
    static void failDeep(final int level, final Fiber fiber) {
        // Called with level 2, the recursion makes three down() calls in total before level 0
        // throws, and none of the up() calls after them run.
        if (level == 0) {
            throw new IllegalArgumentException("deep");
        }
        failDeep(level - 1, fiber.down());
        fiber.up();
    }

    @Test
    public void upExBalancesTheDepthSoALaterPauseStillResumes() {
        final Squarer squarer = new Squarer();
        final int[] result = {-1};
        final int[] attempts = {0};
        final KilimTask task = new KilimTask() {
            @Override
            public void execute(final Fiber fiber) {
                // Only a pc 0 entry tries the throwing call; attempts stays at 1 after the resume,
                // which shows the frame resumed at its saved pc.
                if (fiber.pc == 0) {
                    try {
                        attempts[0]++;
                        failDeep(2, fiber.down());
                        fiber.up();
                        fail("failDeep returned");
                    } catch (final IllegalArgumentException expected) {
                        // The throw skipped the up() calls in failDeep, and upEx is called in
                        // their place before the frame reaches the pause below.
                        fiber.upEx();
                    }
                }
                // The first run passes 7; on resume Squarer restores 7 from its own state, so r is
                // 49.
                final int r = squarer.square(fiber.pc == 0 ? 7 : 0, fiber.down());
                switch (fiber.up()) {
                    case 2: {
                        // A plain State with pc 1 is enough here, because this frame has no locals
                        // to keep.
                        final State state = new State();
                        state.pc = 1;
                        fiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        result[0] = r;
                }
            }
        };
        task.resumeExecution();
        assertFalse(task.isDone());
        task.resumeExecution();
        assertTrue(task.isDone());
        assertEquals(49, result[0]);
        // the resume re-entered the top frame at its saved pc, not from the start
        assertEquals(1, attempts[0]);
    }

    @Test
    public void aFiberNoTaskDrivesCannotPause() {
        // This Fiber is created directly with no task behind it, so canPause is false and pause
        // throws IllegalStateException.
        final Fiber fiber = new Fiber();
        assertFalse(fiber.canPause());
        try {
            KilimTask.pause(TICK, fiber.down());
            fail("paused without a task");
        } catch (final IllegalStateException expected) {
        }
    }

    @Test
    public void thePlainTwinOfAWovenBodyReportsThatItIsNotWoven() throws Exception {
        // The woven run(Fiber) does nothing, while the plain run() calls errNotWoven, which is
        // expected to throw IllegalStateException with "Not woven" in its message.
        final HjSuspendable woven = new HjSuspendable() {
            @Override
            public void run(final Fiber fiber) {
            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        };
        woven.run(new Fiber());
        try {
            woven.run();
            fail("plain twin ran");
        } catch (final IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Not woven"));
        }
    }
}
