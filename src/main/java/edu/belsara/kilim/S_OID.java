package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:Object, f1:int, f2:double.
 */
public class S_OID extends State {
    public Object f0;
    public int f1;
    public double f2;
}
