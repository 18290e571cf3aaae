package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.State;

/**
 * Computes the Fast Fourier Transform of an array of complex numbers.
 *
 */
public class FftHjBenchmark extends Benchmark {
    // FFT is a time-consuming task that computes the Fast Fourier Transform of an
    // array of complex numbers. The method supports parallelism via async/finish.
    // These are the cutoffs for spawning parallel tasks in recombine and memcpy.
    public static final int recombine_MAXLINEAR = 128;
    public static final int memcpy_MAXLINEAR = 128;
    // Array of complex numbers to compute the FFT of
    public Complex[] a = new Complex[0];
    // Size of array
    private Integer N = 8;
    // Location of spike
    private Integer spike = 1;
    // Marks this class as processed by the Kilim weaver
    public static final boolean $isWoven = true;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new FftHjBenchmark());
    }

    /**
     * Computes the Fast Fourier Transform of an array of complex numbers.
     *
     * @param aData The complex numbers
     * @param N The number of complex numbers
     * @param fiber The fiber used to suspend and resume this call
     * @throws SuspendableException
     */
    public static void fft(Complex[] aData, int N, Fiber fiber) throws SuspendableException {
        // s2 is declared outside the labeled block so that resuming at pc 2 can jump straight to
        // the second finish with break copy.
        FftHjBenchmark$2 s2;
        copy: {
            Complex[] Y;
            FftHjBenchmark$1 s1;
            // fiber.pc selects where to resume after a pause
            switch (fiber.pc) {
                case 0:
                    {
                        // Y receives the transform. aData is only read through the stride view
                        // until the second finish copies the result back.
                        Y = new Complex[N];
                        for (int i = 0; i < N; i++) {
                            Y[i] = new Complex(0, 0);
                        }

                        StrideArray A = StrideArray.newStride(aData);
                        s1 = new FftHjBenchmark$1(Y, A, N);
                        break;
                    }
                // Any pc other than 0, 1 or 2 is reported by wrongPC. The fall-through into case 1
                // only keeps the locals definitely assigned.
                default:
                    fiber.wrongPC();
                case 1:
                    {
                        // Resuming inside the first finish
                        Y = null;
                        s1 = null;
                        break;
                    }
                case 2:
                    {
                        // Resuming inside the second finish
                        s2 = null;
                        break copy;
                    }
            }

            // finish returns only after every task spawned under s1, nested asyncs included, has
            // completed. That way Y holds the full transform before the copy starts.
            Module1.finish(s1, fiber.down());
            switch (fiber.up()) {
                case 1:
                    {
                        // Restore the saved locals
                        S_O2I state = (S_O2I) fiber.curState;
                        aData = (Complex[]) state.f0;
                        N = state.f2;
                        Y = (Complex[]) state.f1;
                        break;
                    }
                case 2:
                    {
                        // Save the locals before pausing
                        S_O2I state = new S_O2I();
                        // pc 1 resumes at the first finish. aData, Y and N are saved because the
                        // copy after it needs all three.
                        state.pc = 1;
                        state.f0 = aData;
                        state.f1 = Y;
                        state.f2 = N;
                        fiber.setState(state);
                        return;
                    }
                case 3:
                    return;
                default:
                    break;
            }

            // Copies the transform from Y back into aData, so the caller's array is overwritten
            // with the result.
            s2 = new FftHjBenchmark$2(aData, Y, N);
        }

        Module1.finish(s2, fiber.down());
        switch (fiber.up()) {
            case 2:
                {
                    // Nothing is used after the second finish, so a bare State with pc 2 is enough
                    // to resume.
                    State state = new State();
                    state.pc = 2;
                    fiber.setState(state);
                    return;
                }
            case 3:
                return;
            default:
                return;
        }
    }

    public static void fft(Complex[] aData, int N) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Pseudo-style:
     *      async eval(Y, 0, S, N/2) // Even
     *      async eval(Y, N/2, S, N/2) // Odd
     *      \\ Wait for computations above to finish
     *      seq recombine(Y, N)
     *
     *  Recursive call to FFT (computes the even and odd parts, recombine them afterward)
     */
    public static void fftMain(Complex[] Y, int Yindex, StrideArray A, int N, Fiber fiber) throws SuspendableException {
        FftHjBenchmark$4 s2;
        recombine: {
            FftHjBenchmark$3 s1;
            switch (fiber.pc) {
                case 0:
                    // Each level halves N, so every element reaches this base case only when N is
                    // a power of two, for example 8, 4, 2, 1.
                    if (N == 1) {
                        // Base case: a single element is its own transform
                        Y[Yindex] = A.get(0);
                        return;
                    }
                    // Both halves run as asyncs inside this finish. The recombine that follows
                    // reads both halves, so it must not start earlier.
                    s1 = new FftHjBenchmark$3(A, Yindex, Y, N);
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    // Resuming inside the first finish
                    s1 = null;
                    break;
                case 2:
                    // Resuming inside the second finish
                    s2 = null;
                    break recombine;
            }

            Module1.finish(s1, fiber.down());
            switch (fiber.up()) {
                case 1:
                    {
                        // Restore the saved locals
                        S_OI2 state = (S_OI2) fiber.curState;
                        Y = (Complex[]) state.f0;
                        Yindex = state.f1;
                        N = state.f2;
                        break;
                    }
                case 2:
                    {
                        // Save the locals before pausing
                        S_OI2 state = new S_OI2();
                        // pc 1 resumes at the first finish. Y, Yindex and N are kept for the
                        // recombine; A is not needed after it.
                        state.pc = 1;
                        state.f0 = Y;
                        state.f1 = Yindex;
                        state.f2 = N;
                        fiber.setState(state);
                        return;
                    }
                case 3:
                    return;
                default:
                    break;
            }

            // Recombine
            s2 = new FftHjBenchmark$4(Y, Yindex, N);
        }

        // The recombine spawns nested asyncs without joining them. This finish waits for all of
        // them before fftMain returns.
        Module1.finish(s2, fiber.down());
        switch (fiber.up()) {
            case 2:
                {
                    State state = new State();
                    state.pc = 2;
                    fiber.setState(state);
                    return;
                }
            case 3:
                return;
            default:
                break;
        }
    }

    public static void fftMain(Complex[] Y, int Yindex, StrideArray A, int N) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Sequentially recombines the computed FFTs. Starting at start for size steps.
     * Assumes each FFTs is stored in Y.
     */
    public static void seqRecombine(Complex[] Y, int Yindex, int N, int start, int size) {
        
        Complex twiddle = new Complex(0, 0); // Twiddle factor
        Complex omega = new Complex(0, 0); // Omega
        Complex omega_n = new Complex(0, 0); // Principal N-th root of unity
        
        int YpIndex = Yindex;
        // The even half's transform sits in the N/2 slots from Yindex and the odd half's in the
        // next N/2 slots.
        int YppIndex = Yindex + N/2;
        
        Complex.root(omega_n, N, 1.0);
        Complex.root(omega, N, start); // Omega for position start
        
        // start + size must not exceed N/2, or the writes at k + N/2 leave this sub-transform.
        for (int k = start; k < start + size; k++) {
            // Order matters: twiddle is read from the odd slot before sub overwrites it, and sub
            // reads the even slot before add overwrites it.
            Complex.mul(twiddle, omega, Y[YppIndex + k]);
            Complex.sub(Y[Yindex + k + N / 2], Y[YpIndex + k], twiddle);
            Complex.add(Y[Yindex + k], Y[YpIndex + k], twiddle);
            // Multiplying by omega_n each step keeps omega the root for the current k.
            Complex.mul(omega, omega, omega_n);
        }
    }

    /**
     * Recombines the computed FFTs in parallel to the required depth.
     */
    public static void fftRecombine(final Complex[] Y, final int Yindex, final int N, final int start, final int size) {
        
        // Ranges of up to 128 steps run sequentially. For N = 1024 the top call has size 512,
        // which splits into 256s and then into four sequential 128s.
        if (size <= recombine_MAXLINEAR) {
            // Sequential recombination
            seqRecombine(Y, Yindex, N, start, size);
            
        } else {
            
            // Recursive recombination

            HjRunnable child1 = new HjRunnable() {
                @Override
                public void run() {
                    fftRecombine(Y, Yindex, N, start, size / 2);
                }
            };

            // Nothing here waits for the children; the finish around the recombine in fftMain
            // does.
            Module1.asyncNb(child1);

            HjRunnable child2 = new HjRunnable() {
                @Override
                public void run() {
                    // The two halves cover disjoint ranges of k, so they write disjoint slots of
                    // Y.
                    fftRecombine(Y, Yindex, N, start + size / 2, size / 2);
                }
            };

            Module1.asyncNb(child2);
        }
    }

    /**
     * Copies src into dest, splitting large ranges into parallel tasks.
     */
    public static void fftCopy(final Complex[] dest, final int destStart, final Complex[] src, final int srcStart, final int N) {
        
        if (N <= memcpy_MAXLINEAR) {
            for (int i = 0; i < N; i++) {
                dest[i + destStart] = src[i + srcStart];
            }
        } else {
            // N - first absorbs odd sizes: 257 splits into 128 and 129, and 129 splits again into
            // 64 and 65.
            final int first = N / 2;

            HjRunnable child1 = new HjRunnable() {
                @Override
                public void run() {
                    fftCopy(dest, destStart, src, srcStart, first);
                }
            };

            Module1.asyncNb(child1);

            final HjRunnable child2 = new HjRunnable() {
                @Override
                public void run() {
                    fftCopy(dest, destStart + first, src, srcStart + first, N - first);
                }
            };

            Module1.asyncNb(child2);
        }
    }

    /**
     * Utility method to check if the result array makes sense.
     */
    public static boolean checkFft(Complex[] a, int N, int spike) {
        Complex target = new Complex(0, 0);
        boolean OK = true;
        double tolerance = 1.0e-9;
        for (int i = 0; i < N; i++) {
            // The expected value at i is the root for exponent i * spike, compared within 1e-9 per
            // component. Every mismatch is printed, not just the first.
            Complex.root(target, N, i * spike);
            if (Math.abs(target.getReal() - a[i].getReal()) > tolerance
                    || Math.abs(target.getImag() - a[i].getImag()) > tolerance) {
                OK = false;
                System.out.println("Error in position " + i + ": actual = " + a[i] + ", target = " + target + ")");
            }
        }
        return OK;
    }

    @Override
    public void initialize(String[] args) {
        // Stopping one short keeps args[i + 1] in range, so a trailing flag with no value is
        // ignored.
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
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "N", N);
        System.out.printf("%25s = %-10s \n", "spike", spike);
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        Complex[] data;
        int size;
        switch (fiber.pc) {
            case 0:
                data = a;
                size = N;
                break;
            default:
                fiber.wrongPC();
            case 1:
                // On resume fft restores its own state, so these placeholder values are never
                // read.
                data = null;
                size = 0;
                break;
        }
        fft(data, size, fiber.down());
        switch (fiber.up()) {
            case 2:
                {
                    State state = new State();
                    // self lets the resume rebind this instance.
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

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // fft overwrites a with its result, so the input spike is rebuilt before the next
        // iteration.
        makeSpike(a, N, spike);
    }

    public static void makeSpike(final Complex[] a, int N, int spike) {
        for (int i = 0; i < N; i++) {
            a[i] = new Complex(0, 0);
        }
        // spike must lie in 0..N-1, otherwise this throws ArrayIndexOutOfBoundsException.
        a[spike].setReal(1.0);
    }
}
