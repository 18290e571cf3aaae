package edu.belsara.hj.runtime.config;

/**
 * The schedulers a launch can run on, by the short name that {@link HjSystemProperty#runtime} takes.
 */
public enum RuntimeType {
    FORK_JOIN("fj"),
    JAVA_UTIL_CONCURRENT("juc"),
    SEQUENTIAL("seq"),
    SIMT("simt");

    public final String shortName;

    RuntimeType(final String shortName) {
        this.shortName = shortName;
    }
}
