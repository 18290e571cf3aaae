package edu.belsara.hj.experimental.api;

/**
 * A barrier over a number of phases for the tasks of its finish: an offer resolves the current
 * phase, and the other tasks' checks then end their part of that phase.
 */
public interface HjFastBarrierEureka extends HjEureka<Object, Object, Object> {

    /**
     * The phases completed so far.
     */
    int curPhase();
}
