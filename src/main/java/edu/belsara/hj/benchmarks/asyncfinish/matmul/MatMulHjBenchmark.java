/*
 * Multiplies two n-by-n float matrices filled with ones, splitting the work recursively into
 * quadrants that run as parallel tasks inside a finish. initialize reads the options and builds
 * the arrays. Each runIteration multiplies a by b into c, starting from the whole matrix.
 * cleanupIteration can verify c and then rebuilds the arrays for the next run. compute hands each
 * result quadrant two half-size products to run in sequence, and blocks at or below the
 * granularity go to multiplyStride2, which adds into c. The Fiber-taking methods track a resume
 * point in $fiber.pc and save a State when a nested call reports 2 from up().
 */
package edu.belsara.hj.benchmarks.asyncfinish.matmul;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

public class MatMulHjBenchmark extends Benchmark {

    /**
     * Matrix dimension, and also the row stride for indexing a and b, so every block compute
     * receives is an offset within one n-wide layout.
     */
    private int n = 1024;
    /**
     * Block size at or below which compute stops splitting; with n 1024 and granularity 256, sizes
     * go 1024 to 512 to 256, giving 8 calls at 512 and 64 base multiplications at 256.
     */
    private int granularity = 256;
    private boolean check = false;

    /**
     * a and b are row-major with n*n entries, so element (r, k) lives at index r * n + k.
     */
    private float[] a;
    private float[] b;
    /**
     * Results are added with +=, so c must be all zeros before each multiplication starts.
     */
    private float[][] c;

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new MatMulHjBenchmark());
    }

    @Override
    public void initialize(String[] args) {
        // The minus one keeps args[i + 1] in range; with no arguments the limit is -1 and the loop
        // is skipped, and a lone trailing token is never read as a name.
        final int argLimit = args.length - 1;

        // The index moves by one, not two, so each token is tried as a name with the next token as
        // its value; names that match nothing are ignored.
        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            final String argValue = args[i + 1];

            if (argName.equalsIgnoreCase("-n")) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, which stops
                // initialization before init runs.
                n = Integer.parseInt(argValue);
            } else if (argName.equalsIgnoreCase("-check")) {
                // Boolean.valueOf gives true only for "true" in any letter case, so text such as
                // "yes" turns checking off.
                check = Boolean.valueOf(argValue);
            } else if (argName.equalsIgnoreCase("-g")) {
                granularity = Integer.parseInt(argValue);
            }
        }

        // The arrays are built only after every option is read, so their size uses the final n.
        init();
    }

    private void init() {
        a = new float[n * n];
        b = new float[n * n];
        c = new float[n][n];

        for (int i = 0; i < n * n; i++) {
            // All ones makes every product entry equal n, which check depends on.
            a[i] = 1;
            b[i] = 1;
        }

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                c[i][j] = 0.0f;
            }
        }
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "n", n);
        System.out.printf("%25s = %-10s \n", "granularity", granularity);
        System.out.printf("%25s = %-10s \n", "check", check);
    }

    @Override
    public void runIteration(Fiber $fiber) throws SuspendableException {
        // A fresh call (pc 0) and a resume (pc 1) both reach the single compute call over the
        // whole matrix from row and column 0.
        switch ($fiber.pc) {
            default:
                $fiber.wrongPC();
            case 0:
            case 1:
                compute(a, 0, 0, b, 0, 0, c, 0, 0, n, $fiber.down());
                switch ($fiber.up()) {
                    // On 2 from up(), this object is saved with resume point 1 and the method
                    // returns; on 3 it returns without saving; any other value ends the iteration.
                    case 2: { State $s = new State(); $s.self = this; $s.pc = 1; $fiber.setState($s); return; }
                    case 3: return;
                    default: break;
                }
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        // Does no multiplication itself; it only calls KilimTask.errNotWoven, so the work runs
        // through the Fiber overload.
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(boolean lastIter, double timeMillis) {
        // The check must run before init, because init replaces c.
        if (check) {
            check(c, n);
        }

        // The last iteration leaves the arrays as they are; earlier ones get a fresh zeroed c,
        // without which the next run would add onto the previous product.
        if (!lastIter) {
            init();
        }
    }

    /**
     * Scans row by row and prints only the first entry that differs from n; for example, with n 4
     * every entry should be 4.0, and nothing is printed when all match.
     */
    private void check(float[][] c, int n) {
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Exact comparison holds because sums of ones stay exact integers in float while n
                // is at most 2^24.
                if (c[i][j] != n) {
                    System.out.println("Check Failed at [" + i + "][" + j + "]: " + c[i][j]);
                    return;
                }
            }
        }
    }

    /**
     * Adds the size-by-size product of the A block at (aRow, aCol) and the B block at (bRow, bCol)
     * into C at (cRow, cCol), one 2x2 output tile per step, with rows addressed through the full
     * stride n.
     */
    private void multiplyStride2(float[] A, int aRow, int aCol,
                                 float[] B, int bRow, int bCol,
                                 float[][] C, int cRow, int cCol,
                                 int size) {
        for (int j = 0; j < size; j += 2) {
            for (int i = 0; i < size; i += 2) {
                // The four sums hold the tile at rows i, i+1 and columns j, j+1; for example, s01
                // sums row i of A times column j+1 of B.
                float s00 = 0, s01 = 0, s10 = 0, s11 = 0;
                // Each pass handles k and k+1, so like the tile loops the inner loop walks size in
                // pairs.
                for (int k = 0; k < size; k += 2) {
                    s00 += A[(i + aRow) * n + aCol + k + 0] * B[(k + 0 + bRow) * n + bCol + j + 0];
                    s10 += A[(i + 1 + aRow) * n + aCol + k + 0] * B[(k + 0 + bRow) * n + bCol + j + 0];
                    s01 += A[(i + aRow) * n + aCol + k + 0] * B[(k + 0 + bRow) * n + bCol + j + 1];
                    s11 += A[(i + 1 + aRow) * n + aCol + k + 0] * B[(k + 0 + bRow) * n + bCol + j + 1];

                    s00 += A[(i + aRow) * n + aCol + k + 1] * B[(k + 1 + bRow) * n + bCol + j + 0];
                    s10 += A[(i + 1 + aRow) * n + aCol + k + 1] * B[(k + 1 + bRow) * n + bCol + j + 0];
                    s01 += A[(i + aRow) * n + aCol + k + 1] * B[(k + 1 + bRow) * n + bCol + j + 1];
                    s11 += A[(i + 1 + aRow) * n + aCol + k + 1] * B[(k + 1 + bRow) * n + bCol + j + 1];
                }
                // Each tile is written once, after its k loop, and += keeps whatever the
                // quadrant's other half-product already added.
                C[i + cRow][j + cCol] += s00;
                C[i + cRow][j + 1 + cCol] += s01;
                C[i + 1 + cRow][j + cCol] += s10;
                C[i + 1 + cRow][j + 1 + cCol] += s11;
            }
        }
    }

    public static final boolean $isWoven = true;

    /**
     * Above the granularity, each C quadrant gets two half-size products run in sequence: C11 from
     * A11·B11 then A12·B21, C12 from A11·B12 then A12·B22, C21 from A21·B11 then A22·B21, and C22
     * from A21·B12 then A22·B22. Keeping both products in one task means no two tasks write the
     * same cells of C.
     */
    final void compute(final float[] A, int aRow, int aCol, final float[] B, int bRow, int bCol, final float[][] C, int cRow, int cCol, final int size, Fiber $fiber)  throws SuspendableException {
        HjSuspendable body;
        // On resume (pc 1) the suspended finish continues from its own saved state
        switch($fiber.pc)
        {
            case 0:
                // Base case: small blocks are multiplied directly, without creating tasks or a
                // finish.
                if(size <= granularity)
                {
                    multiplyStride2(A, aRow, aCol, B, bRow, bCol, C, cRow, cCol, size);
                    return;
                }
                // Integer halving, so a size of 1024 gives quadrants of 512; adding half to an
                // offset selects an operand's second band of rows or columns.
                final int half = size / 2;
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;
                    public void run(Fiber $fiber)  throws SuspendableException {
                        // Tasks are spawned only on the first entry, so resuming the finish body
                        // at a later pc does not spawn them a second time.
                        if ($fiber.pc == 0) {
                            // Task for the top-left C quadrant.
                            Module1.async(new HjSuspendable() {
                                public static final boolean $isWoven = true;
                                public void run(Fiber $fiber)  throws SuspendableException {
                                    switch($fiber.pc)
                                    {
                                        default:
                                            $fiber.wrongPC();
                                        case 0:
                                        case 1:
                                            compute(A, aRow, aCol, B, bRow, bCol, C, cRow, cCol, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                // A pause inside the first product records pc 1, so
                                                // on resume that same call is entered again rather
                                                // than skipped.
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=1; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                        // Resuming at pc 2 skips the first product, which had
                                        // already finished before the pause inside the second
                                        // product.
                                        case 2:
                                            compute(A, aRow, aCol + half, B, bRow + half, bCol, C, cRow, cCol, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=2; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                    }
                                }
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                            // Task for the top-right C quadrant, at column offset half in B and C.
                            Module1.async(new HjSuspendable() {
                                public static final boolean $isWoven = true;
                                public void run(Fiber $fiber)  throws SuspendableException {
                                    switch($fiber.pc)
                                    {
                                        default:
                                            $fiber.wrongPC();
                                        case 0:
                                        case 1:
                                            compute(A, aRow, aCol, B, bRow, bCol + half, C, cRow, cCol + half, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=1; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                        case 2:
                                            compute(A, aRow, aCol + half, B, bRow + half, bCol + half, C, cRow, cCol + half, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=2; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                    }
                                }
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                            // Task for the bottom-left C quadrant, at row offset half in A and C.
                            Module1.async(new HjSuspendable() {
                                public static final boolean $isWoven = true;
                                public void run(Fiber $fiber)  throws SuspendableException {
                                    switch($fiber.pc)
                                    {
                                        default:
                                            $fiber.wrongPC();
                                        case 0:
                                        case 1:
                                            compute(A, aRow + half, aCol, B, bRow, bCol, C, cRow + half, cCol, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=1; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                        case 2:
                                            compute(A, aRow + half, aCol + half, B, bRow + half, bCol, C, cRow + half, cCol, half, $fiber.down());
                                            switch ($fiber.up()) {
                                                case 2: { State $s = new State(); $s.self=this; $s.pc=2; $fiber.setState($s); return; }
                                                case 3: return;
                                                default: break;
                                            }
                                    }
                                }
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                        }
                        // The bottom-right quadrant runs in the finish body itself rather than as
                        // a fourth task, with the same two resume points.
                        switch($fiber.pc)
                        {
                            default:
                                $fiber.wrongPC();
                            case 0:
                            case 1:
                                compute(A, aRow + half, aCol, B, bRow, bCol + half, C, cRow + half, cCol + half, half, $fiber.down());
                                switch ($fiber.up()) {
                                    case 2: { State $s = new State(); $s.self=this; $s.pc=1; $fiber.setState($s); return; }
                                    case 3: return;
                                    default: break;
                                }
                            case 2:
                                compute(A, aRow + half, aCol + half, B, bRow + half, bCol + half, C, cRow + half, cCol + half, half, $fiber.down());
                                switch ($fiber.up()) {
                                    case 2: { State $s = new State(); $s.self=this; $s.pc=2; $fiber.setState($s); return; }
                                    case 3: return;
                                    default: break;
                                }
                        }
                    }
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            default:
                $fiber.wrongPC();
            case 1:
                body = null;
                break;
        }
        // The three tasks and the inline quadrant all start inside this finish; a pause saves pc
        // 1, so re-entry takes the case 1 path above instead of building new tasks.
        Module1.finish(body, $fiber.down());
        switch ($fiber.up()) {
            case 2: { State $s = new State(); $s.self=this; $s.pc=1; $fiber.setState($s); return; }
            case 3: return;
            default: break;
        }
    }

    /**
     * Overload without a Fiber; it only calls KilimTask.errNotWoven, so all recursion goes through
     * the Fiber version above.
     */
    private void compute(final float[] A, int aRow, int aCol, final float[] B, int bRow, int bCol, final float[][] C, int cRow, int cCol, final int size)  throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
