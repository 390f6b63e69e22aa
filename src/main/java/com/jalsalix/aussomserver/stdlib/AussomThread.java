package com.jalsalix.aussomserver.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.dap.DapService;

import java.util.ArrayList;

/**
 * Java side of the script class thread: runs a callback on its own thread, in a clone of the
 * callback's environment. While it runs it is tracked by the app's LiveResources.
 */
public class AussomThread extends Thread {

  private AussomCallback onRun = null;

  public AussomThread() {
    super("aussom-thread");
  }

  /** thread(OnRun): refused unless the security property 'thread.create' is true. */
  public AussomType newThread(Environment env, ArrayList<AussomType> args)
      throws AussomServerSecurityException {
    if (!Boolean.TRUE.equals(env.getEngine().getSecurityManager().getProperty("thread.create")))
      throw new AussomServerSecurityException(
          "thread(): Security manager property 'thread.create' is false; threads can't be created.");
    this.onRun = (AussomCallback) args.get(0);
    return env.getClassInstance();
  }

  public AussomType start(Environment env, ArrayList<AussomType> args) {
    if (this.getState() != State.NEW)
      return new AussomException("thread.start(): Thread was already started.");
    // Registered before start, so the thread is tracked for its whole run.
    LiveResources lr = LiveResources.forEnv(this.onRun.getEnv());
    if (lr != null) lr.registerThread(this);
    this.start();
    return env.getClassInstance();
  }

  public AussomType join(Environment env, ArrayList<AussomType> args) throws InterruptedException {
    this.join(args.get(0).getNumericInt());
    return env.getClassInstance();
  }

  public AussomType isAlive(Environment env, ArrayList<AussomType> args) {
    return new AussomBool(this.isAlive());
  }

  public AussomType setDaemon(Environment env, ArrayList<AussomType> args) {
    try {
      this.setDaemon(((AussomBool) args.get(0)).getValue());
    } catch (IllegalThreadStateException e) {
      return new AussomException("thread.setDaemon(): Thread was already started.");
    }
    return env.getClassInstance();
  }

  @Override
  public void run() {
    Environment cenv = this.onRun.getEnv();
    // Bind this thread to the engine that runs the callback, so breakpoints in it route to the app.
    DapService.get().bindThread(cenv.getEngine());
    try {
      AussomType ret = this.onRun.call(cenv.clone(cenv.getCurObj()), new AussomList());
      if (ret.isEx())
        cenv.getEngine().getLogger().err("thread callback returned exception: " +
            ((AussomException) ret).stackTraceToString());
    } catch (Throwable t) {
      cenv.getEngine().getLogger().err("thread callback threw: " +
          (t.getMessage() == null ? t.toString() : t.getMessage()));
    } finally {
      DapService.get().unbindThread();
      LiveResources lr = LiveResources.forEnv(cenv);
      if (lr != null) lr.unregisterThread(this);
    }
  }
}
