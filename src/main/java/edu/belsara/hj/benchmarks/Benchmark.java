package edu.belsara.hj.benchmarks;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A program that {@link BenchmarkRunner} times: initialize, then iterations each followed by a
 * cleanup. A woven benchmark overrides {@link #runIteration(Fiber)}; a plain one only
 * {@link #runIteration()}, which the Fiber form calls.
 */
public abstract class Benchmark {

    private final Map<String, Long> tracked = new LinkedHashMap<String, Long>();

    protected Benchmark() {
    }

    public abstract void initialize(String[] args) throws IOException;

    public abstract void printArgInfo();

    public abstract void runIteration() throws SuspendableException;

    public void runIteration(final Fiber fiber) throws SuspendableException {
        runIteration();
    }

    public abstract void cleanupIteration(boolean lastIteration, double execTimeMillis);

    /**
     * Records a count of the current iteration; the runner prints it after the cleanup.
     */
    public void track(final String name, final long value) {
        synchronized (tracked) {
            tracked.put(name, value);
        }
    }

    /**
     * The counts recorded since the last call.
     */
    Map<String, Long> takeTracked() {
        synchronized (tracked) {
            final Map<String, Long> taken = new LinkedHashMap<String, Long>(tracked);
            tracked.clear();
            return taken;
        }
    }
}
