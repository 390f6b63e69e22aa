/*
 * Builds the permission map used for scripts on the server, based on the defaults from
 * SecurityManagerImpl. The constructor sets fixed defaults, adds a debugger flag when the server
 * config allows it, and then copies in any properties from the config. Because the configured
 * properties are applied last, they override the defaults set here.
 */
package com.jalsalix.aussomserver;

import com.aussom.SecurityManagerImpl;

import java.util.ArrayList;
import java.util.Map;

/**
 * A security manager for Aussom server functions.
 */
public class AussomServerSecurityManager extends SecurityManagerImpl {

    /**
     * Class constructor.
     */
    public AussomServerSecurityManager() {
        // The superclass constructor runs first so that its defaults exist before this class adds
        // or replaces entries.
        super();

        // Allows viewing system info.
        props.put("os.info.view", true);
        props.put("java.info.view", true);
        props.put("java.home.view", true);
        props.put("java.classpath.view", true);
        props.put("aussom.info.view", true);
        props.put("aussom.path.view", true);
        props.put("current.path.view", true);
        props.put("home.path.view", true);
        props.put("user.name.view", true);

        props.put("thread.create", true);
        props.put("timer.create", true);

        // Jar loading.
        props.put("aussom.app.loadjar", false);
        props.put("aussom.app.loadAllJars", false);
        props.put("aussom.app.loadJarsAllowed", new ArrayList<String>(){});

        // Debugger.
        if (AussomServer.get().getConfig() != null &&
                AussomServer.get().getConfig().isDebugEnabled()) {
            props.put("aussom.debugger.enable", true);
        }

        // Apply any security properties defined in the config.
        applyConfiguredProperties();
    }

    /**
     * Applies the security manager properties from the server config.
     */
    private void applyConfiguredProperties() {
        // With no config there is nothing to apply and the constructor defaults stay as they are.
        if (AussomServer.get().getConfig() == null) return;

        Map<String, Object> configured = AussomServer.get().getConfig().getSecurityManagerProperties();
        if (configured == null || configured.isEmpty()) return;

        for (Map.Entry<String, Object> e : configured.entrySet()) {
            // Keys and values are copied as given, so a configured key that matches a default
            // replaces it.
            props.put(e.getKey(), e.getValue());
        }
    }
}
