/*
 * Benchmarks a recursive FFT on a single-spike input built by makeSpike, using HJ finish/async for
 * the recursion and ModuleS.asyncSimt for the merge. runIteration calls fft, which transforms a
 * into a fresh array through fftMain and then copies the result back with fftCopy inside a finish.
 * fftMain splits each problem into even and odd halves, runs them as two asyncs under one finish,
 * and then calls fftRecombine. fftRecombine merges sequentially at or below recombine_MAXLINEAR
 * and otherwise fans the butterflies out through FftRecombineTask. Each suspendable overload
 * records a pc, plus any arguments later steps need, in a Kilim State so a paused fiber resumes at
 * the right call.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.State;

/////////////////////////////////////////////////////////////////////////////
//
//     Computes a Fast Fourier Transform with the HJ library.  The two
//     recursive halves run as async's inside a finish, since the results
//     of both are needed before the merge step can be performed.
//
/////////////////////////////////////////////////////////////////////////////

public class FftSimtBenchmark extends Benchmark {

    //
    // Base-case size, measured as number of complex numbers,
    // for the recursive decomposition of fftRecombine method.  
    //
    public static final int recombine_MAXLINEAR = 128;

    //
    // Base-case size, measured as number of complex numbers,
    // for the recursive decomposition of fftCopy method.  
    //
    public static final int memcpy_MAXLINEAR = 128;
    /**
     * Holds the input. initialize replaces it with N points and cleanupIteration resets it to the
     * spike after each iteration. fft writes its output back into these same slots.
     */
    public Complex[] a = new Complex[0];
    /**
     * Transform size, default 2048, settable with -n. Halving in fftMain reaches the one-point
     * base case exactly only when N is a power of two.
     */
    private Integer N = 2048;
    /**
     * Index of the single 1.0 input, default 1, settable with -spike. It must be below N, or
     * makeSpike indexes past the end of the array.
     */
    private Integer spike = 1;
    /**
     * Worker count, read in initialize. fftRecombine divides by it twice, and FftRecombineTask
     * passes it to asyncSimt.
     */
    static int maxNumThreads;
    public static final boolean $isWoven = true;

    public FftSimtBenchmark() {
    }

    //
    // Main method, called to run the benchmark.
    //
    public static void main(String[] argv) {
        // BenchmarkRunner receives the raw arguments and a fresh instance; initialize reads the
        // arguments.
        BenchmarkRunner.runBenchmark(argv, new FftSimtBenchmark());
    }

    //
    // FUNCTION: Compute an in-place FFT
    //
    public static void fft(Complex[] a, int n_points) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of fft(Complex[], int)
     */
    public static void fft(Complex[] a, int n_points, Fiber self) throws
            SuspendableException {
        FftCopyTask fftCopyTask;
        beforeCopy:
        {
            Complex[] y;
            Complex[] mainY;
            int mainYIndex;
            StrideArray mainA;
            int mainN;
            // pc 0 starts fresh, pc 1 resumes inside fftMain, and pc 2 resumes inside the copy
            // finish. pc 2 breaks out of the labelled block and goes straight to Module0.finish.
            switch (self.pc) {
                case 0: {
                    y = new Complex[n_points];
                    for (int i = 0; i < n_points; i++) {
                        y[i] = new Complex(0, 0);
                    }
                    // A view of the whole input with start 0 and stride 1; the recursive halves
                    // derive their even and odd views from it.
                    StrideArray Astride = StrideArray.newStride(a);
                    mainY = y;
                    mainYIndex = 0;
                    mainA = Astride;
                    mainN = n_points;
                    break;
                }
                default:
                    self.wrongPC();
                case 1:
                    // resuming inside fftMain, which restores its own arguments
                    y = null;
                    mainY = null;
                    mainYIndex = 0;
                    mainA = null;
                    mainN = 0;
                    break;
                case 2:
                    // resuming inside the finish
                    fftCopyTask = null;
                    break beforeCopy;
            }

            fftMain(mainY, mainYIndex, mainA, mainN, self.down());

            // <va_save>
            // up(): 1 = resumed with saved state, 2 = pausing and state must be saved,
            // 3 = pausing with state already saved
            switch (self.up()) {
                // On resume the locals are placeholders, so a, y and n_points are reloaded from
                // the S_O2I saved in case 2 before the copy task is built.
                case 1: {
                    S_O2I state = (S_O2I) self.curState;
                    a = (Complex[]) state.f0;
                    n_points = state.f2;
                    y = (Complex[]) state.f1;
                    break;
                }
                case 2: {
                    // Saves only a, y and n_points, the values the copy step needs, with pc 1 so
                    // the next entry resumes inside fftMain.
                    S_O2I suspendState = new S_O2I();
                    suspendState.pc = 1;
                    suspendState.f0 = a;
                    suspendState.f1 = y;
                    suspendState.f2 = n_points;
                    self.setState(suspendState);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            // </va_save>

            fftCopyTask = new FftCopyTask(a, y, n_points);
        }

        // The finish waits for the copy task and what it spawns, so a holds the whole result when
        // fft returns. Example: N 2048 exceeds memcpy_MAXLINEAR, so the copy runs as a chunked
        // parallel loop.
        Module0.finish(fftCopyTask, self.down());
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                // pc 2 re-enters directly at this finish. Nothing else is saved because the copy
                // task carries its own arrays.
                suspendState.pc = 2;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    //
    // FUNCTION: Main part of FFT.
    //
    public static void fftMain(Complex[] Y, int yIndex, StrideArray A, int n_points) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of fftMain(Complex[], int, StrideArray, int)
     */
    public static void fftMain(Complex[] Y, int yIndex, StrideArray A, int n_points, Fiber self) throws
            SuspendableException {
        // These hold the arguments for fftRecombine. A fresh pass fills them after the finish; a
        // resume inside fftRecombine leaves them as placeholders.
        Complex[] y_after_fftRecombine;
        int yIndex_after_fftRecombine;
        int n_points_after_fftRecombine;
        int start_after_fftRecombine;
        int size_after_fftRecombine;

        beforeRecombine:
        {
            FftHalvesTask fftHalvesTask;
            switch (self.pc) {
                case 0:
                    if (n_points == 1) {
                        // Base case: a one-point transform is the point itself. The element
                        // reference from the view is stored into Y and no task is spawned.
                        Y[yIndex] = A.get(0);
                        return;
                    }
                    // Example: n_points 8 at yIndex 0 yields two size-4 transforms, with the even
                    // inputs going to Y[0..3] and the odd inputs to Y[4..7].
                    fftHalvesTask = new FftHalvesTask(A, yIndex, Y, n_points);
                    break;
                default:
                    self.wrongPC();
                case 1:
                    // resuming inside the finish
                    fftHalvesTask = null;
                    break;
                case 2:
                    // resuming inside fftRecombine, which restores its own arguments
                    y_after_fftRecombine = null;
                    yIndex_after_fftRecombine = 0;
                    n_points_after_fftRecombine = 0;
                    start_after_fftRecombine = 0;
                    size_after_fftRecombine = 0;
                    // pc 2 skips the finish and jumps straight to the fftRecombine call.
                    break beforeRecombine;
            }

            // The finish must complete both halves first, because the merge reads both halves of
            // Y.
            Module0.finish(fftHalvesTask, self.down());
            // <va_save>
            switch (self.up()) {
                case 1: {
                    // A resumed entry arrives here with placeholder arguments, so Y, yIndex and
                    // n_points are reloaded from the S_OI2 saved in case 2.
                    S_OI2 state = (S_OI2) self.curState;
                    Y = (Complex[]) state.f0;
                    yIndex = state.f1;
                    n_points = state.f2;
                    break;
                }
                case 2: {
                    S_OI2 suspendState = new S_OI2();
                    suspendState.pc = 1;
                    suspendState.f0 = Y;
                    suspendState.f1 = yIndex;
                    suspendState.f2 = n_points;
                    self.setState(suspendState);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            // </va_save>

            y_after_fftRecombine = Y;
            yIndex_after_fftRecombine = yIndex;
            n_points_after_fftRecombine = n_points;
            start_after_fftRecombine = 0;
            // Size is half the points because each butterfly i writes both Y[i] and Y[i + n/2].
            // Example: n_points 1024 gives size 512, which is above recombine_MAXLINEAR, so the
            // merge runs in parallel.
            size_after_fftRecombine = n_points / 2;
        }

        fftRecombine(y_after_fftRecombine, yIndex_after_fftRecombine, n_points_after_fftRecombine,
                start_after_fftRecombine, size_after_fftRecombine, self.down());
        // <va_save>
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                // pc 2 resumes straight at fftRecombine, which keeps its own arguments.
                suspendState.pc = 2;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        // </va_save>
    }

    //
    // FUNCTION: Sequential version of fftRecombine
    //
    public static void seqRecombine(Complex[] Y, int yIndex, int n_points, int start, int size) {
        Complex c = new Complex(0, 0);
        Complex omega = new Complex(0, 0);
        Complex omega_n = new Complex(0, 0);
        int yi = yIndex;
        // yip indexes the second half, so Y[yip + i] and Y[yi + i + n_points/2] are the same slot.
        int yip = yIndex + n_points / 2;

        Complex.root(omega_n, n_points, 1.0);
        // omega_n is the per-step factor, and omega starts at the power for start. A range
        // beginning mid-way, as from FftRecombineRangeBody, therefore continues the same twiddle
        // sequence.
        Complex.root(omega, n_points, start);

        for (int i = start; i < start + size; i++) {
            // c must be taken from the upper slot before sub overwrites it. sub must run before
            // add, because add overwrites the lower slot that both results read.
            Complex.mul(c, omega, Y[yip + i]);
            Complex.sub(Y[yi + i + n_points / 2], Y[yi + i], c);
            Complex.add(Y[yi + i], Y[yi + i], c);
            // Multiplying by omega_n gives the twiddle for the next i.
            Complex.mul(omega, omega, omega_n);
        }
    }

    //
    // FUNCTION: Recombine 2 half-solutions to supplied problem.
    //
    public static void fftRecombine(Complex[] Y, int yIndex, int n_points, int start, int size)
            throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of fftRecombine(Complex[], int, int, int, int)
     */
    public static void fftRecombine(Complex[] Y, int yIndex, int n_points, int start, int size, Fiber self) throws
            SuspendableException {
        FftRecombineTask fftRecombineTask;
        switch (self.pc) {
            case 0: {
                // Example: with the default N of 2048, levels down to n_points 256 (size 128) take
                // this sequential path.
                if (size <= recombine_MAXLINEAR) {
                    seqRecombine(Y, yIndex, n_points, start, size);
                    return;
                }
                // Example: size 1024 with 4 threads gives 1024 / 4 / 4 + 1 = 65. The + 1 keeps the
                // value positive when size is small against the thread count squared.
                long ti = size / maxNumThreads / maxNumThreads + 1;

                // The task always covers butterflies 0..n_points/2-1, which matches the start 0
                // and size n_points/2 that fftMain passes.
                fftRecombineTask = new FftRecombineTask(ti, n_points, Y, yIndex);
                break;
            }
            default:
                self.wrongPC();
            case 1:
                // resuming inside the finish
                fftRecombineTask = null;
                break;
        }

        // The finish waits for every range asyncSimt starts, so Y is fully merged on return. On pc
        // 1 the null task is passed because the finish resumes from its own state.
        Module0.finish(fftRecombineTask, self.down());
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                suspendState.pc = 1;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    //
    // FUNCTION: Copy n_points elements from src to dest.
    //
    public static void fftCopy(Complex[] dest, int destIndex, Complex[] src, int srcIndex, int n_points)
            throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of fftCopy(Complex[], int, Complex[], int, int)
     */
    public static void fftCopy(Complex[] dest, int destIndex, Complex[] src, int srcIndex, int n_points, Fiber self) throws
            SuspendableException {
        int loopStart;
        int loopLimit;
        FftCopyBody procedure;
        switch (self.pc) {
            case 0:
                // Up to memcpy_MAXLINEAR elements are copied in a plain loop on this thread;
                // larger copies run in parallel.
                if (n_points <= memcpy_MAXLINEAR) {
                    for (int i = 0; i < n_points; i++) {
                        dest[i + destIndex] = src[i + srcIndex];
                    }
                    return;
                }

                loopStart = 0;
                // The limit n_points - 1 is the last index copied. Example: 2048 points give the
                // body indices 0..2047.
                loopLimit = n_points - 1;
                procedure = new FftCopyBody(dest, destIndex, src, srcIndex);
                break;
            default:
                self.wrongPC();
            case 1:
                // resuming inside forallChunked
                loopStart = 0;
                loopLimit = 0;
                procedure = null;
                break;
        }

        // On pc 1 the placeholder bounds and null body are passed because forallChunked resumes
        // from its own state.
        Module1.forallChunked(loopStart, loopLimit, procedure, self.down());
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                suspendState.pc = 1;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    //
    // Check result.
    //
    public static boolean checkFft(Complex[] in, int n_points, int ispk) {
        boolean ok = true;
        double tol = 1e-9;
        Complex c = new Complex(0, 0);

        for (int i = 0; i < n_points; i++) {
            // Position i is expected to equal what Complex.root gives for n_points and i * ispk,
            // as the transform of a unit spike at ispk. Real and imaginary parts must each lie
            // within tol.
            Complex.root(c, n_points, i * ispk);
            if ((Math.abs(c.getReal() - in[i].getReal()) > tol) || Math.abs(c.getImag() - in[i].getImag()) > tol) {
                ok = false;
                // Every mismatched position is printed rather than stopping at the first, and ok
                // stays false once any position fails.
                System.out.println("Error in position " + i + ": actual = " + in[i] + ", target = " + c + ")");
            }
        }
        return ok;
    }

    //
    // Initialize benchmark
    //
    @Override
    public void initialize(String[] argv) {
        int index = 0;
        // Each adjacent pair is checked, advancing by one, so "-n 4096" is read wherever it
        // appears. A flag in the last slot has no value and is ignored.
        while (index < argv.length - 1) {
            String arg = argv[index];
            String nextArg = argv[index + 1];
            if (arg.equalsIgnoreCase("-n")) {
                N = Integer.parseInt(nextArg);
            } else if (arg.equalsIgnoreCase("-spike")) {
                spike = Integer.parseInt(nextArg);
            }
            index += 1;
        }
        // a is sized from the final N, after all arguments are read.
        a = new Complex[N];
        makeSpike(this.a, N, spike);
        HjSystemProperty.runtime.set("simt");
        // The worker count must parse as a nonzero integer, since fftRecombine divides by it.
        maxNumThreads = Integer.parseInt(
                HjSystemProperty.numWorkers.getPropertyValue());
    }

    //
    // Print argument info
    //
    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "N", N);
        System.out.printf("%25s = %-10s \n", "spike", spike);
    }

    //
    // Run iteration
    //
    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of runIteration()
     */
    @Override
    public void runIteration(Fiber self) throws SuspendableException {
        Complex[] fftA;
        int fftN;
        switch (self.pc) {
            case 0:
                fftA = this.a;
                fftN = N;
                break;
            default:
                self.wrongPC();
            // pc 1 resumes inside fft, which reloads its own arguments. A pause records pc 1 with
            // this instance.
            case 1:
                // resuming inside fft, which restores its own arguments
                fftA = null;
                fftN = 0;
                break;
        }
        fft(fftA, fftN, self.down());
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                suspendState.self = this;
                suspendState.pc = 1;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    //
    // Cleanup iteration
    //
    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // fft overwrites a with its output, so the spike is rebuilt before the next iteration.
        makeSpike(this.a, N, spike);
    }

    //
    // Make the spike
    //
    public static void makeSpike(Complex[] Xt, int n_points, int ispk) {
        for (int i = 0; i < n_points; i++) {
            Xt[i] = new Complex(0, 0);
        }
        // Every slot first gets a new zero Complex, so no element is shared with an earlier run.
        // Then only index ispk gets real part 1.0.
        Xt[ispk].setReal(1.0);
    }

}
