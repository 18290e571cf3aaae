package edu.belsara.hj.benchmarks.asyncfinish.fft;

/**
 * A mutable complex number; the static operations write their result into the first argument,
 * which may also be an operand.
 */
public class Complex {

    private double real;
    private double imag;

    public Complex(final double real, final double imag) {
        this.real = real;
        this.imag = imag;
    }

    public double getReal() {
        return real;
    }

    public double getImag() {
        return imag;
    }

    public void setReal(final double real) {
        this.real = real;
    }

    /**
     * result = e^(-2 pi i k / n), the k-th power of the n-th root of unity the transform uses.
     */
    public static void root(final Complex result, final int n, final double k) {
        final double angle = -2.0 * Math.PI * k / n;
        result.real = Math.cos(angle);
        result.imag = Math.sin(angle);
    }

    public static void mul(final Complex result, final Complex a, final Complex b) {
        final double real = a.real * b.real - a.imag * b.imag;
        final double imag = a.real * b.imag + a.imag * b.real;
        result.real = real;
        result.imag = imag;
    }

    public static void add(final Complex result, final Complex a, final Complex b) {
        result.real = a.real + b.real;
        result.imag = a.imag + b.imag;
    }

    public static void sub(final Complex result, final Complex a, final Complex b) {
        result.real = a.real - b.real;
        result.imag = a.imag - b.imag;
    }

    @Override
    public String toString() {
        return "(" + real + ", " + imag + ")";
    }
}
