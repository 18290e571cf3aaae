/*
 * Spawns five identical IsolatedMetrics2Task asyncs in a loop and returns without waiting; the
 * finish in IsolatedMetrics2App holds until all of them end. The loop count of 5 must match the 25
 * and 9 expected in IsolatedMetrics2.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class IsolatedMetrics2Body extends HjSuspendable {
    final IsolatedMetrics2App enclosing;
    IsolatedMetrics2Body(IsolatedMetrics2App enclosing) {
        super();
        this.enclosing = enclosing;
    }

    public void run(Fiber __fiber__) throws SuspendableException {
        for (int i = 0; i < 5; i++) {
            Module1.asyncNb(new IsolatedMetrics2Task(this));
        }
        return;
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
