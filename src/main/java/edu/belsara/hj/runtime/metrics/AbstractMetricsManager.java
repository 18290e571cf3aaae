package edu.belsara.hj.runtime.metrics;

import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.runtime.baseruntime.ActivityListener;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The abstract metrics of one launch. Each activity has a logical clock of work units: doWork
 * adds to it and to the total; a spawned activity starts at its parent's clock; joins (the end of
 * a finish, a future's get, an await, an isolated section after the previous conflicting one, a
 * phaser wait) move it forward to the clock of what is joined. The critical path length is the
 * root's clock at the end of the launch. With event logging on, the events are kept in order.
 */
public final class AbstractMetricsManager implements ActivityListener {

    private final boolean enabled;
    private final boolean eventLogging;
    private final AtomicLong totalWork = new AtomicLong();
    private volatile long criticalPathLength;
    private final List<String> events = new ArrayList<String>();

    public AbstractMetricsManager(final boolean enabled, final boolean eventLogging) {
        this.enabled = enabled;
        this.eventLogging = eventLogging;
    }

    public boolean enabled() {
        return enabled;
    }

    public void doWork(final HabaneroActivity activity, final long work) {
        totalWork.addAndGet(work);
        activity.metrics.add(work);
        log("WORK", activity, work);
    }

    @Override
    public void onActivitySpawn(final HabaneroActivity parent, final HabaneroActivity child) {
        log("SPAWN", parent, child);
    }

    @Override
    public void onActivityEnd(final HabaneroActivity activity) {
        log("END", activity, activity.metrics.time());
    }

    /**
     * The activity's clock moved forward to a join with {@code what}.
     */
    public void onJoin(final HabaneroActivity activity, final Object what, final long time) {
        activity.metrics.advanceTo(time);
        log("JOIN", activity, what);
    }

    public void onLaunchEnd(final long rootTime) {
        criticalPathLength = rootTime;
    }

    public HjMetrics metrics() {
        final long work = totalWork.get();
        return new HjMetricsImpl(work, criticalPathLength, work / (double) criticalPathLength);
    }

    public void log(final String event, final Object who, final Object what) {
        if (eventLogging) {
            synchronized (events) {
                events.add(events.size() + " " + event + " " + who + " " + what);
            }
        }
    }

    public void dumpEventLog(final PrintStream out) {
        synchronized (events) {
            for (final String event : events) {
                out.println(event);
            }
        }
    }

    public static void dumpStatistics(final HjMetrics metrics) {
        System.out.println("Abstract execution metrics:");
        System.out.printf("%25s = %-10s \n", "Total work", metrics.totalWork());
        System.out.printf("%25s = %-10s \n", "Critical path length", metrics.criticalPathLength());
        System.out.printf("%25s = %-10s \n", "Ideal parallelism", metrics.idealParallelism());
    }
}
