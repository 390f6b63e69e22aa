package com.jalsalix.aussom.dap;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.AussomTypeInt;
import com.aussom.types.Members;
import com.aussom.types.cType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Variable;

/**
 * Issues variablesReference IDs for the tree-expandable debug protocol.
 *
 * <p>Two layers:
 * <ul>
 *   <li><b>Aussom values</b> — handed out via {@link #allocateAussom} for any
 *       list, map, or object instance the frame panel needs to drill into.</li>
 *   <li><b>Engine reflection nodes</b> — pseudo-scopes the adapter exposes
 *       alongside the classic Locals/Globals: a per-frame {@code this} view
 *       (class instance members), an engine-root {@code Globals} view of
 *       static class instances, and an {@code Engine} view of debugger /
 *       runtime metadata (debugMode, scriptMode, run mode, jars, includes).</li>
 * </ul>
 */
public final class VariablesTable {

    /**
     * The kind decides which Item fields are set and which render method builds the children.
     */
    public enum ItemKind {
        AUSSOM_VALUE, LOCALS, ARGUMENTS, THIS_MEMBERS, GLOBALS, ENGINE_META, ENGINE_LIST,
        // Post-mortem section: children come from ThreadState.PostMortem rather
        // than from (possibly unwound) Engine state.
        PM_LOCALS, PM_THIS, PM_EXCEPTION
    }

    /**
     * Immutable record of what a reference expands to. Fields unused by the kind are null.
     */
    public static final class Item {
        public final ItemKind kind;
        /** Set when {@link #kind} is {@link ItemKind#AUSSOM_VALUE}. */
        public final AussomType value;
        /** Set when {@link #kind} is LOCALS/ARGUMENTS/THIS_MEMBERS. */
        public final Environment scopeEnv;
        /** Set when {@link #kind} is GLOBALS/ENGINE_META. */
        public final Engine engine;
        /** Set when {@link #kind} is ENGINE_LIST — group label for the list. */
        public final String label;
        /** Set when {@link #kind} is ENGINE_LIST — pre-computed entry strings. */
        public final List<String> entries;
        /** Subset of scopeEnv.getLocals() keys that are formal parameters of the function. */
        public final List<String> parameterNames;
        /** Set when {@link #kind} is PM_* — the captured failure state. */
        public final ThreadState.PostMortem postMortem;
        private Item(ItemKind kind, AussomType value, Environment scopeEnv, Engine engine,
                     String label, List<String> entries, List<String> parameterNames,
                     ThreadState.PostMortem postMortem) {
            this.kind = kind;
            this.value = value;
            this.scopeEnv = scopeEnv;
            this.engine = engine;
            this.label = label;
            this.entries = entries;
            this.parameterNames = parameterNames;
            this.postMortem = postMortem;
        }
    }

    /**
     * IDs start at 1 because a variablesReference of 0 means "no children" in the debug protocol.
     * Every allocate method relies on that, returning 0 for values that cannot be expanded.
     */
    private final AtomicInteger next = new AtomicInteger(1);
    private final Map<Integer, Item> items = new ConcurrentHashMap<>();

    /**
     * Returns 0 for null, empty lists and maps, and objects with no members, so callers can store
     * the result directly as a variablesReference.
     */
    public synchronized int allocateAussom(AussomType v) {
        if (!isExpandable(v)) return 0;
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.AUSSOM_VALUE, v, null, null, null, null, null, null));
        return id;
    }

    public synchronized int allocateLocals(Environment env, List<String> parameterNames) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.LOCALS, null, env, null, null, null, parameterNames, null));
        return id;
    }

    public synchronized int allocateArguments(Environment env, List<String> parameterNames) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.ARGUMENTS, null, env, null, null, null, parameterNames, null));
        return id;
    }

    /**
     * Allocate a reference for the current frame's class-instance members.
     * Returns 0 if the scope env has no class instance.
     */
    public synchronized int allocateThis(Environment env) {
        // Returns 0 so the adapter can omit the scope, but the environment is still stored.
        // renderThis reads the instance again at expansion time.
        AussomObject self = env.getClassInstance();
        if (self == null) return 0;
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.THIS_MEMBERS, null, env, null, null, null, null, null));
        return id;
    }

    public synchronized int allocateGlobals(Engine engine) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.GLOBALS, null, null, engine, null, null, null, null));
        return id;
    }

    public synchronized int allocateEngineMeta(Engine engine) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.ENGINE_META, null, null, engine, null, null, null, null));
        return id;
    }

    public synchronized int allocateEngineList(String label, List<String> entries) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.ENGINE_LIST, null, null, null, label, entries, null, null));
        return id;
    }

    public synchronized int allocatePmLocals(ThreadState.PostMortem pm) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.PM_LOCALS, null, null, null, null, null, null, pm));
        return id;
    }

    public synchronized int allocatePmThis(ThreadState.PostMortem pm) {
        // A post-mortem with no captured instance gets 0, so no "this" scope can be expanded.
        if (pm.thisRef == null) return 0;
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.PM_THIS, null, null, null, null, null, null, pm));
        return id;
    }

    public synchronized int allocatePmException(ThreadState.PostMortem pm) {
        int id = next.getAndIncrement();
        items.put(id, new Item(ItemKind.PM_EXCEPTION, null, null, null, null, null, null, pm));
        return id;
    }

    /**
     * This is not synchronized. The backing ConcurrentHashMap keeps reads safe while another
     * thread allocates.
     */
    public Item get(int reference) {
        return items.get(reference);
    }

    /**
     * The counter is not reset, so an ID from before a clear is never reissued. A stale reference
     * then makes get return null instead of pointing at an unrelated item.
     */
    public synchronized void clear() {
        items.clear();
    }

    /**
     * Every case returns a new list. Rendering may allocate further IDs for expandable children.
     */
    public List<Variable> renderChildren(Item item) {
        List<Variable> out = new ArrayList<>();
        switch (item.kind) {
            case AUSSOM_VALUE   -> renderAussom(item.value, out);
            case LOCALS         -> renderLocals(item, out, false);
            case ARGUMENTS      -> renderLocals(item, out, true);
            case THIS_MEMBERS   -> renderThis(item, out);
            case GLOBALS        -> renderGlobals(item, out);
            case ENGINE_META    -> renderEngineMeta(item, out);
            case ENGINE_LIST    -> renderEngineList(item, out);
            case PM_LOCALS      -> renderPmLocals(item, out);
            case PM_THIS        -> renderPmThis(item, out);
            case PM_EXCEPTION   -> renderPmException(item, out);
        }
        return out;
    }

    private void renderPmLocals(Item item, List<Variable> out) {
        // A missing capture or missing locals gives an empty child list. Post-mortem locals are
        // not split into locals and arguments.
        if (item.postMortem == null || item.postMortem.topLocals == null) return;
        for (Map.Entry<String, AussomType> e : item.postMortem.topLocals.entrySet()) {
            out.add(buildVariable(e.getKey(), e.getValue()));
        }
    }

    private void renderPmThis(Item item, List<Variable> out) {
        // This reads the captured thisRef, not an environment, so the view stays valid after the
        // stack has unwound.
        AussomObject self = (item.postMortem != null) ? item.postMortem.thisRef : null;
        if (self == null) return;
        Variable cls = new Variable();
        cls.setName("__class__");
        cls.setValue(self.getClassDef() != null ? self.getClassDef().getName() : "(unknown)");
        cls.setVariablesReference(0);
        out.add(cls);
        addExternMarker(self, out);
        Members m = self.getMembersOrNull();
        if (m != null) {
            for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) {
                out.add(buildVariable(e.getKey(), e.getValue()));
            }
        }
    }

    private void renderPmException(Item item, List<Variable> out) {
        AussomException ex = (item.postMortem != null) ? item.postMortem.exception : null;
        if (ex == null) return;
        // safe() turns null strings into "", so every exception field always gets a row.
        out.add(leaf("text",       safe(ex.getText())));
        out.add(leaf("id",         safe(ex.getId())));
        out.add(leaf("type",       safe(ex.getExceptionTypeString())));
        out.add(leaf("lineNumber", Integer.toString(ex.getLineNumber())));
        out.add(leaf("details",    safe(ex.getDetails())));
        out.add(leaf("stackTrace", safe(ex.getStackTrace())));
    }

    private void renderLocals(Item item, List<Variable> out, boolean argumentsOnly) {
        if (argumentsOnly) {
            if (item.parameterNames == null) return;
            Members m = item.scopeEnv.getLocals();
            Map<String, AussomType> map = (m != null) ? m.getMap() : null;
            for (String name : item.parameterNames) {
                // A parameter name absent from the locals map still gets a row, with value "null"
                // and type "null" from buildVariable.
                AussomType v = (map != null) ? map.get(name) : null;
                out.add(buildVariable(name, v));
            }
            return;
        }
        Members m = item.scopeEnv.getLocals();
        if (m == null) return;
        for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) {
            // Skip arguments here; they live in the "Arguments" sibling scope.
            boolean isParam = item.parameterNames != null && item.parameterNames.contains(e.getKey());
            if (isParam) continue;
            out.add(buildVariable(e.getKey(), e.getValue()));
        }
    }

    private void renderThis(Item item, List<Variable> out) {
        // The class instance is read again here rather than stored at allocation time. A null here
        // yields an empty list instead of an error.
        AussomObject self = item.scopeEnv.getClassInstance();
        if (self == null) return;
        // Prepend the class name so the user can see at a glance whose
        // members these are.
        Variable cls = new Variable();
        cls.setName("__class__");
        cls.setValue(self.getClassDef() != null
                ? self.getClassDef().getName()
                : "(unknown)");
        cls.setVariablesReference(0);
        out.add(cls);
        addExternMarker(self, out);
        Members m = self.getMembersOrNull();
        if (m != null) {
            for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) {
                out.add(buildVariable(e.getKey(), e.getValue()));
            }
        }
    }

    private void renderAussom(AussomType v, List<Variable> out) {
        // The first matching instanceof check decides the rendering and returns, so reordering
        // these branches changes which view a value gets.
        if (v instanceof AussomList list) {
            ArrayList<AussomType> arr = list.getValue();
            Variable len = new Variable();
            len.setName("length");
            len.setValue(Integer.toString(arr.size()));
            len.setVariablesReference(0);
            out.add(len);
            // A three-element list renders as length, [0], [1] and [2], giving four children.
            for (int i = 0; i < arr.size(); i++) {
                out.add(buildVariable("[" + i + "]", arr.get(i)));
            }
            return;
        }
        if (v instanceof AussomMap map) {
            for (Map.Entry<String, AussomType> e : map.getValue().entrySet()) {
                out.add(buildVariable(e.getKey(), e.getValue()));
            }
            return;
        }
        if (v instanceof AussomException ex) {
            out.add(leaf("text",        safe(ex.getText())));
            out.add(leaf("id",          safe(ex.getId())));
            out.add(leaf("type",        safe(ex.getExceptionTypeString())));
            out.add(leaf("lineNumber",  Integer.toString(ex.getLineNumber())));
            out.add(leaf("details",     safe(ex.getDetails())));
            out.add(leaf("stackTrace",  safe(ex.getStackTrace())));
            return;
        }
        if (v instanceof AussomObject obj) {
            // Surface class name first so the user knows what they are looking at.
            Variable cls = new Variable();
            cls.setName("__class__");
            cls.setValue(obj.getClassDef() != null
                ? obj.getClassDef().getName()
                : "(unknown)");
            cls.setVariablesReference(0);
            out.add(cls);
            // For extern-backed objects, show the underlying Java class
            // right next to __class__.
            addExternMarker(obj, out);
            Members m = obj.getMembersOrNull();
            if (m != null) {
                for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) {
                    out.add(buildVariable(e.getKey(), e.getValue()));
                }
            }
        }
    }

    /**
     * If {@code obj} is backed by an extern Java class, add a non-expandable
     * {@code __extern__} leaf carrying the Java class's fully-qualified name.
     */
    private void addExternMarker(AussomObject obj, List<Variable> out) {
        // This is a no-op for non-extern objects, so callers can invoke it unconditionally.
        if (obj == null || obj.getClassDef() == null) return;
        // Only values reporting cType.cObject get the marker.
        if (obj.getType() != cType.cObject) return;
        astClass def = obj.getClassDef();
        if (!def.getExtern()) return;
        Class<?> ext = def.getExternClass();
        if (ext == null) return;
        out.add(leaf("__extern__", ext.getName()));
    }

    private void renderGlobals(Item item, List<Variable> out) {
        Engine eng = item.engine;
        // Only registered classes that have a static instance are listed. Other classes appear
        // only in the Engine view's class table.
        for (String name : eng.getClasses().keySet()) {
            if (!eng.containsStaticClass(name)) continue;
            AussomType inst = eng.getStaticClass(name);
            out.add(buildVariable(name, inst));
        }
    }

    /**
     * Engine-level metadata: debug/script/run flags, loaded jars,
     * resource/include paths, parsed include names, and the registered
     * class table. Long lists render as sub-groups.
     */
    private void renderEngineMeta(Item item, List<Variable> out) {
        Engine eng = item.engine;

        out.add(leaf("debugMode",  Boolean.toString(eng.isDebugMode())));
        out.add(leaf("scriptMode", Boolean.toString(eng.isScriptMode())));
        out.add(leaf("runMode",
                eng.getEngineRunMode() != null ? eng.getEngineRunMode().name() : "(unset)"));

        // JVM jars loaded by the system classloader.
        List<String> jars = collectLoadedJars();
        out.add(group("Loaded jars (" + jars.size() + ")", jars));

        // Startup classpath on the JVM side.
        List<String> classpath = new ArrayList<>();
        String cp = System.getProperty("java.class.path", "");
        if (!cp.isEmpty()) {
            // Empty segments are dropped. For example, "a.jar::b.jar" split on ':' gives two
            // entries, not three.
            for (String s : cp.split(File.pathSeparator)) {
                if (!s.isEmpty()) classpath.add(s);
            }
        }
        out.add(group("Startup classpath (" + classpath.size() + ")", classpath));

        // Parsed include names.
        List<String> includes = new ArrayList<>(eng.getIncludes());
        out.add(group("Parsed includes (" + includes.size() + ")", includes));

        List<String> incPaths = new ArrayList<>(eng.getIncludePaths());
        out.add(group("Include paths (" + incPaths.size() + ")", incPaths));

        List<String> resIncPaths = new ArrayList<>(eng.getResourceIncludePath());
        out.add(group("Resource include paths (" + resIncPaths.size() + ")", resIncPaths));

        // Registered class table.
        List<String> classes = new ArrayList<>();
        for (Map.Entry<String, astClass> e : eng.getClasses().entrySet()) {
            String name = e.getKey();
            astClass def = e.getValue();
            StringBuilder line = new StringBuilder(name);
            // A typical line reads "Foo  (regular)", or "Foo  (static, instantiated, extern:
            // pkg.Cls)" for an extern class with a static instance. "?" stands for an extern class
            // with no Java class set.
            line.append(eng.containsStaticClass(name) ? "  (static, instantiated" : "  (regular");
            if (def != null && def.getExtern()) {
                line.append(", extern: ");
                Class<?> ext = def.getExternClass();
                line.append(ext != null ? ext.getName() : "?");
            }
            line.append(")");
            classes.add(line.toString());
        }
        out.add(group("Registered classes (" + classes.size() + ")", classes));
    }

    /** Walks the system classloader if it's a URLClassLoader and lists jars. */
    private List<String> collectLoadedJars() {
        List<String> jars = new ArrayList<>();
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            // When the system loader is not a URLClassLoader, which is the case on modern JVMs,
            // the list stays empty and the group shows "(empty)".
            if (cl instanceof URLClassLoader ucl) {
                URL[] urls = ucl.getURLs();
                if (urls != null) {
                    for (URL u : urls) jars.add(u.toString());
                }
            }
        } catch (Exception ignored) { /* leave the list as collected so far */ }
        return jars;
    }

    /** Builds an expandable group node rendered by {@link #renderEngineList}. */
    private Variable group(String label, List<String> entries) {
        // The value reads "(empty)" for no entries or "(N entries)" otherwise, and the group is
        // always expandable, even when empty.
        Variable v = new Variable();
        v.setName(label);
        v.setValue(entries.isEmpty() ? "(empty)" : "(" + entries.size() + " entries)");
        // Allocating here, while the engine view is still being rendered, makes each group
        // expandable. Every expansion of the Engine node therefore adds one ID per group.
        v.setVariablesReference(allocateEngineList(label, entries));
        return v;
    }

    private void renderEngineList(Item item, List<Variable> out) {
        // The entries list is never null here, because group always passes a list.
        for (int i = 0; i < item.entries.size(); i++) {
            out.add(leaf("[" + i + "]", item.entries.get(i)));
        }
    }

    public Variable buildVariable(String name, AussomType v) {
        Variable var = new Variable();
        var.setName(name);
        var.setValue(displayString(v));
        var.setType(typeName(v));
        // Each call allocates a fresh ID, even for a value that was rendered before. Showing the
        // same list twice yields two references, and the map keeps growing until clear.
        var.setVariablesReference(isExpandable(v) ? allocateAussom(v) : 0);
        // These counts are paging hints for the client. For objects they count members only, not
        // the __class__ and __extern__ leaves that renderAussom adds.
        if (v instanceof AussomList) {
            var.setIndexedVariables(((AussomList)v).size());
        } else if (v instanceof AussomMap) {
            var.setNamedVariables(((AussomMap)v).size());
        } else if (v instanceof AussomObject) {
            Members m = ((AussomObject)v).getMembersOrNull();
            if (m != null) var.setNamedVariables(m.getMap().size());
        }
        return var;
    }

    private Variable leaf(String name, String value) {
        Variable v = new Variable();
        v.setName(name);
        v.setValue(value);
        v.setVariablesReference(0);
        return v;
    }

    public static String displayString(AussomType v) {
        if (v == null) return "null";
        // Any exception from str() or toString() becomes "<SimpleClassName>", so one bad value
        // cannot break a whole variables response.
        try {
            // For extern-backed values, show the underlying Java class
            // and the wrapper's members.
            if (v instanceof AussomObject && v.getType() == cType.cObject) {
                AussomObject obj = (AussomObject)v;
                astClass def = obj.getClassDef();
                if (def != null && def.getExtern()) {
                    return externObjectDisplay(obj, def);
                }
            }
            // Prefer the AussomTypeInt.str() form when available.
            if (v instanceof AussomTypeInt) {
                return ((AussomTypeInt)v).str();
            }
            return v.toString();
        } catch (Exception e) {
            return "<" + v.getClass().getSimpleName() + ">";
        }
    }

    /**
     * Builds the display string for an object backed by an extern Java class.
     * Shows the Java class fully-qualified name plus a brief
     * {@code name: value} list of the extern wrapper's members.
     */
    private static String externObjectDisplay(AussomObject obj, astClass def) {
        Class<?> ext = def.getExternClass();
        String fqn = ext != null ? ext.getName() : "?";
        StringBuilder sb = new StringBuilder("{extern: ").append(fqn);
        Members m = obj.getMembersOrNull();
        if (m != null) {
            for (Map.Entry<String, AussomType> e : m.getMap().entrySet()) {
                sb.append(", ").append(e.getKey()).append(": ")
                  .append(briefValue(e.getValue()));
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /** Short representation used inside an extern-object display string. */
    private static String briefValue(AussomType v) {
        // Containers and nested objects become placeholders such as "[...]" or "{...}". This keeps
        // the one-line extern display from recursing into nested values.
        if (v == null) return "null";
        cType t = v.getType();
        if (t == cType.cList) return "[...]";
        if (t == cType.cMap)  return "{...}";
        if (t == cType.cException) return "<exception>";
        if (t == cType.cObject) {
            if (v instanceof AussomObject) {
                astClass def = ((AussomObject)v).getClassDef();
                if (def != null && def.getExtern()) {
                    Class<?> ext = def.getExternClass();
                    return "{extern: " + (ext != null ? ext.getName() : "?") + ", ...}";
                }
            }
            return "{...}";
        }
        // Only str() is guarded here. The getType() checks above run outside the try.
        try {
            if (v instanceof AussomTypeInt) return ((AussomTypeInt)v).str();
        } catch (Exception ignored) { /* fall back to class simple name */ }
        return "<" + v.getClass().getSimpleName() + ">";
    }

    public static String typeName(AussomType v) {
        if (v == null) return "null";
        // This falls back to the Java simple class name when the value reports no cType.
        if (v.getType() != null) return v.getType().name();
        return v.getClass().getSimpleName();
    }

    private static boolean isExpandable(AussomType v) {
        if (v == null) return false;
        // An empty list or map gets no reference, so the client shows no expand arrow for it.
        if (v instanceof AussomList) return ((AussomList)v).size() > 0;
        if (v instanceof AussomMap)  return ((AussomMap)v).size() > 0;
        // Exceptions are always expandable, because renderAussom always gives them six fixed
        // leaves.
        if (v instanceof AussomException) return true;
        if (v instanceof AussomObject obj) {
            astClass def = obj.getClassDef();
            // Extern-backed cObject values are always expandable so their
            // wrapped members and __extern__ marker can be shown.
            if (v.getType() == cType.cObject && def != null && def.getExtern()) return true;
            Members m = obj.getMembersOrNull();
            return m != null && !m.getMap().isEmpty();
        }
        return false;
    }

    /**
     * Null text becomes an empty value rather than the string "null".
     */
    private static String safe(String s) { return s == null ? "" : s; }
}
