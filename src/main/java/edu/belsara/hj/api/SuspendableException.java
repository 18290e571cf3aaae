package edu.belsara.hj.api;

/**
 * Marks a method that may pause its task: woven code declares it on every suspendable method.
 */
public class SuspendableException extends Exception {
}
