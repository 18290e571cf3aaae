/*
 * Isolated body shared by all five tasks: one unit of work, so the five sections take five units
 * in sequence.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjRunnable;

class IsolatedMetrics2Work implements HjRunnable {
    final IsolatedMetrics2Task enclosing;
    IsolatedMetrics2Work(IsolatedMetrics2Task enclosing) {
        this.enclosing = enclosing;
    }
    public void run() {
        Module1.doWork(1);
    } }
