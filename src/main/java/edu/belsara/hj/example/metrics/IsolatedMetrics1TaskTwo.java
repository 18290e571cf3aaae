/*
 * Same shape as TaskOne but with its own isolated body. Because its isolated section cannot
 * overlap TaskOne's, three units are added to the critical path.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics1TaskTwo implements HjRunnable {
    final IsolatedMetrics1Body enclosing;
    IsolatedMetrics1TaskTwo(IsolatedMetrics1Body enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(2);
        Module2.isolated(new IsolatedMetrics1WorkTwo(this));
        Module1.doWork(2);
    }
}
