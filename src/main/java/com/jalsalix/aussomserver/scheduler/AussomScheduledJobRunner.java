package com.jalsalix.aussomserver.scheduler;

import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppBase;
import com.jalsalix.aussomserver.AussomServerAppLogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz {@link Job} that dispatches to an app's {@link AussomServerApp#runScheduledJob(String)}.
 *
 * <p>The runner skips the run, recording it as skipped in stats and history, when:
 * <ul>
 *   <li>the target app is missing or disabled, or</li>
 *   <li>the target app is not an {@link AussomServerApp}, or</li>
 *   <li>the target app's {@link AussomServerApp#getInitCompleted() init has not completed}.</li>
 * </ul>
 *
 * <p>{@link DisallowConcurrentExecution} ensures only one instance of the job runs at a time.
 *
 * <p>Each executed run is recorded in the per-job {@link ScheduledJobStats} (in-memory)
 * and, when available, the {@link SchedulerHistoryStore}. A failure of the job itself is
 * logged and does not propagate to the scheduler.
 */
@DisallowConcurrentExecution
public class AussomScheduledJobRunner implements Job {

    public static final String DATA_APP_NAME       = "appName";
    public static final String DATA_FUNCTION_NAME  = "functionName";
    public static final String DATA_JOB_NAME       = "jobName";

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        String appName      = ctx.getMergedJobDataMap().getString(DATA_APP_NAME);
        String functionName = ctx.getMergedJobDataMap().getString(DATA_FUNCTION_NAME);
        String jobName      = ctx.getMergedJobDataMap().getString(DATA_JOB_NAME);
        // Falls back to the function name when jobName is absent or empty. Log prefixes and
        // history rows then always carry a job name.
        if (jobName == null || jobName.isEmpty()) jobName = functionName;

        AussomServerAppBase appBase = (AussomServerAppBase) AussomServer.get().getConfig().getAppConfig()
                .getApplications().get(appName);
        if (appBase == null) {
            AussomServer.get().getLogger().err("[scheduler " + jobName + "] skipped: app '" + appName + "' not found");
            recordSkip(appName, functionName, jobName);
            return;
        }
        // A disabled app is skipped without a log line, unlike the other skip cases. Every skip
        // path counts a skip in stats and writes a "skipped" history row.
        if (!appBase.isEnabled()) { recordSkip(appName, functionName, jobName); return; }
        if (!(appBase instanceof AussomServerApp app)) {
            AussomServer.get().getLogger().err("[scheduler " + jobName + "] skipped: app '" + appName + "' is not an AussomServerApp");
            recordSkip(appName, functionName, jobName);
            return;
        }
        if (!app.getInitCompleted()) {
            AussomServer.get().getLogger().err("[scheduler " + jobName + "] skipped: app '" + appName + "' not initialized");
            recordSkip(appName, functionName, jobName);
            return;
        }

        ScheduledJobStats stats   = SchedulerService.get().getStats(appName, functionName);
        SchedulerHistoryStore hist    = SchedulerService.get().getHistory();
        AussomServerAppLogger log = SchedulerService.get().resolveLogger(app, appName, functionName);

        // History gets its duration from these timestamps. Stats keeps its own, so the two
        // durations can differ by a few milliseconds.
        long startMillis = System.currentTimeMillis();
        stats.onStart();
        log.info("[scheduler " + jobName + "] start");
        // Catching Throwable also records Errors. No failure reaches Quartz as a
        // JobExecutionException.
        try {
            app.runScheduledJob(functionName);
            stats.onSuccess();
            long endMillis = System.currentTimeMillis();
            log.info("[scheduler " + jobName + "] end ok in " + stats.getLastDurationMs() + "ms");
            // hist is null when history is not available. Stats and logging still record the run.
            if (hist != null) hist.recordSuccess(appName, functionName, jobName, startMillis, endMillis);
        } catch (Throwable t) {
            // Exceptions with no message fall back to toString, which gives at least the exception
            // class name.
            String msg = (t.getMessage() == null) ? t.toString() : t.getMessage();
            stats.onError(msg);
            long endMillis = System.currentTimeMillis();
            log.err("[scheduler " + jobName + "] failed in " + stats.getLastDurationMs() + "ms: " + msg);
            if (hist != null) hist.recordError(appName, functionName, jobName, startMillis, endMillis, msg);
        }
    }

    /** Counts a skipped fire in the job's stats and writes a "skipped" history row. */
    private static void recordSkip(String appName, String functionName, String jobName) {
        SchedulerService.get().recordSkip(appName, functionName);
        SchedulerHistoryStore hist = SchedulerService.get().getHistory();
        if (hist != null) hist.recordSkip(appName, functionName, jobName, System.currentTimeMillis());
    }
}
