/*
 * Runs the same priority benchmark as the plain-actor version, but each worker is a selector with
 * one mailbox channel per value of the Priority enum. The master sends each work message on the
 * channel matching its priority and the stop message on the channel just past the last work
 * priority, then starts the workers. Workers measure each message's delay as its processing
 * position minus its send-time number and keep per-priority totals. They send these to the master,
 * which sums them and exits after all workers report, and the iteration then prints the weighted
 * delay statistics.
 */
package edu.belsara.hj.benchmarks.actors.priority;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.actors.priority.PriorityConfig.DoWorkMessage;
import edu.belsara.hj.benchmarks.actors.priority.PriorityConfig.EndWorkMessage;
import edu.belsara.hj.benchmarks.actors.priority.PriorityConfig.NoMoreWorkMessage;
import edu.belsara.hj.experimental.actors.Selector;
import edu.belsara.hj.runtime.actors.Actor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Selector implementation of the Priority message passing benchmark. Each selector provides higher precedence to some of
 * its messages over others.
 *
 */
public class PriorityHjSelectorBenchmark extends Benchmark {

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new PriorityHjSelectorBenchmark());
  }

  private PriorityHjSelectorBenchmark() {
  }

  @Override
  public void initialize(String[] args) throws IOException {
    PriorityConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    PriorityConfig.printArgs();
  }

  @Override
  public void runIteration() throws SuspendableException {
    final int numWorkers = PriorityConfig.NUM_WORKERS;
    final int messagePerWorker = PriorityConfig.NUM_MSGS_PER_WORKER;
    final int numPriorities = PriorityConfig.NUM_PRIORITIES;

    // A one-element array lets the anonymous task assign the master, since captured locals must be
    // effectively final.
    final Master[] master = new Master[] { null };
    final HjSuspendable task = new HjSuspendable() {
      public void run() throws SuspendableException {
        master[0] = new Master(numWorkers, messagePerWorker, numPriorities);
        master[0].start();
      }
    };

    Module1.finish(task);
    // Reads the master's totals only after finish(task) has returned.
    master[0].printDelayStats();
  }

  @Override
  public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
    // do nothing
  }

  /**
   * Eleven channels: P0 to P9 for the ten default work priorities and P10 for the stop message. A
   * constant's ordinal equals its priority index.
   */
  private enum Priority {
    P0, P1, P2, P3, P4, P5, P6, P7, P8, P9, P10
  }

  static class Master extends Actor<Object> {

    private final int numWorkers;
    private final Worker[] workers;
    private final int numMessagesPerWorker;
    private final int numPriorities;

    /**
     * Counts EndWorkMessages received. It is changed only in process.
     */
    private int numWorkersTerminated;

    /**
     * Row 0 holds the message count per priority, row 1 holds the summed delay per priority
     */
    private final long[][] eventCounters;

    public Master(final int numWorkers, final int numMessagesPerWorker, final int numPriorities) {
      this.numWorkers = numWorkers;
      this.workers = new Worker[numWorkers];
      this.numMessagesPerWorker = numMessagesPerWorker;
      this.numPriorities = numPriorities;
      this.numWorkersTerminated = 0;
      this.eventCounters = new long[2][numPriorities];
    }

    @Override
    public void onPostStart() {
      for (int i = 0; i < numWorkers; i++) {
        workers[i] = new Worker(this, i, numPriorities);
      }
      // Round-robin by message index: each worker gets priorities 0, 1, ..., numPriorities-1, 0,
      // ... in order, so each priority gets an equal share when numMessagesPerWorker is a multiple
      // of numPriorities.
      for (int j = 0; j < numMessagesPerWorker; j++) {
        for (int i = 0; i < numWorkers; i++) {
          final int priority = j % numPriorities;
          workers[i].sendWrapper(priority);
        }
      }
      for (int i = 0; i < numWorkers; i++) {
        // Priority.values()[numPriorities] is the first channel after the work channels, which is
        // P10 with 10 priorities, so the stop message never shares a channel with work.
        workers[i].send(Priority.values()[numPriorities], NoMoreWorkMessage.ONLY);
      }
      // start the workers
      for (int i = 0; i < numWorkers; i++) {
        // Workers are started only after their channels hold all work and the stop message.
        workers[i].start();
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void process(final Object msg) {
      if (msg instanceof EndWorkMessage) {
        final EndWorkMessage message = (EndWorkMessage) msg;
        final long[][] delayTimesAndPriorityCounts = message.delayTimesAndPriorityCounts;
        for (int p = 0; p < numPriorities; p++) {
          eventCounters[0][p] += delayTimesAndPriorityCounts[0][p];
          eventCounters[1][p] += delayTimesAndPriorityCounts[1][p];
        }

        numWorkersTerminated++;
        // Exits only after the last of numWorkers reports, so the summed counters are complete.
        if (numWorkersTerminated == numWorkers) {
          this.exit();
        }
      }
    }

    protected void printDelayStats() {
      PriorityConfig.printDelayStats(numPriorities, eventCounters);
    }
  }

  private static class Worker extends Selector<Object> {

    /**
     * Indexed by priority number, so priority p is sent on channel Pp.
     */
    private static final Priority[] CHANNELS = Priority.values();
    private final Master master;
    private final int id;
    /**
     * Atomic because sendWrapper is called from the master's onPostStart while process runs in the
     * worker.
     */
    private final AtomicInteger eventCounter;
    private final long[][] eventCounters;

    public Worker(final Master master, final int id, final int numPriorities) {
      // Registers the Priority enum as this selector's set of channels.
      super(Priority.class);
      this.master = master;
      this.id = id;
      this.eventCounter = new AtomicInteger(0);
      this.eventCounters = new long[2][numPriorities];
    }

    public void sendWrapper(final int priority) {
      // Messages sent while hasStarted() is false carry eventId 0. Since the master sends before
      // start(), the delay becomes the message's position in processing order across all channels.
      final int eventId = hasStarted() ? eventCounter.incrementAndGet() : 0;
      final DoWorkMessage message = new DoWorkMessage(eventId, priority);
      this.send(CHANNELS[priority], message);
    }

    @Override
    protected void process(final Object msg) {
      // Incremented for every message, the stop message included. Example: a priority-3 message
      // with id 0 processed fifth gets delay 5 - 0 = 5.
      final int eventId = eventCounter.incrementAndGet();

      if (msg instanceof DoWorkMessage) {
        final DoWorkMessage doWorkMessage = (DoWorkMessage) msg;
        final int delay = eventId - doWorkMessage.eventId;
        final int priority = doWorkMessage.priority;
        eventCounters[0][priority] += 1L;
        eventCounters[1][priority] += delay;

      } else if (msg instanceof NoMoreWorkMessage) {
        // Hands over this worker's own counter array, not a copy, and then stops.
        final EndWorkMessage message = new EndWorkMessage(eventCounters);
        master.send(message);
        this.exit();
      }
    }
  }
}
