/*
 * A reusable gate that starts open: threads calling await block while it is closed, and open wakes
 * them all through the flag's monitor.
 */
package com.rallavex.starmap.common.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadGuard {
  private final AtomicBoolean doorIsOpen = new AtomicBoolean(true);

  public void open() {
    doorIsOpen.set(true);
    synchronized (doorIsOpen) {
      doorIsOpen.notifyAll();
    }
  }

  public void close() {
    doorIsOpen.set(false);
  }

  public void await() {
    synchronized (doorIsOpen) {
      try {
        while (!doorIsOpen.get()) {
          doorIsOpen.wait();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }


}
