/*
 * Each of the five tasks does two units of work, then a one-unit isolated section, then two more
 * units, for 5 in all.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics2Task implements HjRunnable {
    final IsolatedMetrics2Body enclosing;
    IsolatedMetrics2Task(IsolatedMetrics2Body enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(2);
        Module2.isolated(new IsolatedMetrics2Work(this));
        Module1.doWork(2);
    }
}
