package edu.belsara.hj.api;

/**
 * How a task is registered on a phaser: it signals each phase, waits for each phase, or both.
 */
public enum HjPhaserMode {
    SIG, WAIT, SIG_WAIT;

    public static final HjPhaserMode DEFAULT_MODE = SIG_WAIT;

    public boolean signals() {
        return this != WAIT;
    }

    public boolean waits() {
        return this != SIG;
    }

    /**
     * Whether a task registered in this mode may register another in {@code other}.
     */
    public boolean covers(final HjPhaserMode other) {
        return this == SIG_WAIT || this == other;
    }
}
