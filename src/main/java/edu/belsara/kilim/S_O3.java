package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:Object, f2:Object.
 */
public class S_O3 extends State {
    public Object f0;
    public Object f1;
    public Object f2;
}
