package com.jalsalix.aussomserver.api;

import com.aussom.Environment;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;

import java.io.IOException;

/**
 * Static helpers for resolving per-app server resources visible from
 * aussom code.
 */
public class ServerFiles {
    /**
     * Resolves a user-supplied file name to its file path through the
     * environment's server engine.
     */
    public static String getAppFilePath(Environment env, String fileName, boolean writeFlag)
            throws PathTraversalException, IOException, AussomServerSecurityException {
        // The engine must implement ServerEngineInt. Any other engine fails this cast with a
        // ClassCastException.
        return ((ServerEngineInt) env.getEngine()).resolveAppFilePath(fileName, writeFlag);
    }
}
