// Stand-in for the SimpleLogger library (no registry serves it): a small file logger written from
// its one caller, AussomServerAppLogger, for this project; not the real library.
package si.matjazcerkvenik.simplelogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends "date [LEVEL] message" lines to one file. Levels run 1 (trace) to 5 (error); a line is
 * written when its level is at or above the set level. Without append the file is truncated by
 * the first write. With verbose on, each line is also echoed
 * to stdout. When the file passes maxSizeMb it is rotated to .1 .. .N, keeping N backups.
 */
public class SimpleLogger {
    private String filename = "simple.log";
    private boolean append = true;
    private int logLevel = 3;
    private String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private boolean verbose = false;
    private int maxSizeMb = 10;
    private int backup = 5;
    private boolean written = false;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setMaxSizeMb(int maxSizeMb) {
        this.maxSizeMb = maxSizeMb;
    }

    public void setBackup(int backup) {
        this.backup = backup;
    }

    public void trace(String message) {
        log(1, "TRACE", message);
    }

    public void debug(String message) {
        log(2, "DEBUG", message);
    }

    public void info(String message) {
        log(3, "INFO", message);
    }

    public void warn(String message) {
        log(4, "WARN", message);
    }

    public void error(String message) {
        log(5, "ERROR", message);
    }

    /** Writes the text as it is, with no date or level. */
    public synchronized void write(String text) {
        if (verbose) System.out.print(text);
        File f = new File(filename);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        if (f.length() > (long) maxSizeMb * 1024 * 1024) rotate(f);
        try (Writer w = new FileWriter(f, append || written)) {
            written = true;
            w.write(text);
        } catch (IOException e) {
            System.err.println("SimpleLogger: cannot write '" + filename + "': " + e.getMessage());
        }
    }

    private void log(int level, String name, String message) {
        if (level < logLevel) return;
        write(new SimpleDateFormat(dateFormat).format(new Date()) + " [" + name + "] " + message + "\n");
    }

    private void rotate(File f) {
        for (int i = backup - 1; i >= 1; i--) {
            File from = new File(filename + "." + i);
            if (from.exists()) from.renameTo(new File(filename + "." + (i + 1)));
        }
        if (backup > 0) f.renameTo(new File(filename + ".1"));
        else f.delete();
    }
}
