package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:int, f1:long.
 */
public class S_IL extends State {
    public int f0;
    public long f1;
}
