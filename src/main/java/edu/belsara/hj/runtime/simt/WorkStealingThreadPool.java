package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A ThreadPool implementation with one work deque per worker thread, work stealing
 * between the workers, and dynamic management of worker threads in its pool.
 */
public class WorkStealingThreadPool extends SimtThreadPool {

  /**
   * This is the number of full passes over the other workers that stealTask makes before it gives
   * up.
   */
  final private int stealAttempts = 5;
  private Thread[] executors = new Thread[maxThreads];
  /**
   * There is one deque per worker, indexed by thread ID. Slots at numThreads and above stay null
   * until the pool grows.
   */
  private ConcurrentLinkedDeque<HabaneroActivity>[] tasks = new ConcurrentLinkedDeque[maxThreads];

  /**
   * simtTasks[i] holds the joinable SIMT task that worker i last stole, and thieves are offered it
   * before its deque.
   */
  private SimtActivity[] simtTasks;

  public WorkStealingThreadPool(int numThreads, boolean asyncMode) {
    super(numThreads, asyncMode);
    simtTasks = new SimtActivity[maxThreads];
    for (int i = 0; i < numThreads; i++) {
      executors[i] = simtThreadFactory.newThread(new WorkStealingWorkerLogic());
      tasks[i] = new ConcurrentLinkedDeque<HabaneroActivity>();
      simtTasks[i] = null;
    }
    for (int i = 0; i < numThreads; i++) {
      executors[i].start();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized void threadBlockedNotification() {
    int poolSize = numThreads;

    if (poolSize > maxThreads) {
      String exceptionMsg = "HJ runtime is using " + poolSize + " threads, " +
              "legal maximum number of threads is " + maxThreads;
      reportRuntimeError(exceptionMsg);
    }
    int numThreadsBlocked = nbThreadBlocked.incrementAndGet();
    if (numThreadsBlocked >= maxThreads) {
      String exceptionMsg = "All "+numThreadsBlocked+" HJ worker threads are blocked! "+
              "[Queued task count="+getQueuedTaskCount()+" of which " + super.simtTasks + " are SIMT tasks]";
      reportRuntimeError(exceptionMsg);
    }
    if (numThreadsBlocked >= numThreads - 1) {
      if (numThreads == maxThreads) {
        String exceptionMsg = "All "+(numThreadsBlocked+1)+" HJ worker threads are blocked! "+
                "[Queued task count="+getQueuedTaskCount()+" of which " + super.simtTasks + " are SIMT tasks]";
        reportRuntimeError(exceptionMsg);
      } else { // numThreads < maxThreads
        // The new worker's deque and SIMT slot are filled before numThreads grows, so a thief
        // bounded by numThreads finds them ready.
        executors[numThreads] = simtThreadFactory.newThread(new WorkStealingWorkerLogic());
        tasks[numThreads] = new ConcurrentLinkedDeque<HabaneroActivity>();
        simtTasks[numThreads] = null;
        numThreads++;
        executors[numThreads-1].start();
      }
    }
  }

  @Override
  public final void execute(Runnable command) {
    if (!(command instanceof HabaneroActivity)) {
      throw new RuntimeException("WorkStealing pool did not receive a HabaneroActivity");
    }
    if (Thread.currentThread() instanceof SimtThread) { // this can happen if the currently running asyncSimt leads to asynchronous tasks that define asyncs
      SimtThread currentThread = (SimtThread) Thread.currentThread();
      // A task spawned by a worker goes on that worker's own deque, where the owner takes it
      // newest-first.
      tasks[currentThread.getThId()].addLast((HabaneroActivity) command);
    } else {
      // naively add all new tasks from outside the pool to queue 0.
      tasks[0].addLast((HabaneroActivity) command);
    }
    // use of instanceof is not the best way to do this, but it's inexpensive because of early failure
    if (command instanceof SimtActivity) {
      incrementSimtTasks();
    }
  }

  /**
   * @return the number of tasks waiting in all worker deques
   */
  public long getQueuedTaskCount() {
    long sum = 0;
    // Deques are filled from index 0 without gaps, so the first null ends the sum.
    for (int i = 0; i < tasks.length && tasks[i] != null; i++) {
      sum+=tasks[i].size();
    }
    return sum;
  }

  @Override
  public ArrayList<Runnable> shutdownNow() {
    ArrayList<Runnable> arrayOfRemainingTasks = new ArrayList<Runnable>();
    for (int i = 0; i < tasks.length && tasks[i]!=null; i++) {
      arrayOfRemainingTasks.addAll(tasks[i]);
      tasks[i].clear();
    }
    // TODO: stop all the threads properly
    for (Thread t : executors) {
      if (t==null){
        break;
      }
      t.interrupt();
    }
    return arrayOfRemainingTasks;
  }

  /**
   * First takes the newest task from this thread's own deque.
   * If that deque is empty, it tries to steal a task from another thread.
   * A stolen SIMT task is remembered for this thread if it can still be joined,
   * otherwise nothing is returned.
   *
   * @param myId the ID of the currently running thread
   * @return the task to run, or null
   */
  private HabaneroActivity testSetAndGetSimtTask(int myId) {

    HabaneroActivity crtTask;
    // The owner uses its own deque as a stack while thieves take from the other end, so owner and
    // thieves meet only when one task is left.
    crtTask = tasks[myId].pollLast();
    if (crtTask != null) {
      // A SIMT task taken from the own deque is not published in simtTasks, so thieves are not
      // offered it.
      if (crtTask instanceof SimtActivity) {
        decrementSimtTasks();
      }
      return crtTask;
    }

    crtTask = stealTask(myId);
      // A stolen SIMT task that can no longer be joined is dropped and null is returned, so the
      // worker retries.
      if (crtTask != null && crtTask instanceof SimtActivity) {
        if (((SimtActivity) crtTask).canJoin()) {
          simtTasks[myId] = (SimtActivity) crtTask;
        } else {
          simtTasks[myId] = null;
          crtTask = null;
        }
    }
    return crtTask;
  }

  /**
   * Looks for work at the other threads, preferring a joinable SIMT task over the
   * oldest task in a victim's deque. Victims are visited in order, starting after yourself.
   * @param myId the ID of the currently running thread.
   * @return the task, or null if none was found
   */
  private HabaneroActivity stealTask(int myId) {
    for (int j = 0; j < stealAttempts; j++) {
      // Victims run from myId+1 around to myId-1, skipping self. For example, worker 2 of 4 visits
      // 3, 0, then 1.
      for (int i = myId + 1; i < myId + numThreads; i++) {
        int victim = i % numThreads;
        // A published SIMT task is not removed here, so many thieves can receive the same one
        // while canJoin holds.
        final SimtActivity published = simtTasks[victim]; // read once: its owner may clear it
        if (published != null) { // steal the simt tasks first
          if (published.canJoin()) {
            return published;
          }
        }
        HabaneroActivity stolen = tasks[victim].pollFirst();
        if (stolen != null) {
          if (stolen instanceof SimtActivity) {
            decrementSimtTasks();
          }
          return stolen;
        }
      }
    }
    return null;
  }

  private class WorkStealingWorkerLogic implements Runnable {
    @Override
    public void run() {
      SimtThread currentThread = (SimtThread) Thread.currentThread();
      int myId = currentThread.getThId();
      while (!WorkStealingThreadPool.this.shutdownSignal) {
        try {
          HabaneroActivity crtTask = testSetAndGetSimtTask(myId);
          // A null task means nothing was found. The worker keeps trying until shutdownSignal is
          // set.
          if (crtTask == null) {
            // just loop back around
            continue;
          }
          if (crtTask instanceof SimtActivity) {
            currentThread.currentActivity(crtTask);
            SimtActivity localSimtTask = (SimtActivity) crtTask;
            boolean addSuccessful = localSimtTask.addWorker(currentThread);
            if (!addSuccessful) {
              continue;
            }
            localSimtTask = (SimtActivity) currentThread.currentActivity();
            Object syncObj = localSimtTask.getCommonSynchronizedData();
            synchronized (syncObj) {
              long remainingTime;
              while ((remainingTime = localSimtTask.waitTimePerThreadRemaining()) > 0) {
                syncObj.wait(remainingTime);
                // The last waiter wakes the others, so all of them start as soon as the final slot
                // is filled.
                if (localSimtTask.lastRemainingTime(remainingTime)) {// the last thread wakes the other threads up
                  syncObj.notifyAll();
                  break;
                }
              }
            }
            // code break on logical break, some threads start execution earlier than others.
            // must be so because for correctness, we must consume all the simt threads, but
            // we don't require all the simt threads to execute at the same time.
            localSimtTask.run();
          } else {
            crtTask.run();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          // the worker stops once it is interrupted
          return;
        }
      }
    }
  }

}
