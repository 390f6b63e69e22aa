package com.jalsalix.aussomserver.scheduler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-job runtime state shared across Quartz firings. One instance per
 * {@code (appName, functionName)} pair, held by {@link SchedulerService}.
 *
 * <p>All fields are {@code volatile} / atomic so cross-thread reads are safe.
 * {@link AussomScheduledJobRunner} mutates them via {@link #onStart()},
 * {@link #onSuccess()} and {@link #onError(String)}.
 */
public class ScheduledJobStats {

    /**
     * running is cleared last in onSuccess and onError. A reader that sees it become false also
     * sees that run's end time, duration, counter and error.
     */
    private final AtomicBoolean running      = new AtomicBoolean(false);
    private final AtomicLong runCount        = new AtomicLong(0L);
    private final AtomicLong errorCount      = new AtomicLong(0L);
    private final AtomicLong skipCount       = new AtomicLong(0L);
    private volatile long lastStartMillis    = 0L;
    private volatile long lastEndMillis      = 0L;
    /**
     * The -1 sentinel tells "never finished" apart from a run that took 0 ms.
     */
    private volatile long lastDurationMs     = -1L;
    private volatile String lastError        = "";

    /** True iff the most recent firing is currently in progress. */
    public boolean isRunning() { return running.get(); }

    /** Cumulative successful run count. */
    public long getRunCount() { return runCount.get(); }

    /** Cumulative error count. */
    public long getErrorCount() { return errorCount.get(); }

    /** Cumulative skipped count. */
    public long getSkipCount() { return skipCount.get(); }

    /** Wall-clock millis when the current/most recent run started; 0 if never run. */
    public long getLastStartMillis() { return lastStartMillis; }

    /** Wall-clock millis when the most recent run finished; 0 if never finished. */
    public long getLastEndMillis() { return lastEndMillis; }

    /** Most recent run duration in milliseconds; -1 if never run. */
    public long getLastDurationMs() { return lastDurationMs; }

    /** Most recent error message; empty if no error has been recorded. */
    public String getLastError() { return lastError; }

    /** Mark the start of a run. Sets the running flag and stamps {@code lastStartMillis}. */
    public void onStart() {
        running.set(true);
        // lastEndMillis and lastDurationMs are left alone here, so during a run they still
        // describe the previous run.
        lastStartMillis = System.currentTimeMillis();
    }

    /** Mark a successful finish. */
    public void onSuccess() {
        long now = System.currentTimeMillis();
        lastEndMillis    = now;
        // Requires onStart to have run first. For example, start 1000 and now 1250 give 250. With
        // no start, the duration would count from 0.
        lastDurationMs   = now - lastStartMillis;
        runCount.incrementAndGet();
        running.set(false);
    }

    /** Mark a failed finish with an error message. */
    public void onError(String message) {
        long now = System.currentTimeMillis();
        lastEndMillis    = now;
        lastDurationMs   = now - lastStartMillis;
        // runCount is not incremented on error, so it counts successful runs only.
        errorCount.incrementAndGet();
        lastError        = (message == null) ? "" : message;
        running.set(false);
    }

    /** Mark a skipped fire. */
    public void onSkip() {
        // Skips change only the counter, not the running flag or any timestamp.
        skipCount.incrementAndGet();
    }
}
