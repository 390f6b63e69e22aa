// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** A double value. */
public class AussomDouble extends AussomType {
    private final double value;

    public AussomDouble(double value) { this.value = value; }

    public double getValue() { return value; }

    @Override public cType getType() { return cType.cDouble; }

    @Override public String str() { return String.valueOf(value); }

    @Override public boolean equals(Object o) { return o instanceof AussomDouble a && java.util.Objects.equals(a.value, value); }

    @Override public int hashCode() { return java.util.Objects.hashCode(value); }
}
