/*
 * Sink of the graph: it records one unit of work, takes one more than the larger of D and E,
 * prints the result after "Res = " and returns it. With D and E both at 3, the printed line is Res
 * = 4.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;

class DataDrivenTaskF implements HjCallable<Integer> {
    final HjFuture futureD;
    final HjFuture futureE;
    final DataDrivenBody enclosing;
    DataDrivenTaskF(DataDrivenBody enclosing, HjFuture futureD, HjFuture futureE) {
        this.enclosing = enclosing;
        this.futureD = futureD;
        this.futureE = futureE;
    }
    public Integer call() {
        Module1.doWork(1);
        final int res = 1+Math.max((Integer)futureD.safeGet(),
                (Integer)futureE.safeGet());
        System.out.println("Res = " + res);
        return res;
    }
}
