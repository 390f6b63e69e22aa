/*
 * Writes server and per-app log messages to a file through SimpleLogger, implementing the Aussom
 * LoggingInt interface. The constructor builds the file path from directory and name. When the
 * name matches a configured application key, that app's level replaces the default. It reads the
 * AussomServer singleton's config, so the config must be loaded before any logger is built. Each
 * logging method forwards to the matching SimpleLogger call.
 */
package com.jalsalix.aussomserver;

import com.aussom.LoggingInt;

import si.matjazcerkvenik.simplelogger.SimpleLogger;

public class AussomServerAppLogger implements LoggingInt {

    private String logDir = "";
    private String logName = "";
    private SimpleLogger log;

    /**
     * Default constructor. Initializes a log file based on the appName.
     * @param logDir Logging directory.
     * @param logName Logging name. (log name, app name)
     */
    public AussomServerAppLogger(String logDir, String logName) {
        this(logDir, logName, "info");
    }

    public AussomServerAppLogger(String logDir, String logName, String defaultLogLevel) {
        this.logDir = logDir;
        this.logName = logName;
        // For example, logDir "logs" and name "aussom-server.system" give
        // "logs/aussom-server.system.log".
        String logFileName = this.logDir + "/" + this.logName + ".log";
        String logLevel = defaultLogLevel;

        // Init log file
        AussomServer aussomServer = AussomServer.get();
        // The log name doubles as the application lookup key, and getConfig() is dereferenced here
        // and below without a null check.
        AussomServerAppBase app = (AussomServerAppBase)aussomServer.getConfig().getAppConfig().getApplications().get(this.logName);
        if (app != null)
            logLevel = app.getLogLevel();

        this.log = new SimpleLogger();
        this.log.setFilename(logFileName);
        this.log.setAppend(true);
        this.log.setLogLevel(getLevel(logLevel));
        this.log.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
        this.log.setVerbose(AussomServer.get().getConfig().isDebugLogging());
        this.log.setMaxSizeMb(10);
        this.log.setBackup(5);
    }

    // Maps a level name to the logger's level number (trace=1 .. error=5).
    protected int getLevel(String str) {
        // Matching ignores case and surrounding spaces, so " WARN " maps to 4; a null name throws.
        String level = str.trim().toLowerCase();
        if (level.equals("trace"))
            return 1;
        else if (level.equals("debug"))
            return 2;
        else if (level.equals("info"))
            return 3;
        else if (level.equals("warn"))
            return 4;
        else if (level.equals("error"))
            return 5;

        // An unknown name falls back to info (3) instead of failing, and is reported on stdout
        // because this runs before the file logger's level is set.
        System.out.println("Error, attempting to set log level to invalid level '" + level + "'. Setting to 'info' instead.");
        return 3;
    }

    @Override
    public void log(String message) {
        // log() writes at info level, the same as info().
        this.log.info(message);
    }

    @Override
    public void trc(String message) {
        this.log.trace(message);
    }

    @Override
    public void dbg(String message) {
        this.log.debug(message);
    }

    @Override
    public void info(String message) {
        this.log.info(message);
    }

    @Override
    public void warn(String message) {
        this.log.warn(message);
    }

    @Override
    public void err(String message) {
        this.log.error(message);
    }

    @Override
    public void print(String text) {
        this.log.write(text);
    }

    @Override
    public void println(String text) {
        // Unlike print(), this appends the newline itself.
        this.log.write(text + "\n");
    }
    
}
