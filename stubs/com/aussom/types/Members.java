// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Name-to-value table: a frame's locals or an object's fields. */
public class Members {
    private final ConcurrentHashMap<String, AussomType> map = new ConcurrentHashMap<>();

    public Map<String, AussomType> getMap() { return map; }

    public boolean contains(String name) { return map.containsKey(name); }

    public void add(String name, AussomType v) { map.put(name, v == null ? new AussomNull() : v); }

    public AussomType get(String name) { return map.get(name); }
}
