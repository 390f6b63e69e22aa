// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

import com.aussom.ast.*;
import com.aussom.stdlib.AJson;
import com.aussom.types.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Tree-walking evaluator. Stateless: everything per call lives in the Environment. */
final class Interp {
    /** Carries a return value out of a function body. */
    static final class Ret extends RuntimeException {
        final AussomType v;
        Ret(AussomType v) { super(null, null, false, false); this.v = v; }
    }

    /** Leaves the innermost loop. */
    static final class Brk extends RuntimeException {
        Brk() { super(null, null, false, false); }
    }

    /** A raised script exception. */
    static final class Thrown extends RuntimeException {
        final AussomException ex;
        Thrown(AussomException ex) { super(ex.getText(), null, false, false); this.ex = ex; }
    }

    /** The debugger stopped the script. */
    static final class Abort extends RuntimeException {
        Abort(String m) { super(m, null, false, false); }
    }

    private final Engine eng;

    Interp(Engine eng) { this.eng = eng; }

    // ---- boundary to Java callers ----

    /** Runs body; any script or Java failure comes back as an AussomException value. */
    AussomType guard(Environment env, Supplier<AussomType> body) {
        try {
            AussomType r = body.get();
            return r == null ? new AussomNull() : r;
        } catch (Thrown t) {
            return t.ex;
        } catch (Ret r) {
            return r.v;
        } catch (Brk b) {
            return new AussomNull();
        } catch (Abort a) {
            AussomException ex = new AussomException(a.getMessage());
            ex.setCancellation(true);
            return ex;
        } catch (StackOverflowError e) {
            return new AussomException("Stack overflow.");
        } catch (RuntimeException | LinkageError e) {
            return javaError(e, null, env).ex;
        }
    }

    // ---- errors ----

    /** Builds and raises a script exception at node n. */
    Thrown raise(String msg, astNode n, Environment env) {
        return raise(new AussomException(msg), n, env);
    }

    Thrown raise(AussomException ex, astNode n, Environment env) { return raise(ex, n, env, true); }

    private Thrown raise(AussomException ex, astNode n, Environment env, boolean notify) {
        if (ex.getLineNumber() <= 0 && n != null) { ex.setLineNumber(n.getLineNum()); ex.setFileName(n.getFileName()); }
        if (ex.getStackTrace().isEmpty() && env != null && env.getCallStack() != null) ex.setStackTrace(env.getCallStack().trace());
        DebuggerInt d = eng.debugger;
        if (notify && d != null && !eng.noDebug.get() && env != null) {
            try { d.onException(ex, env); } catch (aussomException e) { throw new Abort(e.getMessage()); }
        }
        return new Thrown(ex);
    }

    /** A Java exception inside a script becomes a script exception with its message (the debugger hears of it as a Java exception only). */
    Thrown javaError(Throwable e, astNode n, Environment env) {
        DebuggerInt d = eng.debugger;
        if (d != null && !eng.noDebug.get() && env != null && e instanceof Exception je) {
            try { d.onException(je, env); } catch (aussomException ae) { throw new Abort(ae.getMessage()); }
        }
        AussomException ex = new AussomException(e.getMessage() != null ? e.getMessage() : e.toString());
        ex.setExceptionTypeString(e.getClass().getSimpleName());
        ex.setDetails(e.toString());
        return raise(ex, n, env, false);
    }

    // ---- objects and calls ----

    AussomObject staticInstance(astClass cls, Environment env) {
        AussomObject o = eng.statics.get(cls.getName());
        if (o != null) return o;
        synchronized (eng.statics) {
            o = eng.statics.get(cls.getName());
            if (o == null) { o = construct(cls, env, new ArrayList<>(), cls); eng.statics.put(cls.getName(), o); }
            return o;
        }
    }

    private astClass parent(astClass cls, String name, astNode at, Environment env) {
        astClass p = eng.getClassByName(name);
        if (p == null || p == cls) throw raise("Parent class '" + name + "' of '" + cls.getName() + "' not found.", at, env);
        return p;
    }

    private astClass externAncestor(astClass cls, Environment env, int depth) {
        if (cls.getExtern() && cls.externClassName != null) return cls;
        if (depth > 50) return null;
        for (String p : cls.getExtendedClasses()) { astClass e = externAncestor(parent(cls, p, cls, env), env, depth + 1); if (e != null) return e; }
        return null;
    }

    /** (1) extern Java object, (2) field initialisers parents first, (3) the constructor. */
    AussomObject construct(astClass cls, Environment env, List<AussomType> args, astNode site) {
        AussomObject o = new AussomObject();
        o.setClassDef(cls);
        astClass ec = eng.getLoadExternClasses() ? externAncestor(cls, env, 0) : null;
        if (ec != null) {
            Class<?> jc = ec.getExternClass();
            if (jc == null) throw raise("Extern class '" + ec.externClassName + "' not found.", site, env);
            try { o.setExternObject(jc.getDeclaredConstructor().newInstance()); }
            catch (InvocationTargetException e) { throw javaError(e.getCause(), site, env); }
            catch (Exception | LinkageError e) { throw javaError(e, site, env); }
        }
        Environment ienv = new Environment(eng);
        ienv.setEnvironment(o, new Members(), new CallStack(env.getCallStack(), cls.getFileName(), cls.getName(), cls.getName(), cls.getLineNum()));
        initFields(cls, o, ienv, 0);
        astFunctDef ctor = findCtor(cls, args.size(), site, env, 0);
        if (ctor != null) invoke(env, o, ctor, args, site);
        else if (!args.isEmpty()) throw raise("Class '" + cls.getName() + "' has no constructor taking " + args.size() + " argument(s).", site, env);
        return o;
    }

    private void initFields(astClass cls, AussomObject o, Environment env, int depth) {
        if (depth > 50) throw raise("Class '" + cls.getName() + "' extends itself.", cls, env);
        for (String p : cls.getExtendedClasses()) initFields(parent(cls, p, cls, env), o, env, depth + 1);
        for (astNode f : cls.members.values()) o.getMembers().add(f.s, f.a == null ? new AussomNull() : eval(f.a, env));
    }

    /** The class's own constructor, or else the nearest inherited one. */
    private astFunctDef findCtor(astClass cls, int nargs, astNode site, Environment env, int depth) {
        List<astFunctDef> own = cls.getFunctionsByName(cls.getName());
        for (astFunctDef f : own) if (f.fits(nargs)) return f;
        if (!own.isEmpty()) throw raise("Constructor of '" + cls.getName() + "' does not take " + nargs + " argument(s).", site, env);
        if (depth > 50) return null;
        for (String p : cls.getExtendedClasses()) { astFunctDef f = findCtor(parent(cls, p, site, env), nargs, site, env, depth + 1); if (f != null) return f; }
        return null;
    }

    /** First function named fn fitting nargs in cls, then its parents depth-first. */
    private astFunctDef findFunction(astClass cls, String fn, int nargs, Environment env, int depth) {
        for (astFunctDef f : cls.getAllFunctions()) if (f.getName().equals(fn) && f.fits(nargs)) return f;
        if (depth > 50) return null;
        for (String p : cls.getExtendedClasses()) {
            astClass pc = eng.getClassByName(p);
            if (pc == null || pc == cls) continue;
            astFunctDef f = findFunction(pc, fn, nargs, env, depth + 1);
            if (f != null) return f;
        }
        return null;
    }

    AussomType callOn(Environment env, AussomObject self, astClass cls, String fn, List<AussomType> args, astNode site) {
        astFunctDef f = findFunction(cls, fn, args.size(), env, 0);
        if (f == null) throw raise("Function '" + fn + "' taking " + args.size() + " argument(s) not found in class '" + cls.getName() + "'.", site, env);
        return invoke(env, self, f, args, site);
    }

    private static boolean typeOk(String type, AussomType v) {
        if (type == null || v instanceof AussomNull) return true;
        switch (type) {
            case "bool": return v instanceof AussomBool;
            case "int": return v instanceof AussomInt;
            case "double": return v instanceof AussomDouble || v instanceof AussomInt;
            case "string": return v instanceof AussomString;
            case "list": return v instanceof AussomList;
            case "map": return v instanceof AussomMap;
            case "callback": return v instanceof AussomCallback;
            default: return v instanceof AussomObject;
        }
    }

    /** Runs f on self in a new Environment with its own frame. */
    AussomType invoke(Environment caller, AussomObject self, astFunctDef f, List<AussomType> args, astNode site) {
        Environment env = new Environment(eng);
        String cn = f.owner != null ? f.owner.getName() : null;
        env.setEnvironment(self, new Members(), new CallStack(caller.getCallStack(), f.getFileName(), cn, f.getName(), f.getLineNum()));
        ArrayList<AussomType> bound = new ArrayList<>();
        for (int i = 0; i < f.params.size(); i++) {
            astFunctDef.Param p = f.params.get(i);
            AussomType v;
            if (i < args.size()) v = args.get(i) == null ? new AussomNull() : args.get(i);
            else if (p.def != null) v = eval(p.def, env);
            else throw raise("Missing argument '" + p.name + "' of " + cn + "." + f.getName() + "().", site, caller);
            if (!typeOk(p.type, v)) throw raise("Argument '" + p.name + "' of " + cn + "." + f.getName() + "() expects " + p.type + " but got " + v.getType().name() + ".", site, caller);
            if ("double".equals(p.type) && v instanceof AussomInt iv) v = new AussomDouble(iv.getValue());
            env.getLocals().add(p.name, v);
            bound.add(v);
        }
        if (f.getExtern()) return callExtern(env, self, f, bound, site, caller);
        // A breakpoint on the declaration line (how function breakpoints are armed) stops on entry,
        // unless the first statement stands on that line too and stops there itself.
        boolean firstOnLine = !f.body.l.isEmpty() && f.body.l.get(0).getLineNum() == f.getLineNum();
        if (eng.debugger != null && !eng.noDebug.get() && eng.isBreakpoint(f) && !firstOnLine) {
            try { eng.debugger.onPause(f, env, PauseReason.BREAKPOINT); } catch (aussomException e) { throw new Abort(e.getMessage()); }
        }
        try {
            exec(f.body, env);
        } catch (Ret r) {
            return r.v;
        }
        return new AussomNull();
    }

    private static Method findJava(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            Class<?>[] pt = m.getParameterTypes();
            if (m.getName().equals(name) && pt.length == 2 && pt[0] == Environment.class && pt[1].isAssignableFrom(ArrayList.class)
                    && AussomType.class.isAssignableFrom(m.getReturnType())) return m;
        }
        return null;
    }

    /** Calls public AussomType name(Environment, ArrayList) on the object's Java object or the bound Java class. */
    private AussomType callExtern(Environment env, AussomObject self, astFunctDef f, ArrayList<AussomType> args, astNode site, Environment caller) {
        Object target = self != null ? self.getExternObject() : null;
        Class<?> cls = target != null ? target.getClass() : f.owner != null ? f.owner.getExternClass() : null;
        if (cls == null) throw raise("No Java object for extern function '" + f.getName() + "'.", site, caller);
        Method m;
        try { m = findJava(cls, f.getName()); } catch (LinkageError e) { throw javaError(e, site, env); }
        if (m == null) throw raise("Extern function '" + f.getName() + "' not found in " + cls.getName() + ".", site, caller);
        boolean st = Modifier.isStatic(m.getModifiers());
        if (!st && target == null) throw raise("Extern function '" + f.getName() + "' needs an object of " + cls.getName() + ".", site, caller);
        Object r;
        try {
            try { r = m.invoke(st ? null : target, env, args); }
            catch (IllegalAccessException e) { m.setAccessible(true); r = m.invoke(st ? null : target, env, args); }
        } catch (InvocationTargetException e) {
            throw javaError(e.getCause(), site, env);
        } catch (Exception | LinkageError e) {
            throw javaError(e, site, env);
        }
        if (r == null) return new AussomNull();
        if (r instanceof AussomException ex) throw raise(ex, site, caller);
        return (AussomType) r;
    }

    // ---- statements ----

    private void step(astNode n, Environment env) {
        CallStack cs = env.getCallStack();
        if (cs != null && n.getLineNum() > 0) cs.setLineNumber(n.getLineNum());
        DebuggerInt d = eng.debugger;
        if (d == null || eng.noDebug.get()) return;
        try {
            if (d.shouldPauseForStep(n, env)) d.onPause(n, env, PauseReason.STEP);
            else if (eng.isBreakpoint(n)) d.onPause(n, env, PauseReason.BREAKPOINT);
        } catch (aussomException e) {
            throw new Abort(e.getMessage());
        }
    }

    private static boolean truth(AussomType v) { return !(v instanceof AussomNull) && !(v instanceof AussomBool b && !b.getValue()); }

    void exec(astNode n, Environment env) {
        if (!n.k.equals("block")) step(n, env);
        Members loc = env.getLocals();
        switch (n.k) {
            case "block": for (astNode s : n.l) exec(s, env); return;
            case "expr": eval(n.a, env); return;
            case "assign": assign(n, env); return;
            case "return": throw new Ret(n.a == null ? new AussomNull() : eval(n.a, env));
            case "break": throw new Brk();
            case "throw": {
                AussomType v = eval(n.a, env);
                if (v instanceof AussomException ex) throw raise(ex, n, env);
                throw raise(v.getValueString(), n, env);
            }
            case "if":
                if (truth(eval(n.a, env))) exec(n.b, env);
                else if (n.c != null) exec(n.c, env);
                return;
            case "while":
                try { while (truth(eval(n.a, env))) exec(n.b, env); } catch (Brk b) { /* done */ }
                return;
            case "for":
                try {
                    if (n.a != null) exec(n.a, env);
                    while (n.b == null || truth(eval(n.b, env))) { exec(n.d, env); if (n.c != null) exec(n.c, env); }
                } catch (Brk b) { /* done */ }
                return;
            case "foreach": {
                AussomType c = eval(n.a, env);
                List<AussomType> items = new ArrayList<>();
                if (c instanceof AussomList l) synchronized (l.getValue()) { items.addAll(l.getValue()); }
                else if (c instanceof AussomMap m) for (String k : m.keys()) items.add(new AussomString(k));
                else throw raise("Cannot loop over " + c.getType().name() + ".", n, env);
                try { for (AussomType it : items) { loc.add(n.s, it); exec(n.b, env); } } catch (Brk b) { /* done */ }
                return;
            }
            case "try": {
                AussomException ex;
                try { exec(n.a, env); return; }
                catch (Thrown t) { ex = t.ex; }
                catch (Ret | Brk | Abort c) { throw c; }
                catch (StackOverflowError e) { ex = new AussomException("Stack overflow."); }
                catch (RuntimeException e) { ex = javaError(e, n, env).ex; }
                loc.add(n.s, ex);
                exec(n.b, env);
                return;
            }
            default: throw raise("Unknown statement '" + n.k + "'.", n, env);
        }
    }

    private void assign(astNode n, Environment env) {
        astNode t = n.a;
        AussomType v;
        if (n.s.equals("=")) v = eval(n.b, env);
        else {
            AussomType cur = eval(t, env);
            AussomType d = n.b != null ? eval(n.b, env) : new AussomInt(1);
            v = bin(n.s.startsWith("+") ? "+" : "-", cur, d, n, env);
        }
        switch (t.k) {
            case "id": env.getLocals().add(t.s, v); return;
            case "dot": {
                AussomType o = eval(t.a, env);
                if (o instanceof AussomObject ob) ob.getMembers().add(t.s, v);
                else if (o instanceof AussomMap m) m.put(t.s, v);
                else throw raise("Cannot set '" + t.s + "' on " + o.getType().name() + ".", n, env);
                return;
            }
            default: {
                AussomType o = eval(t.a, env), k = eval(t.b, env);
                if (o instanceof AussomMap m) m.put(k.getValueString(), v);
                else if (o instanceof AussomList l) {
                    int i = index(l, k, n, env);
                    synchronized (l.getValue()) { l.getValue().set(i, v); }
                } else throw raise("Cannot index " + o.getType().name() + ".", n, env);
            }
        }
    }

    private int index(AussomList l, AussomType k, astNode n, Environment env) {
        if (!(k instanceof AussomInt)) throw raise("List index must be an int.", n, env);
        long i = ((AussomInt) k).getValue();
        if (i < 0 || i >= l.size()) throw raise("List index " + i + " out of range (size " + l.size() + ").", n, env);
        return (int) i;
    }

    // ---- expressions ----

    private ArrayList<AussomType> evalArgs(List<astNode> l, Environment env) {
        ArrayList<AussomType> r = new ArrayList<>();
        for (astNode a : l) r.add(eval(a, env));
        return r;
    }

    AussomType eval(astNode n, Environment env) {
        switch (n.k) {
            case "lit": return n.v;
            case "this": return env.getClassInstance() == null ? new AussomNull() : env.getClassInstance();
            case "id": {
                AussomType v = env.getLocals() == null ? null : env.getLocals().get(n.s);
                if (v != null) return v;
                astClass c = eng.getClassByName(n.s);
                if (c != null && c.isStatic) return staticInstance(c, env);
                throw raise("Undefined variable '" + n.s + "'.", n, env);
            }
            case "call": {
                AussomObject self = env.getClassInstance();
                if (self == null || self.getClassDef() == null) throw raise("No object to call '" + n.s + "' on.", n, env);
                return callOn(env, self, self.getClassDef(), n.s, evalArgs(n.l, env), n);
            }
            case "mcall": return method(eval(n.a, env), n.s, evalArgs(n.l, env), n, env);
            case "dot": {
                AussomType o = eval(n.a, env);
                if (o instanceof AussomObject ob) {
                    AussomType v = ob.getMembers().get(n.s);
                    if (v == null) throw raise("Object of '" + (ob.getClassDef() == null ? "?" : ob.getClassDef().getName()) + "' has no member '" + n.s + "'.", n, env);
                    return v;
                }
                if (o instanceof AussomMap m) { AussomType v = m.getValue().get(n.s); return v == null ? new AussomNull() : v; }
                throw raise("Cannot read '" + n.s + "' of " + o.getType().name() + ".", n, env);
            }
            case "idx": {
                AussomType o = eval(n.a, env), k = eval(n.b, env);
                if (o instanceof AussomMap m) { AussomType v = m.getValue().get(k.getValueString()); return v == null ? new AussomNull() : v; }
                if (o instanceof AussomList l) { int i = index(l, k, n, env); synchronized (l.getValue()) { return l.getValue().get(i); } }
                if (o instanceof AussomString s && k instanceof AussomInt i && i.getValue() >= 0 && i.getValue() < s.getValue().length())
                    return new AussomString(String.valueOf(s.getValue().charAt((int) i.getValue())));
                throw raise("Cannot index " + o.getType().name() + ".", n, env);
            }
            case "new": {
                astClass c = eng.getClassByName(n.s);
                if (c == null) throw raise("Class '" + n.s + "' not found.", n, env);
                return construct(c, env, evalArgs(n.l, env), n);
            }
            case "cb": return new AussomCallback(env, n.s);
            case "list": { AussomList l = new AussomList(); for (astNode e : n.l) l.add(eval(e, env)); return l; }
            case "map": { AussomMap m = new AussomMap(); for (astNode e : n.l) m.put(e.s, eval(e.a, env)); return m; }
            case "and": return new AussomBool(truth(eval(n.a, env)) && truth(eval(n.b, env)));
            case "or": return new AussomBool(truth(eval(n.a, env)) || truth(eval(n.b, env)));
            case "not": return new AussomBool(!truth(eval(n.a, env)));
            case "neg": {
                AussomType v = eval(n.a, env);
                if (v instanceof AussomInt i) return new AussomInt(-i.getValue());
                if (v instanceof AussomDouble d) return new AussomDouble(-d.getValue());
                throw raise("Cannot negate " + v.getType().name() + ".", n, env);
            }
            case "bin": return bin(n.s, eval(n.a, env), eval(n.b, env), n, env);
            default: throw raise("Unknown expression '" + n.k + "'.", n, env);
        }
    }

    private static boolean num(AussomType v) { return v instanceof AussomInt || v instanceof AussomDouble; }

    static boolean eq(AussomType x, AussomType y) {
        if (x instanceof AussomInt a && y instanceof AussomInt b) return a.getValue() == b.getValue();
        if (num(x) && num(y)) return x.getNumericDouble() == y.getNumericDouble();
        if (x instanceof AussomString || x instanceof AussomBool) return x.equals(y);
        if (x instanceof AussomNull) return y instanceof AussomNull;
        return x == y;
    }

    private AussomType bin(String op, AussomType x, AussomType y, astNode n, Environment env) {
        switch (op) {
            case "==": return new AussomBool(eq(x, y));
            case "!=": return new AussomBool(!eq(x, y));
            default: break;
        }
        if (op.equals("+") && (x instanceof AussomString || y instanceof AussomString)) return new AussomString(x.getValueString() + y.getValueString());
        if (x instanceof AussomString a && y instanceof AussomString b) {
            int c = a.getValue().compareTo(b.getValue());
            switch (op) { case "<": return new AussomBool(c < 0); case "<=": return new AussomBool(c <= 0); case ">": return new AussomBool(c > 0); case ">=": return new AussomBool(c >= 0); default: break; }
        }
        if (!num(x) || !num(y)) throw raise("Operator '" + op + "' cannot be used on " + x.getType().name() + " and " + y.getType().name() + ".", n, env);
        if (x instanceof AussomInt && y instanceof AussomInt) {
            long a = ((AussomInt) x).getValue(), b = ((AussomInt) y).getValue();
            switch (op) {
                case "+": return new AussomInt(a + b);
                case "-": return new AussomInt(a - b);
                case "*": return new AussomInt(a * b);
                case "/": if (b == 0) throw raise("Division by zero.", n, env); return new AussomInt(a / b);
                case "%": if (b == 0) throw raise("Division by zero.", n, env); return new AussomInt(a % b);
                case "<": return new AussomBool(a < b);
                case "<=": return new AussomBool(a <= b);
                case ">": return new AussomBool(a > b);
                default: return new AussomBool(a >= b);
            }
        }
        double a = x.getNumericDouble(), b = y.getNumericDouble();
        switch (op) {
            case "+": return new AussomDouble(a + b);
            case "-": return new AussomDouble(a - b);
            case "*": return new AussomDouble(a * b);
            case "/": return new AussomDouble(a / b);
            case "%": return new AussomDouble(a % b);
            case "<": return new AussomBool(a < b);
            case "<=": return new AussomBool(a <= b);
            case ">": return new AussomBool(a > b);
            default: return new AussomBool(a >= b);
        }
    }

    // ---- method calls on values ----

    private AussomType method(AussomType o, String fn, ArrayList<AussomType> a, astNode n, Environment env) {
        try {
            if (o instanceof AussomObject ob) {
                astClass c = ob.getClassDef();
                astFunctDef f = c == null ? null : findFunction(c, fn, a.size(), env, 0);
                if (f != null) {
                    if (f.getAccessType() != AccessType.aPublic && env.getClassInstance() != ob)
                        throw raise("Function '" + fn + "' of '" + c.getName() + "' is not public.", n, env);
                    return invoke(env, ob, f, a, n);
                }
                if (fn.equals("toJson") && a.isEmpty()) return new AussomString(AJson.toJson(ob));
                throw raise("Function '" + fn + "' taking " + a.size() + " argument(s) not found in class '" + (c == null ? "?" : c.getName()) + "'.", n, env);
            }
            if (o instanceof AussomString s) return strMethod(s.getValue(), fn, a, n, env);
            if (o instanceof AussomList l) return listMethod(l, fn, a, n, env);
            if (o instanceof AussomMap m) return mapMethod(m, fn, a, n, env);
            if (o instanceof AussomCallback cb && fn.equals("call")) {
                AussomObject self = cb.getEnv().getCurObj();
                if (self == null || self.getClassDef() == null) throw raise("Callback '" + cb.getFunctionName() + "' has no object.", n, env);
                return callOn(env, self, self.getClassDef(), cb.getFunctionName(), a, n);
            }
            if (o instanceof AussomException ex) {
                switch (fn) {
                    case "getText": return new AussomString(ex.getText());
                    case "getLineNumber": return new AussomInt(ex.getLineNumber());
                    case "getDetails": return new AussomString(ex.getDetails());
                    case "getStackTrace": return new AussomString(ex.getStackTrace());
                    default: break;
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException | ClassCastException e) {
            throw raise("Bad argument to '" + fn + "': " + e.getMessage(), n, env);
        }
        throw raise("No function '" + fn + "' on " + o.getType().name() + ".", n, env);
    }

    private static String arg(List<AussomType> a, int i) { return a.get(i).getValueString(); }

    private AussomType strMethod(String s, String fn, List<AussomType> a, astNode n, Environment env) {
        switch (fn) {
            case "length": return new AussomInt(s.length());
            case "trim": return new AussomString(s.trim());
            case "contains": return new AussomBool(s.contains(arg(a, 0)));
            case "startsWith": return new AussomBool(s.startsWith(arg(a, 0)));
            case "endsWith": return new AussomBool(s.endsWith(arg(a, 0)));
            case "indexOf": return new AussomInt(s.indexOf(arg(a, 0)));
            case "toLower": return new AussomString(s.toLowerCase());
            case "toUpper": return new AussomString(s.toUpperCase());
            case "replace": return new AussomString(s.replace(arg(a, 0), arg(a, 1)));
            case "substr": {
                int b = (int) a.get(0).getNumericInt();
                return new AussomString(a.size() > 1 ? s.substring(b, (int) a.get(1).getNumericInt()) : s.substring(b));
            }
            case "split": {
                AussomList l = new AussomList();
                for (String p : s.split(java.util.regex.Pattern.quote(arg(a, 0)), -1)) l.add(new AussomString(p));
                return l;
            }
            default: throw raise("No function '" + fn + "' on cString.", n, env);
        }
    }

    private AussomType listMethod(AussomList l, String fn, List<AussomType> a, astNode n, Environment env) {
        ArrayList<AussomType> v = l.getValue();
        synchronized (v) {
            switch (fn) {
                case "size": return new AussomInt(v.size());
                case "add": v.add(a.get(0)); return l;
                case "get": return v.get(index(l, a.get(0), n, env));
                case "set": v.set(index(l, a.get(0), n, env), a.get(1)); return l;
                case "contains": for (AussomType e : v) if (eq(e, a.get(0))) return new AussomBool(true); return new AussomBool(false);
                case "remove": return v.remove(index(l, a.get(0), n, env));
                case "join": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < v.size(); i++) sb.append(i > 0 && !a.isEmpty() ? arg(a, 0) : "").append(v.get(i).getValueString());
                    return new AussomString(sb.toString());
                }
                case "toJson": return new AussomString(AJson.toJson(l));
                default: throw raise("No function '" + fn + "' on cList.", n, env);
            }
        }
    }

    private AussomType mapMethod(AussomMap m, String fn, List<AussomType> a, astNode n, Environment env) {
        switch (fn) {
            case "size": return new AussomInt(m.size());
            case "contains": return new AussomBool(m.getValue().containsKey(arg(a, 0)));
            case "get": { AussomType v = m.getValue().get(arg(a, 0)); return v != null ? v : a.size() > 1 ? a.get(1) : new AussomNull(); }
            case "put": m.put(arg(a, 0), a.get(1)); return m;
            case "remove": { AussomType v = m.remove(arg(a, 0)); return v == null ? new AussomNull() : v; }
            case "keys": { AussomList l = new AussomList(); for (String k : m.keys()) l.add(new AussomString(k)); return l; }
            case "toJson": return new AussomString(AJson.toJson(m));
            default: throw raise("No function '" + fn + "' on cMap.", n, env);
        }
    }
}
