/*
 * Future body for FuturesBody: it records two units of work and returns 2, which PrintFuture
 * prints.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;

class ProduceTwo implements HjCallable<Integer> {
    final FuturesBody enclosing;
    ProduceTwo(FuturesBody enclosing) {
        this.enclosing = enclosing;
    }
    public Integer call() {
        Module1.doWork(2);
        return 2;
    }
}
