/*
 * Runs a timer's Aussom callback on the Timer thread, logs any exception it returns or throws, and
 * clears the owning timer's running flag after each one-shot run.
 */
package com.jalsalix.aussomserver.stdlib;

import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomType;

import java.util.TimerTask;

public class AussomTimerTask extends TimerTask {

  private final AussomTimer tmr;
  private final AussomCallback onTimeOut;

  public AussomTimerTask(AussomCallback OnTimeOut, AussomTimer Tmr) {
    super();
    this.tmr = Tmr;
    this.onTimeOut = OnTimeOut;
  }

  @Override
  public void run() {
    // Nothing to run without a callback.
    if (this.onTimeOut == null) return;
    LoggingInt log = this.onTimeOut.getEnv().getEngine().getLogger();
    // Throwable is caught so one failing callback doesn't end the Timer thread and with it every
    // later run.
    try {
      // The callback gets no arguments and runs in a clone of its environment bound to its current
      // object.
      Environment env = this.onTimeOut.getEnv().clone(this.onTimeOut.getEnv().getCurObj());
      AussomType ret = this.onTimeOut.call(env, new AussomList());
      if (ret.isEx()) {
        log.err("Timer callback returned exception: " +
            ((com.aussom.types.AussomException) ret).stackTraceToString());
      }
    } catch (Throwable t) {
      // Log anything the callback throws and keep the timer thread alive.
      log.err("Timer callback threw: " +
          (t.getMessage() == null ? t.toString() : t.getMessage()));
    } finally {
      // Interval timers keep running set until stop is called.
      if (!tmr.isInterval) tmr.running = false;
    }
  }

}
