package com.jalsalix.aussomserver;

import com.aussom.DefaultLoggingImpl;
import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.stdlib.LangRegistry;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.dap.DapService;
import com.jalsalix.aussomserver.listener.ClientListener;
import com.jalsalix.aussomserver.listener.ClientListenerInt;
import com.jalsalix.aussomserver.listener.ListenerOverride;
import com.jalsalix.aussomserver.scheduler.SchedulerService;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Singleton entry point for HTTP traffic. It routes each request by its first path segment to an
 * app, owns the builtin-listener registry, and runs the ordered shutdown sequence.
 */
public class AussomServer implements HttpHandler {

    /**
     * Resolved server version. Pulled from {@code Implementation-Version} in the
     * JAR manifest. Falls back to {@code "dev"} when it is not available.
     */
    private static final String VERSION = lookupVersion();

    /** Returns the running AussomServer version string. */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Implementation-Version is null when the classes are not loaded from a jar whose manifest
     * sets it, so "dev" covers runs from an IDE or a classes directory.
     */
    private static String lookupVersion() {
        String v = AussomServer.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }

    /**
     * List of file extensions that are treated as editable files.
     */
    public static String[] editableFileExtensions = {
            "aus",
            "txt",
            "html",
            "css",
            "js"
    };

    static AussomServer instance = null;
    private Config cfg;
    private AussomServerAppLogger aussomServerLogger;
    /**
     * Used by getLogger until init creates the file logger, so messages logged before init, or
     * when init is never called, still have a sink.
     */
    private final LoggingInt bootLogger = new DefaultLoggingImpl();
    private LangRegistry langRegistry = null;

    // ----- builtin-listener registry ---------------------------------------
    /** App-name -> ordered list of builtin listener wrappers. */
    private final Map<String, List<ClientListener>> listenersByApp = new ConcurrentHashMap<>();
    /**
     * Set once startServer starts the workers. Listeners registered before that wait for
     * startListeners; listeners registered after it start at once.
     */
    private volatile boolean listenersStarted = false;

    // ----- on-shutdown callback registry -----------------------------------
    private static final AtomicBoolean shutdownPending = new AtomicBoolean(false);
    /**
     * Static so callbacks can be registered before the instance exists. Copying or iterating the
     * list must hold the list's own lock, as onShutdown does.
     */
    private static final List<AussomCallback> shutdownCallbacks = Collections.synchronizedList(new ArrayList<AussomCallback>());

    /** Returns true once the JVM has started its shutdown phase. */
    public static boolean isShutdownPending() {
        return shutdownPending.get();
    }

    /**
     * Registers a callback to run once during the JVM shutdown sequence.
     *
     * @param cb The callback. Invoked with no arguments on the shutdown thread.
     */
    public static void registerShutdownCallback(AussomCallback cb) {
        // A null callback is dropped without error.
        if (cb != null) shutdownCallbacks.add(cb);
    }

    /**
     * Default constructor.
     */
    private AussomServer() {
    }

    /**
     * Returns the one and only instance of this singleton.
     *
     * @return Singleton instance.
     */
    public static AussomServer get() {
        if (instance == null)
            instance = new AussomServer();

        return instance;
    }

    /**
     * Initializes the singleton.
     *
     * @param configFile  The fully qualified path to the main config file.
     * @param appDir      The application directory.
     * @throws Exception Any exceptions that occur.
     */
    public void init(String configFile, String appDir) throws Exception {
        init(configFile, appDir, null);
    }

    /**
     * Initializes the singleton with an optional hook fired right after the
     * configuration is loaded (and before the rest of boot work runs).
     *
     * @param configFile    Fully qualified path to the main config file.
     * @param appDir        Application directory.
     * @param postLoadHook  Optional hook to mutate the loaded config.
     * @throws Exception Any exceptions that occur.
     */
    public void init(String configFile, String appDir, Consumer<Config> postLoadHook) throws Exception {
        // Init main config
        cfg = new Config(configFile, appDir);
        // The hook runs after the file is read but before the logger, scheduler and DAP are set
        // up, so changes it makes to log dir, log level, pool size or DAP settings take effect.
        cfg.load();
        if (postLoadHook != null)
            postLoadHook.accept(cfg);

        // Init logger
        aussomServerLogger = new AussomServerAppLogger(
                AussomServer.get().getConfig().getLogDir(),
                "aussom-server.system",
                AussomServer.get().getConfig().getLogLevel());
        // The logger above reads cfg back through the singleton, so cfg must already be assigned.
        // From here on getLogger writes to the file log instead of bootLogger.
        getLogger().info("Loaded config file '" + cfg.getFileName() + "' with " + cfg.getAppConfig().getApplications().size() + " applications.");

        // This only sizes the scheduler. Jobs do not run until startServer calls start().
        SchedulerService.get().init(cfg.getSchedulerThreadPoolSize());
        DapService.get().init(cfg);
        DapService.get().start();

        // JVM shutdown hook: drain listeners + scheduler within configured deadlines.
        Runtime.getRuntime().addShutdownHook(
                new Thread(this::onShutdown, "aussom-server-shutdown"));
    }

    /**
     * Shutdown sequence. Fires callbacks registered via
     * {@link #registerShutdownCallback(AussomCallback)} first (so user code can
     * persist state), then drains scheduler, listeners and DAP in order.
     */
    private void onShutdown() {
        // Set before any callback runs, so code inside a callback already sees isShutdownPending()
        // return true.
        shutdownPending.set(true);
        // 1) user callbacks (snapshot to avoid CME if a callback registers more)
        List<AussomCallback> snapshot;
        // Callbacks registered while this copy runs or later are not invoked during this shutdown.
        synchronized (shutdownCallbacks) {
            snapshot = new ArrayList<>(shutdownCallbacks);
        }
        for (AussomCallback cb : snapshot) {
            try {
                // Each callback runs in a clone of its captured environment, bound to the same
                // current object and given an empty argument list.
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                cb.call(env, new AussomList());
            } catch (Throwable t) {
                getLogger().err("onBeforeShutdown callback threw: " + t.getMessage());
            }
        }
        // 2) scheduler drain
        SchedulerService.get().shutdown(getConfig().getSchedulerShutdownGraceMs());
        // 3) listener drain
        shutdownListeners(getConfig().getListenerDrainTimeoutMs());
        // 4) DAP drain
        DapService.get().shutdown();
    }

    /**
     * Accesses the internal logger object.
     *
     * @return The internal logger object.
     */
    public LoggingInt getLogger() {
        // Returns bootLogger until init has built the file logger.
        return aussomServerLogger != null ? aussomServerLogger : bootLogger;
    }

    /**
     * Returns the server's shared {@link LangRegistry}, lazily built on first
     * use.
     *
     * @return The shared registry.
     */
    public synchronized LangRegistry getLangRegistry() {
        // Synchronized so concurrent first callers build only one registry. Every engine made
        // through the two-argument constructor shares it.
        if (langRegistry == null) {
            langRegistry = buildLangRegistry();
        }
        return langRegistry;
    }

    /**
     * Builds the baseline lib content registry. Adds every server-shipped
     * lib.
     *
     * @return The populated registry.
     */
    private LangRegistry buildLangRegistry() {
        // Keys are the names scripts use for these libs. The content is read from resources
        // packaged alongside this class.
        LangRegistry reg = new LangRegistry();

        reg.put("aussomserver.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/aussomserver.aus"));
        reg.put("jdbc.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/jdbc.aus"));
        reg.put("http.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/http.aus"));
        reg.put("yaml.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/yaml.aus"));
        reg.put("file.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/file.aus"));
        reg.put("markdown.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/markdown.aus"));
        reg.put("xml.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/xml.aus"));
        reg.put("ssh.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/ssh.aus"));
        reg.put("sendgrid.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/sendgrid.aus"));
        reg.put("lucene.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/lucene.aus"));
        reg.put("firebase.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/firebase.aus"));
        reg.put("aunitserver.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/aunitserver.aus"));
        reg.put("thread.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/thread.aus"));
        reg.put("app.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/app.aus"));
        reg.put("zip.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/zip.aus"));
        reg.put("codec.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/aus/codec.aus"));
        return reg;
    }

    /**
     * Accesses the config object.
     *
     * @return The main config object.
     */
    public Config getConfig() {
        return cfg;
    }

    /**
     * Ensures a default config exists. No-op if one is already loaded.
     *
     * @param appDir App directory to associate with the default config; null
     *               is treated as empty.
     */
    public void ensureDefaultConfig(String appDir) {
        if (cfg != null) return;
        // An empty file name marks a config not backed by a loaded file. A null appDir is stored
        // as "".
        cfg = new Config("", appDir == null ? "" : appDir);
    }

    /**
     * Returns the resolved app root directory (where configs and app files
     * live).
     *
     * @return The app root directory.
     */
    public String getAppRootDir() {
        // Requires init or ensureDefaultConfig to have run first; until then getConfig returns
        // null.
        return getConfig().getAppDir();
    }

    /**
     * Adds an application at runtime and inits the app if it is enabled.
     *
     * @param appBase App to add
     * @throws Exception on storage failure
     */
    public void addAppConfig(AussomServerAppBase appBase) throws Exception {
        // The config is stored before init runs. If init throws, the app remains in the config
        // anyway.
        getConfig().addAppConfig(appBase);
        if (appBase.isEnabled())
            initApp(appBase.appName);
    }

    /**
     * Updates an existing application at runtime. Does NOT re-init the app.
     *
     * @param appBase Updated app object.
     * @throws IOException on storage failure.
     */
    public void updateAppConfig(AussomServerAppBase appBase) throws IOException {
        // The running app keeps its current state until it is initialized again.
        getConfig().updateAppConfig(appBase);
    }

    /**
     * Deletes an application. Disables the app if it is enabled, then
     * removes its config.
     *
     * @param appBase App to delete
     * @throws Exception on storage failure
     */
    public void deleteAppConfig(AussomServerAppBase appBase) throws Exception {
        // Clearing the flag first makes handleRequest answer 404 for this app, even through a
        // reference that is still held.
        if (appBase.isEnabled())
            appBase.setEnabled(false);
        getConfig().deleteAppConfig(appBase);
    }

    /**
     * Initializes and starts all apps in the applications list.
     *
     * @throws Exception Any exceptions that occur.
     */
    public void initApps() throws Exception {
        // Failures are logged per app, so one broken app does not stop the others from starting.
        for (String appName : cfg.getAppConfig().getApplications().keySet()) {
            try {
                initApp(appName);
            } catch (Exception e) {
                getLogger().err("Failed to initialize app '" + appName + "'. " + e.getMessage());
            }
        }
    }

    /**
     * Start the aussom server application server.
     */
    public void startServer() {
        getLogger().info("Starting AussomServer app server on '" + cfg.getHost() + ":" + cfg.getPort() + "'.");

        // WebSocketProtocolHandshakeHandler upgrades 'Upgrade: websocket'
        // requests and falls through to 'next' for everything else.
        AussomWebSocketHandler wsHandler = new AussomWebSocketHandler(this);
        // BlockingHandler moves the call off the IO thread so handleRequest and the apps may
        // block.
        HttpHandler httpFallback = new BlockingHandler(this);
        HttpHandler root = new WebSocketProtocolHandshakeHandler(wsHandler, httpFallback);

        Undertow server = Undertow.builder()
                .addHttpListener(cfg.getPort(), cfg.getHost())
                .setHandler(root)
                .build();
        // HTTP starts before the scheduler and listeners. A scheduler start failure is only logged
        // and HTTP keeps serving.
        server.start();

        try {
            SchedulerService.get().start();
        } catch (Exception e) {
            getLogger().err("SchedulerService failed to start: " + e.getMessage());
        }

        startListeners();
    }

    /**
     * Handles an HTTP request by finding the app by the url and sending
     * it to the http handler.
     *
     * @param exchange HTTP Exchange object.
     */
    @Override
    public void handleRequest(HttpServerExchange exchange) {
        // Counts every plain HTTP request, including ones answered 404. WebSocket upgrades never
        // reach this method.
        cfg.getKpiUsage().incrementTotalRequests();

        boolean found = false;
        for (String appName: cfg.getAppConfig().getApplications().keySet()) {
            AussomServerAppInt app = cfg.getAppConfig().getApplications().get(appName);
            // The path is lowercased, its leading slash removed, and it must begin with the app
            // name plus "/". For example, "/Shop/cart" matches app "shop", while "/shop" and
            // "/shopping/x" do not.
            if (exchange.getRequestPath().toLowerCase().substring(1).startsWith(appName + "/")) {
                // This cast assumes every configured app extends AussomServerAppBase.
                AussomServerAppBase appBase = (AussomServerAppBase)app;
                if (appBase.isEnabled()) {
                    found = true;
                    try {
                        app.handle(exchange);
                    } catch (Exception e) {
                        handle500(exchange, e);
                    }
                }
                // The first matching app ends the search. A disabled match is not skipped in
                // favour of other apps; it yields 404.
                break;
            }
        }

        if (!found)
            handle404(exchange);
    }

    /**
     *  Starts a specific app by name.
     *
     * @param appName The root url path part of the app.
     * @throws Exception Any exceptions that occur.
     */
    private void initApp(String appName) throws Exception {
        getLogger().info("Initializing and starting app '" + appName + "'.");
        AussomServerAppInt app = cfg.getAppConfig().getApplications().get(appName);

        // If reloading a Server app, tear down existing builtin listeners
        // before re-init.
        if (app instanceof AussomServerApp) {
            // Stopping the old listener threads first keeps a reloaded app from running two sets,
            // since init registers them again.
            stopAppListeners((AussomServerApp) app);
        }

        app.init();
    }

    /**
     * Sends a 404 error.
     *
     * @param exchange The Http exchange object.
     */
    private void handle404(HttpServerExchange exchange) {
        getLogger().info("[404] NOT_FOUND '" + exchange.getRequestPath() + "' ");
        exchange.setResponseCode(404);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>404 - Not Found</TITLE></HEAD><BODY><H1>404 - Not Found</H1></BODY></HTML>");
    }

    /**
     * Sends a 500 error.
     *
     * @param exchange The httpexchange object.
     * @param e The exception that occurred.
     */
    private void handle500(HttpServerExchange exchange, Exception e) {
        cfg.getKpiUsage().incrementTotalUnhandledExceptions();
        getLogger().err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + e.getMessage());
        exchange.setResponseCode(500);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        // The exception message is escaped before it is placed in the HTML body.
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>500 - Internal Server Error</TITLE></HEAD><BODY><H1>500 - Internal Server Error</H1><p>" + escapeHtml(e.getMessage()) + "</p></BODY></HTML>");
    }

    /**
     * Encodes text for inclusion in HTML content.
     *
     * @param text The text to encode.
     * @return The encoded text.
     */
    private static String escapeHtml(String text) {
        // A null message renders as the text "null".
        if (text == null) return "null";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ----- builtin-listener registry ---------------------------------------

    /**
     * Registers a builtin listener for an app. If listeners have already
     * been started, the listener's worker thread is started too. Honors
     * {@link ListenerOverride#hasEnabled()} + auto-restart knobs.
     *
     * @param app      Owning server app.
     * @param listener Listener impl to register.
     */
    public synchronized void registerListener(AussomServerApp app, ClientListenerInt listener) {
        // Enabled and restart settings are fixed at registration, so later override changes apply
        // only after the listener is registered again.
        ClientListener e = buildClientListener(app, listener);
        listenersByApp.computeIfAbsent(app.getAppName(), k -> new ArrayList<>()).add(e);
        // Before startServer the worker is not created here; startListeners starts it later.
        if (listenersStarted && e.enabled) {
            startListenerWorker(e);
        }
    }

    /**
     * Unregisters a builtin listener. Stops its worker thread with the
     * configured grace period.
     *
     * @param app      Owning server app.
     * @param listener Listener impl to unregister.
     */
    public synchronized void unregisterListener(AussomServerApp app, ClientListenerInt listener) {
        List<ClientListener> entries = listenersByApp.get(app.getAppName());
        if (entries == null) return;
        // Falls back to 5000 ms when no config has been loaded.
        long drainMs = cfg != null ? cfg.getListenerDrainTimeoutMs() : 5000L;
        Iterator<ClientListener> it = entries.iterator();
        while (it.hasNext()) {
            ClientListener e = it.next();
            // Matches by identity and removes only the first matching entry.
            if (e.listener == listener) {
                it.remove();
                stopListenerWorker(e, drainMs);
                break;
            }
        }
    }

    /**
     * Stops and removes every listener held by an app.
     *
     * @param app Server app whose listeners should be stopped.
     */
    public synchronized void stopAppListeners(AussomServerApp app) {
        // The app's whole list is removed, so a later registerListener starts a fresh list.
        List<ClientListener> entries = listenersByApp.remove(app.getAppName());
        if (entries == null) return;
        long drainMs = cfg != null ? cfg.getListenerDrainTimeoutMs() : 5000L;
        for (ClientListener e : entries) {
            stopListenerWorker(e, drainMs);
        }
    }

    /**
     * Returns a snapshot copy of the current listener set across all apps.
     *
     * @return Snapshot list (safe to iterate without synchronization).
     */
    public synchronized List<ClientListener> listenersSnapshot() {
        // Copies the entries into a new list so callers never hold the inner per-app lists.
        List<ClientListener> out = new ArrayList<>();
        for (List<ClientListener> entries : listenersByApp.values()) {
            out.addAll(entries);
        }
        return out;
    }

    private synchronized void startListeners() {
        // Repeated calls do nothing after the first.
        if (listenersStarted) return;
        listenersStarted = true;
        for (List<ClientListener> entries : listenersByApp.values()) {
            for (ClientListener e : entries) {
                // Entries that registerListener already started have a worker thread and are
                // skipped.
                if (e.enabled && e.workerThread == null) startListenerWorker(e);
            }
        }
    }

    private synchronized void shutdownListeners(long graceMs) {
        for (List<ClientListener> entries : listenersByApp.values()) {
            for (ClientListener e : entries) {
                stopListenerWorker(e, graceMs);
            }
        }
        listenersByApp.clear();
        // Cleared so registrations made after shutdown do not start new threads.
        listenersStarted = false;
    }

    /**
     * Precedence for each setting is the per-listener override, then the server config, then the
     * built-in default. The defaults are enabled, no auto-restart, 5000 ms backoff, and -1 for
     * unlimited attempts.
     */
    private ClientListener buildClientListener(AussomServerApp app, ClientListenerInt listener) {
        ListenerOverride ov = app.getListenerOverrides().get(listener.getName());
        boolean enabled = (ov != null && ov.hasEnabled()) ? ov.getEnabled().booleanValue() : true;
        boolean autoRestart = (ov != null && ov.hasAutoRestart()) ? ov.getAutoRestart().booleanValue() :
                (cfg != null ? cfg.isListenerAutoRestart() : false);
        long backoff = (ov != null && ov.hasAutoRestartBackoffMs()) ? ov.getAutoRestartBackoffMs().longValue() :
                (cfg != null ? cfg.getListenerAutoRestartBackoffMs() : 5_000L);
        int maxAttempts = (ov != null && ov.hasAutoRestartMaxAttempts()) ? ov.getAutoRestartMaxAttempts().intValue() :
                (cfg != null ? cfg.getListenerAutoRestartMaxAttempts() : -1);
        return new ClientListener(app, listener, enabled, autoRestart, backoff, maxAttempts);
    }

    private void startListenerWorker(ClientListener e) {
        String prefix = cfg != null ? cfg.getListenerThreadNamePrefix() : "aussom-listener-";
        String tname = prefix + e.app.getAppName() + "-" + e.listener.getName();
        Thread t = new Thread(() -> runListenerReceiveLoop(e), tname);
        // Non-daemon, so a running listener keeps the JVM alive until it is stopped.
        t.setDaemon(false);
        e.workerThread = t;
        t.start();
    }

    /**
     * listener.start() blocks for the listener's lifetime. A normal return means it stopped and is
     * never restarted; only a throw can lead to a restart.
     */
    private void runListenerReceiveLoop(ClientListener e) {
        AussomServerAppLogger logger = e.app.getAppLogger();
        // Bind the owning app's Engine to this thread for DAP.
        DapService.get().bindThread(e.app.getCurrentEngine());
        try {
            int attempt = 0;
            while (true) {
                try {
                    logger.info("[listener " + e.listener.getName() + "] start");
                    e.listener.start();
                    logger.info("[listener " + e.listener.getName() + "] stopped");
                    return;
                } catch (Throwable t) {
                    String msg = (t.getMessage() == null) ? t.toString() : t.getMessage();
                    logger.err("[listener " + e.listener.getName() + "] failed: " + msg);
                    if (!e.autoRestart)
                        return;
                    attempt++;
                    // A negative limit means unlimited restarts and 0 means none. For example,
                    // with a limit of 3, start() runs at most 4 times: the first run plus 3
                    // restarts.
                    if (e.autoRestartMaxAttempts >= 0 && attempt > e.autoRestartMaxAttempts) {
                        logger.err("[listener " + e.listener.getName() + "] exhausted " + e.autoRestartMaxAttempts + " restart attempts");
                        return;
                    }
                    logger.info("[listener " + e.listener.getName() + "] restart attempt " + attempt + " in " + e.autoRestartBackoffMs + "ms");
                    try {
                        Thread.sleep(e.autoRestartBackoffMs);
                    } catch (InterruptedException ie) {
                        // An interrupt during the backoff ends the loop. The flag is restored for
                        // the thread's owner.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } finally {
            // Runs on every exit path, including exhausted restarts and interrupts.
            DapService.get().unbindThread();
        }
    }

    private void stopListenerWorker(ClientListener e, long graceMs) {
        try {
            // stop() asks the listener to return from start(). The worker thread is never forcibly
            // killed.
            e.listener.stop();
        } catch (Throwable t) {
            getLogger().err("[listener " + e.listener.getName() + "] stop threw: " +
                    (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
        Thread w = e.workerThread;
        if (w != null && w.isAlive()) {
            try {
                // A graceMs of 0 makes join wait with no time limit.
                w.join(graceMs);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored, and the liveness check below still runs.
                Thread.currentThread().interrupt();
            }
            if (w.isAlive()) {
                getLogger().warn("[listener " + e.listener.getName() + "] did not exit within " + graceMs + "ms");
            }
        }
    }
}
