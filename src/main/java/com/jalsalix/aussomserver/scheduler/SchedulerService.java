package com.jalsalix.aussomserver.scheduler;

import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppLogger;
import com.jalsalix.aussomserver.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Singleton facade around Quartz. Owns the global {@link Scheduler},
 * tracks per-job stats, and resolves the logger per job.
 *
 * Lifecycle:
 *   - {@link #init(int)} builds the scheduler and the history store.
 *   - {@link #registerApp(AussomServerApp, List)} / {@link #unregisterApp(String)}
 *     add and drop an app's jobs.
 *   - {@link #shutdown(long)} stops the scheduler.
 *
 * Jobs are grouped by app name, so unregistering an app removes all of
 * its jobs.
 */
public class SchedulerService {

    /**
     * Lazily created in get(), which is synchronized so concurrent first calls share one instance.
     */
    private static SchedulerService instance = null;

    private Scheduler scheduler;
    /**
     * Both maps are keyed by key(app, function), e.g. "billing:nightly"; unregisterApp and
     * clearJobsForReload match on that prefix.
     */
    private final Map<String, ScheduledJobConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, ScheduledJobStats> stats = new ConcurrentHashMap<>();
    /** resolved log path -> per-job logger. */
    private final Map<String, AussomServerAppLogger> jobLoggers = new ConcurrentHashMap<>();
    private SchedulerHistoryStore history;

    private SchedulerService() {
    }

    public static synchronized SchedulerService get() {
        if (instance == null) {
            instance = new SchedulerService();
        }
        return instance;
    }

    /** History store, or null when init() hasn't run yet. */
    public SchedulerHistoryStore getHistory() {
        return this.history;
    }

    /**
     * Constructs the Quartz scheduler backed by an in-memory RAMJobStore.
     * Does nothing if the scheduler already exists.
     */
    public void init(int threads) throws SchedulerException {
        // A second call is a no-op, so the first call's thread count and history store stay in
        // effect.
        if (this.scheduler != null)
            return;

        // Open the history store before any job can fire.
        Config cfg = AussomServer.get().getConfig();
        // Built before the Quartz scheduler exists, so no job can fire before history is open.
        this.history = new SchedulerHistoryStore(cfg.getLogDir(),
                cfg.getSchedulerHistoryDbFile(), cfg.getSchedulerHistoryPerJob());
        this.history.init();

        Properties p = new Properties();
        p.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "AussomServerScheduler");
        p.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
        p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        p.setProperty("org.quartz.threadPool.threadCount", Integer.toString(threads));
        p.setProperty("org.quartz.threadPool.threadNamePrefix", "aussom-scheduler-");
        // Daemon worker and scheduler threads never hold the JVM open on their own.
        p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        p.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        // Jobs live only in memory, so every app must register again after a restart.
        p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");

        StdSchedulerFactory factory = new StdSchedulerFactory(p);
        this.scheduler = factory.getScheduler();
    }

    public boolean isStarted() {
        try {
            return this.scheduler != null && this.scheduler.isStarted();
        } catch (SchedulerException e) {
            return false;
        }
    }

    /** Starts the scheduler if it was initialized and isn't running yet. */
    public void start() throws SchedulerException {
        if (this.scheduler == null)
            return;
        if (!this.scheduler.isStarted()) {
            this.scheduler.start();
            AussomServer.get().getLogger().info("SchedulerService: started");
        }
    }

    /**
     * Registers an app's declared scheduled jobs. Replaces any previously
     * registered jobs, configs and stats for the same app.
     */
    public synchronized void registerApp(AussomServerApp app, List<ScheduledJobConfig> jobs)
            throws SchedulerException {
        String appName = app.getAppName();
        // Wipe any prior state for this app (the app may be reloading).
        unregisterApp(appName);

        for (ScheduledJobConfig cfg : jobs) {
            String key = key(cfg.getAppName(), cfg.getFunctionName());
            // Disabled jobs still get a config and a stats entry, so they appear in listConfigs.
            this.configs.put(key, cfg);
            this.stats.computeIfAbsent(key, k -> new ScheduledJobStats());
            if (!cfg.isEnabled())
                continue;

            // Identity is (function name, app name) with the app as Quartz group, which
            // unregisterApp and getNextFireTime rely on. Two jobs with the same function name in
            // one app collide, and scheduleJob throws, leaving the jobs already scheduled in this
            // loop in place.
            JobDetail detail = JobBuilder.newJob(AussomScheduledJobRunner.class)
                    .withIdentity(cfg.getFunctionName(), appName)
                    .usingJobData("appName", cfg.getAppName())
                    .usingJobData("functionName", cfg.getFunctionName())
                    .usingJobData("jobName", cfg.getName())
                    .storeDurably(false)
                    .build();

            TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger()
                    .withIdentity(cfg.getFunctionName(), appName);
            if (cfg.isCron()) {
                // Cron fires missed while threads were busy or the scheduler was paused are not
                // made up.
                tb.withSchedule(CronScheduleBuilder.cronSchedule(cfg.getCronExpr())
                        .withMisfireHandlingInstructionDoNothing());
            } else {
                tb.withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMilliseconds(cfg.getEveryMillis())
                        .repeatForever()
                        // Misfired ticks are skipped; the next scheduled
                        // tick fires as normal.
                        .withMisfireHandlingInstructionNextWithRemainingCount())
                        // Delay the first fire by one full interval.
                        .startAt(new java.util.Date(
                                System.currentTimeMillis() + cfg.getEveryMillis()));
            }
            this.scheduler.scheduleJob(detail, tb.build());
        }
    }

    /** Drops all jobs, configs and stats registered for an app. */
    public synchronized void unregisterApp(String appName) throws SchedulerException {
        if (this.scheduler == null)
            return;
        // deleteJob also removes the job's triggers.
        Set<JobKey> keys = this.scheduler.getJobKeys(GroupMatcher.jobGroupEquals(appName));
        for (JobKey k : keys) {
            this.scheduler.deleteJob(k);
        }
        // Clear config/stats for this app.
        this.configs.entrySet().removeIf(e -> e.getKey().startsWith(appName + ":"));
        this.stats.entrySet().removeIf(e -> e.getKey().startsWith(appName + ":"));
    }

    /**
     * Drops every Quartz job and config entry for {@code appName} but
     * keeps the stats for that app. Unlike {@link #unregisterApp(String)},
     * stats are not reset.
     */
    public synchronized void clearJobsForReload(String appName) throws SchedulerException {
        if (this.scheduler == null)
            return;
        Set<JobKey> keys = this.scheduler.getJobKeys(GroupMatcher.jobGroupEquals(appName));
        for (JobKey k : keys) {
            this.scheduler.deleteJob(k);
        }
        // Drop the per-job config entries but keep the stats so live
        // counters don't reset.
        this.configs.entrySet().removeIf(e -> e.getKey().startsWith(appName + ":"));
    }

    public ScheduledJobStats getStats(String appName, String functionName) {
        // Creates a zero entry on first lookup, so a stats object is always returned, even for
        // names never registered.
        return this.stats.computeIfAbsent(key(appName, functionName), k -> new ScheduledJobStats());
    }

    public ScheduledJobConfig getConfig(String appName, String functionName) {
        return this.configs.get(key(appName, functionName));
    }

    public List<ScheduledJobConfig> listConfigs() {
        // A copy, so callers can iterate while apps register or unregister.
        return new ArrayList<>(this.configs.values());
    }

    /** Next nominal fire time for the job's trigger, or null on lookup failure. */
    public Date getNextFireTime(String appName, String functionName) {
        if (this.scheduler == null)
            return null;
        try {
            org.quartz.TriggerKey tk = new org.quartz.TriggerKey(functionName, appName);
            Trigger t = this.scheduler.getTrigger(tk);
            return t == null ? null : t.getNextFireTime();
        } catch (SchedulerException e) {
            return null;
        }
    }

    /**
     * Picks the logger to use while running the job — the per-job
     * {@code logFile} override if set, else the app's default.
     *
     * Paths containing {@code ..} are rejected. Relative paths are
     * resolved against the configured log directory; absolute paths are
     * used verbatim.
     */
    public AussomServerAppLogger resolveLogger(AussomServerApp app, String appName, String functionName) {
        ScheduledJobConfig cfg = this.configs.get(key(appName, functionName));
        // An empty logFile means the app's own logger.
        if (cfg == null || cfg.getLogFile().isEmpty())
            return app.getAppLogger();
        String resolved = resolveLogPath(cfg.getLogFile());
        // Cached by resolved path, so jobs naming the same file share one logger instance.
        return this.jobLoggers.computeIfAbsent(resolved, path -> new AussomServerAppLogger(
                new File(path).getParent(), baseNameOf(path)));
    }

    /**
     * Resolves a scheduled-job logFile value to a path for use by
     * AussomServerAppLogger.
     *
     * - Rejects any path that contains {@code ..}.
     * - Absolute paths are used verbatim.
     * - Relative paths are resolved against the configured log directory.
     */
    private String resolveLogPath(String logFile) {
        // Plain substring test: "a..log" is rejected too, not just ".." path segments.
        if (logFile.contains(".."))
            throw new IllegalArgumentException(
                    "scheduler logFile must not contain '..': '" + logFile + "'");
        File f = new File(logFile);
        if (f.isAbsolute())
            return f.getPath();
        String logDir = AussomServer.get().getConfig().getLogDir();
        return new File(logDir, logFile).getPath();
    }

    /**
     * "/var/log/app/foo.log" -> "foo"; "stdout" -> "stdout" (no
     * extension to strip). Only ".log" is treated as a known
     * extension; anything else is left intact.
     */
    private static String baseNameOf(String path) {
        String name = new File(path).getName();
        // Case-insensitive: "Nightly.LOG" becomes "Nightly"; the 4 is the length of ".log".
        if (name.toLowerCase().endsWith(".log"))
            return name.substring(0, name.length() - 4);
        return name;
    }

    /** Increments the skipped counter for a job. */
    void recordSkip(String appName, String functionName) {
        getStats(appName, functionName).onSkip();
    }

    /**
     * Graceful shutdown with a watchdog. If shutdown takes longer than
     * {@code graceMs}, log a WARN and return anyway.
     *
     * Quartz's {@code shutdown(true)} — "wait for jobs to complete" —
     * runs on a daemon thread which is joined with a timeout.
     */
    public void shutdown(long graceMs) {
        if (this.scheduler == null)
            return;
        try {
            // Standby stops new trigger fires while running jobs finish.
            this.scheduler.standby();
        } catch (SchedulerException ignored) {
        }
        Thread watchdog = new Thread(() -> {
            try {
                // Runs off the caller's thread so the wait below can be bounded.
                this.scheduler.shutdown(true);
            } catch (SchedulerException e) {
                AussomServer.get().getLogger().err(
                        "SchedulerService: shutdown error: " + e.getMessage());
            }
        }, "aussom-scheduler-shutdown");
        // If jobs never finish, this thread must not keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            // Per Thread.join, a graceMs of 0 waits without limit.
            watchdog.join(graceMs);
        } catch (InterruptedException ie) {
            // Restore the flag; logging and history shutdown still run below.
            Thread.currentThread().interrupt();
        }
        if (watchdog.isAlive()) {
            AussomServer.get().getLogger().warn(
                    "SchedulerService: shutdown grace (" + graceMs
                            + "ms) exceeded, forcing exit");
        } else {
            AussomServer.get().getLogger().info("SchedulerService: shutdown clean");
        }
        // Close the history store last.
        if (this.history != null)
            this.history.shutdown();
    }

    /** Composite key — function names may repeat across apps. */
    public static String key(String appName, String functionName) {
        return appName + ":" + functionName;
    }
}
