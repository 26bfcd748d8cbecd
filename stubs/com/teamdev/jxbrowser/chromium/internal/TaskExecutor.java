// Stand-in for the browser engine's task executor: runs the last task handed to invoke once the
// delay has passed; earlier tasks still waiting are dropped.
package com.teamdev.jxbrowser.chromium.internal;

import java.util.concurrent.TimeUnit;

public class TaskExecutor {

  private final String name;
  private final long delayMillis;
  private Runnable task;
  private long dueMillis;
  private boolean running;

  public TaskExecutor(String name, long delay, TimeUnit unit) {
    this.name = name;
    this.delayMillis = unit.toMillis(delay);
  }

  public synchronized void start() {
    running = true;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Runnable next;
        while ((next = take()) != null) {
          next.run();
        }
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop() {
    running = false;
    notifyAll();
  }

  public synchronized void invoke(Runnable task) {
    this.task = task;
    dueMillis = System.currentTimeMillis() + delayMillis;
    notifyAll();
  }

  private synchronized Runnable take() {
    try {
      while (running) {
        long wait = task == null ? 0 : dueMillis - System.currentTimeMillis();
        if (task != null && wait <= 0) {
          Runnable next = task;
          task = null;
          return next;
        }
        wait(Math.max(wait, 0));
      }
    } catch (InterruptedException ignored) {
    }
    return null;
  }
}
