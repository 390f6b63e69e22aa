/*
 * Forwards engine log lines to the DAP client as output events. Each levelled method emits only
 * when the configured level is at most its DefaultLoggingImpl constant, then tags the text and
 * appends a newline; print and println ignore the level. Messages go to stdout for log/info,
 * console for trc/dbg and stderr for warn/err.
 */
package com.jalsalix.aussom.dap;

import com.aussom.DefaultLoggingImpl;
import com.aussom.LoggingInt;

import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * {@link LoggingInt} impl that routes engine log lines to the DAP
 * client's {@code output} event, filtered by the configured level.
 * {@code print} / {@code println} are always emitted.
 */
public final class DapOutputLogger implements LoggingInt {

    private final IDebugProtocolClient client;
    private final int level;

    public DapOutputLogger(IDebugProtocolClient client, int level) {
        this.client = client;
        this.level = level;
    }

    /**
     * A null client or null text drops the line. Client exceptions are swallowed so a failed send
     * never aborts the script.
     */
    private void emit(String category, String text) {
        if (client == null || text == null) return;
        OutputEventArguments ev = new OutputEventArguments();
        ev.setCategory(category);
        ev.setOutput(text);
        try { client.output(ev); } catch (Exception ignored) {}
    }

    @Override
    public void log(String s) {
        if (level <= DefaultLoggingImpl.INFO) emit("stdout", s + "\n");
    }
    @Override
    public void trc(String s) {
        if (level <= DefaultLoggingImpl.TRACE) emit("console", "[trc] " + s + "\n");
    }
    @Override
    public void dbg(String s) {
        if (level <= DefaultLoggingImpl.DEBUG) emit("console", "[dbg] " + s + "\n");
    }
    @Override
    public void info(String s) {
        if (level <= DefaultLoggingImpl.INFO) emit("stdout", "[info] " + s + "\n");
    }
    @Override
    public void warn(String s) {
        if (level <= DefaultLoggingImpl.WARNING) emit("stderr", "[warn] " + s + "\n");
    }
    @Override
    public void err(String s) {
        if (level <= DefaultLoggingImpl.ERROR) emit("stderr", "[error] " + s + "\n");
    }
    @Override
    public void print(String s) {
        // No newline is appended, so consecutive print calls run together on one output line.
        emit("stdout", s);
    }
    @Override
    public void println(String s) {
        emit("stdout", s + "\n");
    }

}
