package com.jalsalix.aussomserver.scheduler;

import com.jalsalix.aussomserver.AussomServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Thin SQLite wrapper backing the scheduler's run history.
 *
 * <p>Persists to {@code <logDir>/<dbFile>}. Schema: a single {@code run_history} table,
 * indexed by {@code (app_name, function_name, id DESC)}.
 *
 * <p>Per-job retention is capped at {@code perJobCap}; each insert trims older rows
 * for the same {@code (app_name, function_name)}.
 *
 * <p>All public methods are {@code synchronized}. Init failures are reported through
 * {@link AussomServer#getLogger()} via {@code err(...)} and disable persistence; subsequent
 * record/recent calls become no-ops.
 */
public class SchedulerHistoryStore {

    /** ISO 8601 UTC formatter. */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        // UTC makes the literal 'Z' suffix accurate. SimpleDateFormat is not thread-safe, and this
        // shared instance is only called from synchronized methods.
        ISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final String dbPath;
    private final int perJobCap;
    private Connection conn;
    private boolean disabled = false;

    /**
     * Construct a store rooted at {@code logDir/dbFile} with the given per-job retention cap.
     *
     * @param logDir       directory in which the SQLite db file lives (joined with {@code dbFile})
     * @param dbFile       SQLite db filename
     * @param perJobCap    maximum retained rows per {@code (app_name, function_name)}. Floor 1
     */
    public SchedulerHistoryStore(String logDir, String dbFile, int perJobCap) {
        this.dbPath      = new File(logDir, dbFile).getPath();
        // A cap of 0 or below becomes 1, so trim always keeps at least the row just inserted.
        this.perJobCap   = Math.max(1, perJobCap);
    }

    /** Open or create the SQLite db file and ensure the schema exists. */
    public synchronized void init() {
        try {
            File f = new File(dbPath);
            File parent = f.getParentFile();
            // The mkdirs result is not checked. A directory that could not be created shows up as
            // a connection failure in the catch below.
            if (parent != null && !parent.exists()) parent.mkdirs();

            // Needs a SQLite JDBC driver on the classpath. Without one, getConnection throws and
            // history is disabled.
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            try (Statement st = conn.createStatement()) {
                // IF NOT EXISTS lets init reopen an existing file. An existing table keeps its
                // columns as they are. end_time is nullable because skipped rows have no end.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS run_history ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "app_name TEXT NOT NULL,"
                        + "function_name TEXT NOT NULL,"
                        + "job_name TEXT NOT NULL,"
                        + "start_time TEXT NOT NULL,"
                        + "end_time TEXT,"
                        + "duration_ms INTEGER NOT NULL,"
                        + "status TEXT NOT NULL,"
                        + "error_message TEXT"
                        + ")");
                // The index column order matches the WHERE and ORDER BY id DESC used by recent and
                // trim.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_run_history_job"
                        + " ON run_history (app_name, function_name, id DESC)");
            }
        } catch (Exception e) {
            // Nothing in this class clears disabled, so history stays off for this instance.
            disabled = true;
            AussomServer.get().getLogger().err(
                "SchedulerHistoryStore: init failed at '" + dbPath + "': " + e.getMessage()
                + " (history disabled, scheduler continues)");
        }
    }

    /** Close the underlying SQLite connection. Safe to call multiple times. */
    public synchronized void shutdown() {
        if (conn != null) {
            // Close errors are ignored. Nulling conn makes a repeated shutdown, and any later
            // record or recent call, a no-op.
            try { conn.close(); } catch (SQLException ignored) {}
            conn = null;
        }
    }

    /** Insert a successful-run row. */
    public synchronized void recordSuccess(
            String appName, String functionName, String jobName,
            long startMillis, long endMillis) {
        // Math.max keeps the stored duration at 0 or more if the wall clock stepped backwards
        // during the run.
        insert(appName, functionName, jobName,
                ISO.format(new Date(startMillis)),
                ISO.format(new Date(endMillis)),
                Math.max(0L, endMillis - startMillis),
                "ok",
                "");
    }

    /** Insert an error-run row. */
    public synchronized void recordError(
            String appName, String functionName, String jobName,
            long startMillis, long endMillis, String message) {
        insert(appName, functionName, jobName,
                ISO.format(new Date(startMillis)),
                ISO.format(new Date(endMillis)),
                Math.max(0L, endMillis - startMillis),
                "error",
                (message == null) ? "" : message);
    }

    /** Insert a skipped row. */
    public synchronized void recordSkip(
            String appName, String functionName, String jobName, long whenMillis) {
        // Skipped rows store NULL end_time, 0 ms duration and an empty error message.
        insert(appName, functionName, jobName,
                ISO.format(new Date(whenMillis)),
                null,
                0L,
                "skipped",
                "");
    }

    /**
     * Return the most-recent runs for a single job, newest first. Capped by
     * {@link #perJobCap} rows. Returns an empty list when persistence is disabled.
     */
    public synchronized List<ScheduledJobRun> recent(String appName, String functionName) {
        // The disabled path returns an immutable empty list, while a successful query returns a
        // mutable ArrayList.
        if (disabled || conn == null) return Collections.emptyList();
        List<ScheduledJobRun> out = new ArrayList<>();
        String sql = "SELECT id, app_name, function_name, job_name, start_time, end_time,"
                + " duration_ms, status, error_message FROM run_history"
                + " WHERE app_name=? AND function_name=?"
                + " ORDER BY id DESC LIMIT ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, appName);
            ps.setString(2, functionName);
            // trim already keeps at most perJobCap rows per job. The LIMIT only bounds the read.
            ps.setInt(3, perJobCap);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new ScheduledJobRun(
                            rs.getLong("id"),
                            rs.getString("app_name"),
                            rs.getString("function_name"),
                            rs.getString("job_name"),
                            rs.getString("start_time"),
                            rs.getString("end_time"),
                            rs.getLong("duration_ms"),
                            rs.getString("status"),
                            rs.getString("error_message")));
                }
            }
        } catch (SQLException e) {
            // On a query error, any rows read before the failure are still returned.
            AussomServer.get().getLogger().err("SchedulerHistoryStore.recent: " + e.getMessage());
        }
        return out;
    }

    // Internal helpers.

    private void insert(
            String appName, String functionName, String jobName,
            String startTime, String endTime, long durationMs,
            String status, String errorMessage) {
        // insert is private and only called from synchronized methods, so it always runs under the
        // store's lock.
        if (disabled || conn == null) return;
        try {
            String sql = "INSERT INTO run_history"
                    + " (app_name, function_name, job_name, start_time, end_time,"
                    + " duration_ms, status, error_message)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, appName);
                ps.setString(2, functionName);
                ps.setString(3, jobName);
                ps.setString(4, startTime);
                // A null endTime is written as SQL NULL, not "", to match the nullable end_time
                // column.
                if (endTime == null) ps.setNull(5, Types.VARCHAR);
                else ps.setString(5, endTime);
                ps.setLong(6, durationMs);
                ps.setString(7, status);
                ps.setString(8, errorMessage);
                ps.executeUpdate();
            }
            // The trim runs after every successful insert, so each job holds at most perJobCap
            // rows. It is skipped if the insert throws.
            trim(appName, functionName);
        } catch (SQLException e) {
            AussomServer.get().getLogger().err("SchedulerHistoryStore.insert: " + e.getMessage());
        }
    }

    /**
     * AUTOINCREMENT ids rise with insertion order, so the highest ids are the newest rows. For
     * example, with cap 3 and ids 1 to 5 for one job, rows 1 and 2 are deleted.
     */
    private void trim(String appName, String functionName) throws SQLException {
        String sql = "DELETE FROM run_history WHERE app_name = ? AND function_name = ?"
                + " AND id NOT IN ("
                + "  SELECT id FROM run_history"
                + "   WHERE app_name = ? AND function_name = ?"
                + "   ORDER BY id DESC LIMIT ?"
                + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, appName);
            ps.setString(2, functionName);
            // The subquery takes its own copy of the app and function parameters, so it ranks only
            // this job's rows.
            ps.setString(3, appName);
            ps.setString(4, functionName);
            ps.setInt(5, perJobCap);
            ps.executeUpdate();
        }
    }
}
