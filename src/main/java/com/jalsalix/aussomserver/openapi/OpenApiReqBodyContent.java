/*
 * Writes the schema of one request body media type, the same way as OpenApiContent but one indent
 * level shallower, because request body content sits one level higher than response content.
 */
package com.jalsalix.aussomserver.openapi;

public class OpenApiReqBodyContent extends OpenApiContent {
	
	@Override
	public void build(StringBuilder out) {
		OpenApiContentType ttype = this.type;
		if(ttype == OpenApiContentType.undef)
			ttype = OpenApiContentType.object;
		
		// Depth 6 sits under the media-type key that OpenApiRequestBody writes at depth 5.
		out.append(OpenApi.tab(6) + "schema:" + System.lineSeparator());
		out.append(OpenApi.tab(7) + "type: \"" + ttype.name() + "\"" + System.lineSeparator());
		
		if(ttype == OpenApiContentType.array) {
			out.append(OpenApi.tab(7) + "items:" + System.lineSeparator());
			
			for(String className : this.classReferences)
				out.append(OpenApi.tab(8) + "$ref: \"#/components/schemas/" + className + "\"" + System.lineSeparator());
		}
		// Object
		else {
			out.append(OpenApi.tab(7) + "oneOf:" + System.lineSeparator());
			
			for(String className : this.classReferences)
				out.append(OpenApi.tab(8) + "- $ref: \"#/components/schemas/" + className + "\"" + System.lineSeparator());
		}
	}
}
