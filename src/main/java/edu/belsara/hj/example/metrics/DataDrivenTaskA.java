/*
 * Root of the DataDrivenBody graph: it records one unit of work and returns 1, with no inputs.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;

class DataDrivenTaskA implements HjCallable<Integer> {
    final DataDrivenBody enclosing;
    DataDrivenTaskA(DataDrivenBody enclosing) {
        this.enclosing = enclosing;
    }
    public Integer call(){
        Module1.doWork(1); return 1;} }
