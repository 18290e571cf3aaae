/*
 * Computes pi serially by adding a fixed number of BBP terms at scale 10000, 1000 terms unless an
 * argument gives another count. The whole sum is repeated eight times and each run is timed in
 * milliseconds.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import java.math.BigDecimal;

public class PiSerial1 {


    public static void main(String[] args) {
        final int terms;
        if (args.length > 0) {
            terms = Integer.parseInt(args[0]);
        } else {
            terms = 1000;
        }
        System.out.println("num terms = " + terms);

        for (int iter = 0; iter < 8; iter++) {
            long startTime = System.nanoTime();
            // The sum restarts at zero each pass, so each printed value comes from one pass alone.
            // With 0 terms it prints zero.
            BigDecimal sum = BigDecimal.ZERO;

            final int scale = 10000;
            for (int k = 0; k < terms; k++) {
                final BigDecimal term = PiUtil.calculateBbpTerm(scale, k);
                sum = sum.add(term);
            }

            long endTime = System.nanoTime();
            long execTime = (long) ((endTime - startTime) / 1E06);

            System.out.println("PI = " + sum.toPlainString());
            System.out.println("Iteration-" + iter + " Exec Time = " + execTime + " ms.");

        }
    }
}
