package edu.belsara.hj.api;

/**
 * A 1-D integer loop body that never pauses.
 */
public interface HjProcedureInt1D {
    void apply(int i);
}
