// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast.doc;

/** A doc comment tag such as "@p"; only AussomApiBuilder's uncalled getFromListByName reads it. */
public class docAnnotation {
    private final String tagName;

    public docAnnotation(String tagName) { this.tagName = tagName; }

    public String getTagName() { return tagName; }
}
