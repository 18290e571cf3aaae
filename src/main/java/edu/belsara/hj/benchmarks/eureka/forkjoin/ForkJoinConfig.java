package edu.belsara.hj.benchmarks.eureka.forkjoin;

/**
 * Configuration parameters for ForkJoin benchmarks
 */
public final class ForkJoinConfig {

    /**
     * Number of tasks to spawn
     * Used with: -t <value>
     */
    protected static int numTasks = 200000;

    /**
     * Depth of recursive calls in spawned task
     * Used with: -c <value>
     */
    protected static int callDepth = 4;

    /**
     * Debug printing
     * Used with: -debug or -verbose
     */
    protected static boolean debug = false;

    /**
     * Unknown options are skipped. "-c" and "-t" consume the next argument as their value, so a
     * trailing flag with no value throws on args[++i].
     */
    protected static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String loopOptionKey = args[i];
            switch (loopOptionKey) {
                case "-c":
                    callDepth = Integer.parseInt(args[++i]);
                    break;
                case "-t":
                    numTasks = Integer.parseInt(args[++i]);
                    break;
                case "-debug":
                case "-verbose":
                    debug = true;
                    break;
            }
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "num tasks", numTasks);
        System.out.printf("%25s = %-10s \n", "call depth", callDepth);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Returns sin²(theta), which is always in [0, 1]; it is 0 at the leaves, where theta = 0, so
     * only a negative value is unrealistic. For theta = 4, res ≈ 0.573.
     */
    protected static double performComputation(double theta) {
        final double sint = Math.sin(theta);
        final double res = sint * sint;
        if (res < 0) {
            throw new IllegalStateException("Benchmark exited with unrealistic res value " + res);
        }
        return res;
    }

}
