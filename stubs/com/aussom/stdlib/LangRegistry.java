// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import java.util.concurrent.ConcurrentHashMap;

/** Library name (e.g. "http.aus") to script source. */
public class LangRegistry {
    private final ConcurrentHashMap<String, String> libs = new ConcurrentHashMap<>();

    public void put(String name, String source) { if (name != null && source != null) libs.put(name, source); }

    public String get(String name) { return libs.get(name); }
}
