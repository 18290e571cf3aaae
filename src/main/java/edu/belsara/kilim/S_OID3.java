package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int, f2:double, f3:double, f4:double.
 */
public class S_OID3 extends State {
    public Object f0;
    public int f1;
    public double f2;
    public double f3;
    public double f4;
}
