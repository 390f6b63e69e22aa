// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** Base of every script value. */
public abstract class AussomType implements AussomTypeInt {
    public abstract cType getType();

    public boolean isEx() { return this instanceof AussomException; }

    public String getValueString() { return str(); }

    public long getNumericInt() {
        if (this instanceof AussomInt i) return i.getValue();
        if (this instanceof AussomDouble d) return (long) d.getValue();
        if (this instanceof AussomBool b) return b.getValue() ? 1 : 0;
        String s = getValueString().trim();
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return (long) Double.parseDouble(s); }
    }

    public double getNumericDouble() {
        if (this instanceof AussomDouble d) return d.getValue();
        if (this instanceof AussomInt i) return i.getValue();
        if (this instanceof AussomBool b) return b.getValue() ? 1 : 0;
        return Double.parseDouble(getValueString().trim());
    }

    public boolean getNumericBool() {
        if (this instanceof AussomBool b) return b.getValue();
        if (this instanceof AussomInt || this instanceof AussomDouble) return getNumericDouble() != 0;
        return Boolean.parseBoolean(getValueString().trim());
    }

    /** Truth: null and false are false, anything else is true. */
    public AussomBool evalExpressionBool() {
        if (this instanceof AussomNull) return new AussomBool(false);
        if (this instanceof AussomBool b) return new AussomBool(b.getValue());
        return new AussomBool(true);
    }

    @Override
    public String toString() { return str(); }
}
