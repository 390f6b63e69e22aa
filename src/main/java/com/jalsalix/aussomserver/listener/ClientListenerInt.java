package com.jalsalix.aussomserver.listener;

/**
 * pause and resume default to no-ops, so a listener that does not override them keeps running.
 */
public interface ClientListenerInt {
    String getName();
    void start() throws Exception;
    void stop() throws Exception;

    /**
     * True while the listener is actively servicing work.
     */
    boolean isRunning();

    /**
     * Optional: pause the listener but keep its underlying connections open. Default is no-op.
     */
    default void pause() throws Exception { }

    /** Optional: resume a paused listener. Default is no-op. */
    default void resume() throws Exception { }
}
