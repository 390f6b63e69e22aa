/*
 * Writes the schema for one response media type, either as an array of referenced component
 * schemas or as a oneOf choice among them. The lines are indented to sit under a media-type entry
 * of a response's content.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.ArrayList;
import java.util.List;

public class OpenApiContent implements OpenApiBuildable {
	
	/**
	 * undef is treated as object when built.
	 */
	protected OpenApiContentType type = OpenApiContentType.undef;
	/**
	 * Names of component schemas, each turned into a #/components/schemas/ reference.
	 */
	protected List<String> classReferences = new ArrayList<String>();
	
	public OpenApiContent() {
		
	}
	
	public OpenApiContentType getType() {
        return type;
    }

    public void setType(OpenApiContentType type) {
        this.type = type;
    }

    public List<String> getClassReferences() {
        return classReferences;
    }

    public void setClassReferences(List<String> classReferences) {
        this.classReferences = classReferences;
    }

    @Override
	public void build(StringBuilder out) {
		OpenApiContentType ttype = this.type;
		if(ttype == OpenApiContentType.undef)
			ttype = OpenApiContentType.object;
		
		// Depth 7 (fourteen spaces) places schema under the media-type key that OpenApiResponse
		// writes at depth 6.
		out.append(OpenApi.tab(7) + "schema:" + System.lineSeparator());
		out.append(OpenApi.tab(8) + "type: \"" + ttype.name() + "\"" + System.lineSeparator());
		
		// Any type other than array, including undef, takes the oneOf branch.
		if(ttype == OpenApiContentType.array) {
			out.append(OpenApi.tab(8) + "items:" + System.lineSeparator());
			
			for(String className : this.classReferences)
				out.append(OpenApi.tab(9) + "$ref: \"#/components/schemas/" + className + "\"" + System.lineSeparator());
		}
		// Object
		else {
			out.append(OpenApi.tab(8) + "oneOf:" + System.lineSeparator());
			
			for(String className : this.classReferences)
				out.append(OpenApi.tab(9) + "- $ref: \"#/components/schemas/" + className + "\"" + System.lineSeparator());
		}
	}
}
