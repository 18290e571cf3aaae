package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int.
 */
public class S_OI extends State {
    public Object f0;
    public int f1;
}
