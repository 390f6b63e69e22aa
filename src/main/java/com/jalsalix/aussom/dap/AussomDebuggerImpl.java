package com.jalsalix.aussom.dap;

import com.aussom.AussomDebuggingInt;
import com.aussom.CallStack;
import com.aussom.DebuggerInt;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.PauseReason;
import com.aussom.ast.astNode;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.ContinuedEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.ThreadEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * {@link DebuggerInt} implementation that bridges engine pause, step and
 * exception callbacks to a DAP client. Holds per-thread state
 * ({@link ThreadState}, created lazily per calling thread), breakpoint
 * configs (logpoints / conditions / hit counts), pending breakpoint
 * registrations and exception filter flags.
 *
 * <h2>Threading</h2>
 * Lookup tables are concurrent. Per-thread state lives in a
 * {@link ThreadLocal}; each thread that reaches the debugger gets its
 * own {@link ThreadState} on first hit, which is also registered in
 * the by-thread-id table.
 */
public final class AussomDebuggerImpl implements DebuggerInt {

    public static final String FILTER_ALL = "all";
    public static final String FILTER_UNCAUGHT = "uncaught";

    /**
     * Keyed by Thread.getId(). In this class, entries are added only by the ThreadLocal
     * initializer and removed only by liveThreads once the JVM thread is gone.
     */
    private final ConcurrentHashMap<Long, ThreadState> byTid = new ConcurrentHashMap<>();
    private final ThreadLocal<ThreadState> mine = new ThreadLocal<ThreadState>() {
        // Runs on a thread's first mine.get(), so only threads that reach a debugger callback are
        // tracked and announced. If no client is set yet, the 'started' event is skipped and never
        // resent.
        @Override protected ThreadState initialValue() {
            Thread t = Thread.currentThread();
            ThreadState s = new ThreadState(t.getId(), t.getName());
            byTid.put(t.getId(), s);
            notifyThreadStarted(s.tid);
            return s;
        }
    };

    /**
     * Every use copies this into a local first, so a concurrent setClient cannot null it between
     * the check and the call.
     */
    private volatile IDebugProtocolClient client = null;
    private final AtomicBoolean exceptionsAll = new AtomicBoolean(false);
    private final AtomicBoolean exceptionsUncaught = new AtomicBoolean(false);

    /**
     * Per-breakpoint configuration (condition, hit condition, log
     * message), keyed by {@code file:line}. Consulted by {@link #onPause}.
     */
    private final ConcurrentHashMap<String, BreakpointConfig> breakpointConfigs = new ConcurrentHashMap<>();

    /**
     * Per-file set of lines that were successfully armed in the engine.
     */
    private final ConcurrentHashMap<String, Set<Integer>> armedLinesByFile = new ConcurrentHashMap<>();

    /**
     * Breakpoint registrations staged for later application, keyed by
     * file path. Applied by {@link #applyPendingBreakpoints}.
     */
    private final ConcurrentHashMap<String, List<Integer>> pendingBpsByFile = new ConcurrentHashMap<>();

    /**
     * Function-name breakpoints staged for later registration.
     */
    private final CopyOnWriteArrayList<String> pendingFunctionBps = new CopyOnWriteArrayList<>();

    /**
     * Set when the client asks to terminate. Checked in {@link #onPause}
     * and after every wake-up so the worker thread aborts with an
     * {@link aussomException} instead of continuing the script.
     */
    private final AtomicBoolean terminateRequested = new AtomicBoolean(false);

    /**
     * Fallback engine used for evaluation when no {@link EngineProvider}
     * supplies one for the current thread.
     */
    private volatile AussomDebuggingInt engine = null;

    /**
     * Optional lookup of the engine bound to a given thread id; consulted
     * before {@link #engine}.
     */
    private volatile EngineProvider engineProvider = null;

    public void setClient(IDebugProtocolClient c) { this.client = c; }
    public IDebugProtocolClient getClient() { return client; }

    public void setEngine(AussomDebuggingInt e) { this.engine = e; }
    public AussomDebuggingInt getEngine() { return engine; }

    public void setEngineProvider(EngineProvider p) { this.engineProvider = p; }
    public EngineProvider getEngineProvider() { return engineProvider; }

    /**
     * Returns the engine the calling thread should use for evaluation.
     * Tries the {@link EngineProvider} first, then falls back to
     * {@link #engine}. Null when neither yields one.
     */
    private AussomDebuggingInt currentEngine() {
        EngineProvider p = engineProvider;
        if (p != null) {
            Engine e = p.engineFor(Thread.currentThread().getId());
            if (e != null) return e;
        }
        return engine;
    }

    public void setExceptionFilters(boolean all, boolean uncaught) {
        this.exceptionsAll.set(all);
        this.exceptionsUncaught.set(uncaught);
    }

    public void requestTerminate() { terminateRequested.set(true); }
    public boolean isTerminateRequested() { return terminateRequested.get(); }
    public void clearTerminate() { terminateRequested.set(false); }

    public ConcurrentHashMap<Long, ThreadState> getThreadStates() { return byTid; }

    /**
     * One-shot flag: when armed, the next {@link #shouldPauseForStep}
     * call returns true so execution pauses immediately.
     */
    private final AtomicBoolean pauseOnFirstEval = new AtomicBoolean(false);
    public void setPauseOnFirstEval(boolean v) { pauseOnFirstEval.set(v); }
    public boolean isPauseOnFirstEvalArmed() { return pauseOnFirstEval.get(); }

    @Override
    public void onPause(astNode node, Environment env, PauseReason reason) throws aussomException {
        // Abort the script instead of pausing once termination was requested.
        if (terminateRequested.get()) {
            throw new aussomException("Debugger terminated by client request.");
        }
        // Fetched after the terminate check, so a thread arriving after termination is neither
        // registered nor announced.
        ThreadState s = mine.get();

        // Logpoint / conditional / hit-count breakpoints: if the gate
        // fails we return without notifying the IDE or blocking the caller.
        if (reason == PauseReason.BREAKPOINT) {
            // The key must be spelled exactly as setBreakpointConfig built it. Another spelling of
            // the same path finds no config, and the breakpoint pauses unconditionally.
            BreakpointConfig cfg = breakpointConfigs.get(keyFor(node.getFileName(), node.getLineNum()));
            if (cfg != null) {
                // Logpoint: emit the message and never block.
                if (cfg.logMessage != null) {
                    emitLogMessage(cfg.logMessage, env);
                    return;
                }
                // Condition: eval failures count as "don't pause".
                if (cfg.condition != null && !evaluateCondition(cfg.condition, env)) {
                    return;
                }
                // Hit-count gate. Counter increments on every arrival
                // that passed the condition.
                if (cfg.hitCondition != null) {
                    // With "%3", arrivals 3, 6 and 9 pause and the rest return.
                    int hits = cfg.hits.incrementAndGet();
                    if (!evaluateHitCondition(cfg.hitCondition, hits)) {
                        return;
                    }
                }
            }
        }

        // Published before the stopped event so variable and step requests that follow it see this
        // frame. Clearing pausePending stops a handled pause request from stopping the thread
        // again right after resume.
        s.pausedEnv = env;
        s.pausedNode = node;
        s.pausePending.set(false);
        IDebugProtocolClient c = client;
        if (c != null) {
            StoppedEventArguments ev = new StoppedEventArguments();
            // StoppedEventArguments.threadId is a 32-bit int.
            ev.setThreadId((int) s.tid);
            ev.setAllThreadsStopped(false);
            switch (reason) {
                case BREAKPOINT:    ev.setReason("breakpoint"); break;
                // Pause requests and the first-eval latch also arrive as STEP. lastPauseFromStep,
                // set by shouldPauseForStep, marks a finished step, and resetting it makes the
                // next pause default to "pause".
                case STEP:
                    if (s.lastPauseFromStep) ev.setReason("step");
                    else ev.setReason("pause");
                    s.lastPauseFromStep = false;
                    break;
            }
            try { c.stopped(ev); } catch (Exception ignored) {}
        }
        try {
            // Blocks the worker until requestContinue, requestContinueAll or a step request
            // releases s.release. An interrupt ends the wait as if resumed and restores the
            // interrupt flag.
            s.release.acquire();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // Cleared on wake so requests made while running never see a stale frame.
        s.pausedEnv = null;
        s.pausedNode = null;
        // Re-check after wake-up so a terminate request issued while
        // paused aborts the script instead of resuming it.
        if (terminateRequested.get()) {
            throw new aussomException("Debugger terminated by client request.");
        }
    }

    /**
     * Returns true when execution should pause at {@code node}: the
     * one-shot first-eval flag, a pending pause request, or an active
     * step mode whose target has been reached.
     */
    @Override
    public boolean shouldPauseForStep(astNode node, Environment env) {
        ThreadState s = mine.get();

        // First-eval-pause latch: fires once, then clears.
        if (pauseOnFirstEval.compareAndSet(true, false)) {
            s.lastPauseFromStep = false;
            return true;
        }

        // A pause request for this thread routes through onPause,
        // which reports it as reason "pause".
        if (s.pausePending.get()) {
            s.lastPauseFromStep = false;
            return true;
        }

        // Depth is computed only while a step is active, which avoids a call-stack walk on every
        // node.
        ThreadState.StepMode mode = s.stepMode;
        if (mode == ThreadState.StepMode.NONE) return false;
        int depth = currentDepth(env);
        switch (mode) {
            case INTO:
                // Pause on any boundary except one still at the captured
                // depth on the origin line.
                if (depth == s.stepDepth && sameLine(node, s)) return false;
                s.stepMode = ThreadState.StepMode.NONE;
                s.lastPauseFromStep = true;
                return true;
            case OVER:
                // Skip deeper frames. At the captured depth skip the origin
                // line and nodes from another file; pause otherwise, or
                // when the depth shrank.
                if (depth > s.stepDepth) return false;
                if (depth == s.stepDepth) {
                    if (sameLine(node, s)) return false;
                    if (!sameFile(node, s)) return false;
                }
                s.stepMode = ThreadState.StepMode.NONE;
                s.lastPauseFromStep = true;
                return true;
            case OUT:
                // Only a strictly shallower stack ends step-out. With stepDepth 3, the first node
                // at depth 2 or less pauses.
                if (depth < s.stepDepth) {
                    s.stepMode = ThreadState.StepMode.NONE;
                    s.lastPauseFromStep = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True if {@code node} reports the same source line as the step
     * origin. Null nodes and nodes with {@code lineNum <= 0} count as the
     * same line so they keep being skipped.
     */
    private static boolean sameLine(astNode node, ThreadState s) {
        if (node == null) return true;
        int ln = node.getLineNum();
        // recordStepOrigin sets stepLine to -1 when nothing was paused, so every node with a
        // positive line then counts as a different line.
        if (ln <= 0) return true;
        if (ln != s.stepLine) return false;
        String f = node.getFileName();
        // The same line number in a different file counts as a different line.
        if (f == null) return s.stepFile == null;
        return f.equals(s.stepFile);
    }

    /**
     * True if {@code node} reports the same source file as the step
     * origin. Null nodes and null / empty file names are treated as a
     * match.
     */
    private static boolean sameFile(astNode node, ThreadState s) {
        if (node == null) return true;
        String f = node.getFileName();
        // Nodes without a file name never hold a step-over at the captured depth.
        if (f == null || f.isEmpty()) return true;
        return f.equals(s.stepFile);
    }

    @Override
    public void onException(AussomException ex, Environment env) throws aussomException {
        // Cancellations are ignored entirely: no state is recorded and no pause happens.
        if (ex != null && ex.isCancellation()) return;
        ThreadState s = mine.get();
        s.lastException = ex;
        // Clearing the Java exception makes pauseForException describe this Aussom exception.
        s.lastJavaException = null;
        s.pendingUncaught = exceptionsUncaught.get();

        boolean shouldPauseAll = exceptionsAll.get();
        boolean shouldDeferUncaught = exceptionsUncaught.get();

        // With the "uncaught" filter, keep a snapshot of the first throw
        // for reportUncaughtIfAny.
        if (shouldDeferUncaught && s.postMortem == null) {
            s.postMortem = captureSnapshot(ex, env);
        }
        // With the "all" filter, pause right away.
        if (shouldPauseAll) pauseForException(s, env);
    }

    @Override
    public void onException(Exception ex, Environment env) throws aussomException {
        ThreadState s = mine.get();
        s.lastJavaException = ex;
        // Java exceptions get no post-mortem snapshot; only their stack trace is sent.
        s.pendingUncaught = exceptionsUncaught.get();

        // Send the stack trace to the client's stderr output.
        IDebugProtocolClient c = client;
        if (c != null) {
            OutputEventArguments oe = new OutputEventArguments();
            oe.setCategory("stderr");
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            oe.setOutput(sw.toString());
            try { c.output(oe); } catch (Exception ignored) {}
        }

        if (exceptionsAll.get()) pauseForException(s, env);
    }

    /**
     * Same stop-and-wait handshake as onPause, but only pausedEnv is published; pausedNode is not
     * set here.
     */
    private void pauseForException(ThreadState s, Environment env) throws aussomException {
        s.pausedEnv = env;
        s.pausePending.set(false);
        IDebugProtocolClient c = client;
        if (c != null) {
            StoppedEventArguments ev = new StoppedEventArguments();
            ev.setThreadId((int) s.tid);
            ev.setReason("exception");
            ev.setDescription(s.lastException != null ? s.lastException.getText() :
                    (s.lastJavaException != null ? s.lastJavaException.getMessage() : "exception"));
            ev.setAllThreadsStopped(false);
            try { c.stopped(ev); } catch (Exception ignored) {}
        }
        try { s.release.acquire(); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        s.pausedEnv = null;
        // Re-check after wake-up so a terminate request issued while
        // paused aborts the script.
        if (terminateRequested.get()) {
            throw new aussomException("Debugger terminated by client request.");
        }
    }

    public void requestPause(long tid) {
        ThreadState s = byTid.get(tid);
        // Unknown thread ids are ignored, so a thread must have reached the debugger once before
        // it can be paused.
        if (s != null) s.pausePending.set(true);
        // The 'stopped' event is sent from the worker thread once it
        // next reaches shouldPauseForStep / onPause.
    }

    public void requestContinue(long tid) {
        ThreadState s = byTid.get(tid);
        if (s != null) {
            // The step mode is cleared before the release so the woken thread does not finish an
            // earlier step.
            s.stepMode = ThreadState.StepMode.NONE;
            s.release.release();
            notifyContinued(tid);
        }
    }

    /**
     * Releases every tracked thread and sends one continued event
     * covering all threads.
     */
    public void requestContinueAll() {
        for (ThreadState s : byTid.values()) {
            // Every tracked thread gets a release, whether paused or not.
            s.stepMode = ThreadState.StepMode.NONE;
            s.release.release();
        }
        // -1 makes notifyContinued send allThreadsContinued with thread id 0.
        notifyContinued(-1L);
    }

    public void requestStepInto(long tid) {
        ThreadState s = byTid.get(tid);
        if (s != null) {
            // Depth, origin and mode are all written before the release so the woken thread reads
            // a complete step target. Without a paused environment the depth is 0.
            s.stepDepth = (s.pausedEnv != null) ? currentDepth(s.pausedEnv) : 0;
            recordStepOrigin(s);
            s.stepMode = ThreadState.StepMode.INTO;
            s.release.release();
            notifyContinued(tid);
        }
    }

    public void requestStepOver(long tid) {
        ThreadState s = byTid.get(tid);
        if (s != null) {
            // Same ordering as requestStepInto: target first, release last.
            s.stepDepth = (s.pausedEnv != null) ? currentDepth(s.pausedEnv) : 0;
            recordStepOrigin(s);
            s.stepMode = ThreadState.StepMode.OVER;
            s.release.release();
            notifyContinued(tid);
        }
    }

    public void requestStepOut(long tid) {
        ThreadState s = byTid.get(tid);
        if (s != null) {
            // Same ordering as requestStepInto: target first, release last.
            s.stepDepth = (s.pausedEnv != null) ? currentDepth(s.pausedEnv) : 0;
            recordStepOrigin(s);
            s.stepMode = ThreadState.StepMode.OUT;
            s.release.release();
            notifyContinued(tid);
        }
    }

    /**
     * Captures the file / line of the node the thread is paused on so the
     * next step has a reference point. Without a paused node, stepFile is
     * null and stepLine is -1.
     */
    private static void recordStepOrigin(ThreadState s) {
        if (s.pausedNode != null) {
            s.stepFile = s.pausedNode.getFileName();
            s.stepLine = s.pausedNode.getLineNum();
        } else {
            s.stepFile = null;
            s.stepLine = -1;
        }
    }

    public ThreadState getThreadState(long tid) { return byTid.get(tid); }

    /**
     * Returns the tracked {@link ThreadState}s whose JVM threads are still
     * alive; dead ones are removed and reported as exited.
     */
    public List<ThreadState> liveThreads() {
        List<ThreadState> live = new ArrayList<>();
        List<Long> dead = new ArrayList<>();
        Map<Long, Thread> alive = currentJvmThreadsById();
        for (Map.Entry<Long, ThreadState> e : byTid.entrySet()) {
            if (alive.containsKey(e.getKey())) live.add(e.getValue());
            else dead.add(e.getKey());
        }
        for (Long tid : dead) {
            byTid.remove(tid);
            notifyThreadExited(tid);
        }
        return live;
    }

    private Map<Long, Thread> currentJvmThreadsById() {
        // Climb to the root thread group so threads in sibling / parent
        // groups are included.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root != null && root.getParent() != null) root = root.getParent();
        // activeCount is only an estimate. The 16 spare slots absorb threads started before
        // enumerate, which drops any that do not fit.
        Thread[] all = new Thread[root != null ? root.activeCount() + 16 : 64];
        int n = (root != null) ? root.enumerate(all, true) : 0;
        HashMap<Long, Thread> out = new HashMap<>();
        for (int i = 0; i < n; i++) {
            if (all[i] != null && all[i].isAlive()) out.put(all[i].getId(), all[i]);
        }
        return out;
    }

    // ---- per-breakpoint config -----------------------------------

    /**
     * Configuration for a single breakpoint. In {@link #onPause} a log
     * message takes precedence (log and never pause); otherwise the
     * condition is checked first, then the hit condition against a
     * counter of arrivals that passed the condition.
     */
    private static final class BreakpointConfig {
        final String condition;
        final String hitCondition;
        final String logMessage;
        /**
         * The counter lives in the config, so replacing a breakpoint's config through
         * setBreakpointConfig restarts its count at 0.
         */
        final AtomicInteger hits = new AtomicInteger(0);

        BreakpointConfig(String condition, String hitCondition, String logMessage) {
            this.condition = condition;
            this.hitCondition = hitCondition;
            this.logMessage = logMessage;
        }
    }

    /**
     * Register (or clear) per-breakpoint configuration for a single
     * line. {@code null} for every field clears the entry.
     */
    public void setBreakpointConfig(String file, int line, String condition, String hitCondition, String logMessage) {
        String key = keyFor(file, line);
        if (condition == null && hitCondition == null && logMessage == null) {
            breakpointConfigs.remove(key);
        } else {
            breakpointConfigs.put(key, new BreakpointConfig(condition, hitCondition, logMessage));
        }
    }

    /**
     * Drop every breakpoint config for {@code file}.
     */
    public void clearBreakpointConfigsForFile(String file) {
        // The trailing colon keeps "main.aus" from matching keys of "main.aus2".
        String prefix = file + ":";
        breakpointConfigs.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * Records a line that was armed in the engine for {@code file}.
     */
    public void recordArmedLine(String file, int line) {
        // Concurrent set: a line recorded twice is stored once.
        armedLinesByFile.computeIfAbsent(file, k -> ConcurrentHashMap.<Integer>newKeySet()).add(line);
    }

    /**
     * Return the set of lines currently armed for {@code file} and
     * remove the entry; empty when none were recorded.
     */
    public Set<Integer> drainArmedLines(String file) {
        // Removing the entry hands the live set to the caller. The empty fallback is immutable.
        Set<Integer> s = armedLinesByFile.remove(file);
        return s != null ? s : Collections.emptySet();
    }

    /**
     * Stage a breakpoint registration to be applied later by
     * {@link #applyPendingBreakpoints}.
     */
    public void recordPendingBreakpoint(String file, int line) {
        // A list, so a line staged twice is attempted twice.
        pendingBpsByFile.computeIfAbsent(file, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(line);
    }

    public void clearPendingBreakpointsForFile(String file) {
        pendingBpsByFile.remove(file);
    }

    /**
     * Tries to set every pending breakpoint in {@code eng}, first with
     * the staged file name and then with its base name. Successful lines
     * are recorded as armed and returned as [file token, line] pairs.
     * Pending entries are left in place.
     */
    public List<int[]> applyPendingBreakpoints(AussomDebuggingInt eng) {
        List<int[]> verified = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : pendingBpsByFile.entrySet()) {
            String file = e.getKey();
            for (Integer line : e.getValue()) {
                if (eng.setBreakpoint(file, line)) {
                    // Armed under the name the engine accepted, which is the base name on the
                    // fallback path.
                    recordArmedLine(file, line);
                    verified.add(new int[] { hashFileToken(file), line });
                    continue;
                }
                // Fallback: try just the base name so an engine that uses
                // short file names matches a full path.
                String base = new File(file).getName();
                if (!base.equals(file) && eng.setBreakpoint(base, line)) {
                    recordArmedLine(base, line);
                    verified.add(new int[] { hashFileToken(base), line });
                }
            }
        }
        return verified;
    }

    private static int hashFileToken(String file) {
        // Synthetic token derived from the file name.
        return Math.abs(file.hashCode());
    }

    /**
     * Stage a function-name breakpoint. Mirrors
     * {@link #recordPendingBreakpoint}.
     */
    public void recordPendingFunctionBreakpoint(String functionName) {
        pendingFunctionBps.add(functionName);
    }

    public void clearPendingFunctionBreakpoints() {
        pendingFunctionBps.clear();
    }

    /**
     * Drop every breakpoint config, armed-line entry and pending
     * registration for every file.
     */
    public void clearAllBreakpointState() {
        breakpointConfigs.clear();
        armedLinesByFile.clear();
        pendingBpsByFile.clear();
        pendingFunctionBps.clear();
    }

    /** Snapshot of the staged function breakpoints. */
    public List<String> pendingFunctionBreakpoints() {
        // Returns a copy, so callers can iterate while the staged list changes.
        return new ArrayList<>(pendingFunctionBps);
    }

    private static String keyFor(String file, int line) {
        return file + ":" + line;
    }

    private boolean evaluateCondition(String expr, Environment env) {
        try {
            AussomDebuggingInt eng = currentEngine();
            // Without an engine the condition is false, so the breakpoint never pauses.
            if (eng == null) return false;
            // Evaluate as a statement.
            AussomType ret = eng.evalInFrame(expr + ";", env);
            if (ret == null) return false;
            // Accept anything that coerces to bool.
            try { return ret.evalExpressionBool().getValue(); }
            catch (Exception ignored) { return false; }
        } catch (Exception ignored) {
            // A failing condition is treated as false.
            return false;
        }
    }

    /**
     * Evaluates a hit-count expression against the running counter:
     * <ul>
     *   <li>{@code N} (or {@code >=N}) - fire when hits >= N</li>
     *   <li>{@code <=N}, {@code <N}, {@code >N} - compare accordingly</li>
     *   <li>{@code ==N} - fire only on the exact Nth hit</li>
     *   <li>{@code %N} - fire every Nth hit</li>
     * </ul>
     * Anything unparseable falls back to "don't pause".
     */
    private static boolean evaluateHitCondition(String expr, int hits) {
        String e = expr.trim();
        // Two-character operators are tested before ">" and "<". Otherwise ">=5" would parse "=5",
        // fail and never pause. Examples: "==3" pauses only on hit 3, "%2" on hits 2, 4 and 6,
        // "<3" on hits 1 and 2, and "5" on hit 5 and every hit after. "%0" throws
        // ArithmeticException and an empty string fails to parse; neither ever pauses.
        try {
            if (e.startsWith(">=")) return hits >= Integer.parseInt(e.substring(2).trim());
            if (e.startsWith("<=")) return hits <= Integer.parseInt(e.substring(2).trim());
            if (e.startsWith("==")) return hits == Integer.parseInt(e.substring(2).trim());
            if (e.startsWith(">")) return hits > Integer.parseInt(e.substring(1).trim());
            if (e.startsWith("<")) return hits < Integer.parseInt(e.substring(1).trim());
            if (e.startsWith("%")) return (hits % Integer.parseInt(e.substring(1).trim())) == 0;
            return hits >= Integer.parseInt(e); // bare number == >=N
        } catch (Exception ignored) {
            return false;
        }
    }

    private void emitLogMessage(String template, Environment env) {
        IDebugProtocolClient c = client;
        // Without a client, the template's expressions are never evaluated.
        if (c == null) return;
        // Replace every {expr} with the display string of its value.
        // Eval errors render inline as <err: ...>.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < template.length(); ) {
            char ch = template.charAt(i);
            if (ch == '{') {
                // No nesting or escaping: the first '}' closes the expression, so "{a{b}"
                // evaluates "a{b", and an unmatched '{' is copied literally.
                int close = template.indexOf('}', i + 1);
                if (close == -1) {
                    out.append(ch);
                    i += 1;
                    continue;
                }
                String expr = template.substring(i + 1, close);
                try {
                    AussomDebuggingInt eng = currentEngine();
                    AussomType ret = (eng != null) ? eng.evalInFrame(expr + ";", env) : null;
                    out.append(VariablesTable.displayString(ret));
                } catch (Exception e) {
                    out.append("<err: ").append(e.getMessage()).append(">");
                }
                i = close + 1;
            } else {
                out.append(ch);
                i += 1;
            }
        }
        // Each logpoint hit emits exactly one line.
        out.append("\n");
        OutputEventArguments ev = new OutputEventArguments();
        ev.setCategory("console");
        ev.setOutput(out.toString());
        try { c.output(ev); } catch (Exception ignored) {}
    }

    // ---- output + thread-lifecycle helpers ---------------------------

    private void notifyThreadStarted(long tid) {
        IDebugProtocolClient c = client;
        if (c == null) return;
        ThreadEventArguments ev = new ThreadEventArguments();
        ev.setThreadId((int) tid);
        ev.setReason("started");
        try { c.thread(ev); } catch (Exception ignored) {}
    }

    private void notifyThreadExited(long tid) {
        IDebugProtocolClient c = client;
        if (c == null) return;
        ThreadEventArguments ev = new ThreadEventArguments();
        ev.setThreadId((int) tid);
        ev.setReason("exited");
        try { c.thread(ev); } catch (Exception ignored) {}
    }

    private void notifyContinued(long tid) {
        IDebugProtocolClient c = client;
        if (c == null) return;
        ContinuedEventArguments ev = new ContinuedEventArguments();
        if (tid < 0) {
            ev.setThreadId(0);
            ev.setAllThreadsContinued(true);
        } else {
            ev.setThreadId((int) tid);
            ev.setAllThreadsContinued(false);
        }
        try { c.continued(ev); } catch (Exception ignored) {}
    }

    public static int currentDepth(Environment env) {
        // Counts CallStack links; the result is 0 when the environment has no call stack.
        int depth = 0;
        for (CallStack f = env.getCallStack(); f != null; f = f.getParent()) {
            depth++;
        }
        return depth;
    }

    // ---- post-mortem helpers -----------------------------------------

    /**
     * Walks {@code env}'s call stack and packages the frames, a copy of
     * the current locals and the exception into a
     * {@link ThreadState.PostMortem}.
     */
    private static ThreadState.PostMortem captureSnapshot(AussomException ex, Environment env) {
        // Frames are stored starting at the call-stack head, following getParent.
        List<ThreadState.PostMortem.FrameSnap> frames = new ArrayList<>();
        CallStack head = env.getCallStack();
        for (CallStack f = head; f != null; f = f.getParent()) {
            frames.add(new ThreadState.PostMortem.FrameSnap(
                    f.getFileName(), f.getLineNumber(), f.getClassName(), f.getFunctionName()));
        }
        // Copy the locals so the values at throw time are preserved.
        Map<String, AussomType> topLocals = new LinkedHashMap<>();
        // Only the map is copied, so later rebinding of a local does not show in the snapshot. The
        // values themselves are shared references.
        if (env.getLocals() != null) topLocals.putAll(env.getLocals().getMap());
        // File from the top of the call stack; line from the exception
        // when it has one, otherwise from the top frame.
        String file = (head != null) ? head.getFileName() : null;
        // Example: an exception with line 0 thrown in a frame at line 42 reports line 42. With no
        // frame it reports 0.
        int line = (ex.getLineNumber() > 0) ? ex.getLineNumber()
                : (head != null) ? head.getLineNumber() : 0;
        return new ThreadState.PostMortem(ex, frames, topLocals, env.getClassInstance(), file, line);
    }

    /**
     * On error, marks the first thread holding a post-mortem snapshot as
     * in post-mortem, sends a 'stopped(reason=exception)' event and
     * returns true. Without an error, clears all snapshots and returns
     * false; also false when no snapshot exists.
     */
    public boolean reportUncaughtIfAny(boolean wasError) {
        // A clean run drops every thread's snapshot and uncaught flag so the next run starts
        // fresh.
        if (!wasError) {
            // No error - drop any stored post-mortem snapshots.
            for (ThreadState s : byTid.values()) {
                s.postMortem = null;
                s.pendingUncaught = false;
            }
            return false;
        }
        ThreadState target = null;
        // ConcurrentHashMap iteration order is unspecified, so with several snapshots the chosen
        // thread is arbitrary. The other threads keep their snapshots.
        for (ThreadState s : byTid.values()) {
            if (s.postMortem != null) { target = s; break; }
        }
        if (target == null) return false;
        // Nothing blocks here; the method only marks and reports, and the caller decides what
        // follows.
        target.inPostMortem = true;
        IDebugProtocolClient c = client;
        if (c != null) {
            StoppedEventArguments ev = new StoppedEventArguments();
            ev.setThreadId((int) target.tid);
            ev.setReason("exception");
            ev.setDescription(target.postMortem.exception != null
                    ? target.postMortem.exception.getText() : "uncaught exception");
            ev.setAllThreadsStopped(false);
            try { c.stopped(ev); } catch (Exception ignored) {}
        }
        return true;
    }
}
