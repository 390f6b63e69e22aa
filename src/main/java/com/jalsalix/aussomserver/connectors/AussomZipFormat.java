/*
 * Names the two compression formats: ZIP archives and GZIP streams.
 */
package com.jalsalix.aussomserver.connectors;

public enum AussomZipFormat {
    ZIP,
    GZIP
}
