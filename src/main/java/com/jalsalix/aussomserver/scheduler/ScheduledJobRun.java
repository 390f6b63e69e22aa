package com.jalsalix.aussomserver.scheduler;

/**
 * One row of {@link SchedulerHistoryStore}'s {@code run_history} table, surfaced as a value object.
 *
 * <p>Times are in ISO 8601 UTC ({@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}).
 */
public class ScheduledJobRun {

    /** Row id. */
    public final long id;

    /** Name of the app the job belongs to. */
    public final String appName;

    /** Scheduled function name. */
    public final String functionName;

    /** Resolved job name for display. */
    public final String jobName;

    /** ISO 8601 UTC start timestamp. */
    public final String startTime;

    /** ISO 8601 UTC end timestamp; empty when none was recorded (e.g. skipped). */
    public final String endTime;

    /** Wall-clock duration of the run in milliseconds. */
    public final long durationMs;

    /** One of {@code ok}, {@code error}, or {@code skipped}. */
    public final String status;

    /** Error message; empty for ok / skipped. */
    public final String errorMessage;

    /**
     * Nullable text columns arrive here as null, such as end_time on skipped rows. They are stored
     * as "". The id and name fields are kept exactly as given.
     */
    public ScheduledJobRun(
            long id,
            String appName,
            String functionName,
            String jobName,
            String startTime,
            String endTime,
            long durationMs,
            String status,
            String errorMessage) {
        this.id             = id;
        this.appName        = appName;
        this.functionName   = functionName;
        this.jobName        = jobName;
        this.startTime      = (startTime == null) ? "" : startTime;
        this.endTime        = (endTime == null) ? "" : endTime;
        this.durationMs     = durationMs;
        this.status         = (status == null) ? "" : status;
        this.errorMessage   = (errorMessage == null) ? "" : errorMessage;
    }
}
