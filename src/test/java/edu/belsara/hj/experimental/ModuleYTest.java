/*
 * Checks that ModuleY.forallItems and forallItemsSusp process each of five items exactly once,
 * both with two tasks (fewer than the items) and with nine (more). The suspending body waits on a
 * data-driven future that a separate async puts, so items may pause and resume. The woven launcher
 * body runs the plain forall and the async only on first entry, and re-enters forallItemsSusp on
 * resumption.
 */
package edu.belsara.hj.experimental;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.State;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;

public class ModuleYTest {

    static final List<String> ITEMS = List.of("a", "b", "c", "d", "e");

    /** A woven item body that pauses on a DDF before it counts its item. */
    static final class PausingCount extends HjSuspendingProcedure<String> {
        final Map<String, Integer> runs = new ConcurrentHashMap<>();
        /**
         * One gate for all items: a single put releases every waiting body.
         */
        final HjDataDrivenFuture<Boolean> gate = Module1.newDDF();

        @Override
        public void apply(String item, final Fiber fiber) throws SuspendableException {
            // On resumption the parameter is not restored, so the item comes back from the S_O
            // state saved below.
            if (fiber.pc == 1) {
                item = (String) ((S_O) fiber.curState).f0;
            }
            gate.get(fiber.down());
            if (fiber.up() == 2) {
                // The state keeps this, the item and pc 1, which the branch at the top reads back.
                final S_O state = new S_O();
                state.self = this;
                state.f0 = item;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            runs.merge(item, 1, Integer::sum);
        }

        @Override
        public void apply(final String item) throws SuspendableException {
            KilimTask.errNotWoven();
        }
    }

    @Test
    public void eachItemIsProcessedOnceWithMoreOrFewerTasksThanItems() {
        for (int tasks : new int[]{2, 9}) {
            final Map<String, Integer> plain = new ConcurrentHashMap<>();
            final PausingCount suspending = new PausingCount();
            Module1.launchHabaneroApp(new HjSuspendable() {
                @Override
                public void run(final Fiber fiber) throws SuspendableException {
                    if (fiber.pc == 0) {
                        // The plain version gets a fresh Fiber and runs only inside the
                        // first-entry branch, so its counts are not doubled on resumption.
                        ModuleY.forallItems(tasks, ITEMS, item -> plain.merge(item, 1, Integer::sum), new Fiber());
                        Module1.async(new HjSuspendable() {
                            @Override
                            public void run() {
                                suspending.gate.put(true);
                            }
                        });
                    }
                    ModuleY.forallItemsSusp(tasks, ITEMS, suspending, fiber.down());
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
            assertEquals(5, plain.size());
            assertEquals(5, suspending.runs.size());
            // Five keys with a count of 1 each means no item was skipped or run twice.
            plain.values().forEach(n -> assertEquals(Integer.valueOf(1), n));
            suspending.runs.values().forEach(n -> assertEquals(Integer.valueOf(1), n));
        }
    }
}
