package com.jalsalix.aussomserver.openapi;

/**
 * Constant names are written verbatim as a parameter's "in" value.
 */
public enum OpenApiParamInType {

	query,
	header,
	path,
	cookie
}
