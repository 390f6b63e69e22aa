// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** A boolean value. */
public class AussomBool extends AussomType {
    private final boolean value;

    public AussomBool(boolean value) { this.value = value; }

    public boolean getValue() { return value; }

    @Override public cType getType() { return cType.cBool; }

    @Override public String str() { return String.valueOf(value); }

    @Override public boolean equals(Object o) { return o instanceof AussomBool a && java.util.Objects.equals(a.value, value); }

    @Override public int hashCode() { return java.util.Objects.hashCode(value); }
}
