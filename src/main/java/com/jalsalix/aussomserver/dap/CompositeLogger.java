/*
 * Sends every log call to a primary logger and then to a secondary one, using the same method and
 * text. If the primary throws, the exception propagates and the secondary is never reached. An
 * exception from the secondary is swallowed, so the secondary cannot break the caller.
 */
package com.jalsalix.aussomserver.dap;

import com.aussom.LoggingInt;

/**
 * Tees log output to two underlying loggers. Exceptions thrown by the
 * secondary logger are ignored.
 */
public final class CompositeLogger implements LoggingInt {

    private final LoggingInt primary;
    private final LoggingInt secondary;

    /**
     * Neither argument is checked. A null primary makes each call throw, while a null secondary's
     * failure is caught like any other Exception.
     */
    public CompositeLogger(LoggingInt primary, LoggingInt secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Every method follows this pattern, and because only Exception is caught, an Error from the
     * secondary still propagates.
     */
    @Override public void log(String s) {
        this.primary.log(s); try { this.secondary.log(s); } catch (Exception ignore) {}
    }
    @Override public void trc(String s) {
        this.primary.trc(s); try { this.secondary.trc(s); } catch (Exception ignore) {}
    }
    @Override public void dbg(String s) {
        this.primary.dbg(s); try { this.secondary.dbg(s); } catch (Exception ignore) {}
    }
    @Override public void info(String s) {
        this.primary.info(s); try { this.secondary.info(s); } catch (Exception ignore) {}
    }
    @Override public void warn(String s) {
        this.primary.warn(s); try { this.secondary.warn(s); } catch (Exception ignore) {}
    }
    @Override public void err(String s) {
        this.primary.err(s); try { this.secondary.err(s); } catch (Exception ignore) {}
    }
    @Override public void print(String s) {
        this.primary.print(s); try { this.secondary.print(s); } catch (Exception ignore) {}
    }
    @Override public void println(String s) {
        this.primary.println(s); try { this.secondary.println(s); } catch (Exception ignore) {}
    }
}
