/*
 * Node B of the DataDrivenBody graph: it records one unit of work and returns A's value plus one,
 * so 2 when A yields 1.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;

class DataDrivenTaskB implements HjCallable<Integer> {
    final HjFuture futureA;
    final DataDrivenBody enclosing;
    DataDrivenTaskB(DataDrivenBody enclosing, HjFuture futureA) {
        this.enclosing = enclosing;
        this.futureA = futureA;
    }
    public Integer call() {
        Module1.doWork(1); return 1+(Integer)futureA.safeGet();} }
