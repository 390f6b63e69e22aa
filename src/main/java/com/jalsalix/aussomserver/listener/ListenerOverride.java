/*
 * Stores optional per-listener settings for enablement and auto-restart; each paired has-method
 * only tests its field for null.
 */
package com.jalsalix.aussomserver.listener;

/**
 * Per-listener override block. Every field is tri-state: absent (null) means use the listener's
 * default; present means override.
 */
public class ListenerOverride {
    private Boolean enabled;
    private Boolean autoRestart;
    private Long autoRestartBackoffMs;
    private Integer autoRestartMaxAttempts;

    /**
     * Getters return null when absent, so check the matching has-method before unboxing to a
     * primitive, or a NullPointerException follows.
     */
    public Boolean getEnabled() { return enabled; }
    /**
     * Passing null to any setter clears that override back to absent.
     */
    public void setEnabled(Boolean v) { this.enabled = v; }
    public boolean hasEnabled() { return enabled != null; }

    public Boolean getAutoRestart() { return autoRestart; }
    public void setAutoRestart(Boolean v) { this.autoRestart = v; }
    public boolean hasAutoRestart() { return autoRestart != null; }

    /**
     * Boxed types keep an explicit zero backoff or zero attempt count distinct from absent.
     */
    public Long getAutoRestartBackoffMs() { return autoRestartBackoffMs; }
    public void setAutoRestartBackoffMs(Long v) { this.autoRestartBackoffMs = v; }
    public boolean hasAutoRestartBackoffMs() { return autoRestartBackoffMs != null; }

    public Integer getAutoRestartMaxAttempts() { return autoRestartMaxAttempts; }
    public void setAutoRestartMaxAttempts(Integer v) { this.autoRestartMaxAttempts = v; }
    public boolean hasAutoRestartMaxAttempts() { return autoRestartMaxAttempts != null; }
}
