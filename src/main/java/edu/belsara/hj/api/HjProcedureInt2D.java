package edu.belsara.hj.api;

/**
 * A 2-D integer loop body that never pauses.
 */
public interface HjProcedureInt2D {
    void apply(int i, int j);
}
