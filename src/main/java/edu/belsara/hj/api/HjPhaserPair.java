package edu.belsara.hj.api;

/**
 * A phaser and the mode a task is to be registered on it in.
 */
public final class HjPhaserPair {

    public final HjPhaser phaser;
    public final HjPhaserMode mode;

    public HjPhaserPair(final HjPhaser phaser, final HjPhaserMode mode) {
        this.phaser = phaser;
        this.mode = mode;
    }
}
