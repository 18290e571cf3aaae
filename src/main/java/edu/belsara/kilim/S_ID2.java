package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:int, f1:double, f2:double.
 */
public class S_ID2 extends State {
    public int f0;
    public double f1;
    public double f2;
}
