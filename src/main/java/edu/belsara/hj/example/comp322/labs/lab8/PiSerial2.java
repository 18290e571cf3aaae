/*
 * Computes pi serially to a given scale, 5000 by default, adding BBP terms until one is at most
 * 10^-scale. The sum and elapsed milliseconds are printed for each of eight runs.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import java.math.BigDecimal;

public class PiSerial2 {


    public static void main(String[] args) {
        final int scale;
        if (args.length > 0) {
            scale = Integer.parseInt(args[0]);
        } else {
            scale = 5000;
        }
        System.out.println("required precision = " + scale);

        for (int iter = 0; iter < 8; iter++) {
            long startTime = System.nanoTime();
            BigDecimal sum = BigDecimal.ZERO;

            int k = 0;
            // movePointLeft gives 10^-scale; scale 5000 yields 1E-5000.
            final BigDecimal tolerance = BigDecimal.ONE.movePointLeft(scale);
            BigDecimal term;
            // As a do-while, term 0 is always added, and the first term at or below the tolerance
            // is also included before the loop stops.
            do {
                term = PiUtil.calculateBbpTerm(scale, k);
                sum = sum.add(term);
                k++;
            } while(term.compareTo(tolerance) > 0);

            long endTime = System.nanoTime();
            long execTime = (long) ((endTime - startTime) / 1E06);

            System.out.println("PI = " + sum.toPlainString());
            System.out.println("Iteration-" + iter + " Exec Time = " + execTime + " ms.");

        }
    }
}
