/*
 * Tests the Actor base class with Recorder, which keeps each non-negative message, exits on a
 * negative one, and flags any time two process calls overlap. One test sends 0..999 from one task,
 * starting the actor after the eleventh message, and expects every message in order. The other has
 * eight tasks send 500 each and checks the count, the overlap flag, and that exit finished before
 * the enclosing finish returned. Each test runs on four workers after the hj.* properties are
 * cleared.
 */
package edu.belsara.hj.runtime.actors;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ActorTest {

    @Before
    public void fourWorkers() {
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("hj.")).forEach(System::clearProperty);
        System.setProperty("hj.numWorkers", "4");
    }

    /** Keeps what it processes; exits on a negative message. */
    static final class Recorder extends Actor<Integer> {
        final List<Integer> seen = new ArrayList<>();
        final AtomicBoolean busy = new AtomicBoolean();
        boolean overlapped;
        boolean exitedCleanly;

        @Override
        protected void process(final Integer message) {
            // compareAndSet fails only if busy is already true, meaning another process call is
            // running; |= keeps the flag once it is set.
            overlapped |= !busy.compareAndSet(false, true);
            // The negative message ends the actor and is not recorded, so seen holds only the real
            // messages.
            if (message < 0) {
                exit();
            } else {
                seen.add(message);
            }
            busy.set(false);
        }

        @Override
        public void onPostExit() {
            exitedCleanly = true;
        }
    }

    @Test
    public void messagesFromOneSenderArriveInOrderAndThoseSentBeforeStartWait() {
        final Recorder actor = new Recorder();
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() {
                for (int i = 0; i < 1000; i++) {
                    actor.send(i);
                    // At i == 10 eleven messages are already queued, and they must still be
                    // processed before the later ones.
                    if (i == 10) {
                        actor.start();
                    }
                }
                actor.send(-1);
            }
        });
        assertEquals(1000, actor.seen.size());
        for (int i = 0; i < 1000; i++) {
            assertEquals(Integer.valueOf(i), actor.seen.get(i));
        }
    }

    @Test
    public void manySendersNeverRunProcessTwiceAtOnceAndTheFinishWaitsForExit() {
        final Recorder actor = new Recorder();
        // An array, so the anonymous class can write the result.
        final boolean[] exitedBeforeFinishReturned = {false};
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                Module1.finish(new HjSuspendable() {
                    @Override
                    public void run() throws SuspendableException {
                        actor.start();
                        Module1.finish(new HjSuspendable() {
                            @Override
                            public void run() {
                                for (int t = 0; t < 8; t++) {
                                    Module1.async(new HjSuspendable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < 500; i++) {
                                                actor.send(i);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // Sent after the inner finish, so all 4000 sends happen before the exit
                        // message.
                        actor.send(-1);
                    }
                });
                // Read right after the outer finish; the actor's exit must already have run.
                exitedBeforeFinishReturned[0] = actor.exitedCleanly;
            }
        });
        assertEquals(4000, actor.seen.size());
        assertFalse(actor.overlapped);
        assertTrue(exitedBeforeFinishReturned[0]);
    }
}
