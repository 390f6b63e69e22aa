/*
 * Defines a checked exception whose message names the offending path entry.
 */
package com.jalsalix.aussomserver;

public class PathTraversalException extends Exception {
    public PathTraversalException(String entry) {
        super("Attempted path traversal exception in entry: " + entry);
    }
}
