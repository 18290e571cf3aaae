/*
 * Parses the length and seed options, then draws both sequences from one generator, A first and B
 * second, so the same seed and lengths always give the same pair.
 */
package edu.belsara.hj.benchmarks.futures.smithwaterman;

import java.util.Random;

/**
 * The two DNA sequences the benchmarks align: random strings over A, C, G and T, of lengths
 * {@code -n} and {@code -m}, drawn from {@code -seed}.
 */
class SmithWatermanConfig {

    protected static int lengthA = 200;
    protected static int lengthB = 200;
    protected static long seed = 42;
    protected static String A;
    protected static String B;

    /**
     * Unknown options are skipped; the sequences are rebuilt on each call from the current
     * settings.
     */
    static void initialize(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-n":
                    lengthA = Integer.parseInt(args[++i]);
                    break;
                case "-m":
                    lengthB = Integer.parseInt(args[++i]);
                    break;
                case "-seed":
                    seed = Long.parseLong(args[++i]);
                    break;
                default:
                    break;
            }
        }
        // Because A's draws come first from the shared generator, changing -n also changes B even
        // when -m and -seed stay the same.
        final Random random = new Random(seed);
        A = randomSequence(random, lengthA);
        B = randomSequence(random, lengthB);
    }

    private static String randomSequence(final Random random, final int length) {
        final char[] bases = {'A', 'C', 'G', 'T'};
        final StringBuilder sequence = new StringBuilder(length);
        // Each base is picked uniformly by nextInt(4); a length of 0 gives an empty sequence.
        for (int i = 0; i < length; i++) {
            sequence.append(bases[random.nextInt(bases.length)]);
        }
        return sequence.toString();
    }

    static void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "Length A", lengthA);
        System.out.printf("%25s = %-10s \n", "Length B", lengthB);
        System.out.printf("%25s = %-10s \n", "Seed", seed);
    }
}
