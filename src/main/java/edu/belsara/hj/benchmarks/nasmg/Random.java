package edu.belsara.hj.benchmarks.nasmg;

/**
 * The linear congruential generator of the NAS benchmarks: x_{k+1} = a * x_k mod 2^46. Seeds and
 * multipliers are whole numbers below 2^46 held in doubles.
 */
public class Random {

    private static final long MASK = (1L << 46) - 1;
    private static final double R46 = 1.0 / (1L << 46);

    /**
     * Returns the next seed, a * x mod 2^46. The 64-bit product wraps modulo 2^64, a multiple of
     * 2^46, so its low 46 bits are exact.
     */
    public double randlc(double x, double a) {
        return (double) (((long) x * (long) a) & MASK);
    }

    /**
     * Writes n values 2^-46 * x_k, for the n seeds that follow x, into y[offset .. offset+n-1].
     */
    public void vranlc(int n, double x, double a, double[] y, int offset) {
        for (int i = 0; i < n; i++) {
            x = randlc(x, a);
            y[offset + i] = R46 * x;
        }
    }

    /**
     * Returns a^n mod 2^46, the multiplier that moves a seed n steps ahead.
     */
    public double power(double a, int n) {
        double result = 1.0;
        double square = a;
        for (int k = n; k != 0; k /= 2) {
            if (k % 2 == 1) {
                result = randlc(result, square);
            }
            square = randlc(square, square);
        }
        return result;
    }
}
