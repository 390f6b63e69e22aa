// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.*;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/** JSON parse (script json.parse) and JSON/display writers for values. */
public class AJson {
    private static final ObjectMapper OM = new ObjectMapper();

    /** args[0]: JSON text. Returns a map, list or plain value. */
    public static AussomType parse(Environment env, ArrayList<AussomType> args) throws Exception {
        return fromNode(OM.readTree(args.get(0).getValueString()));
    }

    static AussomType fromNode(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) return new AussomNull();
        if (n.isObject()) {
            AussomMap m = new AussomMap();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) { Map.Entry<String, JsonNode> e = it.next(); m.put(e.getKey(), fromNode(e.getValue())); }
            return m;
        }
        if (n.isArray()) { AussomList l = new AussomList(); for (JsonNode e : n) l.add(fromNode(e)); return l; }
        if (n.isBoolean()) return new AussomBool(n.booleanValue());
        if (n.isIntegralNumber()) return new AussomInt(n.longValue());
        if (n.isNumber()) return new AussomDouble(n.doubleValue());
        return new AussomString(n.asText());
    }

    /** JSON text of a value; objects give their fields, callbacks and exceptions their text. */
    public static String toJson(AussomType v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v, 0);
        return sb.toString();
    }

    private static void write(StringBuilder sb, AussomType v, int depth) {
        if (depth > 64) { sb.append("null"); return; }
        if (v == null || v instanceof AussomNull) sb.append("null");
        else if (v instanceof AussomInt || v instanceof AussomDouble || v instanceof AussomBool) sb.append(v.getValueString());
        else if (v instanceof AussomList l) {
            sb.append('[');
            synchronized (l.getValue()) { for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); write(sb, l.getValue().get(i), depth + 1); } }
            sb.append(']');
        } else if (v instanceof AussomMap m) {
            sb.append('{');
            boolean first = true;
            for (String k : m.keys()) { AussomType e = m.getValue().get(k); if (e == null) continue; if (!first) sb.append(','); first = false; quote(sb, k); sb.append(':'); write(sb, e, depth + 1); }
            sb.append('}');
        } else if (v instanceof AussomObject o) {
            sb.append('{');
            boolean first = true;
            if (o.getMembersOrNull() != null) for (Map.Entry<String, AussomType> e : o.getMembersOrNull().getMap().entrySet()) {
                if (e.getValue() instanceof AussomCallback) continue;
                if (!first) sb.append(','); first = false; quote(sb, e.getKey()); sb.append(':'); write(sb, e.getValue(), depth + 1);
            }
            sb.append('}');
        } else if (v instanceof AussomException e) quote(sb, e.getText());
        else quote(sb, v.getValueString());
    }

    private static void quote(StringBuilder sb, String s) {
        try { sb.append(OM.writeValueAsString(s)); } catch (Exception e) { sb.append("\"\""); }
    }

    /** Display form used inside list/map/object str(): strings quoted, the rest as str(). */
    public static String show(Object v) {
        if (v instanceof AussomString s) { StringBuilder sb = new StringBuilder(); quote(sb, s.getValue()); return sb.toString(); }
        if (v instanceof Members m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append(": ").append(e.getValue() instanceof AussomObject ? "object" : show(e.getValue()));
            return sb.append("}").toString();
        }
        return String.valueOf(v);
    }
}
