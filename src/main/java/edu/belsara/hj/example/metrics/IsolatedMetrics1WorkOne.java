/*
 * Body of TaskOne's isolated section: three units of work, run excluded from other isolated
 * sections.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics1WorkOne implements HjRunnable {
    final IsolatedMetrics1TaskOne enclosing;
    IsolatedMetrics1WorkOne(IsolatedMetrics1TaskOne enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(3);
    } }
