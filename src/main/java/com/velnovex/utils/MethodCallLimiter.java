/*
 * Runs submitted Runnables through a main-thread Handler, spaced at least limit milliseconds apart
 * for each integer work type, and skips unforced work that newer work has already replaced.
 * addWorkerWithLimit keeps one bounded queue per type in workersMap and starts a background thread
 * only when it creates that queue. That thread drains the queue, and pollOrRelease retires it once
 * the queue stays empty. init must run before the first worker is posted.
 */
package com.velnovex.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MethodCallLimiter {
  public static MethodCallLimiter gInstance;
  /**
   * Bound by init to the Looper of the thread that called it; every worker thread posts through
   * it.
   */
  private static Handler handler;

  private static List<Integer> idList = new ArrayList<Integer>();
  private ExecutorService executor = Executors.newFixedThreadPool(1);

  private Map<Integer, BlockingQueue<LimitWorker>> workersMap = new HashMap<>();

  public static void init() {
    handler = new Handler();
  }
  public static void doWorkWithLimit(final int workTypeId, final long limit, boolean exec, Runnable runnable) {
    MethodCallLimiter.sharedLimiter().addWorkerWithLimit(workTypeId, limit, exec,runnable);
  }
  public static void doWorkWithLimit(final int workTypeId, final long limit, Runnable runnable) {
    MethodCallLimiter.sharedLimiter().addWorkerWithLimit(workTypeId, limit, false,runnable);
  }
  public synchronized void addWorkerWithLimit(final int workTypeId, final long limit,boolean exec, Runnable runnable) {
    final boolean isRequireNewWorkerToStart;
    if (!workersMap.containsKey(workTypeId) || workersMap.get(workTypeId) == null) {
      // Capacity is 999; once the queue is full, offer returns false and the work is silently
      // dropped.
      workersMap.put(workTypeId, new ArrayBlockingQueue<LimitWorker>(999));
      isRequireNewWorkerToStart = true;
    } else {
      isRequireNewWorkerToStart = false;
    }
    final BlockingQueue<LimitWorker> workers = workersMap.get(workTypeId);

    workers.offer(new LimitWorker(exec, runnable));

    if (isRequireNewWorkerToStart) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            LimitWorker toBeExecuted = workers.poll(limit, TimeUnit.MILLISECONDS);
            while(toBeExecuted != null || (toBeExecuted = pollOrRelease(workTypeId, workers)) != null) {
              // A worker runs only if it is forced or is the newest entry; otherwise it is
              // discarded. With limit 500 and three unforced calls in quick succession, the first
              // two are skipped, and only the third is posted, followed by a 500 ms sleep.
              if(toBeExecuted.forceExec || workers.peek() == null) {
                handler.post(toBeExecuted);
                Thread.sleep(limit);
                toBeExecuted = workers.poll(limit, TimeUnit.MILLISECONDS);
              }else{
                toBeExecuted = workers.poll(limit, TimeUnit.MILLISECONDS);
                continue;
              }
            }
            // The thread exits after one silent `limit` window. pollOrRelease nulls the entry, so
            // the next call creates a new queue and a new thread.
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    }
  }
  /**
   * This method and addWorkerWithLimit hold the same instance lock. Work offered during a release
   * is therefore either returned here or lands after the entry is cleared, and then gets its own
   * new queue and thread.
   */
  private synchronized LimitWorker pollOrRelease(int workTypeId, BlockingQueue<LimitWorker> workers) {
    LimitWorker next = workers.poll();
    if (next == null) {
      workersMap.put(workTypeId, null);
    }
    return next;
  }
  private static MethodCallLimiter sharedLimiter() {
    if (gInstance == null) {
      gInstance = new MethodCallLimiter();
    }
    return gInstance;
  }

  class LimitWorker implements Runnable {
    public boolean forceExec = false;
    private Runnable runnable;

    public LimitWorker(boolean forceExec,Runnable runnable) {
      this.forceExec = forceExec;
      this.runnable = runnable;
    }
    public void run() {
      if (runnable != null) {
        runnable.run();
      }
    }
  }
}
