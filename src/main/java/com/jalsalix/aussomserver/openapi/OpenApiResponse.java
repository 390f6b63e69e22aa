/*
 * Writes one response's description and its content map; OpenApiOperation writes the quoted status
 * code key before calling build.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.HashMap;
import java.util.Map;

public class OpenApiResponse implements OpenApiBuildable {

	/**
	 * Written by OpenApiOperation as the response key; this class's build does not write it.
	 */
	protected String statusCode = "";
	protected String description = "";
	protected Map<String, OpenApiContent> content = new HashMap<String, OpenApiContent>();
	
	public OpenApiResponse() {
		
	}

	public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, OpenApiContent> getContent() {
        return content;
    }

    public void setContent(Map<String, OpenApiContent> content) {
        this.content = content;
    }

    @Override
	public void build(StringBuilder out) {
		out.append(OpenApi.tab(5) + "description: \"" + this.description + "\"" + System.lineSeparator());
	
		// A response with no media types gets no content key.
		if(this.content.size() > 0) {
			out.append(OpenApi.tab(5) + "content:" + System.lineSeparator());
		
			for(String ct : this.content.keySet()) {
				OpenApiContent oac = this.content.get(ct);
				
				// A null or reference-free entry becomes an empty object on one line instead of
				// calling build.
				if(oac == null || oac.classReferences.size() == 0) {
					out.append(OpenApi.tab(6) + ct + ": {}" + System.lineSeparator());
					continue;
				}
				
				out.append(OpenApi.tab(6) + ct + ":" + System.lineSeparator());
				
				oac.build(out);
			}
		}
	}
}
