package com.jalsalix.aussom.dap;

import com.aussom.SecurityManagerImpl;

/**
 * SecurityManagerImpl that enables the debugger and script mode.
 */
public class DebugSecurityManager extends SecurityManagerImpl {

    /**
     * Writes both flags into the inherited props on every construction.
     */
    public DebugSecurityManager() {
        this.props.put("aussom.debugger.enable", true);
        this.props.put("aussom.script.mode.enable", true);
    }

}
