package com.jalsalix.aussomserver.scheduler;

/**
 * Override record for a single scheduled job. Sparse data model: any field left absent
 * or empty/null is treated as "not configured", which the {@code has*} accessors report.
 *
 * <p>{@link #enabled} is a nullable {@link Boolean} so a deliberate {@code false}
 * is distinguishable from "not configured".
 */
public class ScheduleOverride {

    /**
     * Text fields start as "" so every has* accessor reports false until set. A whitespace-only
     * value still counts as configured.
     */
    private String cron         = "";
    private String every        = "";
    private String name         = "";
    private String description  = "";
    private String logFile      = "";
    private Boolean enabled     = null;

    public String getCron() { return cron; }
    public String getEvery() { return every; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getLogFile() { return logFile; }
    public Boolean getEnabled() { return enabled; }

    /**
     * Passing null clears a field back to "not configured". The fields never hold null.
     */
    public void setCron(String value)        { this.cron         = (value == null) ? "" : value; }
    public void setEvery(String value)       { this.every        = (value == null) ? "" : value; }
    public void setName(String value)        { this.name         = (value == null) ? "" : value; }
    public void setDescription(String value) { this.description  = (value == null) ? "" : value; }
    public void setLogFile(String value)     { this.logFile      = (value == null) ? "" : value; }
    /**
     * Unlike the text fields, null is kept as null, which resets enabled to "not configured".
     */
    public void setEnabled(Boolean value)    { this.enabled      = value; }

    /** True iff the cron field is non-empty. */
    public boolean hasCron()         { return (cron != null && !cron.isEmpty()); }
    /** True iff the every field is non-empty. */
    public boolean hasEvery()        { return (every != null && !every.isEmpty()); }
    /** True iff the name field is non-empty. */
    public boolean hasName()         { return (name != null && !name.isEmpty()); }
    /** True iff the description field is non-empty. */
    public boolean hasDescription()  { return (description != null && !description.isEmpty()); }
    /** True iff the logFile field is non-empty. */
    public boolean hasLogFile()      { return (logFile != null && !logFile.isEmpty()); }
    /** True iff the enabled bit has been set (regardless of its value). */
    public boolean hasEnabled()      { return (enabled != null); }
}
