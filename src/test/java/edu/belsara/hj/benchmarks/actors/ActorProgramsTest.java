/*
 * Runs the pi, priority and quicksort actor programs through Programs.run and checks what they
 * print, then drives one Selector directly from two threads. The Pairs selector leaves process
 * empty and is drained by a polling loop instead. A sender thread spins on the volatile round
 * field, so each pair of messages is sent only after the poller has entered that round. In each
 * pair, 0 goes on C0 and then 1 on C2, and the poller must take 0 first in every round.
 */
package edu.belsara.hj.benchmarks.actors;

import edu.belsara.hj.Programs;
import edu.belsara.hj.benchmarks.actors.priority.PriorityHjActorBenchmark;
import edu.belsara.hj.benchmarks.actors.priority.PriorityHjSelectorBenchmark;
import edu.belsara.hj.benchmarks.actors.quicksort.QuicksortHjActorBenchmark;
import edu.belsara.hj.benchmarks.actors.quicksort.QuicksortHjSelectorBenchmark;
import edu.belsara.hj.example.comp322.labs.lab8.PiActor1;
import edu.belsara.hj.example.comp322.labs.lab8.PiActor2;
import edu.belsara.hj.example.comp322.labs.lab8.PiActor2_Sol;
import edu.belsara.hj.example.comp322.labs.lab8.PiSerial1;
import edu.belsara.hj.example.comp322.labs.lab8.PiSerial2;
import edu.belsara.hj.experimental.actors.Selector;
import org.junit.Test;

import static edu.belsara.hj.Programs.lineWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ActorProgramsTest {

    /**
     * Reference digits that each check compares by prefix: substring(0, 72) is "3." plus 70
     * decimals, and substring(0, 40) is "3." plus 38.
     */
    static final String PI = "3.14159265358979323846264338327950288419716939937510582097494459230781640628620899862803482534211706798214";

    @Test
    public void everyPiProgramPrintsPiToItsPrecision() {
        // 60 terms at scale 10000 are good to about 70 digits; scale 40 to about 38
        assertTrue(pi(Programs.run(PiSerial1.class, "60")).startsWith(PI.substring(0, 72)));
        assertTrue(pi(Programs.run(PiActor1.class, "60")).startsWith(PI.substring(0, 72)));
        for (Class<?> program : new Class<?>[]{PiSerial2.class, PiActor2.class, PiActor2_Sol.class}) {
            // The simple name is the failure message, so a failing pass of the loop names its
            // program.
            assertTrue(program.getSimpleName(), pi(Programs.run(program, "40")).startsWith(PI.substring(0, 40)));
        }
    }

    static String pi(final String output) {
        // Keeps the text after the "PI = " marker on the line lineWith returns, and startsWith
        // then needs that text to begin with the digits.
        return lineWith(output, "PI = ").substring("PI = ".length());
    }

    static double delay(final String output, final int priority) {
        // Splits the matching line on '=' and parses the second piece, so a line such as
        // "Priority-9 delay = 12.5" gives 12.5.
        return Double.parseDouble(lineWith(output, "Priority-" + priority + " delay").split("=")[1].trim());
    }

    @Test
    public void onlyTheSelectorServesHigherPrioritiesFirst() {
        final String[] args = {"-w", "4", "-m", "100", "-iter", "1"};
        final String actor = Programs.run(PriorityHjActorBenchmark.class, args);
        final String selector = Programs.run(PriorityHjSelectorBenchmark.class, args);
        // Under plain actors, priority 0 must wait more than half as long as priority 9; under the
        // selector it must wait less than half as long. Each output is its own failure message, so
        // a failure shows both delays.
        assertTrue(actor, delay(actor, 0) > delay(actor, 9) / 2);
        assertTrue(selector, delay(selector, 0) < delay(selector, 9) / 2);
    }

    @Test
    public void bothQuicksortsSort() {
        for (Class<?> program : new Class<?>[]{QuicksortHjActorBenchmark.class, QuicksortHjSelectorBenchmark.class}) {
            final String out = Programs.run(program, "-n", "50000", "-t", "1000", "-w", "4", "-iter", "2");
            // Splitting on the marker gives one more piece than there are occurrences when text
            // follows the last one, so 2 means both iterations reported a valid sort.
            assertEquals(program.getSimpleName(), 2, out.split("Sorting valid = true").length - 1);
        }
    }

    enum Channel {C0, C1, C2}

    static final class Pairs extends Selector<Integer> {
        /**
         * Starts at -1, so the sender, which spins until round reaches i, waits for the poller to
         * begin round 0.
         */
        volatile int round = -1;

        Pairs() {
            super(Channel.class);
        }

        /**
         * Left empty because this test takes messages through next, not through process.
         */
        @Override
        protected void process(final Integer message) {
        }

        Integer next() {
            Integer message;
            // Busy-waits until poll yields a message, treating null as an empty selector.
            while ((message = poll()) == null) {
                Thread.onSpinWait();
            }
            return message;
        }
    }

    @Test
    public void aSelectorServesAnEarlierLowerChannelMessageFirst() throws InterruptedException {
        // each round, as the poller starts, the sender puts 0 on C0 and then 1 on C2: 0 comes first
        final int rounds = 50_000;
        final Pairs selector = new Pairs();
        final Thread sender = new Thread(() -> {
            for (int i = 0; i < rounds; i++) {
                while (selector.round < i) {
                    Thread.onSpinWait();
                }
                selector.send(Channel.C0, 0);
                selector.send(Channel.C2, 1);
            }
        });
        sender.start();
        int higherFirst = 0;
        for (int i = 0; i < rounds; i++) {
            // Publishing the round first is what releases the sender for this round's pair.
            selector.round = i;
            // The first message adds 1 only when it is the C2 value, so any round in which C2 came
            // out first raises the total.
            higherFirst += selector.next();
            // Takes the second message so the selector is empty before the next round begins.
            selector.next();
        }
        // Joins so that all of the sender's sends are finished before the count is checked.
        sender.join();
        assertEquals(0, higherFirst);
    }
}
