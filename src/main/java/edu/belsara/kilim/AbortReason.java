package edu.belsara.kilim;

/**
 * The pause of a task that was aborted: it unwinds like any pause and is never resumed.
 */
public final class AbortReason implements PauseReason<Void> {

    public static final AbortReason INSTANCE = new AbortReason();

    private AbortReason() {
    }

    @Override
    public Void reason() {
        return null;
    }
}
