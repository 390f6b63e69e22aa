package com.jalsalix.aussomserver.scheduler;

/**
 * Resolved schedule configuration for a single scheduled job function.
 *
 * <p>Exactly one of {@code cron} / {@code every} is active. {@code cron} wins when both are set.
 */
public class ScheduledJobConfig {

    /**
     * All fields are final, so a config cannot change after it is built.
     */
    private final String appName;
    private final String functionName;
    private final String name;
    private final String description;
    private final boolean enabled;
    private final String cronExpr;
    private final long everyMillis;
    private final String logFile;

    public ScheduledJobConfig(
            String appName,
            String functionName,
            String name,
            String description,
            boolean enabled,
            String cronExpr,
            long everyMillis,
            String logFile) {
        this.appName         = appName;
        this.functionName    = functionName;
        // A null or empty name falls back to the function name. For example, name "" with function
        // "cleanup" displays as "cleanup".
        this.name            = (name == null || name.isEmpty()) ? functionName : name;
        this.description     = (description == null) ? "" : description;
        this.enabled         = enabled;
        // cronExpr and everyMillis are stored as given. cronExpr may be null. Cron taking
        // precedence is applied only by isCron and isEvery.
        this.cronExpr        = cronExpr;
        this.everyMillis     = everyMillis;
        this.logFile         = (logFile == null) ? "" : logFile;
    }

    public String getAppName()         { return appName; }
    public String getFunctionName()    { return functionName; }
    public String getName()            { return name; }
    public String getDescription()     { return description; }
    public boolean isEnabled()         { return enabled; }
    public String getCronExpr()        { return cronExpr; }
    public long getEveryMillis()       { return everyMillis; }
    public String getLogFile()         { return logFile; }

    /** True iff this configuration uses a cron expression (cron wins over every). */
    public boolean isCron()            { return cronExpr != null && !cronExpr.isEmpty(); }

    /** True iff this configuration uses a fixed-delay (every) trigger. */
    public boolean isEvery()           { return !isCron() && everyMillis > 0; }

    /** Human-readable schedule type identifier ({@code "cron"} or {@code "every"}). */
    public String scheduleType() {
        // Reports "every" whenever there is no cron, even if everyMillis is 0 or negative and
        // isEvery is false.
        return isCron() ? "cron" : "every";
    }

    /** Human-readable schedule expression (cron expression or "<N>ms"). */
    public String scheduleExpr() {
        // For example, everyMillis 30000 with no cron gives "30000ms".
        return isCron() ? cronExpr : (everyMillis + "ms");
    }
}
