/*
 * Native functions called from an admin .aussom script read server state (applications, config and
 * KPI counters, JVM health, scheduled jobs and client listeners) and return it as instances of
 * named Aussom classes, each built through the engine in newObject. Bad or missing input does not
 * throw; it yields an {error: {code, message}} map from errorMap, and absent arguments default to
 * "" or an empty map through stringArg and mapArg. The webhook path copies request details into
 * environment variables and hands the script run to a daemon thread, so the caller gets an
 * "accepted" result before the script finishes. Shared state is reached through the AussomServer
 * and SchedulerService singletons, and the one shared static formatter is used only under a lock.
 */
package com.jalsalix.aussomserver;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.config.AdminServerConfig;
import com.jalsalix.aussomserver.config.AppConfig;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.config.UsageRecord;
import com.jalsalix.aussomserver.listener.ClientListener;
import com.jalsalix.aussomserver.scheduler.ScheduledJobConfig;
import com.jalsalix.aussomserver.scheduler.ScheduledJobStats;
import com.jalsalix.aussomserver.scheduler.SchedulerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Defines all native Aussom functions for the built-in admin server of
 * AussomServer. These functions easily allow a .aussom file to provide an
 * endpoint that returns data to the caller.
 */
public class AussomAdminServerInterface {
    /**
     * Converts every entry of the app config's applications map into an AdminServerApplication
     * object, in the map's key-set order. The args list is ignored, and an empty map gives an
     * empty list.
     */
    public AussomType listAppplications(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList ret = new AussomList();
        AppConfig ac = AussomServer.get().getConfig().getAppConfig();
        for (String appName : ac.getApplications().keySet()) {
            AussomServerAppBase app = ac.getApplications().get(appName);
            ret.add(appToAdminObject(env, app));
        }

        return ret;
    }

    public AussomType getApplication(Environment env, ArrayList<AussomType> args) throws aussomException {
        // A missing or non-string first argument becomes "", so it reaches the 400 branch below
        // instead of failing on a cast.
        String appName = args.size() > 0 && args.get(0) instanceof AussomString
                ? ((AussomString) args.get(0)).getValue()
                : "";

        // Whitespace-only names count as missing, but a name with text is looked up untrimmed, so
        // " app" gives a 404 even when "app" exists.
        if (appName == null || appName.trim().isEmpty()) {
            return errorMap(400, "Missing 'appName' query parameter.");
        }

        AppConfig ac = AussomServer.get().getConfig().getAppConfig();
        AussomServerAppBase app = ac.getApplications().get(appName);
        if (app == null) {
            return errorMap(404, "Application '" + appName + "' not found.");
        }

        return appToAdminObject(env, app);
    }

    // Re-initializes the named .aussom-based application in place. The body
    // is { appName, action: "reload" }; the only supported action is
    // "reload". Apps that aren't AussomServerApp can't be reloaded this way.
    public AussomType applicationAction(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both arguments are positional, and either one defaults to "" when it is absent or not a
        // string.
        String appName = args.size() > 0 && args.get(0) instanceof AussomString
                ? ((AussomString) args.get(0)).getValue()
                : "";
        String action = args.size() > 1 && args.get(1) instanceof AussomString
                ? ((AussomString) args.get(1)).getValue()
                : "";

        if (appName == null || appName.trim().isEmpty()) {
            return errorMap(400, "Missing 'appName' in request body.");
        }

        if (action == null || action.trim().isEmpty()) {
            return errorMap(400, "Missing 'action' in request body.");
        }

        // The checks run in order (name, action, existence, type), so an unknown app sent with a
        // bad action gets the action error and not a 404. Matching is exact and case-sensitive, so
        // "Reload" is rejected.
        if (!action.equals("reload")) {
            return errorMap(400, "Unknown action '" + action + "'. Supported: reload.");
        }

        AppConfig ac = AussomServer.get().getConfig().getAppConfig();
        AussomServerAppBase app = ac.getApplications().get(appName);
        if (app == null) {
            return errorMap(404, "Application '" + appName + "' not found.");
        }

        if (!(app instanceof AussomServerApp)) {
            return errorMap(400, "Application '" + appName + "' does not support reload.");
        }

        // init() runs on the app instance already held in the applications map, so it is
        // re-initialized in place rather than replaced. Any exception becomes a 500 reply. When
        // the exception has no message, toString() is used so the reply still names the exception
        // type. The old listeners are stopped first, as AussomServer.initApp does, since init
        // registers them again.
        try {
            AussomServer.get().stopAppListeners((AussomServerApp) app);
            ((AussomServerApp) app).init();
        } catch (Exception e) {
            return errorMap(500, "Reload failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }

        // On success the reply is an AdminActionResult object, while every failure above is an
        // error map, so the two outcomes have different shapes.
        AussomObject result = newObject(env, "AdminActionResult");
        result.getMembers().getMap().put("appName", new AussomString(appName));
        result.getMembers().getMap().put("action", new AussomString(action));
        result.getMembers().getMap().put("ok", new AussomBool(true));
        return result;
    }

    /**
     * Takes a single usage snapshot so that all KPI counters come from the same record, then nests
     * it as an AdminKpi object under the "kpi" member of an AdminServerInfo object. Null strings
     * become "" through nullSafe.
     */
    public AussomType getServerInfo(Environment env, ArrayList<AussomType> args) throws aussomException {
        Config cfg = AussomServer.get().getConfig();
        UsageRecord rec = cfg.getKpiUsage().getUsageSnapshot();

        AussomObject kpi = newObject(env, "AdminKpi");
        kpi.getMembers().getMap().put("startTime", new AussomString(nullSafe(rec.getStartTime())));
        kpi.getMembers().getMap().put("endTime", new AussomString(nullSafe(rec.getEndTime())));
        kpi.getMembers().getMap().put("totalRequests", new AussomInt(rec.getTotalRequests()));
        kpi.getMembers().getMap().put("totalUnhandledExceptions", new AussomInt(rec.getTotalUnhandledExceptions()));
        kpi.getMembers().getMap().put("totalDocRequests", new AussomInt(rec.getTotalDocRequests()));
        kpi.getMembers().getMap().put("totalApiRequests", new AussomInt(rec.getTotalApiRequests()));

        AussomObject info = newObject(env, "AdminServerInfo");
        info.getMembers().getMap().put("name", new AussomString(nullSafe(cfg.getName())));
        info.getMembers().getMap().put("host", new AussomString(nullSafe(cfg.getHost())));
        info.getMembers().getMap().put("port", new AussomInt(cfg.getPort()));
        info.getMembers().getMap().put("environment", new AussomString(nullSafe(cfg.getEnvironment())));
        info.getMembers().getMap().put("appDir", new AussomString(nullSafe(cfg.getAppDir())));
        info.getMembers().getMap().put("logDir", new AussomString(nullSafe(cfg.getLogDir())));
        info.getMembers().getMap().put("logLevel", new AussomString(nullSafe(cfg.getLogLevel())));
        info.getMembers().getMap().put("kpi", kpi);

        return info;
    }

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only inside
     * synchronized (HEALTH_SDF). It formats to whole seconds with no zone suffix.
     */
    private static final java.text.SimpleDateFormat HEALTH_SDF = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // Set once at class load, so every health startTime is in UTC whatever the host's zone is.
        HEALTH_SDF.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    }

    // Returns a fast health snapshot: server version, the JVM instant the
    // process came up, and the uptime in milliseconds.
    public AussomType getHealth(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Both values come from the runtime MX bean: the start is epoch milliseconds and the
        // uptime is milliseconds since that start, so startTime plus uptimeMs is roughly the
        // current time.
        long jvmStart = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
        long uptime = java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();

        AussomObject obj = newObject(env, "AdminHealth");
        obj.getMembers().getMap().put("ok", new AussomBool(true));
        obj.getMembers().getMap().put("version", new AussomString(nullSafe(AussomServer.getVersion())));

        synchronized (HEALTH_SDF) {
            obj.getMembers().getMap().put("startTime",
                    new AussomString(HEALTH_SDF.format(new java.util.Date(jvmStart))));
        }

        obj.getMembers().getMap().put("uptimeMs", new AussomInt(uptime));
        return obj;
    }

    public AussomType webhook(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Args 1 to 4 are the headers, query params, raw body and source IP. A missing or wrongly
        // typed one becomes an empty map or "".
        stringArg(args, 0);
        AussomMap headers = mapArg(args, 1);
        AussomMap queryParams = mapArg(args, 2);
        String body = stringArg(args, 3);
        String sourceIp = stringArg(args, 4);

        AdminServerConfig acfg = AussomServer.get().getConfig().getAdminServerConfig();
        String scriptPath = acfg.getWebhookScript();
        // An unset path gives 503, while a configured path that is missing or is a directory gives
        // 500 below.
        if (scriptPath == null || scriptPath.trim().isEmpty()) {
            return errorMap(503, "Webhook is not configured. Set admin.server.webhookScript in config.yaml.");
        }

        // A relative path resolves against the process working directory, and this absolute form
        // is both what runs and what the reply reports.
        File scriptFile = new File(scriptPath).getAbsoluteFile();
        if (!scriptFile.exists() || !scriptFile.isFile()) {
            return errorMap(500, "Webhook script not found: '" + scriptFile.getPath() + "'.");
        }

        String deliveryId = resolveDeliveryId(headers);

        // headerValue does an exact key lookup, so only a lowercase "content-type" key matches; a
        // "Content-Type" key would yield "".
        String resolvedContentType = headerValue(headers, "content-type");
        // Counted in UTF-8 bytes and not in chars, so a body of "é" reports 2.
        int bodyBytes = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;

        // The script receives request details only through these variables and its stdin. Headers
        // and query params are passed as JSON strings, or "{}" if serializing fails.
        Map<String, String> envVars = new HashMap<>();
        envVars.put("AUSSOM_WEBHOOK_DELIVERY_ID", deliveryId);
        envVars.put("AUSSOM_WEBHOOK_SOURCE_IP", nullSafe(sourceIp));
        envVars.put("AUSSOM_WEBHOOK_CONTENT_TYPE", resolvedContentType);
        envVars.put("AUSSOM_WEBHOOK_BODY_BYTES", Integer.toString(bodyBytes));
        envVars.put("AUSSOM_WEBHOOK_HEADERS", mapToJson(env, headers));
        envVars.put("AUSSOM_WEBHOOK_QUERY", mapToJson(env, queryParams));

        // This returns at once, and the script's outcome is only logged, so "accepted" says
        // nothing about whether the script succeeded.
        runWebhookScriptAsync(scriptFile, envVars, body == null ? "" : body, deliveryId);

        AussomObject result = newObject(env, "AdminWebhookResult");
        result.getMembers().getMap().put("ok", new AussomBool(true));
        result.getMembers().getMap().put("status", new AussomString("accepted"));
        result.getMembers().getMap().put("deliveryId", new AussomString(deliveryId));
        result.getMembers().getMap().put("script", new AussomString(scriptFile.getPath()));
        return result;
    }

    /**
     * Builds one AdminScheduledJob object per config the scheduler lists, each carrying its stats,
     * next fire time and recent history.
     */
    public AussomType listSchedules(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList ret = new AussomList();
        SchedulerService svc = SchedulerService.get();
        for (ScheduledJobConfig cfg : svc.listConfigs()) {
            ret.add(scheduleToAdminObject(env, cfg));
        }

        return ret;
    }

    public AussomType listListeners(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList ret = new AussomList();
        // "running" is asked of the listener at call time, while "enabled" and "autoRestart" are
        // read from the ClientListener's own fields.
        for (ClientListener e : AussomServer.get().listenersSnapshot()) {
            AussomObject obj = newObject(env, "AdminClientListener");
            obj.getMembers().getMap().put("appName", new AussomString(nullSafe(e.app.getAppName())));
            obj.getMembers().getMap().put("name", new AussomString(nullSafe(e.listener.getName())));
            obj.getMembers().getMap().put("enabled", new AussomBool(e.enabled));
            obj.getMembers().getMap().put("running", new AussomBool(e.listener.isRunning()));
            obj.getMembers().getMap().put("autoRestart", new AussomBool(e.autoRestart));
            ret.add(obj);
        }

        return ret;
    }

    public AussomType getSchedule(Environment env, ArrayList<AussomType> args) throws aussomException {
        String appName = stringArg(args, 0);
        String functionName = stringArg(args, 1);

        // stringArg turns absent args into "", so isEmpty is enough here. Unlike getApplication, a
        // whitespace-only name is not caught and goes on to the lookup, which then reports 404.
        if (appName.isEmpty()) {
            return errorMap(400, "Missing 'appName' query parameter.");
        }
        if (functionName.isEmpty()) {
            return errorMap(400, "Missing 'functionName' query parameter.");
        }

        // Jobs are keyed by the app and function pair, and the 404 text joins them as
        // "app.function".
        ScheduledJobConfig cfg = SchedulerService.get().getConfig(appName, functionName);
        if (cfg == null) {
            return errorMap(404, "Scheduled job '" + appName + "." + functionName + "' not found.");
        }

        return scheduleToAdminObject(env, cfg);
    }

    /**
     * Merges four scheduler sources into one object: the static config, run stats, the next fire
     * time and the recent run history.
     */
    private AussomObject scheduleToAdminObject(Environment env, ScheduledJobConfig cfg)
            throws aussomException {
        SchedulerService svc = SchedulerService.get();
        ScheduledJobStats stats = svc.getStats(cfg.getAppName(), cfg.getFunctionName());

        AussomObject obj = newObject(env, "AdminScheduledJob");
        obj.getMembers().getMap().put("appName", new AussomString(nullSafe(cfg.getAppName())));
        obj.getMembers().getMap().put("functionName", new AussomString(nullSafe(cfg.getFunctionName())));
        obj.getMembers().getMap().put("name", new AussomString(nullSafe(cfg.getName())));
        obj.getMembers().getMap().put("description", new AussomString(nullSafe(cfg.getDescription())));
        obj.getMembers().getMap().put("scheduleType", new AussomString(cfg.scheduleType()));
        obj.getMembers().getMap().put("scheduleExpr", new AussomString(cfg.scheduleExpr()));
        obj.getMembers().getMap().put("enabled", new AussomBool(cfg.isEnabled()));
        obj.getMembers().getMap().put("logFile", new AussomString(nullSafe(cfg.getLogFile())));
        obj.getMembers().getMap().put("isRunning", new AussomBool(stats.isRunning()));
        obj.getMembers().getMap().put("runCount", new AussomInt(stats.getRunCount()));
        obj.getMembers().getMap().put("errorCount", new AussomInt(stats.getErrorCount()));
        obj.getMembers().getMap().put("skipCount", new AussomInt(stats.getSkipCount()));
        obj.getMembers().getMap().put("lastError", new AussomString(nullSafe(stats.getLastError())));
        obj.getMembers().getMap().put("lastDurationMs", new AussomInt(stats.getLastDurationMs()));
        // formatMillis returns "" for 0, so a job that has never run shows an empty lastRunStart.
        obj.getMembers().getMap().put("lastRunStart", new AussomString(formatMillis(stats.getLastStartMillis())));
        // Left empty while a run is in progress, so the end time of the previous run is never
        // shown beside a newer start. It is also empty when no run has ended yet (end millis 0).
        obj.getMembers().getMap().put("lastRunEnd",
                (!stats.isRunning() && stats.getLastEndMillis() != 0L)
                        ? new AussomString(formatMillis(stats.getLastEndMillis()))
                        : new AussomString(""));

        java.util.Date next = svc.getNextFireTime(cfg.getAppName(), cfg.getFunctionName());
        // A null next fire time is reported as "".
        obj.getMembers().getMap().put("nextFireTime", new AussomString(
                next == null ? "" : formatMillis(next.getTime())));

        AussomList history = new AussomList();
        com.jalsalix.aussomserver.scheduler.SchedulerHistoryStore store = svc.getHistory();
        // Without a history store the list stays empty, so the object always has a "history"
        // member.
        if (store != null) {
            for (com.jalsalix.aussomserver.scheduler.ScheduledJobRun run
                    : store.recent(cfg.getAppName(), cfg.getFunctionName())) {
                AussomObject runObj = newObject(env, "AdminScheduledJobRun");
                runObj.getMembers().getMap().put("startTime", new AussomString(nullSafe(run.startTime)));
                runObj.getMembers().getMap().put("endTime", new AussomString(nullSafe(run.endTime)));
                runObj.getMembers().getMap().put("durationMs", new AussomInt(run.durationMs));
                runObj.getMembers().getMap().put("status", new AussomString(nullSafe(run.status)));
                runObj.getMembers().getMap().put("errorMessage", new AussomString(nullSafe(run.errorMessage)));
                history.add(runObj);
            }
        }
        obj.getMembers().getMap().put("history", history);

        return obj;
    }

    /**
     * Gives ISO-8601 UTC with milliseconds: 1000 formats as 1970-01-01T00:00:01.000Z, and 0 or a
     * negative value gives "". A new formatter is built on each call, so no instance is shared
     * across threads.
     */
    private static String formatMillis(long millis) {
        if (millis <= 0L) return "";
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return sdf.format(new java.util.Date(millis));
    }

    public AussomType errorResponse(Environment env, ArrayList<AussomType> args) throws aussomException {
        // A missing or non-integer code defaults to 500 and a missing message defaults to "",
        // which lets a script build the same error shape this class returns.
        long code = args.size() > 0 && args.get(0) instanceof AussomInt
                ? ((AussomInt) args.get(0)).getValue()
                : 500L;
        String message = args.size() > 1 && args.get(1) instanceof AussomString
                ? ((AussomString) args.get(1)).getValue()
                : "";

        return errorMap((int) code, message);
    }

    /**
     * Copies the app's settings and flags into an AdminServerApplication object, with null strings
     * mapped to "".
     */
    private AussomObject appToAdminObject(Environment env, AussomServerAppBase app) throws aussomException {
        AussomObject obj = newObject(env, "AdminServerApplication");
        obj.getMembers().getMap().put("name", new AussomString(nullSafe(app.getAppName())));
        obj.getMembers().getMap().put("enabled", new AussomBool(app.isEnabled()));
        obj.getMembers().getMap().put("appDirectory", new AussomString(nullSafe(app.getAppDirectory())));
        obj.getMembers().getMap().put("hostResources", new AussomBool(app.getHostResources()));
        obj.getMembers().getMap().put("publicHttpDirectory", new AussomString(nullSafe(app.getPublicHttpDirectory())));
        obj.getMembers().getMap().put("reloadOnFileChange", new AussomBool(app.getReloadOnFileChange()));
        obj.getMembers().getMap().put("hostDocEndpoint", new AussomBool(app.getHostDocEndpoint()));
        obj.getMembers().getMap().put("hostApiEndpoint", new AussomBool(app.getHostApiEndpoint()));
        obj.getMembers().getMap().put("logLevel", new AussomString(nullSafe(app.getLogLevel())));

        return obj;
    }

    private static AussomObject newObject(Environment env, String className) throws aussomException {
        // The engine reports failure by returning an exception-typed value rather than throwing,
        // so isEx is checked and turned into a thrown aussomException. Any other result is cast to
        // AussomObject.
        AussomType obj = env.getEngine().instantiateObject(className);
        if (obj.isEx()) {
            throw new aussomException(
                    "AussomAdminServerInterface.newObject('" + className + "'): instantiateObject returned an exception: " + obj);
        }

        return (AussomObject) obj;
    }

    /**
     * Produces {"error": {"code": 404, "message": "..."}}, and a null message becomes "".
     */
    private static AussomMap errorMap(int code, String message) {
        AussomMap inner = new AussomMap();
        inner.put("code", new AussomInt(code));
        inner.put("message", new AussomString(message == null ? "" : message));

        AussomMap outer = new AussomMap();
        outer.put("error", inner);

        return outer;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns "" when the index is out of range or the value there is not a string.
     */
    private static String stringArg(ArrayList<AussomType> args, int idx) {
        if (args.size() > idx && args.get(idx) instanceof AussomString) {
            return ((AussomString) args.get(idx)).getValue();
        }

        return "";
    }

    /**
     * Returns a new empty map in the same cases, so callers can read the result without checking
     * for null.
     */
    private static AussomMap mapArg(ArrayList<AussomType> args, int idx) {
        if (args.size() > idx && args.get(idx) instanceof AussomMap) {
            return (AussomMap) args.get(idx);
        }

        return new AussomMap();
    }

    /**
     * A header with a non-string value, such as a list, is treated the same as an absent one and
     * gives "".
     */
    private static String headerValue(AussomMap headers, String name) {
        AussomType v = headers.getValue().get(name);
        if (v instanceof AussomString) {
            return ((AussomString) v).getValue();
        }

        return "";
    }

    /**
     * Uses an id supplied by the sender, checking the two delivery headers in this order, and
     * otherwise a random UUID. Either way every run gets a non-empty tag and thread name.
     */
    private static String resolveDeliveryId(AussomMap headers) {
        String id = headerValue(headers, "x-github-delivery");
        if (!id.isEmpty()) return id;

        id = headerValue(headers, "x-gitlab-event-uuid");
        if (!id.isEmpty()) return id;

        return UUID.randomUUID().toString();
    }

    /**
     * toJson may return an AussomString or another type, and the latter falls back to
     * getValueString. Any exception yields "{}", so a map that cannot be serialized does not stop
     * the webhook.
     */
    private static String mapToJson(Environment env, AussomMap map) {
        try {
            AussomType json = map.toJson(env, new ArrayList<>());
            if (json instanceof AussomString) {
                return ((AussomString) json).getValue();
            }
            return json.getValueString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Starts one new thread per delivery, named after its delivery id. Being a daemon thread, it
     * does not hold up JVM exit.
     */
    private static void runWebhookScriptAsync(File scriptFile, Map<String, String> envVars,
            String body, String deliveryId) {
        Thread t = new Thread(() -> {
            // Each run creates its own logger that writes to the admin log in the configured log
            // directory, and every line is prefixed with the delivery tag.
            AussomServerAppLogger logger = new AussomServerAppLogger(
                    AussomServer.get().getConfig().getLogDir(),
                    AdminServer.adminLogName);
            String tag = "[webhook " + deliveryId + "]";
            try {
                logger.info(tag + " starting script: " + scriptFile.getPath());

                // Windows is detected by an os.name prefix. The script path is given as the
                // command string to cmd.exe /c or sh -c, so the file must be runnable by that
                // shell on its own.
                boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
                ProcessBuilder pb = isWindows
                        ? new ProcessBuilder("cmd.exe", "/c", scriptFile.getPath())
                        : new ProcessBuilder("/bin/sh", "-c", scriptFile.getPath());

                // The webhook variables are added on top of the environment the server process
                // already passes to children.
                pb.environment().putAll(envVars);
                // Merging stderr into stdout lets one reader drain both streams, so every line
                // lands in the log and neither pipe is left unread.
                pb.redirectErrorStream(true);

                Process process = pb.start();

                // The body is written and stdin is closed before any output is read, so a script
                // that reads stdin to EOF sees the end. An empty body simply closes stdin at once.
                try (OutputStream stdin = process.getOutputStream()) {
                    if (body != null && !body.isEmpty()) {
                        stdin.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        logger.info(tag + " " + line);
                    }
                }

                // Waits for exit only after the output reaches EOF, and a non-zero code is logged
                // as an error.
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    logger.info(tag + " exit code 0");
                } else {
                    logger.err(tag + " exit code " + exitCode);
                }
            } catch (IOException e) {
                logger.err(tag + " IO error: " + e.getMessage());
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here before logging.
                Thread.currentThread().interrupt();
                logger.err(tag + " interrupted: " + e.getMessage());
            } catch (Exception e) {
                logger.err(tag + " unexpected error: " + e.getMessage());
            }
        }, "aussom-webhook-" + deliveryId);
        t.setDaemon(true);
        t.start();
    }
}
