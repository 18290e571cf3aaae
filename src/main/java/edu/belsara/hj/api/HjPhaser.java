package edu.belsara.hj.api;

/**
 * A barrier that tasks pass phase by phase with next(): a phase ends when every task registered
 * to signal has signalled it.
 */
public interface HjPhaser {

    HjPhaserPair inMode(HjPhaserMode mode);
}
