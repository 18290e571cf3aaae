package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:Object, f2:int.
 */
public class S_O2I extends State {
    public Object f0;
    public Object f1;
    public int f2;
}
