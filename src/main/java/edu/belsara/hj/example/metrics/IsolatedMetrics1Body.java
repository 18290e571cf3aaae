/*
 * Launches two independent async tasks, each with its own isolated section, and returns at once.
 * The finish in IsolatedMetrics1App waits for both, and the metrics check in IsolatedMetrics1
 * depends on there being exactly these two.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class IsolatedMetrics1Body extends HjSuspendable {
    final IsolatedMetrics1App enclosing;
    IsolatedMetrics1Body(IsolatedMetrics1App enclosing) {
        super();
        this.enclosing = enclosing;
    }

    public void run(Fiber __fiber__) throws SuspendableException {
        Module1.asyncNb(new IsolatedMetrics1TaskOne(this));
        Module1.asyncNb(new IsolatedMetrics1TaskTwo(this));
        return;
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
