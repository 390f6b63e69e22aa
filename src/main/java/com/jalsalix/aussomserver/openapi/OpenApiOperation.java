/*
 * Writes one HTTP operation beneath a path: its tag, description, query parameters, request body
 * and responses, in that order. Query parameters are written either as references into
 * components/parameters or as inline definitions, never both. The request body and each response
 * delegate to their own build at deeper indentation. OpenApiPath writes the method key before
 * calling build, so every line here starts at depth 3 or deeper.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenApiOperation implements OpenApiBuildable {
	
	/**
	 * Used by OpenApiPath as the method key; this class's build does not write it.
	 */
	protected OpenApiOpType type = OpenApiOpType.undef;
	protected String tag = "";
	protected String description = "";
	/**
	 * Names of shared parameter entries; when non-empty these replace the individual query
	 * parameters in the output.
	 */
	protected List<String> queryParamsClassRef = new ArrayList<String>();
	protected List<OpenApiParamProperty> queryParamsIndividual = new ArrayList<OpenApiParamProperty>();
	protected List<OpenApiParamProperty> pathParamsIndividual = new ArrayList<OpenApiParamProperty>();
	/**
	 * Keyed by any string the caller chooses; build writes each response's own statusCode, not the
	 * map key.
	 */
	protected Map<String, OpenApiResponse> responses = new HashMap<String, OpenApiResponse>();
	/**
	 * Null means no requestBody key is written.
	 */
	protected OpenApiRequestBody requestBody = null;
	
	public OpenApiOperation(OpenApiOpType Type) {
		this.type = Type;
	}
	
	public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, OpenApiResponse> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, OpenApiResponse> responses) {
        this.responses = responses;
    }

    public List<String> getQueryParamsClassRef() {
        return queryParamsClassRef;
    }

    public void setQueryParamsClassRef(List<String> paramsClassRef) {
        this.queryParamsClassRef = paramsClassRef;
    }
    
    public void addQueryParamsClassRef(String ref) {
        queryParamsClassRef.add(ref);
    }

    public List<OpenApiParamProperty> getQueryParamsIndividual() {
        return queryParamsIndividual;
    }

    public void setQueryParamsIndividual(List<OpenApiParamProperty> paramsIndividual) {
        this.queryParamsIndividual = paramsIndividual;
    }

    public List<OpenApiParamProperty> getPathParamsIndividual() {
        return pathParamsIndividual;
    }

    public void setPathParamsIndividual(List<OpenApiParamProperty> pathParamsIndividual) {
        this.pathParamsIndividual = pathParamsIndividual;
    }

    public OpenApiRequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(OpenApiRequestBody requestBody) {
        this.requestBody = requestBody;
    }

    @Override
	public void build(StringBuilder out) {
		// Written as an inline one-element list, e.g. tag users gives tags: [users]; an empty tag
		// gives tags: [].
		out.append(OpenApi.tab(3) + "tags: [" + this.tag + "]" + System.lineSeparator());
		if(!this.description.equals(""))
			out.append(OpenApi.tab(3) + "description: " + this.description + System.lineSeparator());
		
		// Class references take precedence: with two refs and three individual parameters, only
		// the two $ref lines are written.
		if(this.queryParamsClassRef.size() > 0) {
			out.append(OpenApi.tab(3) + "parameters: " + System.lineSeparator());

			for(String ref : this.queryParamsClassRef)
				out.append(OpenApi.tab(4) + "- $ref: \"#/components/parameters/" + ref + "\"" + System.lineSeparator());
		}
		else if(this.queryParamsIndividual.size() > 0) {
			out.append(OpenApi.tab(3) + "parameters: " + System.lineSeparator());
			
			for(OpenApiParamProperty prop : this.queryParamsIndividual)
				prop.buildIndividual(out);
		}
		
		// Request Body
		if(this.requestBody != null) {
			out.append(OpenApi.tab(3) + "requestBody:" + System.lineSeparator());
			this.requestBody.build(out);
		}
		
		// Response Codes
		if(this.responses.size() > 0) {
			out.append(OpenApi.tab(3) + "responses:" + System.lineSeparator());
			
			// Iteration follows the HashMap, so response codes may not come out sorted.
			for(OpenApiResponse resp : this.responses.values()) {
				// Single quotes keep a code such as 200 a string key in YAML rather than a number.
				out.append(OpenApi.tab(4) + "'" + resp.statusCode + "':" + System.lineSeparator());
				
				resp.build(out);
			}
		}
	}
}
