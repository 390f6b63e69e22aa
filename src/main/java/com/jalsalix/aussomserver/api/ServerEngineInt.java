package com.jalsalix.aussomserver.api;

import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;

import java.io.IOException;

/**
 * Server-side API a server-aware Aussom engine must expose.
 */
public interface ServerEngineInt {
    /**
     * Resolve a user-supplied app file name to its file path.
     */
    String resolveAppFilePath(String FileName, boolean WriteFlag)
            throws PathTraversalException, IOException, AussomServerSecurityException;
}
