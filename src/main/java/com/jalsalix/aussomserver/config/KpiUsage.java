/*
 * Counts total requests, unhandled exceptions, doc requests and API requests since a start time,
 * and copies them into a UsageRecord with UTC timestamps. The counters are LongAdders, so threads
 * can increment them without locking. getUsageRecord closes the current window by reading every
 * counter and then resetting the counters and the start time. getUsageSnapshot reads the same
 * values without changing anything.
 */
package com.jalsalix.aussomserver.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.LongAdder;

public class KpiUsage {

    /**
     * Shared by all instances; the static block below sets it to UTC, so both record timestamps
     * print in UTC.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Start of the current counting window; getUsageRecord moves it to the moment of the reset.
     */
    private Date startTime;
    private final LongAdder totalRequests;
    private final LongAdder totalUnhandledExceptions;
    private final LongAdder totalDocRequests;
    private final LongAdder totalApiRequests;

    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public KpiUsage() {
        this.startTime = new Date();
        this.totalRequests = new LongAdder();
        this.totalUnhandledExceptions = new LongAdder();
        this.totalDocRequests = new LongAdder();
        this.totalApiRequests = new LongAdder();
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void incrementTotalRequests() {
        this.totalRequests.increment();
    }

    public void incrementTotalUnhandledExceptions() {
        this.totalUnhandledExceptions.increment();
    }

    public void incrementTotalDocRequests() {
        this.totalDocRequests.increment();
    }

    public void incrementTotalApiRequests() {
        this.totalApiRequests.increment();
    }

    /**
     * Example: after 5 requests the record shows totalRequests 5 with startTime and endTime
     * bounding the window, then every counter returns to 0 and a new window starts. Each counter
     * is read and then reset as two separate steps, not as one atomic action.
     */
    public UsageRecord getUsageRecord() {
        UsageRecord rec = new UsageRecord();
        rec.setStartTime(sdf.format(startTime));
        rec.setEndTime(sdf.format(new Date()));
        rec.setTotalRequests(this.totalRequests.longValue());
        rec.setTotalUnhandledExceptions(this.totalUnhandledExceptions.longValue());
        rec.setTotalDocRequests(this.totalDocRequests.longValue());
        rec.setTotalApiRequests(this.totalApiRequests.longValue());

        // Reset
        startTime = new Date();

        this.totalRequests.reset();
        this.totalUnhandledExceptions.reset();
        this.totalDocRequests.reset();
        this.totalApiRequests.reset();

        return rec;
    }

    /**
     * Returns a snapshot of the current counters WITHOUT resetting them.
     * Use getUsageRecord() when the counters should be reset.
     */
    public UsageRecord getUsageSnapshot() {
        UsageRecord rec = new UsageRecord();
        rec.setStartTime(sdf.format(startTime));
        rec.setEndTime(sdf.format(new Date()));
        rec.setTotalRequests(this.totalRequests.longValue());
        rec.setTotalUnhandledExceptions(this.totalUnhandledExceptions.longValue());
        rec.setTotalDocRequests(this.totalDocRequests.longValue());
        rec.setTotalApiRequests(this.totalApiRequests.longValue());
        return rec;
    }
}
