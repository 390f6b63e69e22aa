// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** Value kinds. */
public enum cType { cNull, cBool, cInt, cDouble, cString, cList, cMap, cObject, cException, cCallback }
