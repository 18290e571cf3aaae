package edu.belsara.hj.runtime.actors;

/**
 * A message an actor sends.
 */
public interface Message {
}
