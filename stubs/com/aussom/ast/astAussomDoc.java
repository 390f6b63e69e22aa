// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.ast;

import com.aussom.ast.doc.docType;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;

/**
 * A parsed doc comment. Each text line becomes a TEXT entry; "@p Name text" and other "@tag text"
 * lines become TAG entries.
 */
public class astAussomDoc {
    private final AussomMap doc = new AussomMap();

    public astAussomDoc(String raw) {
        AussomList list = new AussomList();
        StringBuilder text = new StringBuilder();
        for (String line : raw.strip().split("\n")) {
            String l = line.trim();
            while (l.startsWith("*")) l = l.substring(1);
            l = l.trim();
            AussomMap e = new AussomMap();
            if (l.startsWith("@")) {
                String[] p = l.substring(1).split("\\s+", 2);
                String tag = p[0], name = "", rest = p.length > 1 ? p[1] : "";
                if (tag.equals("p")) { String[] q = rest.split("\\s+", 2); name = q[0]; rest = q.length > 1 ? q[1] : ""; }
                e.put("type", new AussomString(docType.TAG.name())).put("tag", new AussomString(tag))
                        .put("name", new AussomString(name)).put("text", new AussomString(rest));
            } else {
                if (l.isEmpty() && text.length() == 0) continue;
                if (text.length() > 0) text.append("\n");
                text.append(l);
                e.put("type", new AussomString(docType.TEXT.name())).put("text", new AussomString(l));
            }
            list.add(e);
        }
        doc.put("aussomDocText", new AussomString(text.toString().trim()));
        doc.put("docList", list);
    }

    public AussomMap getAussomdoc() { return doc; }
}
