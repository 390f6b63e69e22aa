// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

import com.aussom.Environment;

/** A script function reference (::f) bound to the object and environment it was made in. */
public class AussomCallback extends AussomType {
    private final Environment env;
    private final String functionName;

    public AussomCallback(Environment env, String functionName) { this.env = env; this.functionName = functionName; }

    public Environment getEnv() { return env; }

    public String getFunctionName() { return functionName; }

    /** Calls the function on env's current object; errors come back as AussomException values. */
    public AussomType call(Environment env, AussomList args) {
        return env.getEngine().callFunction(env, env.getCurObj(), functionName, args.getValue());
    }

    @Override public cType getType() { return cType.cCallback; }

    @Override public String str() { return "::" + functionName; }
}
