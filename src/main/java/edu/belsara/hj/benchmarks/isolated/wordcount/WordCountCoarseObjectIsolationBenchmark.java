/*
 * Counts how often each word occurs in a text file, splitting the character array into one chunk
 * per worker thread and scanning the chunks in parallel. Each word is counted in a per-letter
 * CounterPerChar, chosen by the word's first character, and the update runs inside
 * Module2.isolated on that counter. initialize must run first to load the text, and runIteration
 * rebuilds the tables each time. cleanupIteration then reports unique and total counts and clears
 * the tables. A chunk skips a word that began in the previous chunk, and it finishes its own last
 * word even past its end, so each word is counted once.
 */
package edu.belsara.hj.benchmarks.isolated.wordcount;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.util.function.BiConsumer;
import edu.belsara.hj.util.function.FunctionUtil;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.HashMap;

public class WordCountCoarseObjectIsolationBenchmark extends Benchmark {

    /**
     * These are the keys of tables: 26 one-letter strings, one CounterPerChar each.
     */
    private static final String[] alphabets = new String[] {"a", "b", "c", "d", "e",
            "f", "g", "h", "i", "j", "k", "l", "m", "n",
            "o", "p", "q", "r", "s", "t", "u", "v", "w",
            "x", "y", "z"};

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new WordCountCoarseObjectIsolationBenchmark());
    }

    private WordCountCoarseObjectIsolationBenchmark() {
    }

    private String fileName = null;

    /**
     * Only initialize assigns this; every chunk task reads it during an iteration.
     */
    char[] text = null;

    /**
     * Rebuilt at the start of each iteration; a CounterPerChar's map is only changed inside
     * Module2.isolated on that same counter.
     */
    HashMap<String, CounterPerChar> tables;

    @Override
    public void initialize(final String[] args) throws IOException {
        // Set during initialize, so it is in place before any iteration's isolated sections run.
        HjSystemProperty.isolatedLocks.setProperty("16");
        // Stopping one short keeps args[i + 1] in range. A trailing "-file" with no value is
        // ignored, and if "-file" appears twice the later value wins.
        final int argLimit = args.length - 1;

        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            final String argValue = args[i + 1];

            if (argName.equalsIgnoreCase("-file")) {
                fileName = argValue;
            }
        }

        // Fails before any read if no "-file" pair was given.
        if (fileName == null) {
            throw new IllegalArgumentException("Command-line arg needs to specify input file!");
        }

        text = WordCountUtil.readFile(fileName);
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "fileName", fileName);
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException, SuspendableException {
        int first;
        int last;
        HjSuspendingProcedure procedure;

        switch (fiber.pc) {
            case 0: {
                // emptying tables
                tables = new HashMap<>();

                for (int i = 0; i < alphabets.length; i++) {
                    final CounterPerChar c = new CounterPerChar(alphabets[i]);
                    tables.put(alphabets[i], c);
                }

                // chunked
                final int numTasks = Module1.numWorkerThreads();
                final int size = text.length;

                // Ceiling division, so the chunks cover every character. For example, size 10 with
                // 4 workers gives chunkSize 3 and chunks [0,3), [3,6), [6,9) and [9,10). Size 0
                // gives chunkSize 0 and empty chunks.
                final int chunkSize = (size + numTasks -1)/ numTasks;

                first = 0;
                last = numTasks - 1;
                // Called once for each task index t from first to last, and t selects the chunk.
                procedure = new HjSuspendingProcedure() {
                    public void apply(Integer t, Fiber fiber) throws SuspendableException {
                        final int startPos = t * chunkSize;
                        // Clamped to size because the last chunk can be short. With more workers
                        // than characters, a late t gets startPos >= endPos and does nothing.
                        final int endPos = Math.min(size, (t + 1) * chunkSize);

                        // find the actual start
                        int p = startPos;

                        // If the character before the chunk and the first character are both word
                        // characters, the word started in the previous chunk, which will finish
                        // it. p is advanced past that word's part in this chunk.
                        while (p < endPos && startPos > 0 && WordCountUtil.validCharacter(text[startPos - 1])
                            && WordCountUtil.validCharacter(text[p])) {
                            p++;
                        }

                        // if startPos == endPos, no more work to do
                        int beginning = -1;

                        // beginning is -1 while between words and holds the word's start index
                        // while inside one.
                        while (p < endPos) {
                            if (WordCountUtil.validCharacter(text[p])
                                && beginning == -1) { // start of word
                                beginning = p;

                            } else if (!WordCountUtil.validCharacter(text[p])
                                && beginning != -1) { // end of word

                                final String init = String.valueOf(text[beginning]);
                                // The word's first character picks the counter, so only words
                                // sharing a first letter compete for the same isolated object.
                                final CounterPerChar c = tables.get(init);

                                final int beginningCopy = beginning;
                                final int[] pCopy = new int[]{p};

                                // The word is rebuilt from text[beginning, p) inside the isolated
                                // body, and its count is updated there. A BoxedInteger is
                                // incremented in place, or one holding 1 is inserted on first
                                // sight.
                                Module2.isolated(c, new HjRunnable() {
                                    @Override
                                    public void run() {
                                        final StringBuilder sb = new StringBuilder("");
                                        for (int i = beginningCopy; i < pCopy[0]; i++) {
                                            sb.append(text[i]);
                                        }
                                        final BoxedInteger bi = c.counts.get(sb.toString());
                                        if (bi != null) {
                                            bi.v++;
                                        } else {
                                            c.counts.put(sb.toString(), new BoxedInteger(1));
                                        }
                                    }
                                }); // end isolated

                                // This body never writes pCopy, so p keeps its value; the loop's
                                // p++ then moves past the delimiter.
                                p = pCopy[0];
                                beginning = -1;
                            }

                            p++;
                        }

                        // The chunk ended inside a word, so this chunk owns it and must read past
                        // endPos to finish it.
                        if (beginning != -1) {

                            final String init = String.valueOf(text[beginning]);
                            final CounterPerChar c = tables.get(init);

                            // p "escapes" into this anon object
                            // beginning "escapes" into this anon object
                            // local variables must be final...
                            final int beginningCopy = beginning;
                            final int[] pCopy = new int[]{p};

                            Module2.isolated(c, new HjRunnable() {
                                @Override
                                public void run() {
                                    // pos starts where the chunk scan stopped and runs until a
                                    // non-word character or the end of text. It may pass endPos,
                                    // and that part is what the next chunk skipped.
                                    int pos = pCopy[0];
                                    final HashMap<String, BoxedInteger> counts = c.counts;

                                    // find the end point of this word
                                    while (pos < size && WordCountUtil.validCharacter(text[pos])) {
                                        pos++;
                                    }

                                    final StringBuilder sb = new StringBuilder("");

                                    for (int i = beginningCopy; i < pos; i++) {
                                        sb.append(text[i]);
                                    }

                                    final String s = sb.toString();
                                    final BoxedInteger bi = counts.get(s);

                                    if (bi != null) {
                                        bi.v++;

                                    } else {
                                        counts.put(s, new BoxedInteger(1));
                                    }

                                    // sync up value
                                    pCopy[0] = pos;
                                }
                            }); // end isolated

                            p = pCopy[0];
                        }
                    }

                    // Only the Fiber overloads do work; this one just calls KilimTask.errNotWoven.
                    public void apply(Integer integer) throws SuspendableException {
                        KilimTask.errNotWoven();
                    }

                    @Override
                    public void apply(Object x0, Fiber fiber) throws SuspendableException {
                        Integer integer;

                        switch (fiber.pc) {
                            case 0:
                                integer = (Integer) x0;
                                break;
                            default:
                                fiber.wrongPC();
                            case 1:
                                // resuming: the argument is restored from the saved state
                                integer = null;
                                break;
                        }

                        apply(integer, fiber.down());

                        switch (fiber.up()) {
                            case 2: {
                                // paused: save the state to resume at pc 1
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    public void apply(Object o) throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                // resuming: the arguments are restored from the saved state
                first = 0;
                last = 0;
                procedure = null;
                break;
        }

        // Runs the procedure over task indices 0..numTasks-1. On a resume, first, last and
        // procedure are placeholders and the call continues from its saved state.
        Module1.forallChunked(first, last, procedure, fiber.down());

        // Status 2 means the call paused, so this method saves pc 1 to re-enter the resume branch.
        // Every other status just returns.
        switch (fiber.up()) {
            case 2: {
                // paused: save the state to resume at pc 1
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    public void runIteration() throws SuspendableException, SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        System.out.printf("%25s = %-10s \n", "unique words", uniqueWords(tables));
        System.out.printf("%25s = %-10s \n", "total words", totalWords(tables));
        tables.clear();
    }

    /**
     * Sums the sizes of the per-letter maps. A word is stored only under its first letter, so no
     * word is counted twice. The one-element array lets the anonymous consumer add to the total.
     */
    private int uniqueWords(final HashMap<String, CounterPerChar> counts) {
        final int[] box = new int[] {0};

        FunctionUtil.forEach(counts, new BiConsumer<String, CounterPerChar>() {
            @Override
            public void accept(String key, CounterPerChar counter) {
                HashMap<String, BoxedInteger> nestedMap = counter.counts;
                box[0] += nestedMap.size();
            }
        });

        return box[0];
    }

    /**
     * Adds every word's count across all per-letter maps. For example, {"cat":2} under c and
     * {"dog":1} under d give 3.
     */
    private int totalWords(final HashMap<String, CounterPerChar> counts) {
        final int[] box = new int[] {0};

        FunctionUtil.forEach(counts, new BiConsumer<String, CounterPerChar>() {
            @Override
            public void accept(String key, CounterPerChar counter) {
                HashMap<String, BoxedInteger> nestedMap = counter.counts;
                FunctionUtil.forEach(nestedMap, new BiConsumer<String, BoxedInteger>() {
                    @Override
                    public void accept(String s, BoxedInteger v) {
                        box[0] += v.v;
                    }
                });
            }
        });

        return box[0];
    }

    /**
     * The count is mutable, so an increment changes the stored object and needs no second put into
     * the map.
     */
    static class BoxedInteger {
        public int v;

        public BoxedInteger(final int val) {
            v = val;
        }
    }

    static class CounterPerChar {
        // initial letter of the words counted here
        public final String init;
        /**
         * Guarded by Module2.isolated on the owning CounterPerChar during runIteration;
         * cleanupIteration reads it only after the parallel loop returns.
         */
        public final HashMap<String, BoxedInteger> counts;

        public CounterPerChar(final String init) {
            this.init = init;
            counts = new HashMap<>();
        }
    }
}
