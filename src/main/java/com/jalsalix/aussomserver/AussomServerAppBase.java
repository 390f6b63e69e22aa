package com.jalsalix.aussomserver;

import com.jalsalix.aussomserver.listener.ListenerOverride;
import com.jalsalix.aussomserver.scheduler.ScheduleOverride;

import io.undertow.server.HttpServerExchange;

import java.nio.file.WatchService;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base app class that holds the common settings of an app.
 */
public class AussomServerAppBase implements AussomServerAppInt {

    /**
     * These field values apply until config or setters replace them.
     */
    protected String appName = "helloworld.aus";
    protected boolean enabled = true;
    protected String appDirectory = "html";
    protected boolean hostResources = false;
    protected String publicHttpDirectory = "public";
    protected boolean reloadOnFileChange = false;
    protected WatchService watchService;
    protected boolean hostDocEndpoint = false;
    protected boolean hostApiEndpoint = false;
    protected String logLevel = "info";
    /**
     * Per-app scheduler overrides keyed by job name.
     */
    protected Map<String, ScheduleOverride> scheduleOverrides = new LinkedHashMap<String, ScheduleOverride>();

    /** Returns the scheduler overrides for this app. */
    public Map<String, ScheduleOverride> getScheduleOverrides() {
        return scheduleOverrides;
    }
    /**
     * A null argument yields a new empty map. A non-null map is stored as given, so the caller's
     * later changes to it are visible here.
     */
    public void setScheduleOverrides(Map<String, ScheduleOverride> overrides) {
        this.scheduleOverrides = overrides == null ? new LinkedHashMap<String, ScheduleOverride>() : overrides;
    }
    /**
     * Per-app listener overrides keyed by listener name. Optional. When absent,
     * listener defaults apply ({@code enabled=true}, global auto-restart).
     */
    protected Map<String, ListenerOverride> listenerOverrides = new LinkedHashMap<String, ListenerOverride>();

    /**
     * Returns the listener overrides for this app, keyed by listener name.
     *
     * @return Map of listener overrides.
     */
    public Map<String, ListenerOverride> getListenerOverrides() {
        // Returns the live map, which buildClientListener reads each time a listener registers.
        return listenerOverrides;
    }

    /**
     * Replaces the listener overrides map.
     *
     * @param overrides New overrides map. Null yields an empty map.
     */
    public void setListenerOverrides(Map<String, ListenerOverride> overrides) {
        // A non-null map is kept as given rather than copied.
        this.listenerOverrides = overrides == null ? new LinkedHashMap<String, ListenerOverride>() : overrides;
    }

    /**
     * Returns the app folder name.
     *
     * @return App folder name.
     */
    public String getAppDirectory() {
        return this.appDirectory;
    }

    /**
     * Accesses the app name.
     *
     * @return The app name.
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Accesses the flag for the server to host the resources.
     *
     * @return Flag for the server to host the resources.
     */
    public boolean getHostResources() {
        return hostResources;
    }

    /**
     * Sets the flag for hosting public resources.
     *
     * @param hostResources Public resource flag.
     */
    public void setHostResources(boolean hostResources) {
        this.hostResources = hostResources;
    }

    /**
     * Sets the directory to host resources from.
     *
     * @param publicHttpDirectory Public resource dir.
     */
    public void setPublicHttpDirectory(String publicHttpDirectory) {
        this.publicHttpDirectory = publicHttpDirectory;
    }

    /**
     * Accesses the public http resource directory.
     *
     * @return The public http resource directory.
     */
    public String getPublicHttpDirectory() {
        return this.publicHttpDirectory;
    }

    /**
     * Flag to reload the folder when a file changes
     *
     * @return Flag to reload the folder when a file changes
     */
    public boolean getReloadOnFileChange() {
        return reloadOnFileChange;
    }

    /**
     * Sets the flag to reload the folder when a file changes
     *
     * @param reloadOnFileChange Flag to reload the folder when a file changes
     */
    public void setReloadOnFileChange(boolean reloadOnFileChange) {
        this.reloadOnFileChange = reloadOnFileChange;
    }

    /**
     * Accesses the flag to host the /doc end point.
     *
     * @return The flag to host the /doc end point.
     */
    public boolean getHostDocEndpoint() {
        return hostDocEndpoint;
    }

    /**
     * Sets the flag to host the /doc end point.
     *
     * @param hostDocEndpoint The flag to host the /doc end point.
     */
    public void setHostDocEndpoint(boolean hostDocEndpoint) {
        this.hostDocEndpoint = hostDocEndpoint;
    }

    /**
     * Returns true if the app is enabled.
     *
     * @return True if enabled, otherwise false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the app enabled status.
     *
     * @param enabled Enabled status of the app.
     */
    public void setEnabled(boolean enabled) {
        // handleRequest checks this flag per request, so the change applies from the next request.
        // It neither starts nor stops the app.
        this.enabled = enabled;
    }

    /**
     * initApp calls this both on startup and on reload.
     */
    @Override
    public void init() throws Exception {
        // Nothing to initialize
    }

    /**
     * Writes no response. handleRequest still counts the request as found, so no 404 is sent.
     */
    @Override
    public void handle(HttpServerExchange exchange) {
        // Nothing to handle
        return;
    }

    /**
     * Accesses the log level setting for the app.
     *
     * @return Log level setting for the app.
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level for the app.
     *
     * @param logLevel Log level setting for the app.
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Flag to host the API endpoints.
     *
     * @return Flag to host the API endpoints.
     */
    public boolean getHostApiEndpoint() {
        return hostApiEndpoint;
    }

    /**
     * Sets the Flag to host the API endpoints.
     *
     * @param hostApiEndpoint Flag to host the API endpoints.
     */
    public void setHostApiEndpoint(boolean hostApiEndpoint) {
        this.hostApiEndpoint = hostApiEndpoint;
    }
}
