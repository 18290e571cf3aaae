package edu.belsara.hj.runtime.config;

/**
 * A runtime setting, kept as the Java system property {@code hj.<name>} so that it can also be
 * given on the command line ({@code -Dhj.numWorkers=4}). Settings are read at each launch.
 */
public final class HjSystemProperty {

    public static final HjSystemProperty runtime = new HjSystemProperty("runtime", RuntimeType.FORK_JOIN.shortName);
    public static final HjSystemProperty numWorkers = new HjSystemProperty("numWorkers",
            String.valueOf(Runtime.getRuntime().availableProcessors()));
    public static final HjSystemProperty maxThreads = new HjSystemProperty("maxThreads", "1024");
    public static final HjSystemProperty abstractMetrics = new HjSystemProperty("abstractMetrics", "false");
    public static final HjSystemProperty eventLogging = new HjSystemProperty("eventLogging", "false");
    public static final HjSystemProperty isolatedLocks = new HjSystemProperty("isolatedLocks", "16");
    /**
     * The pools of the simt runtime: "stealing" (a deque a worker) or "sharing" (one queue).
     */
    public static final HjSystemProperty simtPool = new HjSystemProperty("simtPool", "stealing");

    private final String key;
    private final String defaultValue;

    private HjSystemProperty(final String name, final String defaultValue) {
        this.key = "hj." + name;
        this.defaultValue = defaultValue;
    }

    public void set(final Object value) {
        System.setProperty(key, String.valueOf(value));
    }

    public void setProperty(final Object value) {
        set(value);
    }

    public String getPropertyValue() {
        return System.getProperty(key, defaultValue);
    }

    public int intValue() {
        return Integer.parseInt(getPropertyValue().trim());
    }

    public boolean booleanValue() {
        return Boolean.parseBoolean(getPropertyValue().trim());
    }
}
