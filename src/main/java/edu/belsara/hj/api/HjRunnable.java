package edu.belsara.hj.api;

/**
 * A task body that never pauses.
 */
public interface HjRunnable {
    void run();
}
