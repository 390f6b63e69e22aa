// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast.doc;

/** Kind of a doc comment entry. */
public enum docType { TEXT, TAG }
