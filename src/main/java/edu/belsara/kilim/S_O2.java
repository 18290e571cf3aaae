package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:Object.
 */
public class S_O2 extends State {
    public Object f0;
    public Object f1;
}
