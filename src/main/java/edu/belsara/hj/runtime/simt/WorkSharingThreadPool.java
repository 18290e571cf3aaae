package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A ThreadPool implementation with a single work queue, and
 * dynamic management of worker threads in its pool.
 */
public class WorkSharingThreadPool extends SimtThreadPool {

  // The worker threads and the queue of pending tasks
  private Thread[] executors = new Thread[maxThreads];
  /**
   * One queue is shared by every worker. Because it is a ConcurrentLinkedQueue, execute can add to
   * it without taking the pool's monitor.
   */
  private ConcurrentLinkedQueue<HabaneroActivity> tasks = new ConcurrentLinkedQueue<HabaneroActivity>();

  /**
   * This is the SIMT task that workers keep joining until it can take no more. It is read and
   * replaced only under the pool's monitor, in testSetAndGetSimtTask.
   */
  private SimtActivity simtTask;

  public WorkSharingThreadPool(int numThreads, boolean asyncMode) {
    super(numThreads, asyncMode);
    for (int i = 0; i < numThreads; i++) {
      // All threads are created before any of them starts, so no worker runs while the array is
      // only partly filled.
      executors[i] = simtThreadFactory.newThread(new WorkSharingWorkerLogic());
    }
    simtTask = null;
    for (int i = 0; i < numThreads; i++) {
      executors[i].start();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized void threadBlockedNotification() {
    // When at most one worker is left unblocked, one more thread is added, up to maxThreads.
    // Reaching the cap is reported instead. For example, with 4 threads and a maximum of 8, the
    // third blocked thread causes a fifth worker to be created.
    int poolSize = numThreads;

    if (poolSize > maxThreads) {
      String exceptionMsg = "HJ runtime is using " + poolSize + " threads, " +
              "legal maximum number of threads is " + maxThreads;
      reportRuntimeError(exceptionMsg);
    }
    int numThreadsBlocked = nbThreadBlocked.incrementAndGet();
    if (numThreadsBlocked >= maxThreads) {
      String exceptionMsg = "All "+numThreadsBlocked+" HJ worker threads are blocked! "+
              "[Queued task count="+getQueuedTaskCount()+" of which " + simtTasks + " are SIMT tasks]";
      reportRuntimeError(exceptionMsg);
    }
    if (numThreadsBlocked >= numThreads - 1) {
      if (numThreads == maxThreads) {
        String exceptionMsg = "All "+(numThreadsBlocked+1)+" HJ worker threads are blocked! "+
                "[Queued task count="+getQueuedTaskCount()+" of which " + simtTasks + " are SIMT tasks]";
        reportRuntimeError(exceptionMsg);
      } else { // numThreads < maxThreads
        // numThreads grows only after the new slot is filled, and the thread starts only once the
        // count covers it.
        executors[numThreads] = simtThreadFactory.newThread(new WorkSharingWorkerLogic());
        numThreads++;
        executors[numThreads-1].start();
      }
    }
  }

  @Override
  public final void execute(Runnable command) {
    // Only HabaneroActivity values are accepted, because workers take queue entries as that type.
    if (!(command instanceof HabaneroActivity)) {
      throw new RuntimeException("WorkSharing pool did not receive a HabaneroActivity");
    }
    tasks.add((HabaneroActivity) command);
    // use of instanceof is not the best way to do this, but it's inexpensive because of early failure
    if (command instanceof SimtActivity) {
      // This counts queued SIMT tasks. It is decremented when a worker takes one as the new
      // simtTask.
      incrementSimtTasks();
    }
  }

  /**
   * @return the number of tasks waiting in the shared queue
   */
  public long getQueuedTaskCount() {
    return tasks.size();
  }

  @Override
  public ArrayList<Runnable> shutdownNow() {
    ArrayList<Runnable> arrayOfRemainingTasks = new ArrayList<Runnable>();
    arrayOfRemainingTasks.addAll(tasks);
    tasks.clear();
    // TODO: stop all the threads properly
    for (Thread t : executors) {
      if (t == null) {
        break;
      }
      t.interrupt();
    }
    return arrayOfRemainingTasks;
  }

  /**
   * Keeps retrying SIMT tasks until
   * it becomes unnecessary and then takes a new
   * task. Here, unnecessary means either
   * no SIMT task is running, or the active
   * SIMT task doesn't have enough work to offer
   * to us anyway.
   *
   * @return the joinable SIMT task, the next queued task, or null if the queue is empty
   */
  private synchronized HabaneroActivity testSetAndGetSimtTask() {
    // check if we have a viable simt task
    if (simtTask != null) {
      // A joinable SIMT task is handed to every worker that asks before the queue is touched, so
      // its slots fill before other work starts.
      if (simtTask.canJoin()){
        return simtTask;
      } else {
        simtTask = null; // nulls self if it cant join
      }
    }
    // check if we can get a new simt task
    HabaneroActivity crtTask = getNextTask();
    if (crtTask instanceof SimtActivity) {
      simtTask = (SimtActivity) crtTask;
      decrementSimtTasks();
    }
    return crtTask;
  }

  /**
   * Takes the next activity from the shared queue.
   *
   * @return the next activity to execute, or null if the queue is empty
   */
  private synchronized HabaneroActivity getNextTask() {
    return tasks.poll();
  }

  private class WorkSharingWorkerLogic implements Runnable {

    @Override
    public void run() {
      SimtThread currentThread = (SimtThread) Thread.currentThread();
      while (!WorkSharingThreadPool.this.shutdownSignal) {
        try {
          HabaneroActivity crtTask = testSetAndGetSimtTask();
          // A null task means the queue was empty. The worker keeps polling until shutdownSignal
          // is set.
          if (crtTask == null) {
            // just loop back around
            continue;
          }
          if (crtTask instanceof SimtActivity) {
            currentThread.currentActivity(crtTask);
            SimtActivity localSimtTask = (SimtActivity) crtTask;
            boolean addSuccessful = localSimtTask.addWorker(currentThread);
            // A worker that addWorker turns away goes back for another task.
            if (!addSuccessful) {
              continue;
            }
            localSimtTask = (SimtActivity) currentThread.currentActivity(); // in case it changed while we were trying to add ourselves to it
            Object syncObj = localSimtTask.getCommonSynchronizedData();
            synchronized (syncObj) {
              long remainingTime;
              // Each worker waits under the task's shared lock until its per-thread wait time runs
              // out. lastRemainingTime can end the wait early.
              while ((remainingTime = localSimtTask.waitTimePerThreadRemaining()) > 0) {
                // wait releases syncObj, so other workers can still join while this one waits.
                syncObj.wait(remainingTime);
                if (localSimtTask.lastRemainingTime(remainingTime)) {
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
