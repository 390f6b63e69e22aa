/*
 * Converts between Aussom script values and YAML text using SnakeYAML. The parse entry points load
 * text, or a file resolved through the server's file resource lookup, and turn the resulting Java
 * tree into Aussom types with the recursive mapAussomType. The dump entry points go the other way:
 * mapJavaValue turns Aussom values into plain Java maps, lists and scalars, which are then
 * serialized with DumperOptions built from an optional options map. Each call builds its own Yaml
 * instance, so calls share no state. SnakeYAML failures arrive as unchecked exceptions and are
 * rethrown as aussomException, prefixed with the script-facing function name.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.stdlib.ADate;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerFileResource;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;
import com.jalsalix.aussomserver.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AussomYaml {
    public AussomType parse(Environment env, ArrayList<AussomType> args) throws aussomException {
        String data = ((AussomString)args.get(0)).getValue();
        // SafeConstructor limits construction to standard YAML types (maps, lists, scalars,
        // timestamps, binary), so tags cannot name arbitrary Java classes.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            Object root = yaml.load(data);
            return mapAussomType(env, root);
        } catch (RuntimeException e) {
            throw new aussomException("yaml.parse(): " + e.getMessage());
        }
    }

    /**
     * Returns one list element per YAML document in the stream. loadAll parses lazily, so an error
     * in a later document is only raised during the loop, which is still inside the try.
     */
    public AussomType parseAll(Environment env, ArrayList<AussomType> args) throws aussomException {
        String data = ((AussomString)args.get(0)).getValue();
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        AussomList out = new AussomList();
        try {
            for (Object doc : yaml.loadAll(data)) {
                out.add(mapAussomType(env, doc));
            }
            return out;
        } catch (RuntimeException e) {
            throw new aussomException("yaml.parseAll(): " + e.getMessage());
        }
    }

    public AussomType parseFile(Environment env, ArrayList<AussomType> args)
            throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
        String fileName = ((AussomString)args.get(0)).getValue();
        // The boolean passed here is false, while dumpFile passes true for the same lookup.
        AussomServerFileResource hfr = Util.getAussomServerFileResource(env, fileName, false);
        // The resolved name is relative to the configured app directory and is joined to it with a
        // single "/".
        String fileFullPath = AussomServer.get().getConfig().getAppDir() + "/" + hfr.getFullFileNameString();

        String data;
        try {
            data = Util.readFile(fileFullPath);
        } catch (IOException e) {
            // Only read failures get this message; YAML errors in the file content come back from
            // parse with the "yaml.parse():" prefix.
            throw new aussomException("yaml.parseFile(): Failed to read file '" + fileName + "': " + e.getMessage());
        }

        // Delegates to parse by building a one-element argument list, the same shape a script call
        // would pass.
        ArrayList<AussomType> fargs = new ArrayList<>();
        fargs.add(new AussomString(data));
        return parse(env, fargs);
    }

    public AussomType dump(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType val = args.get(0);
        // The options argument is optional, and a second argument that is not a map is ignored
        // rather than rejected.
        AussomMap opts = (args.size() > 1 && args.get(1) instanceof AussomMap)
                ? (AussomMap)args.get(1) : null;

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            Object javaValue = mapJavaValue(val);
            return new AussomString(yaml.dump(javaValue));
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dump(): " + e.getMessage());
        }
    }

    /**
     * Every element of the list is converted before dumpAll runs, so a failing element aborts the
     * call before any text is produced. Each element becomes one document, separated by "---".
     */
    public AussomType dumpAll(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList docs = (AussomList)args.get(0);
        AussomMap opts = (args.size() > 1 && args.get(1) instanceof AussomMap)
                ? (AussomMap)args.get(1) : null;

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            java.util.ArrayList<Object> javaDocs = new java.util.ArrayList<>();
            for (AussomType doc : docs.getValue()) {
                javaDocs.add(mapJavaValue(doc));
            }
            java.util.Iterator<Object> it = javaDocs.iterator();
            return new AussomString(yaml.dumpAll(it));
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dumpAll(): " + e.getMessage());
        }
    }

    /**
     * The arguments are the value, then the file name, then optional options. The YAML text is
     * written to the file and the current class instance is returned instead of the text.
     */
    public AussomType dumpFile(Environment env, ArrayList<AussomType> args)
            throws aussomException, AussomServerSecurityException, PathTraversalException, IOException {
        AussomType val = args.get(0);
        String fileName = ((AussomString)args.get(1)).getValue();
        AussomMap opts = (args.size() > 2 && args.get(2) instanceof AussomMap)
                ? (AussomMap)args.get(2) : null;

        AussomServerFileResource hfr = Util.getAussomServerFileResource(env, fileName, true);
        String fileFullPath = AussomServer.get().getConfig().getAppDir() + "/" + hfr.getFullFileNameString();

        Yaml yaml = new Yaml(buildOptions(opts));
        try {
            Object javaValue = mapJavaValue(val);
            String text = yaml.dump(javaValue);
            Util.writeFile(fileFullPath, text);
        } catch (IOException e) {
            throw new aussomException("yaml.dumpFile(): Failed to write file '" + fileName + "': " + e.getMessage());
        } catch (RuntimeException e) {
            throw new aussomException("yaml.dumpFile(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    // region Options

    private DumperOptions buildOptions(AussomMap opts) throws aussomException {
        // Block style is the baseline, so nested maps and lists come out as indented lines unless
        // the options choose otherwise.
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        // A null map means no options were passed, and the block-style defaults are used as they
        // are.
        if (opts == null) {
            return o;
        }

        // Every key is checked, and an unknown key or a wrongly typed value throws instead of
        // being skipped. For example, {"indent": 4, "flow": "Flow"} sets indent 4 and flow style
        // FLOW.
        for (Map.Entry<String, AussomType> e : opts.getValue().entrySet()) {
            String key = e.getKey();
            AussomType v = e.getValue();
            switch (key) {
                case "indent":
                    if (!(v instanceof AussomInt)) throw new aussomException("yaml options 'indent' must be int.");
                    o.setIndent((int)((AussomInt)v).getValue());
                    break;
                case "width":
                    if (!(v instanceof AussomInt)) throw new aussomException("yaml options 'width' must be int.");
                    o.setWidth((int)((AussomInt)v).getValue());
                    break;
                case "flow": {
                    if (!(v instanceof AussomString)) throw new aussomException("yaml options 'flow' must be string.");
                    // The value is lowercased before matching, so "Block", "BLOCK" and "block" are
                    // all accepted.
                    String flow = ((AussomString)v).getValue().toLowerCase();
                    switch (flow) {
                        case "block": o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); break;
                        case "flow":  o.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW); break;
                        case "auto":  o.setDefaultFlowStyle(DumperOptions.FlowStyle.AUTO); break;
                        default: throw new aussomException("yaml options 'flow' must be 'block', 'flow', or 'auto'.");
                    }
                    break;
                }
                case "prettyFlow":
                    if (!(v instanceof AussomBool)) throw new aussomException("yaml options 'prettyFlow' must be bool.");
                    o.setPrettyFlow(((AussomBool)v).getValue());
                    break;
                case "explicitStart":
                    if (!(v instanceof AussomBool)) throw new aussomException("yaml options 'explicitStart' must be bool.");
                    o.setExplicitStart(((AussomBool)v).getValue());
                    break;
                case "allowUnicode":
                    if (!(v instanceof AussomBool)) throw new aussomException("yaml options 'allowUnicode' must be bool.");
                    o.setAllowUnicode(((AussomBool)v).getValue());
                    break;
                default:
                    throw new aussomException("yaml: Unknown option key '" + key + "'.");
            }
        }

        return o;
    }

    // endregion

    // region Java to AussomType

    @SuppressWarnings("unchecked")
    private AussomType mapAussomType(Environment env, Object tobj) throws aussomException {
        // Checks run from scalars to collections, and collections recurse. A YAML null, or an
        // empty value such as "key:", becomes AussomNull.
        if (tobj == null) {
            return new AussomNull();
        }

        if (tobj instanceof Boolean) {
            return new AussomBool((Boolean)tobj);
        }
        // All fixed-width integer types widen to long, the single integer type on the Aussom side.
        if (tobj instanceof Integer || tobj instanceof Long || tobj instanceof Short || tobj instanceof Byte) {
            return new AussomInt(((Number)tobj).longValue());
        }
        if (tobj instanceof BigInteger) {
            // SnakeYAML uses BigInteger for integers too large for long, and longValue keeps only
            // their low-order 64 bits.
            return new AussomInt(((BigInteger)tobj).longValue());
        }
        if (tobj instanceof Double || tobj instanceof Float) {
            return new AussomDouble(((Number)tobj).doubleValue());
        }
        if (tobj instanceof BigDecimal) {
            // BigDecimal is narrowed to double, so digits beyond double precision are dropped.
            return new AussomDouble(((BigDecimal)tobj).doubleValue());
        }
        if (tobj instanceof String) {
            return new AussomString((String)tobj);
        }
        if (tobj instanceof byte[]) {
            // Binary (!!binary) data becomes a new script Buffer object whose extern ABuffer is
            // given the decoded bytes.
            AussomObject co = (AussomObject)env.getClassByName("Buffer").instantiate(env, false, new AussomList());
            ((ABuffer)co.getExternObject()).setBuffer((byte[])tobj);
            return co;
        }
        if (tobj instanceof java.util.Date) {
            // YAML timestamps become a script Date that holds the same epoch milliseconds.
            AussomObject co = (AussomObject)env.getClassByName("Date").instantiate(env, false, new AussomList());
            ((ADate)co.getExternObject()).setTime(((java.util.Date)tobj).getTime());
            return co;
        }

        if (tobj instanceof List) {
            AussomList out = new AussomList();
            for (Object e : (List<?>)tobj) {
                out.add(mapAussomType(env, e));
            }
            return out;
        }
        if (tobj instanceof Map) {
            AussomMap out = new AussomMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>)tobj).entrySet()) {
                // Keys are turned into strings with String.valueOf, so the key 1 becomes "1". If
                // two keys map to the same string, such as 1 and "1", the later entry overwrites
                // the earlier one.
                out.put(String.valueOf(e.getKey()), mapAussomType(env, e.getValue()));
            }
            return out;
        }

        // Any other loaded type falls back to its toString text.
        return new AussomString(String.valueOf(tobj));
    }

    // endregion

    // region AussomType to Java

    @SuppressWarnings("unchecked")
    private Object mapJavaValue(AussomType val) throws aussomException {
        // A Java null dumps as a YAML null.
        if (val == null || val.getType() == cType.cNull) {
            return null;
        }

        if (val instanceof AussomBool) {
            return ((AussomBool)val).getValue();
        }
        if (val instanceof AussomInt) {
            long n = ((AussomInt)val).getValue();
            // Values that fit in an int are returned as Integer and larger ones as Long. For
            // example, 5 becomes Integer 5 and 3000000000 stays a Long; both are written as plain
            // integers.
            if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
                return (int)n;
            }
            return n;
        }
        if (val instanceof AussomDouble) {
            return ((AussomDouble)val).getValue();
        }
        if (val instanceof AussomString) {
            return ((AussomString)val).getValue();
        }
        if (val instanceof AussomList) {
            java.util.ArrayList<Object> out = new java.util.ArrayList<>();
            for (AussomType e : ((AussomList)val).getValue()) {
                out.add(mapJavaValue(e));
            }
            return out;
        }
        if (val instanceof AussomMap) {
            // Copying into a TreeMap sorts the keys, and the LinkedHashMap keeps that order. As a
            // result, {b:1, a:2} is always written with a first, whatever order the script map
            // holds.
            java.util.TreeMap<String, AussomType> sorted = new java.util.TreeMap<>(((AussomMap)val).getValue());
            java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, AussomType> e : sorted.entrySet()) {
                out.put(e.getKey(), mapJavaValue(e.getValue()));
            }
            return out;
        }
        if (val instanceof AussomObject) {
            AussomObject ao = (AussomObject)val;
            // A Date becomes java.util.Date and is written as a YAML timestamp. A Buffer becomes
            // byte[] and is written as !!binary base64. Any other object is written as its value
            // string.
            if (ao.getClassDef().instanceOf("Date")) {
                return new java.util.Date(((ADate)ao.getExternObject()).getTime());
            }
            if (ao.getClassDef().instanceOf("Buffer")) {
                return ((ABuffer)ao.getExternObject()).getBuffer();
            }
            return val.getValueString();
        }
        // Any remaining Aussom type is written as its string form.
        return val.getValueString();
    }

    // endregion
}
