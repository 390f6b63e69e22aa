// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

import com.aussom.ast.astClass;
import com.aussom.types.AussomObject;
import com.aussom.types.Members;

/** One execution context: engine, this, locals and the current call frame. */
public class Environment {
    private final Engine engine;
    private AussomObject classInstance;
    private Members locals;
    private CallStack callStack;

    public Environment(Engine engine) { this.engine = engine; }

    public Engine getEngine() { return engine; }

    public void setEnvironment(AussomObject classInstance, Members locals, CallStack cs) { this.classInstance = classInstance; this.locals = locals; this.callStack = cs; }

    public void setCallStack(CallStack cs) { callStack = cs; }

    public CallStack getCallStack() { return callStack; }

    public void setClassInstance(AussomObject o) { classInstance = o; }

    public AussomObject getClassInstance() { return classInstance; }

    public AussomObject getCurObj() { return classInstance; }

    public Members getLocals() { return locals; }

    /** An independent copy bound to curObj, with fresh locals and a fresh root frame. */
    public Environment clone(AussomObject curObj) {
        Environment e = new Environment(engine);
        e.setEnvironment(curObj, new Members(), new CallStack());
        return e;
    }

    public astClass getClassByName(String name) { return engine.getClassByName(name); }
}
