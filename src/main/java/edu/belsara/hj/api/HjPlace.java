package edu.belsara.hj.api;

/**
 * A place: a group of workers that activities run on.
 */
public interface HjPlace {
}
