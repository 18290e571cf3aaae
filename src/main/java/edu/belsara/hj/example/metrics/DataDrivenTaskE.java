/*
 * Node E depends only on C. It records one unit of work and returns C plus one, which is 3 when C
 * yields 2.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;

class DataDrivenTaskE implements HjCallable<Integer> {
    final HjFuture futureC;
    final DataDrivenBody enclosing;
    DataDrivenTaskE(DataDrivenBody enclosing, HjFuture futureC) {
        this.enclosing = enclosing;
        this.futureC = futureC;
    }
    public Integer call() {
        Module1.doWork(1); return 1+(Integer)futureC.safeGet();
    } }
