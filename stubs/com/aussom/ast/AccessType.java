// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast;

/** Access of a class member. */
public enum AccessType { aPublic, aPrivate, aProtected }
