/*
 * Computes the discrete Fourier transform of a complex array with a recursive radix-2 split whose
 * levels run as asynchronous tasks, then writes the result back into that array. fft allocates a
 * zeroed scratch array Y, and fftMain transforms the even and odd elements of a strided view into
 * the two halves of Y. fftRecombine then applies the butterfly step, and fftCopy copies Y back.
 * Each stage runs inside a finish, so it starts only after the tasks of the previous stage end.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;

/* ----------------------------------------------------------------------------------------------
 *  Procedural and async-finish implementation of Fast Fourier Transform Algorithm. Sets N = 2048
 *  for the input samples in the default test. A delta at the index 1 is used in
 *  the default test.
 *  The program calculates the FFT(Fast Fourier Transform) of the
 *  given complex array.
 *
 *  ---------------------------------------------------------------------------------------------
 */
public class FftAsyncFinishBenchmark extends Benchmark {

  /**
   * Ranges of at most this many butterflies are combined sequentially, and larger ranges are
   * halved into two tasks.
   */
  public static final int recombine_MAXLINEAR = 128;
  public static final int memcpy_MAXLINEAR = 128;
  public Complex[] a = new Complex[0];
  private Integer N = 2048;
  private Integer spike = 1;

  public static void main(String[] args) {
    BenchmarkRunner.runBenchmark(args, new FftAsyncFinishBenchmark());
  }

  public static void fft(final Complex[] aData, final int N) throws SuspendableException {
    final Complex[] Y = new Complex[N];
    for (int k = 0; k < N; k++) {
      Y[k] = new Complex(0.0, 0.0);
    }

    final StrideArray A = StrideArray.newStride(aData);
    fftMain(Y, 0, A, N);

    // Copy the result back into the input array
    Module0.finish(new FftAsyncFinishBenchmark$1(aData, Y, N));
  }

  public static void fftMain(final Complex[] Y, final int Yindex,
                             final StrideArray A, final int N) throws SuspendableException {
    // A one-point transform is the sample itself. Otherwise the halves are computed under one
    // finish and the butterflies under a second, so recombination never reads a half that is still
    // being written.
    if (N == 1) {
      Y[Yindex] = A.get(0);
    } else {

      // Parallel Recursion
      Module0.finish(new FftAsyncFinishBenchmark$2(A, Yindex, Y, N));

      // Recombine Step
      Module0.finish(new FftAsyncFinishBenchmark$3(Y, Yindex, N));

    }
  }

  public static void seqRecombine(final Complex[] Y,
                                  final int Yindex, final int N,
                                  final int start, final int size) {
    Complex twiddle = new Complex(0.0, 0.0);
    Complex omega = new Complex(0.0, 0.0);
    Complex omega_n = new Complex(0.0, 0.0);
    int YpIndex = Yindex;
    int YppIndex = Yindex + (N / 2);
    Complex.root(omega_n, N, 1.0);
    // omega starts at the root raised to start rather than to 0, so a chunk beginning mid-range
    // uses the same factors as one sequential pass; it then advances by omega_n each step.
    Complex.root(omega, N, start);
    for (int k = start; k < start + size; k++) {
      Complex.mul(twiddle, omega, Y[YppIndex + k]);
      // The difference must be stored before the sum, because the sum overwrites Y[YpIndex + k],
      // which the difference still reads.
      Complex.sub(Y[Yindex + k + (N / 2)], Y[YpIndex + k], twiddle);
      Complex.add(Y[Yindex + k], Y[YpIndex + k], twiddle);
      Complex.mul(omega, omega, omega_n);
    }
  }

  public static void fftRecombine(final Complex[] Y,
                                  final int Yindex, final int N,
                                  final int start, final int size) {
    // For N = 2048 the top level has size 1024, halved to 512, 256 and then 128, giving eight
    // sequential chunks; the finish around fftRecombine awaits the asyncNb tasks.
    if (size <= recombine_MAXLINEAR) {
      seqRecombine(Y, Yindex, N, start, size);
    } else {
      Module0.asyncNb(new HjRunnable() {
        @Override
        public void run() {
          fftRecombine(Y, Yindex, N, start, size / 2);
        }
      });
      Module0.asyncNb(new HjRunnable() {
        @Override
        public void run() {
          fftRecombine(Y, Yindex, N, start + (size / 2), size / 2);
        }
      });
    }
  }

  public static void fftCopy(final Complex[] dest, final int destStart,
                             final Complex[] src, final int srcStart,
                             final int N) throws SuspendableException {
    if (N <= memcpy_MAXLINEAR) {
      for (int k = 0; k < N; k++) {
        dest[k + destStart] = src[k + srcStart];
      }
    } else {
      // The range ends at N - 1, matching indices 0 through N - 1 of the loop branch.
      Module1.forallChunked(0, N - 1, new FftAsyncFinishBenchmark$6(dest, destStart, src, srcStart));
    }
  }

  public static boolean checkFft(final Complex[] a, int N, int spike) {

    Complex target = new Complex(0.0, 0.0);
    boolean OK = true;
    // Each component must match within 1e-9. Every mismatching position is printed rather than
    // stopping at the first.
    double tolerance = 1.0e-9;

    for (int i = 0; i < N; i++) {
      // For a unit spike at index s, output position i is expected to equal the root with exponent
      // i * s.
      Complex.root(target, N, i * spike);
      if (Math.abs(target.getReal() - a[i].getReal()) > tolerance ||
              Math.abs(target.getImag() - a[i].getImag()) > tolerance) {
        OK = false;
        System.out.println("Error in position " + i
                + ": actual = " + a[i]
                + ", target = "
                + target + ")"
        );

      }
    }
    return OK;
  }

  @Override
  public void initialize(String[] args) {

    // Stopping one short of the end keeps args[i + 1] in bounds; for example, -n 4096 -spike 3
    // sets N to 4096 and spike to 3.
    final int argLimit = args.length - 1;

    for (int i = 0; i < argLimit; i++) {
      final String argName = args[i];
      final String argValue = args[i + 1];
      if (argName.equalsIgnoreCase("-n")) {
        N = Integer.parseInt(argValue);
      } else if (argName.equalsIgnoreCase("-spike")) {
        spike = Integer.parseInt(argValue);
      }
    }

    a = new Complex[N];
    makeSpike(a, N, spike);
    HjSystemProperty.runtime.set("simt");
  }

  @Override
  public void printArgInfo() {
    System.out.printf("%25s = %-10s \n", "N", (N));
    System.out.printf("%25s = %-10s \n", "spike", (spike));
  }

  @Override
  public void runIteration() throws SuspendableException {
    fft(a, N);
  }

  @Override
  public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    // fft overwrites a with its transform, so the spike input is rebuilt before the next
    // iteration.
    makeSpike(a, N, spike);
  }

  public static void makeSpike(final Complex[] a, final int N, final int spike) {
    for (int i = 0; i < N; i++) {
      a[i] = new Complex(0.0, 0.0);
    }
    // spike must lie in 0 to N - 1, otherwise this index throws.
    a[spike].setReal(1.0);
  }

}
