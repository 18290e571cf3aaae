/*
 * Holds the run settings shared by both priority benchmark variants, turns command-line flags into
 * them, prints them, and reports per-priority delay statistics from a two-row counter table. The
 * nested message classes carry work from master to worker, tell a worker its work is over, and
 * return each worker's counters to the master.
 */
package edu.belsara.hj.benchmarks.actors.priority;

public final class PriorityConfig {

  protected static int NUM_WORKERS = 7;
  protected static int NUM_MSGS_PER_WORKER = 10000;
  /**
   * parseArgs has no flag for this value.
   */
  protected static int NUM_PRIORITIES = 10;
  protected static boolean debug = false;

  /**
   * Scans the arguments left to right. -w and -m consume the next token as an integer, debug or
   * verbose turns the flag on, and any other token is skipped. Example: {"-w","4","debug"} gives 4
   * workers and debug on.
   */
  protected static void parseArgs(String[] args) {
    int loopOptionKey = 0;
    while (loopOptionKey < args.length) {
      String loopOptionVal = null;
      switch (args[loopOptionKey]) {
        case "-w":
          loopOptionKey += 1;
          loopOptionVal = args[loopOptionKey];
          NUM_WORKERS = Integer.parseInt(loopOptionVal);
          break;
        case "-m":
          loopOptionKey += 1;
          loopOptionVal = args[loopOptionKey];
          NUM_MSGS_PER_WORKER = Integer.parseInt(loopOptionVal);
          break;
        case "debug":
        case "verbose":
          debug = true;
          break;
        default:
          break;
      }
      loopOptionKey += 1;
    }
  }

  protected static void printArgs() {
    System.out.printf("%25s = %-10s \n", "Num Workers", NUM_WORKERS);
    System.out.printf("%25s = %-10s \n", "Message per Workers", NUM_MSGS_PER_WORKER);
    System.out.printf("%25s = %-10s \n", "Num Priorities", NUM_PRIORITIES);
    System.out.printf("%25s = %-10s \n", "debug", debug);
  }

  /**
   * Row 0 holds message counts and row 1 summed delays. Each mean is weighted by numPriorities -
   * p, so with 10 priorities a priority-0 mean counts 10 times and a priority-9 mean counts once.
   * The weighted sum is then divided by 1e6. A priority with no messages gives 0/0, which prints
   * as NaN.
   */
  protected static void printDelayStats(final int numPriorities, final long[][] eventCounters) {
    final StringBuilder sb = new StringBuilder();
    double cost = 0;
    for (int p = 0; p < numPriorities; p++) {
      final long delay = eventCounters[1][p];
      final long count = eventCounters[0][p];
      final double meanDelay = 1.0 * delay / count;
      final double loopCost = meanDelay * (numPriorities - p);
      cost += loopCost;
      final String format = String.format("%20s = %8.3f \n", "Priority-" + p + " delay", meanDelay);
      sb.append(format);
    }
    final double delayCost = cost / 1e6;
    final String format = String.format("%20s = %8.3f \n", "Delay cost", delayCost);
    sb.append(format);
    System.out.println(sb.toString());
  }

  protected static class DoWorkMessage {
    protected final int eventId;
    protected final int priority;

    protected DoWorkMessage(final int eventId, final int priority) {
      this.eventId = eventId;
      this.priority = priority;
    }
  }

  protected static class NoMoreWorkMessage {
    /**
     * The single shared instance. The private constructor leaves receivers only the type to test.
     */
    protected static final NoMoreWorkMessage ONLY = new NoMoreWorkMessage();

    private NoMoreWorkMessage() {
    }
  }

  protected static class EndWorkMessage {
    protected final long[][] delayTimesAndPriorityCounts;

    public EndWorkMessage(final long[][] delayTimesAndPriorityCounts) {
      this.delayTimesAndPriorityCounts = delayTimesAndPriorityCounts;
    }
  }
}
