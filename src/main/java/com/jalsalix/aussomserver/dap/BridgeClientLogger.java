/*
 * Turns engine log calls into DAP output events for the client currently attached to the debugger
 * bridge. Each severity method compares the level fixed at construction with the matching
 * DefaultLoggingImpl constant, adds a tag and a newline, and passes the text to emit. emit looks
 * up the client on every call, so output goes to whichever client is attached at that moment.
 */
package com.jalsalix.aussomserver.dap;

import com.aussom.DefaultLoggingImpl;
import com.aussom.LoggingInt;
import com.jalsalix.aussom.dap.AussomDebuggerImpl;

import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

/**
 * LoggingInt that routes log output to DAP `output` events of the
 * bridge's connected client.
 *
 * The level argument is compared against the DefaultLoggingImpl level
 * values so the filtering is consistent with the rest of the engine.
 */
public final class BridgeClientLogger implements LoggingInt {

    private final AussomDebuggerImpl bridge;
    private final int level;

    public BridgeClientLogger(AussomDebuggerImpl bridge, int level) {
        this.bridge = bridge;
        this.level = level;
    }

    /**
     * Drops the message silently when there is no bridge, no text or no attached client yet; the
     * category chooses which output stream the client shows it in.
     */
    private void emit(String category, String text) {
        if (this.bridge == null || text == null) return;
        IDebugProtocolClient c = this.bridge.getClient();
        if (c == null) return;
        OutputEventArguments ev = new OutputEventArguments();
        ev.setCategory(category);
        ev.setOutput(text);
        try {
            c.output(ev);
        } catch (Exception ignore) {
            // best-effort, no bubble
        }
    }

    /**
     * log and info share the INFO threshold and the stdout category, but log adds no tag.
     */
    @Override public void log(String s) {
        if (this.level <= DefaultLoggingImpl.INFO) emit("stdout", s + "\n");
    }
    @Override public void trc(String s) {
        if (this.level <= DefaultLoggingImpl.TRACE) emit("console", "[trc] " + s + "\n");
    }
    @Override public void dbg(String s) {
        if (this.level <= DefaultLoggingImpl.DEBUG) emit("console", "[dbg] " + s + "\n");
    }
    @Override public void info(String s) {
        if (this.level <= DefaultLoggingImpl.INFO) emit("stdout", "[info] " + s + "\n");
    }
    @Override public void warn(String s) {
        if (this.level <= DefaultLoggingImpl.WARNING) emit("stderr", "[warn] " + s + "\n");
    }
    @Override public void err(String s) {
        if (this.level <= DefaultLoggingImpl.ERROR) emit("stderr", "[error] " + s + "\n");
    }
    /**
     * print and println skip the level check, so they reach the client whenever one is attached;
     * print adds no newline.
     */
    @Override public void print(String s) { emit("stdout", s); }
    @Override public void println(String s) { emit("stdout", s + "\n"); }
}
