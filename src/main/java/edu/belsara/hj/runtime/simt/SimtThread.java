package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

/**
 * A worker of a SIMT pool: its index in the pool and the activity it runs or joins.
 */
public class SimtThread extends Thread {

    private final int thId;
    private volatile HabaneroActivity currentActivity;

    SimtThread(final Runnable logic, final int thId) {
        super(logic, "hj-simt-worker-" + thId);
        this.thId = thId;
        setDaemon(true);
    }

    public int getThId() {
        return thId;
    }

    public HabaneroActivity currentActivity() {
        return currentActivity;
    }

    public void currentActivity(final HabaneroActivity activity) {
        currentActivity = activity;
    }
}
