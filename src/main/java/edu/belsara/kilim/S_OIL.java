package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int, f2:long.
 */
public class S_OIL extends State {
    public Object f0;
    public int f1;
    public long f2;
}
