package edu.belsara.hj.runtime.metrics;

/**
 * Travels with a future's STORE and RESTORE events.
 */
public class CompanionMetrics {
}
