package edu.belsara.hj.runtime.javafj;

/**
 * Thrown by a task to end itself early: the enclosing finish counts it as ended normally.
 */
public final class AbortedException extends RuntimeException {

    public static final AbortedException INSTANCE = new AbortedException();

    private AbortedException() {
        super("aborted", null, false, false);
    }
}
