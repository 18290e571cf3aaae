package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object.
 */
public class S_O extends State {
    public Object f0;
}
