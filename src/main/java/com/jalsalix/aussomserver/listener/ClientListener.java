package com.jalsalix.aussomserver.listener;

import com.jalsalix.aussomserver.AussomServerApp;

/**
 * Holds the registry information for a single client listener plus the runtime field (workerThread)
 * that the application manipulates.
 */
public class ClientListener {
    /**
     * Every field except workerThread is final. workerThread is volatile so a thread reading it
     * sees the latest assignment.
     */
    public final AussomServerApp app;
    public final ClientListenerInt listener;
    public final boolean enabled;
    public final boolean autoRestart;
    public final long autoRestartBackoffMs;
    public final int autoRestartMaxAttempts;

    /**
     * Worker thread currently running the listener. Null when no listener code has been invoked yet.
     */
    public volatile Thread workerThread;

    /**
     * Values are stored as given; there are no range checks on the backoff or the attempt count.
     */
    public ClientListener(AussomServerApp app, ClientListenerInt listener, boolean enabled,
            boolean autoRestart, long autoRestartBackoffMs, int autoRestartMaxAttempts) {
        this.app = app;
        this.listener = listener;
        this.enabled = enabled;
        this.autoRestart = autoRestart;
        this.autoRestartBackoffMs = autoRestartBackoffMs;
        this.autoRestartMaxAttempts = autoRestartMaxAttempts;
    }
}
