/*
 * First async of IsolatedMetrics1Body: two units of work, a three-unit isolated section in
 * IsolatedMetrics1WorkOne, then two more, for 7 in all.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics1TaskOne implements HjRunnable {
    final IsolatedMetrics1Body enclosing;
    IsolatedMetrics1TaskOne(IsolatedMetrics1Body enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(2);
        Module2.isolated(new IsolatedMetrics1WorkOne(this));
        Module1.doWork(2);
    }
}
