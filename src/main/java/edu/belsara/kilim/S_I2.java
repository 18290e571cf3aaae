package edu.belsara.kilim;

/**
 * Saved frame state with fields f0:int, f1:int.
 */
public class S_I2 extends State {
    public int f0;
    public int f1;
}
