/*
 * Common contract for every part that appends its own YAML lines to a shared builder.
 */
package com.jalsalix.aussomserver.openapi;

public interface OpenApiBuildable {

	public void build(StringBuilder out);
}
