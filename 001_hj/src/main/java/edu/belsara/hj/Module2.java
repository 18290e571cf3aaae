package edu.belsara.hj;

/**
 * Isolation on top of {@link Module1}.
 */
public class Module2 extends Module1 {

    protected Module2() {
        super();
    }
}
