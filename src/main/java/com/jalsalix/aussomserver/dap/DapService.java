package com.jalsalix.aussomserver.dap;

import com.aussom.DefaultLoggingImpl;
import com.aussom.Engine;
import com.aussom.LoggingInt;
import com.jalsalix.aussom.dap.AussomDapServer;
import com.jalsalix.aussom.dap.AussomDebuggerImpl;
import com.jalsalix.aussom.dap.EngineProvider;
import com.jalsalix.aussom.dap.OutputCapture;
import com.jalsalix.aussomserver.config.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher;

/**
 * Singleton owning the DAP debugger for AussomServer. Bridges multiple engines and threads via
 * {@link EngineProvider} and serves the {@link AussomServerDapHandlers} alongside the DAP server.
 *
 * Configured at startup: when debugging is enabled the listener binds the configured host:port
 * (default 127.0.0.1:4711) or runs over stdio. Disabled by default.
 */
public class DapService {
    /**
     * Created lazily on the first get() call and shared for the life of the process; get()
     * synchronizes on the class so only one instance is ever built.
     */
    private static DapService instance = null;

    private boolean enabled = false;
    private int port = 4711;
    private String host = "127.0.0.1";
    private String transport = "tcp";
    private boolean suspendOnEntry = false;
    private boolean waitForClient = true;
    /**
     * A negative value makes awaitConfigurationDone wait without a time limit.
     */
    private long waitForClientTimeoutMs = 60_000L;

    /** Action invoked when the stdio loop ends; overridable so embedders can avoid System.exit. */
    private volatile Runnable stdioExitAction = () -> System.exit(0);

    private AussomDebuggerImpl bridge;
    private AussomDapServer server;
    private final ServerEngineProvider provider = new ServerEngineProvider();

    /**
     * Flipped once by start() and never reset, so calling start again after shutdown does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private ServerSocket listenSocket;
    private Thread listenerThread;

    // Shared by DebugLauncher instances so each session reuses one executor rather than spawning its own
    private final java.util.concurrent.ExecutorService launcherExec =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "aussom-dap-launcher");
                // Daemon threads, so this pool never keeps the JVM alive on its own.
                t.setDaemon(true);
                return t;
            });

    private DapService() { }

    public static synchronized DapService get() {
        if (instance == null) instance = new DapService();
        return instance;
    }

    /** True iff the debugger was enabled by configuration. When false, every entry point is a no op. */
    public boolean isEnabled() { return enabled; }

    public void init(Config cfg) {
        this.enabled = cfg.isDebugEnabled();
        // When disabled, bridge and server stay null and the other settings keep their defaults.
        if (!enabled) return;

        this.port = cfg.getDebugPort();
        this.host = cfg.getDebugHost();
        this.transport = cfg.getDebugTransport();
        this.suspendOnEntry = cfg.isDebugSuspendOnEntry();
        this.waitForClient = cfg.isDebugWaitForClient();
        this.waitForClientTimeoutMs = cfg.getDebugWaitForClientTimeoutMs();

        OutputCapture.install();
        bridge = new AussomDebuggerImpl();

        AussomDapServer.ServerConfig sc = new AussomDapServer.ServerConfig(null, false, suspendOnEntry);
        server = new AussomDapServer(provider, bridge, sc);
    }

    /** Called when an aussom process starts running on the server. */
    public void registerEngine(Engine engine) {
        if (!enabled || engine == null) return;
        provider.add(engine);
        // If attaching fails, the failure is only printed and the engine stays registered with the
        // provider.
        try { engine.setDebugger(bridge); } catch (Exception e) {
            OutputCapture.getOriginalErr().println("DapService: failed to attach debugger to engine: " + e.getMessage());
        }
    }

    /**
     * Engine restart: any thread of the retiring engine that is stopped at a breakpoint is continued
     * first, then the new engine is registered and the old one unregistered.
     */
    public void replaceEngine(Engine oldEngine, Engine newEngine) {
        if (!enabled) return;
        // Continue before unregistering oldEngine; after removal, an unbound thread could no
        // longer be matched to it.
        if (bridge != null && oldEngine != null) {
            // Continue paused threads that belong to oldEngine.
            for (com.jalsalix.aussom.dap.ThreadState s : bridge.getThreadStates().values()) {
                if (s.pausedEnv == null) continue;
                // Threads with no binding fall back to any registered engine, so an unbound paused
                // thread can also match oldEngine here.
                Engine e = provider.engineFor(s.tid);
                if (e == oldEngine) bridge.requestContinue(s.tid);
            }
        }
        // Register first, then unregister, so the provider is never empty during the swap and
        // engineFor keeps returning an engine.
        registerEngine(newEngine);
        unregisterEngine(oldEngine);
    }

    /** Called when an aussom process stops running on the server. */
    public void unregisterEngine(Engine engine) {
        if (!enabled || engine == null) return;
        provider.remove(engine);
        try { engine.setDebugger(null); } catch (Exception ignored) { }
    }

    /** Bind the currently executing script's thread to its engine so breakpoints route correctly. */
    public void bindThread(Engine engine) {
        if (!enabled || engine == null) return;
        // Keyed by the calling thread's id, so unbindThread must be called from the same thread.
        provider.bind(Thread.currentThread().getId(), engine);
    }
    public void unbindThread() {
        if (!enabled) return;
        provider.unbind(Thread.currentThread().getId());
    }

    /**
     * Block until the IDE has sent configurationDone. Returns true if completed normally, false on timeout
     * or interrupt. When waiting for a client is off or debug is disabled this returns immediately with
     * false. A negative timeout disables the timeout.
     */
    public boolean awaitConfigurationDone() {
        if (!enabled || !waitForClient || server == null) return false;
        try {
            long t = waitForClientTimeoutMs;
            if (t < 0) {
                // Long.MAX_VALUE milliseconds is effectively unbounded; no waiting message is
                // printed in this case.
                return server.awaitConfigurationDone(Long.MAX_VALUE, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            OutputCapture.getOriginalErr().println("aussom-dap: waiting up to " + t +
                    "ms for IDE client to attach and send configurationDone ...");
            boolean ready = server.awaitConfigurationDone(t, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!ready) OutputCapture.getOriginalErr().println(
                    "aussom-dap: timeout waiting for client; proceeding with boot without an attached debugger");
            return ready;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Apply buffered breakpoints for the given engine. */
    public void applyPendingBreakpoints(Engine engine) {
        if (!enabled || server == null || engine == null) return;
        server.applyPendingBreakpointsForEngine(engine);
    }

    /**
     * Wrap a {@link LoggingInt} so output is forwarded to the DAP bridge *in addition to* the original
     * logger. When the debugger is disabled this returns the original unchanged.
     */
    public LoggingInt wrapLogger(LoggingInt base) {
        if (!enabled || bridge == null) return base;
        // Bridge output is sent at INFO level.
        return new CompositeLogger(base, new BridgeClientLogger(bridge, DefaultLoggingImpl.INFO));
    }

    public AussomDebuggerImpl getBridge() { return bridge; }

    /**
     * Start the listener. For transport=tcp an acceptor thread binds the socket and serves one client at a
     * time, accepting new clients after each session ends. For transport=stdio a single session runs on a
     * dedicated thread reading stdin / writing stdout.
     */
    public void start() {
        if (!enabled) return;
        // compareAndSet makes concurrent or repeated calls no-ops; only the first caller creates a
        // listener thread.
        if (!started.compareAndSet(false, true)) return;

        if ("stdio".equalsIgnoreCase(transport)) {
            listenerThread = new Thread(this::stdioLoop, "aussom-dap-stdio");
            // Non-daemon so the JVM stays up until the stdio session ends and the exit action
            // runs.
            listenerThread.setDaemon(false);
            listenerThread.start();
            return;
        }

        listenerThread = new Thread(this::acceptLoop, "aussom-dap-listener");
        // Daemon, so a TCP listener alone does not keep the process running.
        listenerThread.setDaemon(true);
        listenerThread.start();
        OutputCapture.getOriginalErr().println("aussom-dap: debugger listening on " + host + ":" + port);
    }

    /** Override what happens after a stdio session ends. Defaults to System.exit(0). */
    public void setStdioExitAction(Runnable r) { this.stdioExitAction = r != null ? r : () -> { }; }

    private void stdioLoop() {
        // One session over stdin/stdout.
        AussomServerDapHandlers customHandlers = new com.jalsalix.aussomserver.dap.AussomServerDapHandlers(server);
        // Protocol frames are written to the stdout held by OutputCapture rather than to
        // System.out.
        java.io.OutputStream out = OutputCapture.getOriginalOut();
        java.io.InputStream in = System.in;
        org.eclipse.lsp4j.jsonrpc.Launcher<org.eclipse.lsp4j.debug.services.IDebugProtocolClient> launcher =
                new org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher.Builder<org.eclipse.lsp4j.debug.services.IDebugProtocolClient>()
                        .setLocalServices(java.util.Arrays.asList(server, customHandlers))
                        .setRemoteInterface(org.eclipse.lsp4j.debug.services.IDebugProtocolClient.class)
                        .setInput(in)
                        .setOutput(out)
                        .setExecutorService(launcherExec)
                        .setClassLoader(com.jalsalix.aussomserver.dap.AussomServerDapHandlers.class.getClassLoader())
                        .create();
        // The client proxy must be set before startListening so that events sent during the
        // session have a target.
        server.setClient(launcher.getRemoteProxy());

        // On disconnect, close System.in shortly afterwards so the read loop ends.
        server.setDisconnectHook(() -> {
            // The hook returns immediately; stdin is closed 50 ms later on its own thread.
            new Thread(() -> {
                try { Thread.sleep(50); } catch (InterruptedException ignore) { }
                try { System.in.close(); } catch (Exception ignore) { }
            }, "dap-stdio-disconnect").start();
        });

        // Whether the session ends normally or with an error, run the exit action afterwards.
        try { launcher.startListening().get(); } catch (Exception ignore) { }
        // Read the volatile field once so a concurrent setter cannot change the action between the
        // null check and the run.
        Runnable action = stdioExitAction;
        if (action != null) action.run();
    }

    private void acceptLoop() {
        try {
            listenSocket = new ServerSocket();
            // Must be set before bind; it lets a restarted process rebind a port still held in
            // TIME_WAIT.
            listenSocket.setReuseAddress(true);
            listenSocket.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            OutputCapture.getOriginalErr().println("aussom-dap: failed to bind " + host + ":" + port + ": " + e.getMessage());
            return;
        }

        // One client at a time: accept is called again only after runSession returns.
        while (!Thread.currentThread().isInterrupted() && !listenSocket.isClosed()) {
            Socket client;
            try { client = listenSocket.accept(); }
            catch (IOException ioe) {
                // shutdown closes the socket, which makes accept throw; that case ends the loop
                // without printing an error.
                if (!listenSocket.isClosed()) OutputCapture.getOriginalErr().println("aussom-dap: accept failed: " + ioe.getMessage());
                return;
            }
            OutputCapture.getOriginalErr().println("aussom-dap: client connected from " + client.getInetAddress() + ":" + client.getPort());
            try { runSession(client); }
            catch (Exception e) { OutputCapture.getOriginalErr().println("aussom-dap: session ended with error: " + e.getMessage()); }
            finally { try { client.close(); } catch (IOException ignored) { } }
        }
    }

    private void runSession(Socket client) throws Exception {
        AussomServerDapHandlers customHandlers = new AussomServerDapHandlers(server);
        Launcher<org.eclipse.lsp4j.debug.services.IDebugProtocolClient> launcher =
                new DebugLauncher.Builder<org.eclipse.lsp4j.debug.services.IDebugProtocolClient>()
                        .setLocalServices(java.util.Arrays.asList(server, customHandlers))
                        .setRemoteInterface(org.eclipse.lsp4j.debug.services.IDebugProtocolClient.class)
                        .setInput(client.getInputStream())
                        .setOutput(client.getOutputStream())
                        .setExecutorService(launcherExec)
                        .setClassLoader(AussomServerDapHandlers.class.getClassLoader())
                        .create();
        // Each new session replaces the server's client with its own proxy.
        server.setClient(launcher.getRemoteProxy());
        Future<Void> done = launcher.startListening();
        // Blocks until the session ends. Errors in the session are swallowed, so only launcher
        // setup failures reach acceptLoop.
        try { done.get(); } catch (Exception ignored) { }
    }

    public void shutdown() {
        if (!enabled) return;
        if (bridge != null) {
            // Terminate is requested before continuing all paused threads, so threads released by
            // the continue already see it.
            bridge.requestTerminate();
            bridge.requestContinueAll();
        }
        if (listenSocket != null) {
            try { listenSocket.close(); } catch (IOException ignored) { }
        }
        if (listenerThread != null) listenerThread.interrupt();
        // The executor cannot be reused after shutdownNow.
        launcherExec.shutdownNow();
    }

    /**
     * EngineProvider implementation: tracks the engines the server is running and looks up the engine
     * bound to a thread.
     */
    private static final class ServerEngineProvider implements EngineProvider {
        /**
         * Concurrent collections, because engines register and threads bind from different threads
         * than the DAP lookups.
         */
        private final java.util.Set<Engine> engines = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
        private final java.util.concurrent.ConcurrentHashMap<Long, Engine> threadEngines = new java.util.concurrent.ConcurrentHashMap<>();

        void add(Engine e) { if (e != null) engines.add(e); }
        void remove(Engine e) { if (e != null) engines.remove(e); }
        void bind(long tid, Engine e) { if (e != null) threadEngines.put(tid, e); }
        void unbind(long tid) { threadEngines.remove(tid); }

        @Override
        public Engine engineFor(long threadId) {
            Engine e = threadEngines.get(threadId);
            if (e != null) return e;
            // Fallback when the thread isn't bound: return any registered engine.
            java.util.Iterator<Engine> it = engines.iterator();
            // With several engines registered, which one is returned is unspecified.
            return it.hasNext() ? it.next() : null;
        }

        @Override
        public java.util.Collection<Engine> allEngines() { return engines; }
    }
}
