/*
 * Counts word occurrences in a text file with the same per-worker chunking as the isolation
 * variant. Chunks are scanned in parallel, and all counts go into one ConcurrentHashMap of
 * AtomicInteger values, with no isolated sections. Each chunk skips a word that began in the
 * previous chunk, and it finishes its own trailing word past its end, so each word is counted
 * once. initialize loads the text, runIteration builds a new map and fills it, and
 * cleanupIteration prints the unique and total counts and clears the map.
 */
package edu.belsara.hj.benchmarks.isolated.wordcount;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.util.function.FunctionUtil;
import edu.belsara.hj.util.function.IntBinaryOperator;
import edu.belsara.hj.util.function.ToIntFunction;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WordCountConcHashMapBenchmark extends Benchmark {

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new WordCountConcHashMapBenchmark());
    }

    private WordCountConcHashMapBenchmark() {
    }

    private String fileName = null;

    /**
     * Only initialize assigns this; the chunk tasks only read it.
     */
    char[] text = null;

    /**
     * Replaced at the start of each iteration and written concurrently by all chunk tasks. Entries
     * are added only through putIfAbsent, and counts change only through AtomicInteger increments.
     */
    ConcurrentHashMap<String, AtomicInteger> counts;

    @Override
    public void initialize(final String[] args) throws IOException {
        // Stopping one short keeps args[i + 1] in range. A trailing "-file" with no value is
        // ignored, and the last "-file" pair wins.
        final int argLimit = args.length - 1;

        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            final String argValue = args[i + 1];

            if (argName.equalsIgnoreCase("-file")) {
                fileName = argValue;
            }
        }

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
    public void runIteration(Fiber fiber) throws SuspendableException {
        int first;
        int last;
        HjSuspendingProcedure procedure;

        switch (fiber.pc) {
            case 0: {
                counts = new ConcurrentHashMap<>();

                // chunked
                final int numTasks = Module1.numWorkerThreads();
                final int size = text.length;

                // Ceiling division, so the chunks cover all of text. For example, 10 characters
                // and 4 workers give chunkSize 3, with the last chunk [9,10) being short.
                final int chunkSize = (size + numTasks -1)/ numTasks;

                first = 0;
                last = numTasks - 1;
                procedure = new HjSuspendingProcedure() {
                    public void apply(Integer t, Fiber fiber) throws SuspendableException {
                        final int startPos = t * chunkSize;
                        final int endPos = Math.min(size, (t + 1) * chunkSize);

                        // find the actual start
                        int p = startPos;

                        // A word that crosses into this chunk from the left belongs to the
                        // previous chunk. p is moved past this chunk's part of it.
                        while (p < endPos && startPos > 0 && WordCountUtil.validCharacter(text[startPos - 1])
                                && WordCountUtil.validCharacter(text[p])) {
                            p++;
                        }

                        // if startPosition == endPosition, no more work is left
                        int beginning = -1;

                        // beginning is -1 between words and holds the start index while inside a
                        // word.
                        while (p < endPos) {
                            if (WordCountUtil.validCharacter(text[p])
                                    && beginning == -1) { // start of word
                                beginning = p;

                            } else if (!WordCountUtil.validCharacter(text[p])
                                    && beginning != -1) { // end of word

                                // find correct entry in our counts table
                                final StringBuilder sb = new StringBuilder("");

                                for (int i = beginning; i < p; i++) {
                                    sb.append(text[i]);
                                }

                                final String s = sb.toString();
                                // putIfAbsent either inserts a counter already holding 1 and
                                // returns null, or returns the existing counter. The first "cat"
                                // is stored as 1, and the second returns that counter and
                                // increments it to 2.
                                final AtomicInteger ai = counts.putIfAbsent(s, new AtomicInteger(1));

                                if (ai != null) {
                                    ai.getAndIncrement();
                                }

                                beginning = -1;
                            }

                            p++;
                        }

                        // found a word spanning chunks
                        if (beginning != -1) {
                            // find the end point of this word
                            while (p < size && WordCountUtil.validCharacter(text[p])) {
                                p++;
                            }

                            // find correct entry in our counts table
                            final StringBuilder sb = new StringBuilder("");

                            for (int i = beginning; i < p; i++) {
                                sb.append(text[i]);
                            }

                            final String s = sb.toString();
                            final AtomicInteger ai = counts.putIfAbsent(s, new AtomicInteger(1));

                            if (ai != null) {
                                ai.getAndIncrement();
                            }
                        }
                    }

                    // Only the Fiber overloads do work; this one calls KilimTask.errNotWoven.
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

        // Runs the chunk procedure for indices 0..numTasks-1. On a resume, the arguments are
        // placeholders and the call continues from its saved state.
        Module1.forallChunked(first, last, procedure, fiber.down());

        // Status 2 means paused, so pc 1 is saved for re-entry. Any other status returns.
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

    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // Each distinct word is one map key, so size() is the unique count. The map is cleared
        // after printing.
        System.out.printf("%25s = %-10s \n", "unique words", counts.size());
        System.out.printf("%25s = %-10s \n", "total words", totalWords(counts));
        counts.clear();
    }

    /**
     * Turns each entry into its current count and folds the counts with addition from 0. For
     * example, {"cat":2, "dog":1} gives 0+2+1 = 3.
     */
    private int totalWords(final ConcurrentHashMap<String, AtomicInteger> counts) {
        final ToIntFunction<Map.Entry<String, AtomicInteger>> transformer
                = new ToIntFunction<Map.Entry<String, AtomicInteger>>() {
            @Override
            public int applyAsInt(Map.Entry<String, AtomicInteger> entry) {
                return entry.getValue().get();
            }
        };

        final IntBinaryOperator reducer = new IntBinaryOperator() {
            @Override
            public int applyAsInt(int x, int y) {
                return x + y;
            }
        };

        return FunctionUtil.reduceEntriesToInt(counts, transformer, 0, reducer);
    }

}
