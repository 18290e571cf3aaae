package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:int.
 */
public class S_I extends State {
    public int f0;
}
