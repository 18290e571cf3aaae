package edu.belsara.hj.example.comp322.labs.lab8;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Terms of the Bailey-Borwein-Plouffe series, whose sum over k = 0, 1, ... is pi.
 */
class PiUtil {

    /**
     * The k-th term, 16^-k (4/(8k+1) - 2/(8k+4) - 1/(8k+5) - 1/(8k+6)), to scale digits after
     * the point.
     */
    static BigDecimal calculateBbpTerm(final int scale, final int k) {
        final long eightK = 8L * k;
        final BigDecimal sum = fraction(4, eightK + 1, scale)
                .subtract(fraction(2, eightK + 4, scale))
                .subtract(fraction(1, eightK + 5, scale))
                .subtract(fraction(1, eightK + 6, scale));
        return sum.divide(BigDecimal.valueOf(16).pow(k), scale, RoundingMode.HALF_EVEN);
    }

    private static BigDecimal fraction(final int numerator, final long denominator, final int scale) {
        return BigDecimal.valueOf(numerator).divide(BigDecimal.valueOf(denominator), scale, RoundingMode.HALF_EVEN);
    }
}
