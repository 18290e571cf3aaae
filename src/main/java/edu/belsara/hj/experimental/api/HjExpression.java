package edu.belsara.hj.experimental.api;

import edu.belsara.hj.api.HjFuture;

import java.util.List;

/**
 * A condition over futures.
 */
public final class HjExpression {

    private final List<HjFuture<?>> futures;

    private HjExpression(final HjFuture<?>[] futures) {
        this.futures = List.of(futures);
    }

    /**
     * Holds once any of the futures has a value (a failed future does not count).
     */
    public static HjExpression or(final HjFuture<?>... futures) {
        return new HjExpression(futures);
    }

    public boolean holds() {
        for (final HjFuture<?> future : futures) {
            if (future.resolved() && !future.failed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether it holds or never can: every future is resolved.
     */
    public boolean decided() {
        return holds() || futures.stream().allMatch(HjFuture::resolved);
    }

    public List<HjFuture<?>> futures() {
        return futures;
    }
}
