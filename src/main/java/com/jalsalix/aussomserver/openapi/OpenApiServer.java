/*
 * Writes one server as a list item, "- url: ..." at tab depth 1, with optional description and
 * variables lines at depth 2.
 */
package com.jalsalix.aussomserver.openapi;

public class OpenApiServer implements OpenApiBuildable {
    protected String url          = "";
    protected String description  = "";
    protected String variables    = "";

    public String getUrl() { return url; }
    /**
     * The setters turn null into an empty string, so the isBlank checks in build never see null.
     */
    public void setUrl(String url) { this.url = (url == null) ? "" : url; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = (description == null) ? "" : description; }

    public String getVariables() { return variables; }
    public void setVariables(String variables) { this.variables = (variables == null) ? "" : variables; }

    @Override
    public void build(StringBuilder out) {
        out.append(OpenApi.tab(1) + "- url: " + url + System.lineSeparator());

        if (!description.isBlank()) {
            out.append(OpenApi.tab(2) + "description: " + description + System.lineSeparator());
        }

        // Variables are written as one raw string on a single line, with no nested structure.
        if (!variables.isBlank()) {
            out.append(OpenApi.tab(2) + "variables: " + variables + System.lineSeparator());
        }
    }
}
