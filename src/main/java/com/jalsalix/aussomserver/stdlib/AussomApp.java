package com.jalsalix.aussomserver.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppEngine;
import com.jalsalix.aussomserver.AussomServerClassLoader;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AussomApp {

  /**
   * Created by get() without locking; all state is static, so an extra instance from a race holds
   * nothing of its own.
   */
  static AussomApp instance = null;

  /** Per-app callback lists registered through onBeforeReload. */
  private static final Map<String, List<AussomCallback>> reloadCallbacks =
      new ConcurrentHashMap<>();

  public AussomApp() {
    this.init();
  }

  public void init() {
    // Runs when class is instantiated. Nothing to do here right now.
  }

  public static AussomApp get() {
    if (AussomApp.instance == null)
      AussomApp.instance = new AussomApp();
    return AussomApp.instance;
  }

  // -------------------------------------------------------------
  // Status
  // -------------------------------------------------------------

  /**
   * isReloadPending(): true if an app load is in progress for this app,
   * or once the engine has been swapped (the calling env's engine is no
   * longer the current one).
   */
  public AussomType isReloadPending(Environment env, ArrayList<AussomType> args) {
    AussomServerApp app = resolveApp(env);
    if (app == null) return new AussomBool(false);
    // Identity check: an env still on a replaced engine keeps reporting true after the new load
    // finishes.
    if (env.getEngine() != app.getCurrentEngine()) return new AussomBool(true);
    return new AussomBool(app.isAppLoadInProgress());
  }

  /** isShutdownPending(): true when server-wide shutdown was requested. */
  public AussomType isShutdownPending(Environment env, ArrayList<AussomType> args) {
    return new AussomBool(AussomServer.isShutdownPending());
  }

  /**
   * isStopRequested(): combined signal — true if the server is shutting
   * down or the app is being reloaded. Equivalent to
   * {@code isReloadPending() || isShutdownPending()}.
   */
  public AussomType isStopRequested(Environment env, ArrayList<AussomType> args) {
    // Checked first so shutdown is reported even to callers with no app context.
    if (AussomServer.isShutdownPending()) return new AussomBool(true);
    AussomServerApp app = resolveApp(env);
    if (app == null) return new AussomBool(false);
    if (env.getEngine() != app.getCurrentEngine()) return new AussomBool(true);
    return new AussomBool(app.isAppLoadInProgress());
  }

  // -------------------------------------------------------------
  // Lifecycle callbacks
  // -------------------------------------------------------------

  /**
   * onBeforeReload(cb): registers a callback for the calling app to run
   * before it reloads. Ignored without an app context.
   */
  public AussomType onBeforeReload(Environment env, ArrayList<AussomType> args) {
    // A missing or non-callback argument is silently ignored; the call still returns null.
    if (args.size() > 0 && args.get(0) instanceof AussomCallback) {
      AussomServerApp app = resolveApp(env);
      if (app != null)
        addReloadCallback(app.getAppName(), (AussomCallback) args.get(0));
    }
    return new AussomNull();
  }

  /** onBeforeShutdown(cb): registers a callback run during server-wide shutdown. */
  public AussomType onBeforeShutdown(Environment env, ArrayList<AussomType> args) {
    if (args.size() > 0 && args.get(0) instanceof AussomCallback)
      AussomServer.registerShutdownCallback((AussomCallback) args.get(0));
    return new AussomNull();
  }

  // -------------------------------------------------------------
  // Listener management — registerListener / unregisterListener
  // -------------------------------------------------------------

  /**
   * app.registerListener(ClientListenerInt listener): registers a
   * server-global socket listener under the calling app's ownership.
   * Chainable. Must be called under an app context.
   */
  public AussomType registerListener(Environment env, ArrayList<AussomType> args)
      throws aussomException {
    AussomServerApp app = resolveApp(env);
    if (app == null)
      throw new aussomException(
          "app.registerListener(): no app context (must be called during app init)");

    ClientListenerInt listener = extractListener("app.registerListener()", args);
    AussomServer.get().registerListener(app, listener);
    // Returns the calling class instance so calls can be chained.
    return env.getClassInstance();
  }

  /** app.unregisterListener(ClientListenerInt listener): chainable. */
  public AussomType unregisterListener(Environment env, ArrayList<AussomType> args)
      throws aussomException {
    AussomServerApp app = resolveApp(env);
    if (app == null)
      throw new aussomException("app.unregisterListener(): no app context");

    ClientListenerInt listener = extractListener("app.unregisterListener()", args);
    AussomServer.get().unregisterListener(app, listener);
    return env.getClassInstance();
  }

  /**
   * Shared argument unwrapper for registerListener / unregisterListener.
   * Asserts args[0] is an AussomObject backed by a ClientListenerInt.
   */
  private static ClientListenerInt extractListener(
      String tag, ArrayList<AussomType> args) throws aussomException {
    if (args.isEmpty())
      throw new aussomException(tag + ": requires a listener argument");
    com.aussom.types.AussomType arg = args.get(0);
    if (!(arg instanceof AussomObject))
      throw new aussomException(tag + ": argument must be an object");
    Object ext = ((AussomObject) arg).getExternObject();
    // Also catches a null extern backing, which the message reports as "null".
    if (!(ext instanceof ClientListenerInt))
      throw new aussomException(
          tag + ": object's extern backing must implement ClientListenerInt " +
          "(got " + (ext == null ? "null" : ext.getClass().getName()) + ")");
    return (ClientListenerInt) ext;
  }

  // -------------------------------------------------------------
  // Dynamic JAR loading
  // -------------------------------------------------------------

  /**
   * loadJar(path): load a JAR file into the server-wide classloader,
   * making its extern classes available to all apps.
   *
   * Security:
   *   aussom.app.loadjar     — must be true to allow loading at all.
   *   aussom.app.loadAllJars — true: load any JAR; false: check allowed list.
   *   aussom.app.loadJarsAllowed — list of permitted JAR file basenames
   *                                (only checked when loadAllJars is false).
   */
  public AussomType loadJar(Environment env, ArrayList<AussomType> args)
      throws aussomException, AussomServerSecurityException {

    // Checked before the argument is read, so with loading disabled every call fails the same way.
    if(!(Boolean)env.getEngine().getSecurityManager()
        .getProperty("aussom.app.loadjar"))
      throw new AussomServerSecurityException(
          "app.loadJar(): Security manager property 'aussom.app.loadjar' " +
          "is false; dynamic jar loading is disabled on this server.");

    final String jarFile = ((AussomString) args.get(0)).str();
    env.getEngine().getLogger()
        .trc("app.loadJar(): Attempting to load JAR file '" + jarFile + "'.");

    File jf = new File(jarFile);
    boolean found = false;

    // Search order: the path as given, then each include path in order, then the server lib
    // directory; the first existing file wins.
    if(!jf.exists()) {
      for(String path : env.getEngine().getIncludePaths()) {
        File candidate = new File(path, jarFile);
        if(candidate.exists()) {
          // A hit in an excluded include path ends the search with an error instead of trying
          // later paths.
          if(env.getEngine().isPathExcludePath(path))
            return new AussomException(
                "app.loadJar(): Provided jar file '" + jarFile +
                "' is in excluded path so it can't be loaded.");
          jf = candidate;
          found = true;
          break;
        }
      }

      if(!found) {
        // Fall back to server lib/ alongside the apps directory.
        final String libDir = serverLibDir();
        if(libDir != null) {
          File candidate = new File(libDir, jarFile);
          if(candidate.exists()) {
            if(env.getEngine().isPathExcludePath(libDir))
              return new AussomException(
                  "app.loadJar(): Provided jar file '" + jarFile +
                  "' is in excluded path so it can't be loaded.");
            jf = candidate;
            found = true;
          }
        }
      }
    } else {
      found = true;
    }

    if(!found)
      return new AussomException(
          "app.loadJar(): Provided jar file '" + jarFile + "' couldn't be found.");

    // Jar-name allow-list check.
    if(!isJarLoadAllowed(env, jf.getName()))
      throw new AussomServerSecurityException(
          "app.loadJar(): jar '" + jf.getName() + "' is not permitted. " +
          "Set 'aussom.app.loadAllJars' to true or add the jar's file name " +
          "to 'aussom.app.loadJarsAllowed' on the security manager.");

    try {
      // Loaded into the one server-wide loader, so the jar's classes become visible to every app.
      AussomServerClassLoader cl = AussomServerClassLoader.getSystemServerClassLoader();
      cl.addJar(jf.getAbsolutePath());
      env.getEngine().getLogger()
          .trc("app.loadJar(): JAR loaded: '" + jf.getAbsolutePath() + "'.");
    } catch(IllegalStateException e) {
      throw new aussomException("app.loadJar(): " + e.getMessage());
    } catch(IOException e) {
      throw new aussomException("app.loadJar(): " + e.getMessage());
    }

    return new AussomBool(true);
  }

  /**
   * Returns true when the jar file name at {@code jarName} is permitted
   * by the security manager's allow-list configuration.
   */
  private static boolean isJarLoadAllowed(Environment env, String jarName) {
    Object allFlag =
        env.getEngine().getSecurityManager().getProperty("aussom.app.loadAllJars");
    // A missing or non-Boolean value counts as false.
    if(allFlag instanceof Boolean && (Boolean) allFlag)
      return true;

    Object listVal =
        env.getEngine().getSecurityManager().getProperty("aussom.app.loadJarsAllowed");
    if(listVal instanceof List) {
      for(Object entry : (List<?>) listVal) {
        // Entries may be Aussom strings or any other object's toString(); null entries are
        // skipped, and matching is exact and case-sensitive.
        String name;
        if(entry instanceof AussomString)
          name = ((AussomString) entry).getValueString();
        else if(entry != null)
          name = entry.toString();
        else
          continue;
        if(jarName.equals(name))
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the absolute path of the server {@code lib} directory derived
   * from {@code app.dir} (i.e. {@code {app.dir}/../lib}), or {@code null}
   * if the config has not been loaded yet or {@code app.dir} is unset.
   */
  private static String serverLibDir() {
    if(AussomServer.get().getConfig() == null) return null;
    final String appDir = AussomServer.get().getConfig().getAppDir();
    if(appDir == null || appDir.isEmpty()) return null;
    // Example: app.dir "apps" with working directory "/srv/aussom" gives parent "/srv/aussom" and
    // returns "/srv/aussom/lib". The parent is null when app.dir resolves to a filesystem root.
    final java.io.File parent = new java.io.File(appDir).getAbsoluteFile().getParentFile();
    if(parent == null) return null;
    return new java.io.File(parent, "lib").getAbsolutePath();
  }

  // -------------------------------------------------------------
  // Callback registry helpers
  // -------------------------------------------------------------

  public static void addReloadCallback(String appName, AussomCallback cb) {
    if (appName == null || cb == null) return;
    reloadCallbacks
        .computeIfAbsent(appName, k -> Collections.synchronizedList(new ArrayList<>()))
        .add(cb);
  }

  /** Removes and returns a snapshot of the app's callback list. */
  public static List<AussomCallback> drainReloadCallbacks(String appName) {
    // Removing first means callbacks registered after this point start a new list for the next
    // reload.
    List<AussomCallback> existing = reloadCallbacks.remove(appName);
    if (existing == null) return Collections.emptyList();
    synchronized (existing) {
      return new ArrayList<>(existing);
    }
  }

  private static AussomServerApp resolveApp(Environment env) {
    if (env == null) return null;
    // Engines that aren't app engines have no owning app.
    if (env.getEngine() instanceof AussomServerAppEngine)
      return ((AussomServerAppEngine) env.getEngine()).getParentApp();
    return null;
  }

}
