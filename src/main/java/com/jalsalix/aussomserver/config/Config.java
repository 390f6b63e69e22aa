/*
 * Holds the server's settings, read from a YAML file in which a top-level env value names the
 * section to use, and also creates and removes apps on disk and encrypts text with a key. The
 * constructor fixes the file name, app directory and key. load() then runs loadYaml(), which
 * applies the chosen environment's server block and the top-level admin block, and passes the app
 * directory, with a trailing slash, to AppConfig. Each app change goes through AppConfig and saves
 * it, while createAppOnDisk and removeAppOnDisk handle the directories. getUsage reports the
 * KpiUsage counters as JSON.
 */
package com.jalsalix.aussomserver.config;

import com.aussom.types.AussomMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerAppBase;
import com.jalsalix.aussomserver.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.ConfigurationException;

import org.jasypt.util.text.AES256TextEncryptor;
import org.yaml.snakeyaml.Yaml;

public class Config {
    /**
     * Password for encrypt and decrypt. The constructor sets it from the system value or from the
     * Config AussomServer currently holds, and loadYaml replaces it with any non-blank top-level
     * key from the file.
     */
    private String key = "";
    /**
     * Request counters for the server; getUsage reads them and resets them through getUsageRecord.
     */
    private KpiUsage usage = new KpiUsage();
    /**
     * Replaced in loadYaml by the trimmed env value, which names the top-level YAML section to
     * read.
     */
    private String environment = "local";
    /**
     * Set only by the constructor; "config.yaml" when no file is given, which resolves against the
     * working directory.
     */
    private String fileName = "";

    // Global server settings.
    private String name = "Integration Platform Server";
    private String host = "localhost";
    private int port = 8080;
    /**
     * The constructor overwrites this default, and a server-block appDir may overwrite it again
     * before load() hands it to AppConfig.
     */
    private String appDir = "apps";
    private String logDir = "logs";
    private String logLevel = "info";
    private boolean debugLogging = false;

    // Per-extension cache headers for files served from a YAML host's
    // publicHttpDirectory. Defaults are no-cache for html/css/js and for
    // everything else.
    private PublicResourceCacheConfig cache = PublicResourceCacheConfig.defaults();

    // YAML-loaded scheduler settings. Defaults are constants; application
    // happens in loadServer.
    private int schedulerThreadPoolSize = 4;
    private long schedulerShutdownGraceMs = 30_000L;
    private int schedulerHistoryPerJob = 10;
    private String schedulerHistoryDbFile = "scheduler-history.db";

    public int getSchedulerThreadPoolSize() { return schedulerThreadPoolSize; }
    public long getSchedulerShutdownGraceMs() { return schedulerShutdownGraceMs; }
    public int getSchedulerHistoryPerJob() { return schedulerHistoryPerJob; }
    public String getSchedulerHistoryDbFile() { return schedulerHistoryDbFile; }

    // YAML-loaded listener settings (universal across all listener kinds).
    private long listenerDrainTimeoutMs = 5_000L;
    private String listenerThreadNamePrefix = "aussom-listener-";
    private boolean listenerAutoRestart = false;
    private long listenerAutoRestartBackoffMs = 5_000L;
    /**
     * Stays -1 unless the listener block supplies a number.
     */
    private int listenerAutoRestartMaxAttempts = -1;

    public long getListenerDrainTimeoutMs() { return listenerDrainTimeoutMs; }
    public String getListenerThreadNamePrefix() { return listenerThreadNamePrefix; }
    public boolean isListenerAutoRestart() { return listenerAutoRestart; }
    public long getListenerAutoRestartBackoffMs() { return listenerAutoRestartBackoffMs; }
    public int getListenerAutoRestartMaxAttempts() { return listenerAutoRestartMaxAttempts; }

    // YAML-loaded debug settings (env-scoped; defaults to loopback).
    private boolean debugEnabled = false;
    private int debugPort = 4711;
    private String debugHost = "127.0.0.1";
    /**
     * loadServer only ever stores "stdio" or "tcp" here, lowercased, but setDebugTransport accepts
     * any string.
     */
    private String debugTransport = "tcp";
    private boolean debugSuspendOnEntry = false;
    private boolean debugWaitForClient = true;
    private long debugWaitForClientTimeoutMs = 60_000L;

    public boolean isDebugEnabled() { return debugEnabled; }
    public int getDebugPort() { return debugPort; }
    public String getDebugHost() { return debugHost; }
    public String getDebugTransport() { return debugTransport; }
    public boolean isDebugSuspendOnEntry() { return debugSuspendOnEntry; }
    public boolean isDebugWaitForClient() { return debugWaitForClient; }
    public long getDebugWaitForClientTimeoutMs() { return debugWaitForClientTimeoutMs; }

    public void setDebugEnabled(boolean v) { this.debugEnabled = v; }
    public void setDebugPort(int v) { this.debugPort = v; }
    public void setDebugHost(String v) { this.debugHost = v; }
    public void setDebugTransport(String v) { this.debugTransport = v; }
    public void setDebugSuspendOnEntry(boolean v) { this.debugSuspendOnEntry = v; }
    public void setDebugWaitForClient(boolean v) { this.debugWaitForClient = v; }
    public void setDebugWaitForClientTimeoutMs(long v) { this.debugWaitForClientTimeoutMs = v; }

    private AppConfig appConfig = new AppConfig();
    private AdminServerConfig adminServerConfig = new AdminServerConfig();

    // Server properties.
    private AussomMap properties = new AussomMap();

    // Raw `securityManager:` stanza from config.yaml, if any.
    private Map<String, Object> securityManagerProperties = new LinkedHashMap<>();

    /**
     * Returns the field itself, so callers see the map that loadServer assigned; each loadServer
     * run replaces it with a new map.
     */
    public Map<String, Object> getSecurityManagerProperties() { return securityManagerProperties; }

    // Optional directory to scan for APaC modules, from the apac.modulesDir setting.
    private String apacModulesDir = "";

    /**
     * Empty unless the apac block sets a String modulesDir, which is trimmed.
     */
    public String getApacModulesDir() { return apacModulesDir; }

    public String getEnvironment() {
        return environment;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String Name) {
        this.name = Name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAppDir() {
        return appDir;
    }

    public void setAppDir(String appDir) {
        this.appDir = appDir;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public PublicResourceCacheConfig getCache() {
        return cache;
    }

    public void setCache(PublicResourceCacheConfig cache) {
        this.cache = cache;
    }

    public AdminServerConfig getAdminServerConfig() {
        return adminServerConfig;
    }

    public String getKey() { return key; }

    public AussomMap getProperties() {
        return properties;
    }

    public void setProperties(AussomMap properties) {
        this.properties = properties;
    }

    /**
     * Both arguments must be non-null because trim() is called on them; blank or whitespace-only
     * values fall back to config.yaml and apps, other values are trimmed. AussomServer's logger
     * must already be available. Without the aussomserver.key system value, the key is copied from
     * the Config AussomServer currently returns, if that key is non-empty; otherwise an error is
     * logged and key stays as initialised.
     */
    public Config(String configFile, String appDir) {
        if (configFile.trim().equals("")) {
            this.fileName = "config.yaml";
            AussomServer.get().getLogger().info("No config file provided (-cf), using './config.yaml'.");
        } else {
            this.fileName = configFile.trim();
            AussomServer.get().getLogger().info("Looking for config in provided file (-cf): " + fileName);
        }

        if (appDir.trim().equals("")) {
            this.appDir = "apps";
            AussomServer.get().getLogger().info("No app directory provided (-ad), using './apps'.");
        } else {
            this.appDir = appDir.trim();
            AussomServer.get().getLogger().info("Looking for apps in provided app directory (-ad): " + this.appDir);
        }

        // Load the key from command line as VM argument instead of loading
        // from the config file.
        if (Util.hasSystemValue("aussomserver.key")) {
            key = Util.getSystemValue("aussomserver.key");
            AussomServer.get().getLogger().info("Secure key provided as program argument (-Daussomserver.key), well done!");
        } else {
            // If key is in the config file, use that one as a last ditch effort to make this work but include a warning.
            if (AussomServer.get().getConfig() == null || AussomServer.get().getConfig().getKey() == null || AussomServer.get().getConfig().getKey().equals("")) {
                AussomServer.get().getLogger().err("No key found!!! You must supply one to the program (-Daussomserver.key) or in the config file!");
            } else {
                // Copies the key of the Config already registered with AussomServer, not the one
                // in the file being loaded; loadYaml may still replace it later.
                key = AussomServer.get().getConfig().getKey();
                AussomServer.get().getLogger().warn("Key not passed to program with VM arg (-Daussomserver.key), using config file key instead. This should not be used for production!");
            }
        }
    }

    /**
     * Call once after construction and before using app settings. loadYaml must run first because
     * the server block can change appDir. Example: appDir "apps" reaches AppConfig.load as
     * "apps/", "apps/" passes unchanged, and an empty value is passed as is. Parse and
     * missing-section exceptions propagate to the caller.
     */
    public void load() throws Exception {
        loadYaml();
        String rootAppDir = appDir;
        if (!rootAppDir.equals("")) {
            if (!rootAppDir.endsWith("/"))
                rootAppDir += "/";
        }
        appConfig.load(rootAppDir);
    }

    /**
     * Creates the directories and starter file first, so an IOException from the disk step leaves
     * AppConfig without the new app; the app is then registered and the configuration saved.
     */
    public void addAppConfig(AussomServerAppBase hab) throws IOException {
        createAppOnDisk(hab);
        getAppConfig().addAppConfig(hab);
        getAppConfig().save();
    }

    /**
     * Does not register the app, so it only persists changes to an app AppConfig already holds.
     * getPublicHttpDirectory must be non-null here, and a newly named public directory is created;
     * the old one is left on disk.
     */
    public void updateAppConfig(AussomServerAppBase hab) throws IOException {
        if (!hab.getPublicHttpDirectory().equals("")) {
            File publicHttpDir = new File(hab.getAppDirectory() + "/" + hab.getPublicHttpDirectory());
            if (!publicHttpDir.exists())
                publicHttpDir.mkdirs();
        }
        getAppConfig().save();
    }

    public void deleteAppConfig(AussomServerAppBase hab) throws IOException {
        // remove(key, value) drops the entry only when the name maps to an object equal to hab.
        // The save runs before the directory is deleted, so a failed delete leaves files on disk
        // but no registration.
        getAppConfig().getApplications().remove(hab.getAppName(), hab);
        getAppConfig().save();
        removeAppOnDisk(hab);
    }

    public KpiUsage getKpiUsage() {
        return this.usage;
    }

    /**
     * getUsageRecord resets the counters, so each call reports only the period since the previous
     * call. getKpiUsage().getUsageSnapshot() reads without resetting.
     */
    public String getUsage() throws JsonProcessingException {
        UsageRecord rec = usage.getUsageRecord();
        ObjectMapper om = new ObjectMapper();
        return om.writeValueAsString(rec);
    }

    /**
     * Reads in this order: the top-level key, then env, then the section it names, whose server
     * map is required. Example: env: qa reads root.qa.server. A missing env, a missing qa section
     * or a qa section without server each raise ConfigurationException. The admin block sits at
     * the top level, not per environment, and is loaded only after the server block succeeds.
     */
    protected void loadYaml() throws Exception {
        Yaml yaml = new Yaml();
        File f = new File(fileName);

        InputStream is = new FileInputStream(f);
        Map<String, Object> root = yaml.load(is);

        // Read the key first.
        if (root.containsKey("key")) {
            // A blank key is ignored and the constructor's key is kept; a non-blank one replaces
            // it, even when the key came from the system value.
            if (!root.get("key").toString().trim().equals(""))
                this.key = root.get("key").toString().trim();
        }

        // Load everything under the environment (local, qa, prod, ...).
        if (root.containsKey("env")) {
            // Any scalar is converted with toString and trimmed, then used as the name of a
            // top-level section.
            this.environment = root.get("env").toString().trim();
            if (root.containsKey(this.environment)) {
                Map<String, Object> env = (Map<String, Object>) root.get(this.environment);
                if (env.containsKey("server")) {
                    loadServer((Map<String, Object>) env.get("server"));

                    if (root.containsKey("admin")) {
                        Map<String, Object> admin = (Map<String, Object>) root.get("admin");
                        this.adminServerConfig.load(admin);
                    }
                } else {
                    throw new ConfigurationException("Error processing config file '" + fileName + "', no server section found in env '" + this.environment + "'!");
                }
            } else {
                throw new ConfigurationException("Error processing config file '" + fileName + "', the environment section '" + this.environment + "' wasn't found!");
            }
        } else {
            throw new ConfigurationException("Error processing config file '" + fileName + "', no 'env' defined! (ie env: local)");
        }
    }

    /**
     * Keys absent from the map keep their current values. The direct casts need matching YAML
     * types: port must be an integer and debugLogging a boolean, otherwise a ClassCastException
     * ends loading. The nested blocks below check instanceof and skip values of the wrong type.
     */
    private void loadServer(Map<String, Object> server) throws Exception {
        name = (String) server.getOrDefault("name", name);
        host = (String) server.getOrDefault("host", host);
        port = (int) server.getOrDefault("port", port);
        appDir = (String) server.getOrDefault("appDir", appDir);
        logDir = (String) server.getOrDefault("logDir", logDir);
        logLevel = (String) server.getOrDefault("logLevel", logLevel);
        debugLogging = (boolean) server.getOrDefault("debugLogging", debugLogging);

        // Optional cache block (maxAge default + byExtension map).
        Object cacheMap = server.get("cache");
        // Merges onto the defaults already in cache, so byExtension entries the YAML does not name
        // keep their values.
        if (cacheMap instanceof Map<?, ?>) {
            cache.applyFromMap((Map<String, Object>) cacheMap);
        }

        // Optional scheduler block. Field-level overrides leave unspecified
        // values at their built-in defaults (set on the fields above).
        Object schedMap = server.get("scheduler");
        if (schedMap instanceof Map<?, ?>) {
            Map<String, Object> sm = (Map<String, Object>) schedMap;
            // Any Number is accepted: a Long is narrowed by intValue, and a float such as 2.5
            // becomes 2.
            if (sm.get("threadPoolSize") instanceof Number)
                schedulerThreadPoolSize = ((Number) sm.get("threadPoolSize")).intValue();
            if (sm.get("shutdownGraceMs") instanceof Number)
                schedulerShutdownGraceMs = ((Number) sm.get("shutdownGraceMs")).longValue();
            if (sm.get("historyPerJob") instanceof Number)
                schedulerHistoryPerJob = ((Number) sm.get("historyPerJob")).intValue();
            Object hdb = sm.get("historyDbFile");
            // An empty string is ignored, so the default file name stays.
            if (hdb instanceof String && !((String) hdb).isEmpty())
                schedulerHistoryDbFile = (String) hdb;
        }

        // Optional listener block with universal listener settings.
        Object lsnMap = server.get("listener");
        if (lsnMap instanceof Map<?, ?>) {
            Map<String, Object> lm = (Map<String, Object>) lsnMap;
            if (lm.get("drainTimeoutMs") instanceof Number)
                listenerDrainTimeoutMs = ((Number) lm.get("drainTimeoutMs")).longValue();
            Object tnp = lm.get("threadNamePrefix");
            if (tnp instanceof String && !((String) tnp).isEmpty())
                listenerThreadNamePrefix = (String) tnp;
            // Only real YAML booleans count; a quoted "true" is a String and is skipped.
            if (lm.get("autoRestart") instanceof Boolean)
                listenerAutoRestart = (Boolean) lm.get("autoRestart");
            if (lm.get("autoRestartBackoffMs") instanceof Number)
                listenerAutoRestartBackoffMs = ((Number) lm.get("autoRestartBackoffMs")).longValue();
            if (lm.get("autoRestartMaxAttempts") instanceof Number)
                listenerAutoRestartMaxAttempts = ((Number) lm.get("autoRestartMaxAttempts")).intValue();
        }

        // Optional debug block. Transport is only accepted as stdio or tcp.
        Object debugMap = server.get("debug");
        if (debugMap instanceof Map<?, ?>) {
            Map<String, Object> dm = (Map<String, Object>) debugMap;
            if (dm.get("enabled") instanceof Boolean)
                debugEnabled = (Boolean) dm.get("enabled");
            if (dm.get("port") instanceof Number)
                debugPort = ((Number) dm.get("port")).intValue();
            if (dm.get("host") instanceof String && !((String) dm.get("host")).isEmpty())
                debugHost = (String) dm.get("host");
            if (dm.get("suspendOnEntry") instanceof Boolean)
                debugSuspendOnEntry = (Boolean) dm.get("suspendOnEntry");
            if (dm.get("waitForClient") instanceof Boolean)
                debugWaitForClient = (Boolean) dm.get("waitForClient");
            if (dm.get("waitForClientTimeoutMs") instanceof Number)
                debugWaitForClientTimeoutMs = ((Number) dm.get("waitForClientTimeoutMs")).longValue();
            // Example: " TCP " is trimmed and lowercased to "tcp" and accepted, while "pipe" is
            // ignored and the previous transport stays.
            if (dm.get("transport") instanceof String) {
                String t = ((String) dm.get("transport")).trim().toLowerCase();
                if (t.equals("stdio") || t.equals("tcp"))
                    debugTransport = t;
            }
        }

        // Optional securityManager stanza. Either a list of maps or a bare
        // map; the raw entries are stashed in a single map.
        securityManagerProperties = parseSecurityManagerSection(server.get("securityManager"));

        // Optional apac block with the modulesDir setting.
        Object apacBlock = server.get("apac");
        if (apacBlock instanceof Map<?, ?>) {
            Object md = ((Map<String, Object>) apacBlock).get("modulesDir");
            // Values that are not Strings are ignored; "  mods " is stored as "mods".
            if (md instanceof String) apacModulesDir = ((String) md).trim();
        }
    }

    /**
     * Flattens a map, or a list of maps, into one insertion-ordered map. List items that are not
     * maps are skipped, and for duplicate keys the later value wins but keeps the first position.
     * Example: [{a: 1}, {b: 2}, {a: 3}] gives {a: 3, b: 2}. null or any other type gives an empty
     * map.
     */
    private static Map<String, Object> parseSecurityManagerSection(Object raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        if (raw instanceof Map<?, ?>) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) raw).entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
        } else if (raw instanceof List<?>) {
            for (Object item : (List<?>) raw) {
                if (item instanceof Map<?, ?>) {
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) item).entrySet()) {
                        out.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        return out;
    }

    /**
     * Example: app "Shop" with directory "apps/Shop" gets "apps/Shop/Shop.aus". The class in the
     * template uses the raw app name and extends AppBase, with an index handler that sends a fixed
     * reply.
     */
    private void createAppOnDisk(AussomServerAppBase hab) throws IOException {
        File appDir = new File(hab.getAppDirectory());
        if (!appDir.exists())
            appDir.mkdirs();

        if (hab.getPublicHttpDirectory() != null && !hab.getPublicHttpDirectory().equals("")) {
            File publicHttpDir = new File(hab.getAppDirectory() + "/" + hab.getPublicHttpDirectory());
            if (!publicHttpDir.exists())
                publicHttpDir.mkdirs();
        }

        String template = "/**\n" +
                " * This is the hello world app! It does nothing amazing\n" +
                " * but demonstrates how to build an Aussom app.\n" +
                " */\n" +
                "class " + hab.getAppName() + " : AppBase {\n" +
                "    public index(req) {\n" +
                "        req.send(\"Hello World!\");\n" +
                "    }\n" +
                "}\n";

        Util.writeFile(hab.getAppDirectory() + "/" + hab.getAppName() + ".aus", template);
    }

    /**
     * Deletes the whole app directory tree, sources and public files included; a directory that
     * does not exist is skipped.
     */
    private void removeAppOnDisk(AussomServerAppBase hab) throws IOException {
        File dir = new File(hab.getAppDirectory());
        if (dir.exists())
            Util.deleteDirectory(dir);
    }

    /**
     * Builds a new jasypt AES-256 text encryptor on each call, with key as its password. Any
     * exception is logged and "" is returned instead of being thrown.
     */
    public String encrypt(String toEncrypt) {
        String encrypted = "";
        try {
            AES256TextEncryptor enc = new AES256TextEncryptor();
            enc.setPassword(this.key);
            encrypted = enc.encrypt(toEncrypt);
        } catch (Exception e) {
            AussomServer.get().getLogger().err(e.getMessage());
        }
        return encrypted;
    }

    /**
     * The input must come from encrypt under the same key; otherwise the error is logged and "" is
     * returned.
     */
    public String decrypt(String toDecrypt) {
        String decrypted = "";
        try {
            AES256TextEncryptor enc = new AES256TextEncryptor();
            enc.setPassword(this.key);
            decrypted = enc.decrypt(toDecrypt);
        } catch (Exception e) {
            AussomServer.get().getLogger().err(e.getMessage());
        }
        return decrypted;
    }
}
