/*
 * Named categories of data type, from custom objects to any or undefined.
 */
package com.jalsalix.aussomserver.openapi;

public enum OpenApiDataType {

	CUSTOM, INTEGER, NUMBER, STRING, LIST, MAP, ANY, UNDEFINED;

}
