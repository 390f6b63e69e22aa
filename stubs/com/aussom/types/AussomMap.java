// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

import com.aussom.Environment;
import com.aussom.stdlib.AJson;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A map value with string keys; keys are listed in insertion order. */
public class AussomMap extends AussomType implements Cloneable {
    private final ConcurrentHashMap<String, AussomType> value = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> order = new CopyOnWriteArrayList<>();

    public AussomMap put(String k, AussomType v) {
        if (value.put(k, v == null ? new AussomNull() : v) == null) order.addIfAbsent(k);
        return this;
    }

    public AussomType remove(String k) { order.remove(k); return value.remove(k); }

    public ConcurrentHashMap<String, AussomType> getValue() { return value; }

    public int size() { return value.size(); }

    /** Keys in insertion order (keys added straight into getValue() come last). */
    public List<String> keys() {
        List<String> ks = new ArrayList<>();
        for (String k : order) if (value.containsKey(k)) ks.add(k);
        for (String k : value.keySet()) if (!ks.contains(k)) ks.add(k);
        return ks;
    }

    public AussomType toJson(Environment env, ArrayList<AussomType> args) { return new AussomString(AJson.toJson(this)); }

    /** A deep copy (nested maps and lists copied, other values shared). */
    @Override public AussomMap clone() {
        AussomMap m = new AussomMap();
        for (String k : keys()) { AussomType v = value.get(k); if (v != null) m.put(k, copy(v)); }
        return m;
    }

    static AussomType copy(AussomType v) {
        if (v instanceof AussomMap m) return m.clone();
        if (v instanceof AussomList l) { AussomList n = new AussomList(); synchronized (l.getValue()) { for (AussomType e : l.getValue()) n.add(copy(e)); } return n; }
        return v;
    }

    @Override public cType getType() { return cType.cMap; }

    @Override public String str() {
        StringBuilder sb = new StringBuilder("{");
        for (String k : keys()) { AussomType v = value.get(k); if (v != null) sb.append(sb.length() > 1 ? ", " : "").append(k).append(": ").append(AJson.show(v)); }
        return sb.append("}").toString();
    }
}
