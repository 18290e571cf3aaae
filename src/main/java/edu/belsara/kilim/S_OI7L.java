package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int, f2:int, f3:int, f4:int, f5:int, f6:int, f7:int, f8:long.
 */
public class S_OI7L extends State {
    public Object f0;
    public int f1;
    public int f2;
    public int f3;
    public int f4;
    public int f5;
    public int f6;
    public int f7;
    public long f8;
}
