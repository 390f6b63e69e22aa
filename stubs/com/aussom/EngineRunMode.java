// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

/** How an engine is being run; no host sets one, so it has no values. */
public enum EngineRunMode { }
