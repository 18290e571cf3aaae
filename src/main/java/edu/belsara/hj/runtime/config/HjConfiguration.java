/*
 * Keeps the runtime of the current launch in one static volatile field. startRuntime picks the
 * runtime class from the runtime type setting, records the metrics setting and then publishes the
 * runtime. stopRuntime shuts a runtime down and clears the field only while that runtime is still
 * the published one, so runtime() returns null before any start and after the matching stop.
 */
package edu.belsara.hj.runtime.config;

import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.javafj.ForkJoinRuntime;
import edu.belsara.hj.runtime.javafj.JucRuntime;
import edu.belsara.hj.runtime.javafj.SequentialRuntime;
import edu.belsara.hj.runtime.simt.SimtRuntime;
import edu.belsara.hj.runtime.simt.SimtWorkSharingRuntime;

/**
 * The runtime of the current launch, built from the {@link HjSystemProperty} settings.
 */
public final class HjConfiguration {

    /**
     * Spins of a phaser wait before the thread blocks.
     */
    public static final int PHASER_BUSY_WAIT_VALUE = 1000;
    public static final boolean TRACK_DEADLOCKS = false;
    /**
     * Whether the current launch records abstract metrics.
     */
    public static volatile boolean ABSTRACT_EXECUTION_STATS;

    private static volatile BaseRuntime runtime;

    private HjConfiguration() {
    }

    public static BaseRuntime runtime() {
        return runtime;
    }

    /**
     * Starts a fresh runtime for a launch, as the settings say now.
     */
    public static BaseRuntime startRuntime() {
        final String type = HjSystemProperty.runtime.getPropertyValue();
        final int numWorkers = HjSystemProperty.numWorkers.intValue();
        final int maxThreads = HjSystemProperty.maxThreads.intValue();
        final BaseRuntime started;
        // Any other type name, including a null one, falls through to the exception before either
        // static field changes.
        if (RuntimeType.JAVA_UTIL_CONCURRENT.shortName.equals(type)) {
            started = new JucRuntime(numWorkers, maxThreads);
        } else if (RuntimeType.SEQUENTIAL.shortName.equals(type)) {
            started = new SequentialRuntime();
        } else if (RuntimeType.SIMT.shortName.equals(type)) {
            started = "sharing".equals(HjSystemProperty.simtPool.getPropertyValue())
                    ? new SimtWorkSharingRuntime() : new SimtRuntime();
        } else if (RuntimeType.FORK_JOIN.shortName.equals(type)) {
            started = new ForkJoinRuntime(numWorkers, maxThreads);
        } else {
            throw new IllegalArgumentException("Unknown runtime: " + type);
        }
        // The flag is written before the runtime is published, so a thread that reads the new
        // runtime also sees the matching flag.
        ABSTRACT_EXECUTION_STATS = HjSystemProperty.abstractMetrics.booleanValue();
        runtime = started;
        return started;
    }

    public static void stopRuntime(final BaseRuntime stopped) {
        stopped.shutdown();
        // Stopping an older runtime after a newer start leaves the newer one published.
        if (runtime == stopped) {
            runtime = null;
        }
    }
}
