// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

import com.aussom.ast.astClass;

/** An instance of a script class, possibly backed by a Java (extern) object. */
public class AussomObject extends AussomType {
    private volatile astClass classDef;
    private volatile Object externObject;
    private volatile Members members;

    public astClass getClassDef() { return classDef; }

    public void setClassDef(astClass c) { classDef = c; }

    public Object getExternObject() { return externObject; }

    public void setExternObject(Object o) { externObject = o; }

    public synchronized Members getMembers() { if (members == null) members = new Members(); return members; }

    public Members getMembersOrNull() { return members; }

    @Override public cType getType() { return cType.cObject; }

    @Override public String str() { return (classDef == null ? "object" : classDef.getName()) + (members == null ? "{}" : com.aussom.stdlib.AJson.show(members)); }
}
