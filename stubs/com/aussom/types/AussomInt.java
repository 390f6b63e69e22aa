// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** A long value. */
public class AussomInt extends AussomType {
    private final long value;

    public AussomInt(long value) { this.value = value; }

    public long getValue() { return value; }

    @Override public cType getType() { return cType.cInt; }

    @Override public String str() { return String.valueOf(value); }

    @Override public boolean equals(Object o) { return o instanceof AussomInt a && java.util.Objects.equals(a.value, value); }

    @Override public int hashCode() { return java.util.Objects.hashCode(value); }
}
