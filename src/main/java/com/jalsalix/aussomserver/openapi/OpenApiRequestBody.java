/*
 * Writes an operation's requestBody: its quoted description, its required flag and one schema per
 * media type, each schema delegated to OpenApiReqBodyContent.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.HashMap;
import java.util.Map;

public class OpenApiRequestBody implements OpenApiBuildable {
	
	protected String description = "";
	protected boolean required = false;
	/**
	 * Keys are written verbatim as media-type keys, e.g. application/json.
	 */
	protected Map<String, OpenApiReqBodyContent> content = new HashMap<String, OpenApiReqBodyContent>();

	public OpenApiRequestBody() { }
	
	public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Map<String, OpenApiReqBodyContent> getContent() {
        return content;
    }

    public void setContent(Map<String, OpenApiReqBodyContent> content) {
        this.content = content;
    }

    @Override
	public void build(StringBuilder out) {
		// Wrapped in double quotes, unlike the description OpenApi writes.
		out.append(OpenApi.tab(4) + "description: \"" + this.description + "\"" + System.lineSeparator());
		// Always written, as true or false.
		out.append(OpenApi.tab(4) + "required: " + this.required + System.lineSeparator());
		
		if(this.content.size() > 0) {
			out.append(OpenApi.tab(4) + "content:" + System.lineSeparator());
		
			for(String ct : this.content.keySet()) {
				OpenApiReqBodyContent oac = this.content.get(ct);
				
				// A null entry or one with no class references writes an empty object on one line,
				// e.g. application/json: {}, and skips the schema.
				if(oac == null || oac.classReferences.size() == 0) {
					out.append(OpenApi.tab(5) + ct + ": {}" + System.lineSeparator());
					continue;
				}
				
				out.append(OpenApi.tab(5) + ct + ":" + System.lineSeparator());
				
				oac.build(out);
			}
		}
	}
}
