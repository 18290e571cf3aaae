package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:int, f1:double.
 */
public class S_ID extends State {
    public int f0;
    public double f1;
}
