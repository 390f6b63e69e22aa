package com.jalsalix.aussom.dap;

import com.aussom.CallStack;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.types.AussomType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.*;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;

/**
 * DAP server over the engines a host runs. The engines come from an {@link EngineProvider}; pause,
 * step, breakpoint and exception state lives in the {@link AussomDebuggerImpl} bridge attached to
 * them. DAP thread ids are Java thread ids.
 *
 * <p>Breakpoints are kept per client path and re-armed in every engine whenever they change or an
 * engine has parsed its script ({@link #applyPendingBreakpointsForEngine}).</p>
 */
public class AussomDapServer implements IDebugProtocolServer {

    /**
     * Launch defaults: noDebug is what a launch without that argument uses. The program argument
     * names a script to run; the server host runs its own scripts, passes null, and it is not kept.
     */
    public static class ServerConfig {
        public final boolean noDebug;
        public final boolean suspendOnEntry;

        public ServerConfig(String program, boolean noDebug, boolean suspendOnEntry) {
            this.noDebug = noDebug;
            this.suspendOnEntry = suspendOnEntry;
        }
    }

    /** A stack frame handed to the client; env is set for the top frame of a paused thread only. */
    private record Frame(long tid, Environment env, Engine engine) { }

    private final EngineProvider provider;
    private final AussomDebuggerImpl bridge;
    private final ServerConfig config;
    private final VariablesTable vars = new VariablesTable();
    private final SourceTable sources = new SourceTable();
    private final CountDownLatch configDone = new CountDownLatch(1);
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Frame> frames = new ConcurrentHashMap<>();
    /** Client path to its source breakpoints and the Breakpoint answers given for them. */
    private final Map<String, SourceBreakpoint[]> bpsByFile = new ConcurrentHashMap<>();
    private final Map<String, Breakpoint[]> answersByFile = new ConcurrentHashMap<>();
    private volatile IDebugProtocolClient client;
    private volatile Runnable disconnectHook;
    private volatile boolean noDebug;
    private volatile boolean stopOnEntry;
    private volatile TestMode testMode = TestMode.NONE;
    private volatile String testClass;

    public AussomDapServer(EngineProvider provider, AussomDebuggerImpl bridge, ServerConfig sc) {
        this.provider = provider;
        this.bridge = bridge;
        this.config = sc;
        this.noDebug = sc.noDebug;
        bridge.setEngineProvider(provider);
        // Tell a connected client when the process ends (end of a -t run, server shutdown).
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread(() -> {
            IDebugProtocolClient c = client;
            if (c != null) try { c.terminated(new TerminatedEventArguments()); } catch (Exception ignored) { }
        }, "aussom-dap-exit"));
    }

    /** A new session: its client gets the events and the captured output. */
    public void setClient(IDebugProtocolClient c) {
        this.client = c;
        bridge.clearTerminate();
        bridge.setClient(c);
        OutputCapture.setClient(c);
    }

    /** Run when the client disconnects (the stdio transport closes its input). */
    public void setDisconnectHook(Runnable r) { this.disconnectHook = r; }

    /**
     * Waits for configurationDone. When the client launched a test mode and the engine is a test
     * runner, the tests run here under the debugger and the process then exits.
     */
    public boolean awaitConfigurationDone(long t, TimeUnit unit) throws InterruptedException {
        boolean ready = configDone.await(t, unit);
        Engine eng = provider.engineFor(java.lang.Thread.currentThread().getId());
        if (ready && testMode != TestMode.NONE && eng instanceof TestRunnerAdapter runner) {
            try {
                runner.runTests(eng, testClass, testMode, null, null);
            } catch (Exception e) {
                OutputCapture.getOriginalErr().println("aussom-dap: test run failed: " + e.getMessage());
            }
            System.exit(0);
        }
        return ready;
    }

    /** Arms the breakpoints in an engine that has just parsed its script. */
    public void applyPendingBreakpointsForEngine(Engine engine) {
        if (!noDebug) rearm(engine, true);
    }

    /** A variables reference for a value (aussom/invokeMethod results), 0 when it has no children. */
    public int allocateAussomReference(AussomType v) { return vars.allocateAussom(v); }

    // ---- session ----

    @Override
    public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
        Capabilities c = new Capabilities();
        c.setSupportsConfigurationDoneRequest(true);
        c.setSupportsConditionalBreakpoints(true);
        c.setSupportsHitConditionalBreakpoints(true);
        c.setSupportsLogPoints(true);
        c.setSupportsFunctionBreakpoints(true);
        c.setSupportsEvaluateForHovers(true);
        c.setSupportsTerminateRequest(true);
        c.setExceptionBreakpointFilters(new ExceptionBreakpointsFilter[] {
                filter(AussomDebuggerImpl.FILTER_ALL, "All exceptions"),
                filter(AussomDebuggerImpl.FILTER_UNCAUGHT, "Uncaught exceptions") });
        return CompletableFuture.completedFuture(c);
    }

    private static ExceptionBreakpointsFilter filter(String id, String label) {
        ExceptionBreakpointsFilter f = new ExceptionBreakpointsFilter();
        f.setFilter(id);
        f.setLabel(label);
        return f;
    }

    /**
     * Launch arguments read: noDebug, stopOnEntry, testMode ("all" or "single") and testClass (a
     * class, or Class.method, for "single").
     */
    @Override
    public CompletableFuture<Void> launch(Map<String, Object> args) {
        noDebug = Boolean.TRUE.equals(args.get("noDebug")) || config.noDebug;
        Object mode = args.get("testMode");
        if (mode != null) testMode = TestMode.valueOf(mode.toString().toUpperCase());
        testClass = (String) args.get("testClass");
        return attach(args);
    }

    @Override
    public CompletableFuture<Void> attach(Map<String, Object> args) {
        stopOnEntry = Boolean.TRUE.equals(args.get("stopOnEntry"));
        IDebugProtocolClient c = client;
        if (c != null) c.initialized();
        return done();
    }

    @Override
    public CompletableFuture<Void> configurationDone(ConfigurationDoneArguments args) {
        if (!noDebug && (config.suspendOnEntry || stopOnEntry)) bridge.setPauseOnFirstEval(true);
        configDone.countDown();
        return done();
    }

    /** Detaches: the breakpoints and filters go, paused threads continue, the host keeps running. */
    @Override
    public CompletableFuture<Void> disconnect(DisconnectArguments args) {
        bpsByFile.clear();
        answersByFile.clear();
        bridge.clearAllBreakpointState();
        bridge.setExceptionFilters(false, false);
        bridge.setPauseOnFirstEval(false);
        for (Engine e : provider.allEngines()) e.clearBreakpoints();
        bridge.requestContinueAll();
        Runnable h = disconnectHook;
        if (h != null) h.run();
        return done();
    }

    /** Paused and later stopping scripts are aborted (until the next session). */
    @Override
    public CompletableFuture<Void> terminate(TerminateArguments args) {
        bridge.requestTerminate();
        bridge.requestContinueAll();
        IDebugProtocolClient c = client;
        if (c != null) c.terminated(new TerminatedEventArguments());
        return done();
    }

    // ---- breakpoints ----

    @Override
    public synchronized CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args) {
        String file = args.getSource().getPath() != null ? args.getSource().getPath() : args.getSource().getName();
        SourceBreakpoint[] bps = args.getBreakpoints() != null ? args.getBreakpoints() : new SourceBreakpoint[0];
        Breakpoint[] answers = new Breakpoint[bps.length];
        for (int i = 0; i < bps.length; i++) {
            answers[i] = new Breakpoint();
            answers[i].setId(nextId.getAndIncrement());
            answers[i].setLine(bps[i].getLine());
            answers[i].setSource(args.getSource());
        }
        bpsByFile.put(file, bps);
        answersByFile.put(file, answers);
        if (!noDebug) for (Engine e : provider.allEngines()) rearm(e, false);
        SetBreakpointsResponse r = new SetBreakpointsResponse();
        r.setBreakpoints(answers);
        return CompletableFuture.completedFuture(r);
    }

    @Override
    public synchronized CompletableFuture<SetFunctionBreakpointsResponse> setFunctionBreakpoints(SetFunctionBreakpointsArguments args) {
        bridge.clearPendingFunctionBreakpoints();
        List<Breakpoint> out = new ArrayList<>();
        for (FunctionBreakpoint fb : args.getBreakpoints()) {
            bridge.recordPendingFunctionBreakpoint(fb.getName());
            Breakpoint b = new Breakpoint();
            b.setVerified(false);
            for (Engine e : provider.allEngines()) {
                astFunctDef d = findFunction(e, fb.getName());
                if (d != null) { b.setVerified(true); b.setLine(d.getLineNum()); }
            }
            out.add(b);
        }
        if (!noDebug) for (Engine e : provider.allEngines()) rearm(e, false);
        SetFunctionBreakpointsResponse r = new SetFunctionBreakpointsResponse();
        r.setBreakpoints(out.toArray(new Breakpoint[0]));
        return CompletableFuture.completedFuture(r);
    }

    @Override
    public CompletableFuture<SetExceptionBreakpointsResponse> setExceptionBreakpoints(SetExceptionBreakpointsArguments args) {
        List<String> f = List.of(args.getFilters() != null ? args.getFilters() : new String[0]);
        bridge.setExceptionFilters(f.contains(AussomDebuggerImpl.FILTER_ALL), f.contains(AussomDebuggerImpl.FILTER_UNCAUGHT));
        return CompletableFuture.completedFuture(new SetExceptionBreakpointsResponse());
    }

    /**
     * Re-arms every breakpoint in one engine: its old lines are cleared, the line breakpoints staged
     * again and their conditions set (or cleared) under each name the engine gives the file. With
     * notify, answers that become verified are sent to the client as changed breakpoints.
     */
    private synchronized void rearm(Engine eng, boolean notify) {
        eng.clearBreakpoints();
        for (Map.Entry<String, SourceBreakpoint[]> e : bpsByFile.entrySet()) {
            bridge.clearPendingBreakpointsForFile(e.getKey());
            for (SourceBreakpoint b : e.getValue()) {
                bridge.recordPendingBreakpoint(e.getKey(), b.getLine());
                for (String name : spellings(eng, e.getKey()))
                    bridge.setBreakpointConfig(name, b.getLine(), b.getCondition(), b.getHitCondition(), b.getLogMessage());
            }
        }
        bridge.applyPendingBreakpoints(eng);
        for (String fn : bridge.pendingFunctionBreakpoints()) {
            astFunctDef d = findFunction(eng, fn);
            if (d != null) eng.setBreakpoint(d.getFileName(), d.getLineNum());
        }
        IDebugProtocolClient c = client;
        for (Map.Entry<String, Breakpoint[]> e : answersByFile.entrySet()) {
            // The lines armed under the client's path, or under its base name.
            Set<Integer> armed = new java.util.HashSet<>(bridge.drainArmedLines(e.getKey()));
            armed.addAll(bridge.drainArmedLines(new File(e.getKey()).getName()));
            for (Breakpoint b : e.getValue()) {
                if (!armed.contains(b.getLine()) || b.isVerified()) continue;
                b.setVerified(true);
                if (c == null || !notify) continue;
                BreakpointEventArguments ev = new BreakpointEventArguments();
                ev.setReason("changed");
                ev.setBreakpoint(b);
                try { c.breakpoint(ev); } catch (Exception ignored) { }
            }
        }
    }

    /** The client's path and each file name eng parsed that is the same file. */
    private static Set<String> spellings(Engine eng, String path) {
        Set<String> out = new LinkedHashSet<>();
        out.add(path);
        for (astClass c : eng.getClasses().values()) {
            String f = c.getFileName();
            if (f != null && new File(f).getAbsoluteFile().toPath().normalize()
                    .equals(new File(path).getAbsoluteFile().toPath().normalize())) out.add(f);
        }
        return out;
    }

    /** The function named fn or Class.fn in eng (its first overload), or null. */
    private static astFunctDef findFunction(Engine eng, String fn) {
        int dot = fn.lastIndexOf('.');
        for (astClass c : eng.getClasses().values()) {
            if (dot > 0 && !c.getName().equals(fn.substring(0, dot))) continue;
            for (astFunctDef d : c.getFunctionsByName(fn.substring(dot + 1))) return d;
        }
        return null;
    }

    // ---- execution control ----

    @Override
    public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
        resumed(args.getThreadId());
        bridge.requestContinue(args.getThreadId());
        ContinueResponse r = new ContinueResponse();
        r.setAllThreadsContinued(false);
        return CompletableFuture.completedFuture(r);
    }

    @Override
    public CompletableFuture<Void> next(NextArguments args) {
        resumed(args.getThreadId());
        bridge.requestStepOver(args.getThreadId());
        return done();
    }

    @Override
    public CompletableFuture<Void> stepIn(StepInArguments args) {
        resumed(args.getThreadId());
        bridge.requestStepInto(args.getThreadId());
        return done();
    }

    @Override
    public CompletableFuture<Void> stepOut(StepOutArguments args) {
        resumed(args.getThreadId());
        bridge.requestStepOut(args.getThreadId());
        return done();
    }

    @Override
    public CompletableFuture<Void> pause(PauseArguments args) {
        bridge.requestPause(args.getThreadId());
        return done();
    }

    /** Drops the frames and variables of a thread that resumes; all of them when none stays paused. */
    private void resumed(long tid) {
        frames.values().removeIf(f -> f.tid() == tid);
        boolean otherPaused = false;
        for (ThreadState s : bridge.getThreadStates().values()) otherPaused |= s.tid != tid && s.pausedEnv != null;
        if (!otherPaused) vars.clear();
    }

    // ---- inspection ----

    @Override
    public CompletableFuture<ThreadsResponse> threads() {
        List<org.eclipse.lsp4j.debug.Thread> out = new ArrayList<>();
        for (ThreadState s : bridge.liveThreads()) {
            org.eclipse.lsp4j.debug.Thread t = new org.eclipse.lsp4j.debug.Thread();
            t.setId((int) s.tid);
            t.setName(s.name);
            out.add(t);
        }
        ThreadsResponse r = new ThreadsResponse();
        r.setThreads(out.toArray(new org.eclipse.lsp4j.debug.Thread[0]));
        return CompletableFuture.completedFuture(r);
    }

    /**
     * The frames of a paused thread, innermost first: one per call (the root frame only when it is
     * the only one). The top frame's line is the paused statement's.
     */
    @Override
    public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
        long tid = args.getThreadId();
        ThreadState s = bridge.getThreadState(tid);
        Environment env = s != null ? s.pausedEnv : null;
        List<StackFrame> out = new ArrayList<>();
        if (env != null) {
            Engine eng = env.getEngine();
            for (CallStack f = env.getCallStack(); f != null; f = f.getParent()) {
                boolean top = out.isEmpty();
                if (f.getParent() == null && !top) break;
                StackFrame sf = new StackFrame();
                int id = nextId.getAndIncrement();
                frames.put(id, new Frame(tid, top ? env : null, eng));
                sf.setId(id);
                String file = top && s.pausedNode != null ? s.pausedNode.getFileName() : f.getFileName();
                sf.setLine(top && s.pausedNode != null ? s.pausedNode.getLineNum() : f.getLineNumber());
                sf.setColumn(1);
                sf.setName(f.getFunctionName() == null ? "<main>"
                        : (f.getClassName() != null ? f.getClassName() + "." : "") + f.getFunctionName());
                sf.setSource(source(file, eng));
                out.add(sf);
            }
        }
        StackTraceResponse r = new StackTraceResponse();
        r.setStackFrames(out.toArray(new StackFrame[0]));
        r.setTotalFrames(out.size());
        return CompletableFuture.completedFuture(r);
    }

    /** A Source for a frame's file: its path on disk, or else the text of a resource include. */
    private Source source(String file, Engine eng) {
        if (file == null) return null;
        String name = new File(file).getName();
        String text = null;
        if (!new File(file).isFile() && eng != null) {
            for (String dir : eng.getResourceIncludePath()) {
                if ((text = com.aussom.Util.loadResource(dir + (dir.endsWith("/") ? "" : "/") + name)) != null) break;
            }
        }
        return sources.buildSource(name, file, text);
    }

    @Override
    public CompletableFuture<SourceResponse> source(SourceArguments args) {
        int ref = args.getSourceReference();
        String text = ref > 0 ? sources.getContent(ref)
                : args.getSource() != null ? SourceTable.readFile(args.getSource().getPath()) : null;
        if (text == null) return fail("Unknown source.");
        SourceResponse r = new SourceResponse();
        r.setContent(text);
        return CompletableFuture.completedFuture(r);
    }

    /** Locals and this for the top frame, Globals and Engine for every frame. */
    @Override
    public CompletableFuture<ScopesResponse> scopes(ScopesArguments args) {
        Frame f = frames.get(args.getFrameId());
        List<Scope> out = new ArrayList<>();
        if (f != null && f.env() != null) {
            out.add(scope("Locals", vars.allocateLocals(f.env(), null), false));
            int self = vars.allocateThis(f.env());
            if (self != 0) out.add(scope("this", self, false));
        }
        if (f != null && f.engine() != null) {
            out.add(scope("Globals", vars.allocateGlobals(f.engine()), false));
            out.add(scope("Engine", vars.allocateEngineMeta(f.engine()), true));
        }
        ScopesResponse r = new ScopesResponse();
        r.setScopes(out.toArray(new Scope[0]));
        return CompletableFuture.completedFuture(r);
    }

    private static Scope scope(String name, int ref, boolean expensive) {
        Scope s = new Scope();
        s.setName(name);
        s.setVariablesReference(ref);
        s.setExpensive(expensive);
        return s;
    }

    @Override
    public CompletableFuture<VariablesResponse> variables(VariablesArguments args) {
        VariablesTable.Item item = vars.get(args.getVariablesReference());
        VariablesResponse r = new VariablesResponse();
        r.setVariables(item == null ? new Variable[0] : vars.renderChildren(item).toArray(new Variable[0]));
        return CompletableFuture.completedFuture(r);
    }

    /**
     * Evaluates in the top frame of the given frame's thread (only that frame has an environment),
     * or without a frame in the top frame of any paused thread.
     */
    @Override
    public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments args) {
        Frame f = args.getFrameId() != null ? frames.get(args.getFrameId()) : null;
        Environment env = f != null ? f.env() : null;
        if (env == null && f != null) {
            ThreadState s = bridge.getThreadState(f.tid());
            env = s != null ? s.pausedEnv : null;
        }
        for (ThreadState s : bridge.getThreadStates().values()) if (env == null) env = s.pausedEnv;
        if (env == null) return fail("No paused frame to evaluate in.");
        try {
            AussomType v = env.getEngine().evalInFrame(args.getExpression() + ";", env);
            EvaluateResponse r = new EvaluateResponse();
            r.setResult(VariablesTable.displayString(v));
            r.setType(VariablesTable.typeName(v));
            r.setVariablesReference(vars.allocateAussom(v));
            return CompletableFuture.completedFuture(r);
        } catch (Exception e) {
            return fail(String.valueOf(e.getMessage()));
        }
    }

    private static CompletableFuture<Void> done() { return CompletableFuture.completedFuture(null); }

    private static <T> CompletableFuture<T> fail(String msg) {
        return CompletableFuture.failedFuture(new ResponseErrorException(
                new ResponseError(ResponseErrorCode.InvalidRequest, msg, null)));
    }
}
