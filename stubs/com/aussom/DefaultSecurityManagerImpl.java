// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

/** Default security manager with the base properties. */
public class DefaultSecurityManagerImpl extends SecurityManagerImpl { }
