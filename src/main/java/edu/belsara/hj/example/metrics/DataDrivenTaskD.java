/*
 * Node D: it records one unit of work and returns one more than the larger of B and C. With both
 * at 2 it returns 3. It reads both inputs, so it needs both futures resolved.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;

class DataDrivenTaskD implements HjCallable<Integer> {
    final HjFuture futureB;
    final HjFuture futureC;
    final DataDrivenBody enclosing;
    DataDrivenTaskD(DataDrivenBody enclosing, HjFuture futureB, HjFuture futureC) {
        this.enclosing = enclosing;
        this.futureB = futureB;
        this.futureC = futureC;
    }
    public Integer call() {
        Module1.doWork(1); return 1+Math.max((Integer)futureB.safeGet(), (Integer)futureC.safeGet());
    }
}
