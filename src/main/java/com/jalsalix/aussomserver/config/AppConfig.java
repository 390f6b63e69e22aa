/*
 * Reads the app list from applications.yaml in the app root directory into a map keyed by app
 * name, and writes it back in the same shape. load has to run before save, because it records
 * appRootDir, which builds the file path and is stripped from each app directory on save.
 * loadApplications turns each list entry into an AussomServerApp, filling defaults for absent
 * keys. The two parse helpers turn optional schedules and listeners maps into override objects,
 * which saveYaml writes back under the same keys, including 'desc' for a schedule description.
 */
package com.jalsalix.aussomserver.config;

import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppBase;
import com.jalsalix.aussomserver.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.yaml.snakeyaml.Yaml;

/**
 * Application configuration.
 */
public class AppConfig {
    /**
     * Path of the file given to loadYaml, used to open it and in error messages.
     */
    private String fileName = "";
    /**
     * Joined directly to names, so it needs a trailing separator: "/srv/apps/" gives
     * "/srv/apps/applications.yaml".
     */
    private String appRootDir = "";
    /**
     * A HashMap, so saved apps come out in hash iteration order rather than load order.
     */
    private Map<String, AussomServerAppBase> applications = new HashMap<>();

    public Map<String, AussomServerAppBase> getApplications() {
        return applications;
    }

    public void setApplications(Map<String, AussomServerAppBase> applications) {
        this.applications = applications;
    }

    /**
     * Loads the applications.yaml config into the config structure.
     * @param AppRootDir Root directory containing the applications.yaml file.
     * @throws Exception
     */
    public void load(String AppRootDir) throws Exception {
        this.appRootDir = AppRootDir;
        this.loadYaml(this.appRootDir + "applications.yaml");
    }

    /**
     * Saves the applications.yaml config.
     * @throws IOException
     */
    public void save() throws IOException {
        this.saveYaml(this.appRootDir + "applications.yaml");
    }

    /**
     * Adds an application config to the base application config structure.
     * @param acr Application instance.
     */
    public void addAppConfig(AussomServerAppBase acr) {
        // An app whose name is already present replaces the earlier entry.
        this.applications.put(acr.getAppName(), acr);
    }

    protected void saveYaml(String FileName) throws IOException {
        // Create an instance of Yaml
        Yaml yaml = new Yaml();
        // This local list shadows the applications field and holds the plain maps handed to
        // SnakeYAML.
        List<Object> applications = new ArrayList<>();

        for (AussomServerAppBase hab : this.applications.values()) {
            Map<String, Object> app = new HashMap<>();
            app.put("name", hab.getAppName());
            app.put("enabled", hab.isEnabled());
            // removed the app root dir from the app dir
            app.put("appDirectory", hab.getAppDirectory().substring(this.appRootDir.length()));
            app.put("hostResources", hab.getHostResources());
            app.put("publicHttpDirectory", hab.getPublicHttpDirectory());
            app.put("reloadOnFileChange", hab.getReloadOnFileChange());
            app.put("hostDocEndpoint", hab.getHostDocEndpoint());
            app.put("hostApiEndpoint", hab.getHostApiEndpoint());
            app.put("logLevel", hab.getLogLevel());

            // Per-schedule overrides, only emitted when non-empty.
            java.util.Map<String, com.jalsalix.aussomserver.scheduler.ScheduleOverride> overrides = hab.getScheduleOverrides();
            // Apps without overrides get no schedules key at all; LinkedHashMap keeps the entries
            // in the override map's iteration order.
            if (overrides != null && !overrides.isEmpty()) {
                Map<String, Object> sched = new LinkedHashMap<>();
                for (Map.Entry<String, com.jalsalix.aussomserver.scheduler.ScheduleOverride> e : overrides.entrySet()) {
                    Map<String, Object> body = new LinkedHashMap<>();
                    com.jalsalix.aussomserver.scheduler.ScheduleOverride ov = e.getValue();
                    // A field is written only when its has-check passes, matching
                    // parseScheduleOverrides, which sets a field only for a value of the right
                    // type.
                    if (ov.hasCron()) body.put("cron", ov.getCron());
                    if (ov.hasEvery()) body.put("every", ov.getEvery());
                    if (ov.hasName()) body.put("name", ov.getName());
                    if (ov.hasDescription()) body.put("desc", ov.getDescription());
                    if (ov.hasLogFile()) body.put("logFile", ov.getLogFile());
                    if (ov.hasEnabled()) body.put("enabled", ov.getEnabled());
                    sched.put(e.getKey(), body);
                }
                app.put("schedules", sched);
            }

            // Per-listener overrides — same pattern as schedules. Only
            // emit non-empty.
            java.util.Map<String, com.jalsalix.aussomserver.listener.ListenerOverride> lov = hab.getListenerOverrides();
            if (lov != null && !lov.isEmpty()) {
                Map<String, Object> lsn = new LinkedHashMap<>();
                for (Map.Entry<String, com.jalsalix.aussomserver.listener.ListenerOverride> e : lov.entrySet()) {
                    Map<String, Object> body = new LinkedHashMap<>();
                    com.jalsalix.aussomserver.listener.ListenerOverride ov = e.getValue();
                    if (ov.hasEnabled()) body.put("enabled", ov.getEnabled());
                    if (ov.hasAutoRestart()) body.put("autoRestart", ov.getAutoRestart());
                    if (ov.hasAutoRestartBackoffMs()) body.put("autoRestartBackoffMs", ov.getAutoRestartBackoffMs());
                    if (ov.hasAutoRestartMaxAttempts()) body.put("autoRestartMaxAttempts", ov.getAutoRestartMaxAttempts());
                    lsn.put(e.getKey(), body);
                }
                app.put("listeners", lsn);
            }

            applications.add(app);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("applications", applications);

        // Dump data to a string and write it to the file
        Util.writeFile(FileName, yaml.dump(data));
    }

    protected void loadYaml(String FileName) throws Exception {
        this.fileName = FileName;

        // Create an instance of Yaml
        Yaml yaml = new Yaml();

        // Load YAML file
        File f = new File(this.fileName);

        InputStream is = new FileInputStream(f);
        // SnakeYAML parses the stream into nested maps and lists; the top level must be a map, and
        // a file without an 'applications' key loads no apps.
        Map<String, Object> root = yaml.load(is);

        // Get all apps
        if (root.containsKey("applications")) {
            List<Object> appList = (List<Object>)root.get("applications");
            if (appList != null)
                this.loadApplications(appList);
        }
    }

    private void loadApplications(List<Object> appList) throws Exception {
        for (Object appObj : appList) {
            // Each list entry must be a map; any other type fails this cast with
            // ClassCastException.
            Map<String, Object> appMap = (Map<String, Object>)appObj;

            String appName = "";
            String appDirectory = "";

            // A missing name or appDirectory stops the loop with ConfigurationException, and apps
            // already put into the map stay there.
            if (appMap.containsKey("name")) {
                appName = (String)appMap.get("name");

                if (appMap.containsKey("appDirectory")) {
                    // appDirectory is relative to the root: root "/srv/apps/" and value
                    // "aussomTest" give "/srv/apps/aussomTest".
                    appDirectory = this.appRootDir + (String)appMap.get("appDirectory");

                    AussomServerAppBase app = new AussomServerApp(appName, appDirectory);
                    // Absent keys fall back to these defaults: enabled, no resource hosting,
                    // public directory "public", no reload, no doc or API endpoint, and log level
                    // "info". A present key of the wrong type throws ClassCastException.
                    app.setEnabled((boolean)appMap.getOrDefault("enabled", true));
                    app.setHostResources((boolean)appMap.getOrDefault("hostResources", false));
                    app.setPublicHttpDirectory((String)appMap.getOrDefault("publicHttpDirectory", "public"));
                    app.setReloadOnFileChange((boolean)appMap.getOrDefault("reloadOnFileChange", false));
                    app.setHostDocEndpoint((boolean)appMap.getOrDefault("hostDocEndpoint", false));
                    app.setHostApiEndpoint((boolean)appMap.getOrDefault("hostApiEndpoint", false));
                    app.setLogLevel((String)appMap.getOrDefault("logLevel", "info"));

                    // Per-schedule overrides (optional), a map of entry name to
                    // { cron | every, name, desc, logFile, enabled }.
                    if (appMap.get("schedules") instanceof Map) {
                        app.setScheduleOverrides(
                                parseScheduleOverrides(appName, (Map<String, Object>) appMap.get("schedules"))
                        );
                    }

                    // Per-listener overrides (optional), a map of listener name to
                    // { enabled, autoRestart, autoRestartBackoffMs, autoRestartMaxAttempts }.
                    if (appMap.get("listeners") instanceof Map) {
                        app.setListenerOverrides(
                                parseListenerOverrides(appName, (Map<String, Object>) appMap.get("listeners"))
                        );
                    }

                    // A later entry with the same name replaces the earlier one.
                    this.applications.put(appName, app);
                } else {
                    throw new ConfigurationException("Error processing config file '" + this.fileName + "', application '" + appName + "' has no 'appDirectory'.");
                }
            } else {
                throw new ConfigurationException("Error processing config file '" + this.fileName + "', application defined which has no 'name'.");
            }
        }
    }

    /**
     * Builds one override per schedule entry and keeps the YAML order through a LinkedHashMap. A
     * non-map entry throws and names its type, for example "got String". Inside an entry, a value
     * of the wrong type, such as enabled: "yes", is skipped and that field stays unset.
     */
    private static java.util.Map<String, com.jalsalix.aussomserver.scheduler.ScheduleOverride> parseScheduleOverrides(
            String appName, java.util.Map<String, Object> raw) throws ConfigurationException {
        java.util.Map<String, com.jalsalix.aussomserver.scheduler.ScheduleOverride> out
                = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Object> e : raw.entrySet()) {
            String fn = e.getKey();
            Object body = e.getValue();
            if (!(body instanceof java.util.Map)) {
                throw new ConfigurationException("Application '" + appName
                        + "' schedules entry '" + fn + "' must be a map (got "
                        + (body == null ? "null" : body.getClass().getSimpleName()) + ")");
            }
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) body;
            com.jalsalix.aussomserver.scheduler.ScheduleOverride ov
                    = new com.jalsalix.aussomserver.scheduler.ScheduleOverride();
            if (m.get("cron") instanceof String) ov.setCron((String) m.get("cron"));
            if (m.get("every") instanceof String) ov.setEvery((String) m.get("every"));
            if (m.get("name") instanceof String) ov.setName((String) m.get("name"));
            if (m.get("desc") instanceof String) ov.setDescription((String) m.get("desc"));
            if (m.get("logFile") instanceof String) ov.setLogFile((String) m.get("logFile"));
            if (m.get("enabled") instanceof Boolean) ov.setEnabled((Boolean) m.get("enabled"));

            // cron and every are alternatives, so an entry with both is rejected; an entry with
            // neither is accepted.
            if (ov.hasCron() && ov.hasEvery()) {
                throw new ConfigurationException("Application '" + appName
                        + "' schedules.'" + fn
                        + "' has both cron and every; use one.");
            }
            out.put(fn, ov);
        }
        return out;
    }

    /**
     * Same shape as parseScheduleOverrides but for listeners, with no rule that links two fields.
     */
    private static java.util.Map<String, com.jalsalix.aussomserver.listener.ListenerOverride> parseListenerOverrides(
            String appName, java.util.Map<String, Object> raw) throws ConfigurationException {
        java.util.Map<String, com.jalsalix.aussomserver.listener.ListenerOverride> out
                = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Object> e : raw.entrySet()) {
            String name = e.getKey();
            Object body = e.getValue();
            if (!(body instanceof java.util.Map)) {
                throw new ConfigurationException("Application '" + appName
                        + "' listeners entry '" + name + "' must be a map (got "
                        + (body == null ? "null" : body.getClass().getSimpleName()) + ")");
            }
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) body;
            com.jalsalix.aussomserver.listener.ListenerOverride ov
                    = new com.jalsalix.aussomserver.listener.ListenerOverride();
            if (m.get("enabled") instanceof Boolean) ov.setEnabled((Boolean) m.get("enabled"));
            if (m.get("autoRestart") instanceof Boolean) ov.setAutoRestart((Boolean) m.get("autoRestart"));
            // Any Number is accepted because SnakeYAML yields Integer or Long depending on size; a
            // fractional value such as 1500.7 becomes 1500 through longValue.
            if (m.get("autoRestartBackoffMs") instanceof Number)
                ov.setAutoRestartBackoffMs(((Number) m.get("autoRestartBackoffMs")).longValue());
            if (m.get("autoRestartMaxAttempts") instanceof Number)
                ov.setAutoRestartMaxAttempts(((Number) m.get("autoRestartMaxAttempts")).intValue());
            out.put(name, ov);
        }
        return out;
    }
}
