/*
 * Renders an HTML documentation page for one app. It finds the engine class whose name equals the
 * app name, reads that class's doc text and the doc text of each public function, and fills a
 * Handlebars template read from doc-template.html. The rendered page is appended to the caller's
 * StringBuilder, with newlines in doc text turned into <br /> tags. A missing class throws, while
 * a class without a doc comment appends nothing.
 */
package com.jalsalix.aussomserver;

import com.aussom.Engine;
import com.aussom.ast.AccessType;
import com.aussom.ast.astAussomDoc;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomType;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.io.FileTemplateLoader;
import com.github.jknack.handlebars.io.TemplateLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AussomDocBuilder {
    protected Engine engine;
    protected String appName = "";

    public AussomDocBuilder(Engine engine, String appName) {
        this.engine = engine;
        this.appName = appName;
    }

    /**
     * The template is read and compiled again on every call, so edits to doc-template.html show up
     * on the next render.
     */
    public void renderDoc(StringBuilder sb) throws Exception {
        astClass cls = (astClass) engine.getClasses().get(appName);
        if (cls != null) {
            astAussomDoc docNode = cls.getDocNode();
            if (docNode != null) {
                // Get main doc map
                AussomMap mdoc = (AussomMap) docNode.getAussomdoc();

                // Setup template
                TemplateLoader loader = new FileTemplateLoader(".", ".html");
                Handlebars hbars = new Handlebars(loader);
                Template t = hbars.compileInline(Util.readFile("doc-template.html"));

                // Template parameters
                Map<String, Object> pmap = new HashMap<>();
                pmap.put("title", appName);
                // Expects the class doc map to hold an "aussomDocText" entry, whose string form
                // becomes the page description.
                pmap.put("description", ((AussomType) mdoc.getValue().get("aussomDocText")).getValueString().replace("\n", "<br />"));

                // Render function/endpoints
                List<Object> fs = new ArrayList<>();
                for (astFunctDef afd : cls.getAllFunctions()) {
                    Map<String, String> fmap = new HashMap<>();
                    // Only public functions are listed, each with its function name as the
                    // endpoint. The fmap built for a non-public function is discarded.
                    if (afd.getAccessType() == AccessType.aPublic) {
                        // Get function doc map
                        astAussomDoc fdocNode = afd.getDocNode();
                        AussomMap fdoc = fdocNode == null ? null : (AussomMap) fdocNode.getAussomdoc();

                        fmap.put("endpoint", afd.getName());
                        // A function without a doc comment is listed with an empty description.
                        fmap.put("description", fdoc == null ? "" : ((AussomType) fdoc.getValue().get("aussomDocText")).getValueString().replace("\n", "<br />"));

                        fs.add(fmap);
                    }
                }

                pmap.put("endpoints", fs);

                // Appends rather than replaces, so anything already in sb stays ahead of the
                // rendered page.
                sb.append(t.apply(pmap));
            }
        } else {
            throw new Exception("AussomDocBuilder: No class with the supplied app name '" + appName + "' was found.");
        }
    }
}
