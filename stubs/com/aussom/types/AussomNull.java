// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** The null / void value. */
public class AussomNull extends AussomType {
    @Override public cType getType() { return cType.cNull; }

    @Override public String str() { return "null"; }
}
