package com.jalsalix.aussomserver;

import com.aussom.Engine;
import com.aussom.SecurityManagerInt;
import com.aussom.stdlib.LangRegistry;
import com.jalsalix.aussomserver.api.ServerEngineInt;

import java.io.IOException;

/**
 * Script engine bound to one server app. File names resolve under that app's resources inside the
 * server's app directory.
 */
public class AussomServerAppEngine extends Engine implements ServerEngineInt {

    // Parent application
    private AussomServerApp parentApp = null;

    /**
     * Constructor using the server's shared lang registry.
     *
     * @param parentApp Parent application
     * @param secMan Security manager object.
     * @throws Exception Thrown if an error occurs during initialization.
     */
    public AussomServerAppEngine(AussomServerApp parentApp, SecurityManagerInt secMan) throws Exception {
        // Builds the shared registry on first use if no earlier caller has.
        this(parentApp, secMan, AussomServer.get().getLangRegistry());
    }

    /**
     * Explicit-registry constructor.
     *
     * @param parentApp Parent application
     * @param secMan Security manager object.
     * @param registry Lang content registry.
     * @throws Exception Thrown if an error occurs during initialization.
     */
    public AussomServerAppEngine(AussomServerApp parentApp, SecurityManagerInt secMan, LangRegistry registry) throws Exception {
        super(secMan, registry);
        this.parentApp = parentApp;
    }

    /**
     * Accesses the parent app associated with this engine.
     *
     * @return The parent app associated with this engine.
     */
    public AussomServerApp getParentApp() {
        return parentApp;
    }

    /**
     * Sets the parent app for this engine.
     *
     * @param parentApp The parent app for this engine.
     */
    public void setParentApp(AussomServerApp parentApp) {
        this.parentApp = parentApp;
    }

    @Override
    public String resolveAppFilePath(String fileName, boolean writeFlag)
            throws PathTraversalException, IOException, AussomServerSecurityException {
        AussomServerFileResource fileResource = Util.getAussomServerFileResource(this.parentApp, fileName, writeFlag);
        // Exceptions from the resource lookup propagate and no path is returned. For example, app
        // dir "/srv/apps" and resource "shop/data.txt" give "/srv/apps/shop/data.txt".
        return AussomServer.get().getConfig().getAppDir() + "/" + fileResource.getFullFileNameString();
    }
}
