// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast;

/** Kind of a field's initialiser (NULL when none or not a plain value). */
public enum astNodeType { STRING, INT, DOUBLE, BOOL, LIST, MAP, OBJ, NULL }
