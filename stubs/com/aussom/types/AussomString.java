// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** A String value. */
public class AussomString extends AussomType {
    private final String value;

    public AussomString(String value) { this.value = value == null ? "" : value; }

    public String getValue() { return value; }

    @Override public cType getType() { return cType.cString; }

    @Override public String str() { return String.valueOf(value); }

    @Override public boolean equals(Object o) { return o instanceof AussomString a && java.util.Objects.equals(a.value, value); }

    @Override public int hashCode() { return java.util.Objects.hashCode(value); }
}
