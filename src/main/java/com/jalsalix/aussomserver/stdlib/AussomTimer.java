/*
 * Wraps java.util.Timer as an Aussom timer object. newTimer stores a delay and callback and builds
 * one AussomTimerTask, start schedules it once after the delay, and startInterval runs it at a
 * fixed rate. The running and isInterval flags are shared with the task, which clears running
 * after a one-shot run. Started timers are tracked in the owning app's LiveResources so they can
 * be cancelled in bulk.
 */
package com.jalsalix.aussomserver.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomType;

import java.util.Timer;

public class AussomTimer extends Timer {

  /**
   * Both are read only when a task is built or scheduled, so setDuration affects later start or
   * restart calls, not a run already queued.
   */
  private AussomCallback onTimeOut = null;
  private long timeoutMills = 0;
  public boolean running = false;
  public boolean isInterval = false;

  private AussomTimerTask ttask = null;

  public AussomTimer() {
    // Daemon=true ensures an outstanding timer never blocks JVM exit.
    super("aussom-timer", true);
  }

  /**
   * Expects args[0] as an AussomInt delay in milliseconds and args[1] as the callback; other types
   * fail the casts. Must run before start, since start schedules the task built here.
   */
  public AussomType newTimer(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    this.timeoutMills = ((AussomInt) args.get(0)).getValue();
    this.onTimeOut = (AussomCallback) args.get(1);
    this.ttask = new AussomTimerTask(this.onTimeOut, this);
    return env.getClassInstance();
  }

  public void start() {
    this.schedule(this.ttask, this.timeoutMills);
    running = true;
    registerWithLiveResources();
  }

  public AussomType start(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    this.start();
    return env.getClassInstance();
  }

  public void startInterval() throws IllegalStateException {
    // Zero initial delay: the callback fires at once, then every timeoutMills, e.g. 500 gives runs
    // at 0, 500 and 1000 ms.
    this.scheduleAtFixedRate(this.ttask, 0, this.timeoutMills);
    this.isInterval = true;
    this.running = true;
    registerWithLiveResources();
  }

  public AussomType startInterval(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    try {
      this.startInterval();
    } catch (IllegalStateException e) {
      return new AussomException("timer.startInterval(): " + e.getMessage());
    }
    return env.getClassInstance();
  }

  public void stop() {
    // Cancels the whole Timer, not just the task, so this object can't schedule again afterwards.
    if(this.ttask != null) this.cancel();
    this.running = false;
    unregisterFromLiveResources();
  }

  public AussomType stop(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    this.stop();
    return env.getClassInstance();
  }

  public void restart() throws Exception {
    if(this.ttask != null) {
      this.ttask.cancel();
      this.running = false;
      // A cancelled TimerTask can't be rescheduled, so a fresh task is built; purge then drops the
      // cancelled one from the queue, and the new task runs once after the current duration.
      this.ttask = new AussomTimerTask(this.onTimeOut, this);
      this.schedule(this.ttask, this.timeoutMills);
      this.purge();
      this.running = true;
    }
  }

  public AussomType restart(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    try {
      this.restart();
    } catch (Exception e) {
      return new AussomException("timer.restart(): Unhandled exception. " + e.getMessage());
    }
    return env.getClassInstance();
  }

  public long getDurMills() {
    return this.timeoutMills;
  }

  public boolean isRunning() {
    return this.running;
  }

  public AussomType getDuration(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    return new AussomInt(this.timeoutMills);
  }

  public void setDurMills(long Mills) {
    this.timeoutMills = Mills;
  }

  public AussomType setDuration(Environment env, java.util.ArrayList<com.aussom.types.AussomType> args) {
    this.timeoutMills = ((AussomInt)args.get(0)).getValue();
    return env.getClassInstance();
  }

  // -------------------------------------------------------------
  // LiveResources wiring
  // -------------------------------------------------------------

  private void registerWithLiveResources() {
    // The callback's environment locates the app; outside an app engine, or before newTimer set a
    // callback, nothing is tracked.
    if (onTimeOut == null) return;
    LiveResources lr = LiveResources.forEnv(onTimeOut.getEnv());
    if (lr != null) lr.registerTimer(this);
  }

  private void unregisterFromLiveResources() {
    if (onTimeOut == null) return;
    LiveResources lr = LiveResources.forEnv(onTimeOut.getEnv());
    if (lr != null) lr.unregisterTimer(this);
  }
}
