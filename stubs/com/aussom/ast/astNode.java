// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast;

import com.aussom.types.AussomType;
import java.util.ArrayList;
import java.util.List;

/**
 * A syntax tree node. Statements and expressions use the generic fields: k is the kind, s a name or
 * operator, v a literal, a..d child nodes and l a child list. Fields are nodes of kind "field".
 */
public class astNode {
    public String k;
    public String s;
    public AussomType v;
    public astNode a, b, c, d;
    public List<astNode> l;
    public AccessType access = AccessType.aPublic;
    protected String fileName;
    protected int lineNum;
    protected final List<astAnnotation> annotations = new ArrayList<>();
    protected astAussomDoc docNode;

    public astNode() { }

    public astNode(String k, String fileName, int lineNum) { this.k = k; this.fileName = fileName; this.lineNum = lineNum; }

    public String getFileName() { return fileName; }

    public int getLineNum() { return lineNum; }

    public astAnnotation getAnnotation(String name) {
        for (astAnnotation a : annotations) if (a.getAnnotationName().equals(name)) return a;
        return null;
    }

    public List<astAnnotation> getAnnotations() { return annotations; }

    public astAussomDoc getDocNode() { return docNode; }

    public void setDocNode(astAussomDoc d) { docNode = d; }

    /** For a field: the kind of its initialiser. */
    public astNodeType getType() {
        if (a == null || a.k == null) return astNodeType.NULL;
        switch (a.k) {
            case "lit":
                switch (a.v.getType()) {
                    case cString: return astNodeType.STRING;
                    case cInt: return astNodeType.INT;
                    case cDouble: return astNodeType.DOUBLE;
                    case cBool: return astNodeType.BOOL;
                    default: return astNodeType.NULL;
                }
            case "list": return astNodeType.LIST;
            case "map": return astNodeType.MAP;
            case "new": return astNodeType.OBJ;
            default: return astNodeType.NULL;
        }
    }
}
