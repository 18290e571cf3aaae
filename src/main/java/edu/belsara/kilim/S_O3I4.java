package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:Object, f2:Object, f3:int, f4:int, f5:int, f6:int.
 */
public class S_O3I4 extends State {
    public Object f0;
    public Object f1;
    public Object f2;
    public int f3;
    public int f4;
    public int f5;
    public int f6;
}
