/*
 * Shape of a body schema; undef falls back to object when built.
 */
package com.jalsalix.aussomserver.openapi;

public enum OpenApiContentType {

	undef,
	object,
	array
}
