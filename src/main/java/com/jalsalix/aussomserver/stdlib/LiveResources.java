package com.jalsalix.aussomserver.stdlib;

import com.aussom.Environment;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerAppEngine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-app tracker for long-lived resources: AussomThread and AussomTimer
 * instances spun up by Aussom code. Timers can be cancelled in bulk and
 * non-daemon threads joined with a time limit.
 */
public class LiveResources {

  /**
   * Concurrent sets, so register and unregister need no lock and may run while the synchronized
   * methods iterate.
   */
  private final Set<AussomThread> threads = ConcurrentHashMap.newKeySet();
  private final Set<AussomTimer> timers = ConcurrentHashMap.newKeySet();

  public void registerThread(AussomThread t) {
    if (t != null) threads.add(t);
  }

  public void unregisterThread(AussomThread t) {
    if (t != null) threads.remove(t);
  }

  public void registerTimer(AussomTimer t) {
    if (t != null) timers.add(t);
  }

  public void unregisterTimer(AussomTimer t) {
    if (t != null) timers.remove(t);
  }

  /**
   * Cancels every outstanding timer and clears the tracked set.
   */
  public synchronized void cancelTimers() {
    for (AussomTimer t : timers) {
      try {
        // cancel() also stops any ongoing duration/interval schedule.
        t.cancel();
      } catch (Throwable ignored) {
        // One failing timer shouldn't stop the rest from being cancelled.
      }
    }
    // Timers are cleared in bulk here rather than unregistered one by one.
    timers.clear();
  }

  /**
   * Joins every non-daemon thread registered with the tracker, up to
   * {@code graceMs} total wall time. Daemon threads are skipped.
   *
   * Returns when all non-daemon threads are gone or the grace window
   * has elapsed, whichever comes first.
   */
  public synchronized void joinNonDaemon(long graceMs) {
    // One deadline for all threads: with graceMs 5000 and a first join taking 3000, the next gets
    // at most 2000.
    long deadline = System.currentTimeMillis() + graceMs;
    for (AussomThread t : threads) {
      if (t.isDaemon()) continue;
      long remaining = deadline - System.currentTimeMillis();
      // Past the deadline, remaining threads are only logged, not joined.
      if (remaining <= 0) {
        AussomServer.get().getLogger().warn(
            "LiveResources: thread '" + t.getName() +
            "' did not exit within shutdown grace");
        continue;
      }
      try {
        t.join(remaining);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        // Restore the flag and stop joining the rest.
        return;
      }
    }
  }

  /** Number of currently-tracked threads. */
  public int activeThreadCount() { return threads.size(); }

  /** Number of currently-tracked timers. */
  public int activeTimerCount() { return timers.size(); }

  /**
   * Looks up the {@link LiveResources} for the given env's app, or
   * null when the env isn't attached to an app-backed engine.
   */
  public static LiveResources forEnv(Environment env) {
    if (env == null) return null;
    if (env.getEngine() instanceof AussomServerAppEngine)
      return ((AussomServerAppEngine) env.getEngine()).getParentApp().getLiveResources();
    return null;
  }
}
