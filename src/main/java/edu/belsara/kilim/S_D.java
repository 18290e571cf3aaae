package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:double.
 */
public class S_D extends State {
    public double f0;
}
