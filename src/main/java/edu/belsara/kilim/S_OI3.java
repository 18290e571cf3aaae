package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int, f2:int, f3:int.
 */
public class S_OI3 extends State {
    public Object f0;
    public int f1;
    public int f2;
    public int f3;
}
