package edu.belsara.kilim;

/**
 * The saved state of one woven frame: the pc to resume at and the receiver ({@code self}, which
 * {@link Fiber#getCallee()} hands to the caller on resume). Subclasses {@code S_*} add the locals.
 */
public class State {
    public int pc;
    public Object self;
}
