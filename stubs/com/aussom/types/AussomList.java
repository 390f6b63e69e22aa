// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

import com.aussom.Environment;
import com.aussom.stdlib.AJson;
import java.util.ArrayList;

/** A list value; the backing list is synchronized on itself for writes from several threads. */
public class AussomList extends AussomType {
    private final ArrayList<AussomType> value = new ArrayList<>();

    public AussomList() { }

    public AussomList(boolean unused) { }

    public AussomList add(AussomType v) { synchronized (value) { value.add(v == null ? new AussomNull() : v); } return this; }

    public ArrayList<AussomType> getValue() { return value; }

    public int size() { return value.size(); }

    public AussomType toJson(Environment env, ArrayList<AussomType> args) { return new AussomString(AJson.toJson(this)); }

    @Override public cType getType() { return cType.cList; }

    @Override public String str() {
        StringBuilder sb = new StringBuilder("[");
        synchronized (value) {
            for (int i = 0; i < value.size(); i++) sb.append(i > 0 ? ", " : "").append(AJson.show(value.get(i)));
        }
        return sb.append("]").toString();
    }
}
