package com.jalsalix.aussomserver;

import com.aussom.CallStack;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.AccessType;
import com.aussom.ast.astAnnotation;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.config.PublicResourceCacheConfig;
import com.jalsalix.aussomserver.connectors.HttpReqObj;
import com.jalsalix.aussomserver.connectors.WsConnObj;
import com.jalsalix.aussomserver.dap.DapService;
import com.jalsalix.aussomserver.openapi.AussomApiBuilder;
import com.jalsalix.aussomserver.openapi.OpenApi;
import com.jalsalix.aussomserver.scheduler.ScheduleOverride;
import com.jalsalix.aussomserver.scheduler.ScheduledJobConfig;
import com.jalsalix.aussomserver.scheduler.SchedulerService;
import com.jalsalix.aussomserver.stdlib.AussomApp;
import com.jalsalix.aussomserver.stdlib.LiveResources;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A given web app that handles routing to ".aus" script handles within the web app.
 */
public class AussomServerApp extends AussomServerAppBase implements AussomServerAppInt {
    private Boolean appLoadInProgress;
    private boolean initCompleted;
    private AussomServerAppEngine eng;
    private OpenApi api = null;
    private String apiDef = "";
    private AussomObject app;
    private AussomServerAppLogger appLogger;
    private List<String> filesToCheck = new ArrayList<String>();

    /**
     * Final, so the same registry survives reloads. Only its timers are cancelled, in init().
     */
    private final LiveResources liveResources = new LiveResources();

    /**
     * Per-app live-resource registry. Its timers are cancelled when the
     * app reloads.
     */
    public LiveResources getLiveResources() { return liveResources; }


    /**
     * Creates a new AussomServerApp.
     * @param AppName Name of the application.
     * @param AppDirectory Directory where the application resides.
     */
    public AussomServerApp(String AppName, String AppDirectory) {
        this.appLoadInProgress = false;
        this.appDirectory = AppDirectory;
        this.appName = AppName;

        this.initCompleted = false;
    }

    /**
     * Creates a new AussomServerApp that runs cgi type ".aus" scripts.
     * @param AppName Name of the application.
     * @param AppDirectory Directory where the application resides.
     * @param PublicHttpDirectory Directory, within the app's directory, for public files to be served.
     * @throws Exception
     */
    public AussomServerApp(String AppName, String AppDirectory, String PublicHttpDirectory) throws Exception {
        this(AppName, AppDirectory);

        this.publicHttpDirectory = PublicHttpDirectory;
    }

    private boolean getLoadInProgress() {
        Boolean loadInProgress = false;
        synchronized (appLoadInProgress) {
            loadInProgress = this.appLoadInProgress;
        }

        return loadInProgress;
    }

    private void setAppLoadInProgress(Boolean loadInProgress) {
        synchronized (appLoadInProgress) {
            this.appLoadInProgress = loadInProgress;
        }
    }

    /**
     * Getter for initiailization having completed successfully.
     * @return
     */
    public boolean getInitCompleted() {
        return this.initCompleted;
    }

    /**
     * Method that checks for an app load to be in progress.
     * @return
     */
    public boolean isAppLoadInProgress() {
        return getLoadInProgress();
    }

    /**
     * Method that initializes the app.
     */
    @Override
    public void init() throws Exception {
        // Mark app load in progress.
        setAppLoadInProgress(true);

        try {
            // Before we build the new engine, run any onBeforeReload
            // callbacks registered by the script and cancel live timers.
            if (this.eng != null) {
                fireBeforeReloadCallbacks();
                this.liveResources.cancelTimers();
            }

            // Build the new engine in a scratch slot so the field only
            // points at it once it's fully parsed and instantiated below.
            AussomServerAppEngine neng = initEngine();

            AussomServerAppEngine oldEng = this.eng;
            if (oldEng == null) {
                DapService.get().registerEngine(neng);
            } else {
                DapService.get().replaceEngine(oldEng, neng);
            }

            // Parse the main .aus file, apply any pending breakpoints with the engine,
            // and instantiate the app object.
            parseAndInstantiate(neng);
            validateNoPublicOverloads(neng);

            // Build Open API definition.
            initApi(neng);

            // Swap the field once everything is ready.
            this.eng = neng;

            // Register any @Scheduled functions with the SchedulerService.
            registerSchedules(neng);

            if (this.reloadOnFileChange == true) {
                String[] extensions = { ".aus", ".html", ".css", ".js" };
                // The file list is rebuilt on every init, so files added since the last load are
                // picked up. The old watch service is closed so its registrations don't accumulate
                // across reloads.
                this.filesToCheck = this.getFilesToCheck(appDirectory, Arrays.asList(extensions));
                if (this.watchService != null)
                    this.watchService.close();

                this.watchService = FileSystems.getDefault().newWatchService();
                this.registerWatchServiceRecursively(this.appDirectory);
            }

            // App load complete.
            appLogger.warn("init(): Initialization complete for app: " + this.appName);
            this.initCompleted = true;
        } catch (Exception e) {
            throw e;
        } finally {
            // Initialization complete, app load no longer in progress.
            setAppLoadInProgress(false);
        }
    }

    protected AussomServerAppEngine initEngine() throws Exception {
        // Initialize logger.
        this.appLogger = new AussomServerAppLogger(AussomServer.get().getConfig().getLogDir(), this.appName);

        appLogger.warn("init(): Initialization starting for app: " + this.appName);
        appLogger.warn("init(): appDirectory: " + appDirectory);

        // Build into a scratch engine. Caller swaps this in once it's
        // fully parsed and instantiated.
        AussomServerAppEngine neng = new AussomServerAppEngine(this, new AussomServerSecurityManager());
        // Wrap the app logger with the DAP decorator.
        neng.setLogger(DapService.get().wrapLogger(appLogger));
        applyAppEngineIncludePaths(neng);

        return neng;
    }

    /**
     * Configures include paths, exclude paths, and the always-injected
     * aussomserver.aus module on a freshly-created app engine.
     */
    public void applyAppEngineIncludePaths(Engine eng) throws Exception {
        // App's local .aussom/modules dir, when present.
        File appModulesDir = new File(this.appDirectory, ".aussom/modules");
        // Include paths are added in this order: app-local modules, then global modules, then the
        // app directory. Directories that don't exist are skipped.
        if (appModulesDir.isDirectory()) {
            eng.addIncludePath(appModulesDir.getAbsolutePath());
        }

        // Global app modules directory from the config, when configured.
        Config cfg = AussomServer.get().getConfig();
        String globalModulesDir = (cfg != null) ? cfg.getApacModulesDir() : null;
        if (globalModulesDir != null && !globalModulesDir.isEmpty()) {
            File gmd = new File(globalModulesDir);
            if (gmd.isDirectory()) {
                eng.addIncludePath(gmd.getAbsolutePath());
            }
        }

        // App directory + the standard exclude.
        eng.addIncludePath(this.appDirectory);
        // Files under app_data are excluded from script includes.
        eng.addExcludePath(this.appDirectory + "/app_data");

        // Inject aussomserver.aus so scripts get the server-side classes
        // (HttpReq, WsConn, ...).
        eng.addInclude("aussomserver.aus");
    }

    /**
     * Builds the API document for the app.
     * @param ceng Configured engine to use.
     */
    protected void initApi(Engine ceng) {
        try {
            AussomApiBuilder builder = new AussomApiBuilder(ceng, this.appName);
            StringBuilder api = new StringBuilder();
            OpenApi lapi = builder.renderApi(api);
            this.api = lapi;
            this.apiDef = api.toString();
        } catch(Exception e) {
            // On failure, apiDef becomes "", so /api serves an empty YAML body while the app still
            // loads.
            appLogger.err("Failed to build API. Message: " + e.getMessage());
            this.apiDef = "";
        }
    }

    /**
     * Standard method that handles requests.
     * @param exchange Undertow HttpServerExchange object.
     */
    @Override
    public void handle(HttpServerExchange exchange) {
        appLogger.dbg("Request: " + exchange.getRequestPath());

        // Requests before the first successful init get a 500 response.
        if (this.initCompleted != true) {
            String errorMessage = "App not initilized properly.";
            appLogger.err(errorMessage);
            handle500(exchange, new Exception(errorMessage));
            return;
        }

        try {
            // Check for app update, unless it's in progress (async load).
            if (this.reloadOnFileChange == true && this.getLoadInProgress() != true) {
                checkForAppReload();
            }

            // Strips "/" plus the app name. For example, "/shop/cart/42" with app "shop" gives
            // "/cart/42", and "/shop" gives "", which becomes "/".
            String reqPath = exchange.getRequestPath().substring(1 + appName.length());
            if (reqPath.equals("")) {
                reqPath = "/";
            }

            String resource = "";

            if (this.hostDocEndpoint == true && reqPath.equals("/doc")) {
                // Render docs.
                AussomServer.get().getConfig().getKpiUsage().incrementTotalDocRequests();
                this.renderDoc(exchange);
            } else if (this.hostApiEndpoint == true && reqPath.equals("/api")) {
                // Render API.
                AussomServer.get().getConfig().getKpiUsage().incrementTotalApiRequests();
                this.renderApi(exchange);
            } else if (this.hostResources == true && this.resolvePublicFile(reqPath) != null
                    && Util.fileExists(this.resolvePublicFile(reqPath).getPath())) {
                // Serve a public resource.
                this.servePublicResource(reqPath, exchange);
            } else {
                // Find run the app handle script.
                if (reqPath.trim().equals("/") || reqPath.trim().toLowerCase().equals("index")) {
                    // Set default index.
                    resource = "index";
                } else {
                    // They called out a resource or handler in the url.
                    String[] parts = reqPath.split("/");
                    if (parts.length > 0) {
                        resource = parts[1];
                    }
                }

                if (!resource.equals("")) {
                    // Handle aus script request.
                    this.runHandler(resource, exchange);

                    appLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
                } else {
                    // 404, file not found.
                    handle404(exchange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            appLogger.err(e.getMessage());

            handle500(exchange, e);
        }
    }

    /**
     * Returns the populated OpenApi document object.
     * @return OpenApi object.
     */
    public OpenApi getApi() {
        return this.api;
    }

    /**
     * Method that writes out app documentation.
     * @param exchange Undertow HttpServerExchange object.
     * @throws Exception
     */
    private void renderDoc(HttpServerExchange exchange) throws Exception {
        AussomDocBuilder builder = new AussomDocBuilder(this.eng, this.appName);
        StringBuilder doc = new StringBuilder();
        builder.renderDoc(doc);

        exchange.getResponseSender().send(ByteBuffer.wrap(doc.toString().getBytes()));

        appLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
    }

    private void renderApi(HttpServerExchange exchange) throws IOException {
        exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/yaml");
        exchange.getResponseSender().send(ByteBuffer.wrap(this.apiDef.getBytes()));

        appLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
    }

    /**
     * Calls the appropriate ".aus" request handler and passings the Undertow
     * HttpServerExchange object to it.
     * @param Resource Name of the resource to call.
     * @param exchange Undertow HttpServerExchange object.
     */
    private void runHandler(String Resource, HttpServerExchange exchange) {
        boolean functFound = false;
        String functName = "";

        astClass cls = this.eng.getClasses().get(this.appName);

        // Only public, non-constructor functions without @Websocket or
        // @Scheduled are HTTP handlers. Names that exist only as ws or
        // scheduled functions are tracked so we can return 400 instead
        // of 404.
        if (cls.hasAnyFunctionByName(Resource)) {
            boolean wsSeen = false;
            boolean schedSeen = false;
            for (astFunctDef funct : cls.getFunctionsByName(Resource)) {
                if (funct.getName().equals(this.appName)) continue;
                if (funct.getAccessType() != AccessType.aPublic) continue;
                if (funct.getAnnotation("Websocket") != null) { wsSeen = true; continue; }
                if (funct.getAnnotation("Scheduled") != null) { schedSeen = true; continue; }
                functFound = true;
                functName = Resource;
                break;
            }
            // Name-exists-but-only-as-ws-or-scheduled: a 400 is more
            // honest than a 404 (the resource isn't missing). Skip the
            // dispatch but don't 404 below either — the helper writes
            // its own response.
            if (!functFound && (wsSeen || schedSeen)) {
                // The 400 path writes its own response, so the 404 below must not also run.
                handle400(exchange);
                return;
            }
        }

        // Java exceptions from the handler are only logged here. An exception value returned by
        // the script is answered with handle500 inside callHandler.
        if (functFound) {
            try {
                callHandler(cls, functName, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                appLogger.err(e.getMessage());
            }
        } else {
            // 404, function not found.
            handle404(exchange);
        }
    }

    /**
     * Checks for changed ".aus" scripts and reloads the application
     * if one is found.
     * @throws Exception
     */
    private void checkForAppReload() throws Exception {
        WatchKey key = this.watchService.poll();
        if (key != null) {
            for (WatchEvent<?> event : key.pollEvents()) {
                // Matching is by file name only, so an edit to an untracked extension (such as
                // .json) or to a file created after the last init never triggers a reload.
                if (this.filesToCheck.contains(event.context().toString())) {
                    appLogger.info(this.appName + ": Contents changed on disk, reloading.");
                    // The reload runs on this request thread, so this request blocks until init()
                    // finishes and is then routed against the new engine.
                    this.init();
                    break;
                }
            }

            // The key must be reset, or it stops queuing further events for its directory. Only
            // one key is handled per call, so events from other directories wait for a later
            // request.
            key.reset();
        }
    }

    /**
     * Registers the watch service on the specified directory.
     * @param dir Directory to watch.
     * @throws IOException
     */
    private void registerWatchServiceRecursively(String dir) throws IOException {
        Path path = Paths.get(dir);
        // Only ENTRY_MODIFY is registered, so created or deleted files raise no event. Each
        // subdirectory needs its own registration because a WatchService does not watch
        // recursively.
        path.register(this.watchService, StandardWatchEventKinds.ENTRY_MODIFY);

        File fdir = new File(dir);
        for (File f : fdir.listFiles()) {
            if (f.isDirectory()) {
                // Do the recursion.
                this.registerWatchServiceRecursively(f.getPath());
            }
        }
    }

    /**
     * Method that recursively finds files with the supplied list
     * of file extensions.
     * @param dir Starting directory.
     * @param fileExtensions List of file extensions.
     * @return
     */
    private List<String> getFilesToCheck(String dir, List<String> fileExtensions) {
        List<String> ret = new ArrayList<String>();

        File fdir = new File(dir);
        Path pdir = Paths.get(fdir.getPath());
        for (File f : fdir.listFiles()) {
            if (f.isFile()) {
                // Check for file extension.
                boolean extFound = false;
                for (String ext : fileExtensions) {
                    if (f.getName().endsWith(ext)) {
                        // Match, break out of the loop.
                        extFound = true;
                        break;
                    }
                }

                if (extFound) {
                    // The watch event context is a bare file name relative to its watched
                    // directory, so each entry is relativized against the directory it sits in,
                    // not the app root. For example, app/views/page.html is stored as "page.html",
                    // and a change to a same-named file in any watched subdirectory matches it.
                    Path relative = pdir.relativize(Paths.get(f.getPath()));
                    ret.add(relative.toString());
                }
            } else if (f.isDirectory()) {
                // Recursion.
                ret.addAll(this.getFilesToCheck(f.getPath(), fileExtensions));
            }
        }

        return ret;
    }

    /**
     * Parses and initializes the app object.
     * @throws Exception
     */
    private void parseAndInstantiate(AussomServerAppEngine neng) throws Exception {
        // Verify the app exists.
        File appFile = new File(this.appDirectory + "/" + this.appName + ".aus");
        // The entry script must be <appDirectory>/<appName>.aus and must define a class with the
        // app's name.
        if (appFile.exists() && appFile.isFile()) {
            // Initialize AussomApp class.
            neng.parseFile(this.appDirectory + "/" + this.appName + ".aus");

            // Apply any breakpoints a debugger client set before this parse
            // ran.
            DapService.get().applyPendingBreakpoints(neng);

            // Ensure there's an 'app' class in the aus source.
            if (neng.getClasses().containsKey(this.appName)) {
                this.instantiateApp(neng);
            } else {
                throw new Exception("Failed to initialize AussomApp, 'app' class not found in '" + this.appName + "'.");
            }
        } else {
            throw new Exception("Failed to initialize AussomApp, app not found at '" + this.appName + "'.");
        }
    }

    /**
     * Rejects apps that declare two or more public functions with the
     * same name. The HTTP server can't route overloaded public handlers
     * since dispatch is path-based (function name only), so fail at load
     * time instead.
     */
    private void validateNoPublicOverloads(AussomServerAppEngine neng) throws aussomException {
        astClass cls = neng.getClasses().get(this.appName);
        if (cls == null) return;

        // Bucket every public function by simple name, excluding the
        // constructor (named after the app).
        java.util.Map<String, java.util.List<astFunctDef>> byName = new java.util.LinkedHashMap<>();
        // A LinkedHashMap keeps the first-seen order of names, so the error lists duplicates in
        // declaration order.
        for (astFunctDef def : cls.getAllFunctions()) {
            if (def.getAccessType() != AccessType.aPublic) continue;
            // The constructor is skipped because it shares the app's name and is never routed.
            if (def.getName().equals(this.appName)) continue;
            byName.computeIfAbsent(def.getName(),
                (k) -> new java.util.ArrayList<>()).add(def);
        }

        StringBuilder msg = null;
        for (java.util.Map.Entry<String, java.util.List<astFunctDef>> entry : byName.entrySet()) {
            if (entry.getValue().size() < 2) continue;
            if (msg == null) {
                msg = new StringBuilder();
                msg.append("App '").append(this.appName)
                   .append("' declares overloaded public functions, which the server")
                   .append(" cannot route. HTTP and WebSocket endpoints dispatch by URL")
                   .append(" path (function name) only; rename or merge the duplicates")
                   .append(" listed below before starting the app:");
            }
            // Each duplicate adds a line such as "  - 'save' declared 2 times at:" followed by one
            // file:line per definition.
            msg.append("\n  - '").append(entry.getKey()).append("' declared ")
               .append(entry.getValue().size()).append(" times at:");
            for (astFunctDef d : entry.getValue()) {
                msg.append("\n      ").append(d.getFileName())
                   .append(":").append(d.getLineNum());
            }
        }
        if (msg != null) {
            throw new aussomException(msg.toString());
        }
    }

    private void instantiateApp(AussomServerAppEngine neng) throws aussomException {
        // Resolve the app class through the engine-local map.
        astClass cls = neng.getClassByName(this.appName);

        Environment tenv = new Environment(neng);
        tenv.setCallStack(new CallStack());
        AussomType tci = cls.instantiate(tenv, false, new AussomList());

        // A failing constructor does not abort init. The exception is logged at info level and
        // this.app is left unchanged.
        if (tci.isEx() != true) {
            this.app = (AussomObject)tci;
        } else {
            // Instantiation failed, log the message.
            AussomException ex = (AussomException)tci;
            appLogger.info(ex.toString());
        }
    }

    private void callHandler(astClass cls, String functName, HttpServerExchange exchange) throws Exception {
        CallStack callStack = new CallStack();
        Environment tenv = new Environment(this.eng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        // Local arguments.
        AussomList functArgs = new AussomList(false);

        // For example, app "shop" and function "cart" give "/shop/cart". This is handed to HttpReq
        // as the base path for the request.
        String basePath = "/" + this.appName + "/" + functName;

        // Add HttpReq object to function params.
        functArgs.add(this.getHttpReqObj(tenv, basePath, exchange));

        // Set cur obj to the app class inst.
        tenv.setClassInstance(this.app);

        // Tag the worker thread with this engine for the debugger.
        DapService.get().bindThread(this.eng);
        try {
            // Run the function.
            AussomType ret = new AussomNull();
            ret = cls.call(tenv, false, functName, functArgs);

            if (ret.isEx()) {
                AussomException ex = (AussomException)ret;
                appLogger.err(ex.str());
                // A throwing http_err_500 is only logged, so handle500 does not call it again.
                if (!functName.equals("http_err_500")) handle500(exchange, new Exception(ex.getText()));
            }
        } finally {
            DapService.get().unbindThread();
        }
    }

    private AussomObject getHttpReqObj(Environment tenv, String BasePath, HttpServerExchange exchange) throws Exception {
        if (this.eng.getClasses().keySet().contains("HttpReq")) {
            // We have the HttpReq class now instantiate it and add it to the
            // function's list of arguments.
            AussomObject reqObj = (AussomObject)this.eng.getClasses().get("HttpReq").instantiate(tenv, false, new AussomList());

            // Get the HttpReqObj object and initialize it with the exchange object.
            HttpReqObj hro = (HttpReqObj)reqObj.getExternObject();
            hro.setHttpServerExchangeObject(BasePath, exchange);

            return reqObj;
        }

        throw new Exception("Attempting to instantiate HttpReq object but the class wasn't found.");
    }

    /**
     * Wraps a WebSocket backing object in an aussom WsConn class instance
     * ready to be passed as the single argument to a public ws function.
     */
    public AussomObject buildWsConn(WsConnObj backing) throws Exception {
        if (this.eng == null) {
            throw new Exception("App engine not initialized for '" + this.appName + "'.");
        }

        if (!this.eng.getClasses().keySet().contains("WsConn")) {
            throw new Exception("WsConn class not registered in engine for app '" + this.appName + "'.");
        }

        AussomType obj = this.eng.instantiateObject("WsConn");
        if (obj.isEx()) {
            throw new Exception("Failed to instantiate WsConn: " + obj.toString());
        }

        AussomObject wsConn = (AussomObject)obj;
        wsConn.setExternObject(backing);
        return wsConn;
    }

    /**
     * Looks up the public app function named `functName` and calls it with
     * `wsConn` as the single argument. Only functions tagged with the
     * @Websocket annotation are eligible.
     *
     * Returns true if a matching function was found and invoked, false if
     * not.
     */
    public boolean handleWebSocket(String functName, AussomObject wsConn) throws Exception {
        if (this.eng == null || this.initCompleted != true) {
            return false;
        }

        astClass cls = this.eng.getClasses().get(this.appName);
        if (cls == null || !cls.hasAnyFunctionByName(functName)) {
            return false;
        }

        // Public + @Websocket annotation required — a plain public fn
        // with the same name isn't eligible for a websocket route.
        boolean reachable = false;
        for (astFunctDef funct : cls.getFunctionsByName(functName)) {
            if (funct.getName().equals(this.appName)) continue;
            if (funct.getAccessType() != AccessType.aPublic) continue;
            if (funct.getAnnotation("Websocket") == null) continue;
            reachable = true;
            break;
        }
        if (!reachable) {
            return false;
        }

        CallStack callStack = new CallStack();
        Environment tenv = new Environment(this.eng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        tenv.setClassInstance(this.app);

        AussomList functArgs = new AussomList(false);
        functArgs.add(wsConn);

        DapService.get().bindThread(this.eng);
        try {
            AussomType ret = cls.call(tenv, false, functName, functArgs);
            if (ret.isEx()) {
                AussomException ex = (AussomException)ret;
                appLogger.err(ex.str());
            }
        } finally {
            DapService.get().unbindThread();
        }
        // Returns true even when the script returned an exception. That case is only logged.
        return true;
    }

    private void servePublicResource(String reqPath, HttpServerExchange exchange) throws IOException {
        File f = this.resolvePublicFile(reqPath);

        if (f != null && f.exists()) {
            // Resource found, return with content type and length headers.
            ByteBuffer data = readFile(f.getPath());
            // read() leaves the position at the end of the data. flip() rewinds it so remaining()
            // is the byte count, used both for Content-Length and for what send() writes.
            data.flip();

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, ContentTypeMapper.get().map(reqPath));
            exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, data.remaining());

            // Stamp the configured Cache-Control directive if a cache
            // config is present; otherwise leave the header off.
            PublicResourceCacheConfig cacheCfg = AussomServer.get()
                .getConfig().getCache();
            if (cacheCfg != null) {
                // max-age comes from the cache config per request path. Without a cache config, no
                // Cache-Control header is sent.
                long maxAge = cacheCfg.maxAgeFor(reqPath);
                exchange.getResponseHeaders().put(Headers.CACHE_CONTROL,
                    "public, max-age=" + maxAge);
            }

            exchange.getResponseSender().send(data);

            appLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
        } else {
            // Public resource not found.
            this.handle404(exchange);
        }
    }

    /**
     * Resolves a request path against the app's public directory. Returns
     * null when the resolved path falls outside that directory.
     * @param reqPath Request path relative to the app.
     * @return File within the public directory, or null.
     */
    private File resolvePublicFile(String reqPath) {
        try {
            // Both paths are normalized, so ".." segments are collapsed before the containment
            // test. For example, with public dir "pub", "/../app.aus" resolves to <app>/app.aus,
            // which is outside <app>/pub, so null is returned.
            Path base = Paths.get(this.appDirectory + "/" + this.publicHttpDirectory).toAbsolutePath().normalize();
            Path target = Paths.get(this.appDirectory + "/" + this.publicHttpDirectory + "/" + reqPath).toAbsolutePath().normalize();
            if (!target.startsWith(base)) {
                return null;
            }
            return target.toFile();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Convenience helper which reads the named file into an allocated byte
     * buffer of the file length and returns that buffer.
     * @param fileName File to read.
     * @return Byte buffer of file contents.
     * @throws IOException
     */
    private ByteBuffer readFile(String fileName) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
        FileChannel chan = raf.getChannel();

        long fileSize = chan.size();
        // The buffer is sized to the file length at open time and filled with a single read.
        ByteBuffer buffer = ByteBuffer.allocate((int)fileSize);
        chan.read(buffer);

        chan.close();
        raf.close();

        return buffer;
    }

    /**
     * Sends a 404 not found response back to the client.
     * @param exchange
     */
    private void handle404(HttpServerExchange exchange) {
        appLogger.info("[404] NOT_FOUND '" + exchange.getRequestPath() + "' ");

        // If the app defines http_err_404, the response is delegated to that script function
        // instead of the built-in page.
        if (this.app.getClassDef().hasAnyFunctionByName("http_err_404")) {
            // Custom handler.
            this.runHandler("http_err_404", exchange);
        } else {
            // Use default handler.
            exchange.setResponseCode(404);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>404 - Not Found</TITLE></HEAD><BODY><H1>404 - Not Found</H1></BODY></HTML>");
        }
    }

    /**
     * Sends a 400 bad request response back to the client.
     * @param exchange
     */
    private void handle400(HttpServerExchange exchange) {
        appLogger.info("[400] BAD_REQUEST '" + exchange.getRequestPath() + "' ");

        if (this.app.getClassDef().hasAnyFunctionByName("http_err_400")) {
            // Custom handler.
            this.runHandler("http_err_400", exchange);
        } else {
            // Use default handler.
            exchange.setResponseCode(400);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>400 - Bad Request</TITLE></HEAD><BODY><H1>400 - Bad Request</H1></BODY></HTML>");
        }
    }

    /**
     * An unhandled exception occurred while processing this request. This will
     * either result in a default 500 response or a custom 500 response if there
     * is a "http_err_500" function in the app's class.
     * @param exchange
     * @param e
     */
    private void handle500(HttpServerExchange exchange, Exception e) {
        AussomServer.get().getConfig().getKpiUsage().incrementTotalUnhandledExceptions();

        appLogger.err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + e.getMessage());

        // The http_err_500 function is routed through runHandler like any other handler, so it
        // must be a public function without @Websocket or @Scheduled.
        if (this.app.getClassDef().hasAnyFunctionByName("http_err_500")) {
            // Custom handler.
            this.runHandler("http_err_500", exchange);
        } else {
            // Use default handler.
            exchange.setResponseCode(500);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>500 - Internal Server Error</TITLE></HEAD><BODY><H1>500 - Internal Server Error</H1></BODY></HTML>");
        }
    }

    public AussomServerAppLogger getAppLogger() {
        return this.appLogger;
    }

    /**
     * Drains the per-app reload-callback list and runs each callback with
     * a cloned Environment so a thrown exception in one doesn't skip the
     * cleanups behind it.
     */
    private void fireBeforeReloadCallbacks() {
        // Draining empties the app's list, so each callback runs at most once. Every callback runs
        // even if an earlier one throws.
        List<AussomCallback> snapshot = AussomApp.drainReloadCallbacks(this.appName);
        for (AussomCallback cb : snapshot) {
            try {
                // Each callback gets its own clone of its environment, bound to the same current
                // object.
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                cb.call(env, new AussomList());
            } catch (Throwable t) {
                if (this.appLogger != null) {
                    this.appLogger.err("onBeforeReload callback threw: " + t.getMessage());
                }
            }
        }
    }

    /**
     * Returns the app's currently-active engine reference, or null
     * before init() has run. The reference can change on live reload,
     * so callers that need a stable engine should snapshot it locally.
     */
    public AussomServerAppEngine getCurrentEngine() {
        return this.eng;
    }

    /**
     * Only assigns the field. It does not register the engine with DapService or the scheduler.
     */
    public void setCurrentEngine(AussomServerAppEngine eng) {
        this.eng = eng;
    }

    /**
     * Invokes a named @Scheduled function on the app with the current
     * thread bound to the engine. Throws on any failure.
     *
     * Arguments are intentionally empty. A missing function, or one that
     * is not public or lacks the @Scheduled annotation, surfaces as an
     * exception rather than being skipped silently.
     */
    public void runScheduledJob(String functionName) throws Exception {
        // The engine is read once into a local so a reload during the call doesn't switch engines
        // between the lookup and the call.
        AussomServerAppEngine localEng = this.eng;
        if (localEng == null || this.initCompleted != true) {
            throw new Exception("App '" + this.appName + "' not initialized; cannot run '" + functionName + "'");
        }

        astClass cls = localEng.getClasses().get(this.appName);
        if (cls == null || !cls.hasAnyFunctionByName(functionName)) {
            throw new Exception("App '" + this.appName + "' has no function '" + functionName + "'");
        }

        // Require public + @Scheduled.
        boolean reachable = false;
        for (astFunctDef funct : cls.getFunctionsByName(functionName)) {
            if (funct.getName().equals(this.appName)) continue;
            if (funct.getAccessType() != AccessType.aPublic) continue;
            if (funct.getAnnotation("Scheduled") == null) continue;
            reachable = true;
            break;
        }
        if (!reachable) {
            throw new Exception("Function '" + functionName + "' on '" + this.appName
                + "' is not reachable as a @Scheduled job");
        }

        CallStack callStack = new CallStack();
        Environment tenv = new Environment(localEng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        tenv.setClassInstance(this.app);

        AussomList functArgs = new AussomList(false);

        DapService.get().bindThread(localEng);
        try {
            AussomType ret = cls.call(tenv, false, functionName, functArgs);
            if (ret.isEx()) {
                AussomException ex = (AussomException)ret;
                // Unlike HTTP and WebSocket dispatch, a script exception is rethrown here so the
                // scheduler sees the job as failed.
                throw new Exception(ex.str());
            }
        } finally {
            DapService.get().unbindThread();
        }
    }

    /**
     * Dispatches a method invocation onto the running app engine. Looks up
     * a public, non-constructor function named {@code methodName} on the
     * app class, calls it with the current thread bound to the engine, and
     * returns the AussomType unchanged.
     *
     * @param methodName Function name on the app class.
     * @param args Already-built AussomList of arguments. May be null.
     * @throws Exception on missing function, private function, or
     *                   not-initialized engine.
     */
    public AussomType invokeMethod(String methodName, AussomList args) throws Exception {
        AussomServerAppEngine localEng = this.eng;
        if (localEng == null || this.initCompleted != true) {
            throw new Exception("App '" + this.appName + "' not initialized; cannot invoke '" + methodName + "'");
        }

        astClass cls = localEng.getClasses().get(this.appName);
        if (cls == null || !cls.hasAnyFunctionByName(methodName)) {
            throw new Exception("App '" + this.appName + "' has no function '" + methodName + "'");
        }

        // Reject non-public functions and the constructor (named after
        // the app).
        boolean reachable = false;
        // No annotation filter is applied, so public @Websocket and @Scheduled functions can also
        // be invoked this way.
        for (astFunctDef funct : cls.getFunctionsByName(methodName)) {
            if (funct.getName().equals(this.appName)) continue;
            if (funct.getAccessType() != AccessType.aPublic) continue;
            reachable = true;
            break;
        }
        if (!reachable) {
            throw new Exception("Function '" + methodName + "' on '" + this.appName
                + "' is not a public, non-constructor method");
        }

        CallStack callStack = new CallStack();
        Environment tenv = new Environment(localEng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        tenv.setClassInstance(this.app);

        AussomList functArgs = (args != null) ? args : new AussomList(false);

        DapService.get().bindThread(localEng);
        try {
            // Script exceptions come back as an exception-valued AussomType rather than being
            // thrown. Callers must check isEx().
            return cls.call(tenv, false, methodName, functArgs);
        } finally {
            DapService.get().unbindThread();
        }
    }

    /**
     * Builds the list of @Scheduled configs for this app's class, merges
     * them with applications.yaml overrides, and hands them to
     * SchedulerService.registerApp. Runs on every app init/reload.
     */
    private void registerSchedules(AussomServerAppEngine neng) throws Exception {
        astClass cls = neng.getClasses().get(this.appName);
        if (cls == null) return;

        Map<String, ScheduleOverride> overrides = this.getScheduleOverrides();
        Set<String> usedOverrideKeys = new HashSet<String>();

        List<ScheduledJobConfig> configs = new ArrayList<ScheduledJobConfig>();

        for (astFunctDef funct : cls.getAllFunctions()) {
            if (funct.getName().equals(this.appName)) continue;
            if (funct.getAccessType() != AccessType.aPublic) continue;

            astAnnotation ann = funct.getAnnotation("Scheduled");
            if (ann == null) continue;

            String fname = funct.getName();

            ScheduleOverride ov = overrides.get(fname);
            if (ov != null) usedOverrideKeys.add(fname);

            // Pull annotation args. Missing args read as empty strings.
            String annCron = annString(ann, "cron");
            String annEvery = annString(ann, "every");
            String annName = annString(ann, "name");
            String annDesc = annString(ann, "desc");
            String annLogFile = annString(ann, "logFile");
            String annEnabledStr = annString(ann, "enabled");
            // An absent or empty enabled arg means true. Any other text goes through
            // Boolean.parseBoolean, so only "true" (any case) enables the job.
            boolean annEnabled = (annEnabledStr == null || annEnabledStr.isEmpty())
                ? true : Boolean.parseBoolean(annEnabledStr);

            // Yaml override on cron/every is an either/or: defining one
            // fully replaces the other from the annotation. If yaml sets
            // neither, fall back to the annotation intact.
            String cron = annCron;
            String every = annEvery;
            if (ov != null) {
                // A yaml cron clears the annotation's every, and a yaml every clears its cron.
                // This keeps an override from producing both.
                if (ov.hasCron()) { cron = ov.getCron(); every = ""; }
                else if (ov.hasEvery()) { every = ov.getEvery(); cron = ""; }
            }
            String name = (ov != null && ov.hasName()) ? ov.getName() : annName;
            String desc = (ov != null && ov.hasDescription()) ? ov.getDescription() : annDesc;
            String logFile = (ov != null && ov.hasLogFile()) ? ov.getLogFile() : annLogFile;
            boolean enabled = (ov != null && ov.hasEnabled()) ? ov.getEnabled().booleanValue() : annEnabled;

            // Exactly one of cron and every must be non-empty after overrides. Both or neither
            // aborts init with the function's file and line.
            boolean hasCron = cron != null && !cron.isEmpty();
            boolean hasEvery = every != null && !every.isEmpty();

            if (hasCron && hasEvery) {
                throw new Exception("@Scheduled function '" + fname + "' on app '" + this.appName
                    + "': effective config has both cron and every (check " + funct.getFileName()
                    + ":" + funct.getLineNum() + " and applications.yaml)");
            }
            if (!hasCron && !hasEvery) {
                throw new Exception("@Scheduled function '" + fname + "' on app '" + this.appName
                    + "': must specify cron=\"...\" or every=\"...\" (" + funct.getFileName()
                    + ":" + funct.getLineNum() + ")");
            }

            // Parse every=<num><s|m|h|d> into ms. Keep parsing here so bad
            // values fail loudly at init rather than silently becoming 0.
            long everyMs = 0L;
            if (hasEvery) {
                everyMs = parseEvery(every, funct);
            }

            // For cron jobs, every is passed as 0 ms. For every jobs, cron is passed as null.
            configs.add(new ScheduledJobConfig(
                this.appName, fname, name, desc, enabled,
                hasCron ? cron : null, everyMs, logFile));
        }

        // Fail if the yaml mentions a function name that has no
        // @Scheduled function on the class.
        for (String fn : overrides.keySet()) {
            if (!usedOverrideKeys.contains(fn)) {
                throw new Exception("applications.yaml schedules.'" + fn + "' on app '" + this.appName
                    + "': no @Scheduled function with that name on the app class");
            }
        }

        // registerApp runs on every init, so each reload hands the scheduler a fresh list for this
        // app.
        SchedulerService.get().registerApp(this, configs);
    }

    /**
     * Returns the named annotation arg's string value, or an empty string
     * when the annotation omitted the arg.
     */
    private static String annString(astAnnotation ann, String argName) {
        // Returns "" rather than null for an omitted arg, so callers can test with isEmpty().
        if (ann.getAnnotationArgsByName(argName).size() > 0) {
            return ann.getAnnotationArgValueByName(argName);
        }
        return "";
    }

    /**
     * Parse an `every=` value of the form `<positive-integer><unit>` into
     * milliseconds. Unit is one of s/m/h/d (seconds / minutes / hours /
     * days). Throws a descriptive Exception with function/file context so
     * bad annotation args fail loudly at init.
     */
    private long parseEvery(String every, astFunctDef funct) throws Exception {
        // For example, "90s" gives 90000, "5 m" gives 300000 (inner spaces are trimmed) and "2h"
        // gives 7200000. Units are case-sensitive, so "5S" is rejected.
        String s = every.trim();
        // A single character cannot hold both a number and a unit. For example, "5" is rejected
        // here, and "55" is rejected later by the unit switch.
        if (s.length() < 2) {
            throw new Exception("@Scheduled every=\"" + every + "\" on '"
                + funct.getName() + "' is too short ("
                + funct.getFileName() + ":" + funct.getLineNum() + ")");
        }
        char unit = s.charAt(s.length() - 1);
        String numStr = s.substring(0, s.length() - 1).trim();
        long n;
        try {
            n = Long.parseLong(numStr);
        } catch (NumberFormatException nfe) {
            throw new Exception("@Scheduled every=\"" + every + "\" on '"
                + funct.getName() + "' is not <number><unit> ("
                + funct.getFileName() + ":" + funct.getLineNum() + ")");
        }
        // Zero and negative values such as "-5s" parse as numbers but are rejected here.
        if (n <= 0) {
            throw new Exception("@Scheduled every=\"" + every + "\" on '"
                + funct.getName() + "' must be positive ("
                + funct.getFileName() + ":" + funct.getLineNum() + ")");
        }
        switch (unit) {
            case 's': return n * 1000L;
            case 'm': return n * 60L * 1000L;
            case 'h': return n * 60L * 60L * 1000L;
            case 'd': return n * 24L * 60L * 60L * 1000L;
            default:
                throw new Exception("@Scheduled every=\"" + every + "\" on '"
                    + funct.getName() + "' unit must be s/m/h/d ("
                    + funct.getFileName() + ":" + funct.getLineNum() + ")");
        }
    }
}
