package com.jalsalix.aussomserver;

import com.aussom.CallStack;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.AccessType;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.Members;
import com.jalsalix.aussomserver.config.AdminServerClient;
import com.jalsalix.aussomserver.config.AdminServerConfig;
import com.jalsalix.aussomserver.connectors.HttpReqObj;
import com.jalsalix.aussomserver.openapi.AussomApiBuilder;
import com.jalsalix.aussomserver.openapi.OpenApi;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Admin HTTP server that dispatches requests to public functions of the
 * Admin Aussom class. /api returns the OpenAPI document, and /health is
 * served without authentication. Every other route requires an X-API-KEY
 * header and a client permission matching the route.
 */
public class AdminServer implements HttpHandler {
	private boolean initCompleted = false;
	protected AussomServer aussomServer;
	public static String adminLogName = "aussom-server.admin";

	public static String[] editableFileExtensions = {
		"aus",
		"txt",
		"html",
		"css",
		"js"
	};

	public static final AttachmentKey<AdminServerClient> CLIENT_KEY = AttachmentKey.create(AdminServerClient.class);

	private AussomServerAppLogger aussomServerLogger;

	private Engine eng = null;
	private AussomObject app = null;

	private OpenApi api = null;
	private String apiDef = "";

	private String appName = "Admin";

	public AdminServer(AussomServer aussomServer) {
		this.initCompleted = false;
		this.aussomServer = aussomServer;

		// The logger and engine are created only when the admin server is enabled.
		if (this.aussomServer.getConfig().getAdminServerConfig().isEnabled()) {
			this.aussomServerLogger = new AussomServerAppLogger(AussomServer.get().getConfig().getLogDir(), adminLogName, "info");
			try {
				initEngine();
				initCompleted = true;
			} catch (Exception e) {
				// Startup fails outright; initCompleted is never set.
				throw new RuntimeException(e);
			}
			this.aussomServerLogger.info("Loaded admin application.");
		}
	}

	protected void initEngine() throws Exception {
		// Set up the engine
		this.aussomServerLogger = new AussomServerAppLogger(AussomServer.get().getConfig().getLogDir(), adminLogName);
		this.aussomServerLogger.warn("init(): Initialization starting for app: Admin App");
		this.eng = new Engine(new AdminServerSecurityManager(), AussomServer.get().getLangRegistry());
		this.eng.setLogger(this.aussomServerLogger);
		this.eng.addInclude("aussomserver.aus");

		// Instantiate app and api
		instantiateApp();
		// Must follow instantiateApp, because the builder reads the Admin class from the parsed
		// scripts.
		initApi(this.eng);
	}

	public void startServer() {
		AdminServerConfig acfg = this.aussomServer.getConfig().getAdminServerConfig();

		if (acfg.isEnabled()) {
			this.aussomServerLogger.info("Starting Admin app server on '" + acfg.getHost() + ":" + acfg.getPort() + "'.");
			Undertow server = Undertow.builder()
				.addHttpListener(acfg.getPort(), acfg.getHost())
				.setHandler(new BlockingHandler(this))
				.build();

			server.start();
		} else {
			this.aussomServer.getLogger().info("Admin server not enabled in the config, not starting.");
		}
	}

	private void instantiateApp() throws Exception {
		// Parse api and interface
		this.eng.parseString("adminapi.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/config/adminapi.aus"));
		this.eng.parseString("admininterface.aus", com.aussom.Util.loadResource("/com/jalsalix/aussomserver/config/admininterface.aus"));

		// Both scripts must already be parsed for the Admin class to be found.
		astClass cls = (astClass)this.eng.getClassByName(this.appName);

		Environment tenv = new Environment(this.eng);
		tenv.setCallStack(new CallStack());

		AussomType tci = cls.instantiate(tenv, false, new AussomList());
		// On an instantiation exception the error is only logged; app stays null and the
		// constructor still marks init complete.
		if (!tci.isEx()) {
			this.app = (AussomObject)tci;
		} else {
			AussomException ex = (AussomException)tci;
			this.aussomServerLogger.info(ex.toString());
		}
	}

	protected void initApi(Engine ceng) {
		try {
			AussomApiBuilder builder = new AussomApiBuilder(ceng, this.appName);
			StringBuilder api = new StringBuilder();
			OpenApi lapi = builder.renderApi(api);

			this.api = lapi;
			this.apiDef = api.toString();
		} catch (Exception e) {
			this.aussomServerLogger.err("Failed to build API. Message: " + e.getMessage());
			// An empty definition keeps /api answering rather than failing.
			this.apiDef = "";
		}
	}

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		this.aussomServerLogger.dbg("Request: " + exchange.getRequestPath());
		if (!this.initCompleted) {
			String errorMessage = "App not initilized properly.";
			this.aussomServerLogger.err(errorMessage);
			handle500(exchange, new Exception(errorMessage));
			return;
		}

		try {
			// Get request path and get the resource for the handler call.
			String reqPath = exchange.getRequestPath().substring(1 + this.appName.length());
			// A bare "/Admin" leaves an empty string, which is treated as the root.
			if (reqPath.equals("")) reqPath = "/";
			if (reqPath.equals("/api")) {
				// /api is answered before authentication, so the OpenAPI document needs no key.
				AussomServer.get().getConfig().getKpiUsage().incrementTotalApiRequests();
				this.renderApi(exchange);
				return;
			}
			String resource = "";
			if (reqPath.trim().equals("/") || reqPath.trim().toLowerCase().equals("index")) {
				resource = "index";
			} else {
				// The leading slash yields an empty first element: "/application/x" splits to ["",
				// "application", "x"], so parts[1] is the first segment. A path like "//" splits
				// to nothing and leaves the resource empty.
				String[] parts = reqPath.split("/");
				if (parts.length > 1)
					resource = parts[1];
			}

			// Health is served without authentication.
			if (resource.equals("health")) {
				// Goes through the normal lookup, so health is served only if Admin has a public
				// health() function.
				this.runHandler(resource, exchange);
				return;
			}

			// authenticate writes the 401/403 response itself; just stop here.
			if (!authenticate(exchange)) return;

			// Checked after authentication so unauthenticated callers get 401, not 404.
			if (resource.equals("")) {
				this.handle404(exchange);
				return;
			}

			// Never null here: authenticate attached it before returning true.
			AdminServerClient client = exchange.getAttachment(CLIENT_KEY);
			String method = exchange.getRequestMethod().toString();
			String required = requiredPermission(resource, method);
			if (!hasPermission(client, required)) {
				this.handle403(exchange, "Client '" + client.getName() + "' lacks '" + required + "' permission.");
				return;
			}

			this.runHandler(resource, exchange);
		} catch (Exception e) {
			e.printStackTrace();
			this.aussomServerLogger.err(e.getMessage());
			this.handle500(exchange, e);
		}
	}

	/**
	 * Validates the X-API-KEY header against the configured clients.
	 * Writes a 401 (missing or unknown key) or a 403 (source IP not allowed)
	 * and returns false when the request is rejected; otherwise returns true
	 * and attaches the matched client to the exchange.
	 */
	private boolean authenticate(HttpServerExchange exchange) {
		String key = "";
		if (exchange.getRequestHeaders().contains("X-API-KEY")) {
			key = exchange.getRequestHeaders().getFirst("X-API-KEY");
		}
		// An empty header value is rejected the same as a missing one.
		if (key == null || key.isEmpty()) {
			this.handle401(exchange, "Missing X-API-KEY header.");
			return false;
		}

		AdminServerConfig acfg = this.aussomServer.getConfig().getAdminServerConfig();
		AdminServerClient client = acfg.findClientByApiKey(key);
		if (client == null) {
			this.handle401(exchange, "Unknown X-API-KEY.");
			return false;
		}

		// Checked only after the key matched, so an unknown key always gets 401 whatever the
		// source address.
		if (!sourceIpAllowed(client, exchange)) {
			this.handle403(exchange, "Source IP not allowed for client '" + client.getName() + "'.");
			return false;
		}

		exchange.putAttachment(CLIENT_KEY, client);
		return true;
	}

	/**
	 * True if the client has no IP allow-list, or if the connecting address
	 * appears in the comma-separated allow-list.
	 */
	private static boolean sourceIpAllowed(AdminServerClient client, HttpServerExchange exchange) {
		String allowed = client.getAllowedIps();
		// A null or blank allow-list admits every address.
		if (allowed == null || allowed.trim().isEmpty()) return true;

		String src = exchange.getSourceAddress().getAddress().getHostAddress();
		for (String entry : allowed.split(",")) {
			if (entry.trim().equals(src)) return true;
		}
		return false;
	}

	public static final String PERM_ALL = "all";
	public static final String PERM_LIST = "list";
	public static final String PERM_RELOAD = "reload";
	public static final String PERM_WEBHOOK = "webhook";

	/**
	 * Maps a route to the permission it requires:
	 *   reload  POST /application
	 *   webhook any /webhook route
	 *   list    everything else
	 * Webhook is not implied by reload.
	 */
	private static String requiredPermission(String resource, String method) {
		// GET /application needs only "list"; the method match ignores case.
		if (resource.equals("application") && method.equalsIgnoreCase("POST")) return PERM_RELOAD;
		if (resource.equals("webhook")) return PERM_WEBHOOK;
		return PERM_LIST;
	}

	/**
	 * A client with no permissions can do nothing; otherwise the granted
	 * permission must be exactly "all" (wildcard) or match what's required.
	 */
	private static boolean hasPermission(AdminServerClient client, String required) {
		if (client == null) return false;
		String granted = client.getPermissions();
		if (granted == null) return false;
		// The whole permissions string is compared, so a client holds one permission or "all".
		if (granted.equals(PERM_ALL)) return true;
		return granted.equals(required);
	}

	/**
	 * Runs the handler for this resource.
	 * @param Resource The resource function name in the app class. For
	 * example: /Admin/application maps to public function application()
	 * in the Admin class.
	 * @param exchange The HttpServerExchange for this request.
	 */
	private void runHandler(String Resource, HttpServerExchange exchange) {
		boolean functFound = false;
		String functName = "";
		astClass cls = (astClass)this.eng.getClasses().get(this.appName);

		if (cls.hasAnyFunctionByName(Resource)) {
			// Only public, non-constructor functions are reachable over HTTP.
			boolean reachable = false;
			for (astFunctDef funct : cls.getFunctionsByName(Resource)) {
				// Excludes the constructor, which shares the class name. One public overload is
				// enough to make the name reachable.
				if (!funct.getName().equals(this.appName)
						&& funct.getAccessType() == AccessType.aPublic) {
					reachable = true;
					break;
				}
			}
			if (reachable) {
				functFound = true;
				functName = Resource;
			}
		}

		if (functFound) {
			// Get runtime environment and arguments list. Then call function in the class.
			try {
				this.callHandler(cls, functName, exchange);
				// Also logged when the Aussom function returned an exception value, since
				// callHandler only logs those.
				this.aussomServerLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
			} catch (Exception e) {
				e.printStackTrace();
				this.aussomServerLogger.err(e.getMessage());
				this.handle500(exchange, e);
			}
		} else {
			this.handle404(exchange);
		}
	}

	/**
	 * Runs the function in the main app class.
	 * @param cls astClass of the main application class.
	 * @param functName The resource name to call.
	 * @param exchange The original HTTP request/response exchange.
	 * @throws Exception
	 */
	private void callHandler(astClass cls, String functName, HttpServerExchange exchange) throws Exception {
		CallStack callStack = new CallStack();
		Environment tenv = new Environment(this.eng);
		Members locals = new Members();
		// Each request gets its own call stack and locals.
		tenv.setEnvironment(null, locals, callStack);
		
		// Build function args with just the HTTPReq object.
		AussomList functArgs = new AussomList(false);
		String basePath = "/" + this.appName + "/" + functName;
		// The HttpReq object is the only argument. For "application" its base path is
		// "/Admin/application".
		functArgs.add(this.getHttpReqObj(tenv, basePath, exchange));

		// Call function in the application class
		tenv.setClassInstance(this.app);
		AussomType ret = new AussomNull();
		ret = cls.call(tenv, false, functName, functArgs);
		if (ret.isEx()) {
			AussomException ex = (AussomException)ret;
			this.aussomServerLogger.err(ex.str());
		}
	}

	/**
	 * Creates the HttpReq aussom object.
	 * @param tenv Aussom Environment
	 * @param BasePath The base path for the request object.
	 * @param exchange The HttpServerExchange for the request.
	 * @return AussomObject for HttpReq.
	 * @throws Exception
	 */
	private AussomObject getHttpReqObj(Environment tenv, String BasePath, HttpServerExchange exchange) throws Exception {
		if (this.eng.getClasses().keySet().contains("HttpReq")) {
			AussomObject reqObj = (AussomObject)((astClass)this.eng.getClasses().get("HttpReq")).instantiate(tenv, false, new AussomList());
			HttpReqObj hro = (HttpReqObj)reqObj.getExternObject();
			hro.setHttpServerExchangeObject(BasePath, exchange);
			return reqObj;
		} else {
			throw new Exception("Attempting to instantiate HttpReq object but the class wasn't found.");
		}
	}

	private void renderApi(HttpServerExchange exchange) throws IOException {
		exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/yaml");
		// apiDef is empty if building the API failed, so /api then returns an empty 200 body.
		exchange.getResponseSender().send(ByteBuffer.wrap(this.apiDef.getBytes()));

		this.aussomServerLogger.info("[200] OK '" + exchange.getRequestPath() + "'");
	}

	/**
	 * Writes a JSON error envelope: {"error": {"code": <int>, "message": "<msg>"}}
	 */
	private void writeJsonError(HttpServerExchange exchange, int status, String message) {
		// Status and content type must be set before send() commits the response.
		exchange.setStatusCode(status);
		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
		// Backslashes are escaped first so the ones added for quotes are not doubled: a"b becomes
		// a\"b.
		String safe = (message == null) ? "" : message
			.replace("\\", "\\\\")
			.replace("\"", "\\\"");
		// For a 404: {"error":{"code":404,"message":"Resource not found."}}
		String body = "{\"error\":{\"code\":" + status + ",\"message\":\"" + safe + "\"}}";
		exchange.getResponseSender().send(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
	}

	private void handle401(HttpServerExchange exchange, String message) {
		this.aussomServerLogger.info("[401] UNAUTHORIZED '" + exchange.getRequestPath() + "': " + message);
		this.writeJsonError(exchange, StatusCodes.UNAUTHORIZED, message);
	}

	private void handle403(HttpServerExchange exchange, String message) {
		this.aussomServerLogger.info("[403] FORBIDDEN '" + exchange.getRequestPath() + "': " + message);
		this.writeJsonError(exchange, StatusCodes.FORBIDDEN, message);
	}

	private void handle404(HttpServerExchange exchange) {
		this.aussomServerLogger.info("[404] NOT_FOUND '" + exchange.getRequestPath() + "'");
		this.writeJsonError(exchange, StatusCodes.NOT_FOUND, "Resource not found.");
	}

	private void handle500(HttpServerExchange exchange, Exception e) {
		// Counts every 500, including requests refused because init did not complete.
		AussomServer.get().getConfig().getKpiUsage().incrementTotalUnhandledExceptions();
		// A null message falls back to toString(), which at least names the exception class.
		String msg = (e == null) ? "Internal server error."
			: (e.getMessage() == null ? e.toString() : e.getMessage());
		this.aussomServerLogger.err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + msg);
		this.writeJsonError(exchange, StatusCodes.INTERNAL_SERVER_ERROR, msg);
	}
}
