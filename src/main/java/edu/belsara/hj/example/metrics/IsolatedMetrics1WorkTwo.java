/*
 * Body of TaskTwo's isolated section: three units of work, serialized against WorkOne's section.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics1WorkTwo implements HjRunnable {
    final IsolatedMetrics1TaskTwo enclosing;
    IsolatedMetrics1WorkTwo(IsolatedMetrics1TaskTwo enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(3);
    } }
