// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/** An annotation such as @Scheduled(cron = "..."). */
public class astAnnotation {
    private final String name;
    private final List<String[]> args = new ArrayList<>();

    public astAnnotation(String name) { this.name = name; }

    public void addArg(String key, String value) { args.add(new String[] { key, value }); }

    public String getAnnotationName() { return name; }

    /** Every value given for the key, in order (empty when missing). */
    public List<String> getAnnotationArgsByName(String key) {
        List<String> r = new ArrayList<>();
        for (String[] a : args) if (a[0].equals(key)) r.add(a[1]);
        return r;
    }

    /** The annotation as written, for example @Api(version = "1.0.0"). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("@" + name);
        for (String[] a : args) sb.append(sb.indexOf("(") < 0 ? "(" : ", ").append(a[0]).append(" = \"").append(a[1]).append("\"");
        return args.isEmpty() ? sb.toString() : sb + ")";
    }

    /** The first value given for the key, or null. */
    public String getAnnotationArgValueByName(String key) {
        for (String[] a : args) if (a[0].equals(key)) return a[1];
        return null;
    }
}
