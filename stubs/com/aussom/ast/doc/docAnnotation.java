// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast.doc;

/** A doc comment tag such as "@p Name text". */
public class docAnnotation {
    private final String tagName, name, text;

    public docAnnotation(String tagName, String name, String text) { this.tagName = tagName; this.name = name; this.text = text; }

    public String getTagName() { return tagName; }
    public String getName() { return name; }
    public String getText() { return text; }
}
