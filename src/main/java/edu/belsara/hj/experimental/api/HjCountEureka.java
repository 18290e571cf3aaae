package edu.belsara.hj.experimental.api;

import java.util.List;

/**
 * Resolved once a number of values has been offered.
 */
public interface HjCountEureka extends HjEureka<Object, Void, List<?>> {

    long maxCount();

    long curCount();
}
