/*
 * Writes one endpoint's path key with its description and every operation beneath it, each under
 * its HTTP method name.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.HashMap;
import java.util.Map;

public class OpenApiPath implements OpenApiBuildable {
	
	protected String path = "";
	protected String description = "";
	/**
	 * The map keys are never written; only the values and their type are used.
	 */
	protected Map<String, OpenApiOperation> operations = new HashMap<String, OpenApiOperation>();
	
	public OpenApiPath() {
		
	}
	
	public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, OpenApiOperation> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, OpenApiOperation> operations) {
        this.operations = operations;
    }

    @Override
	public void build(StringBuilder out) {
		out.append(OpenApi.tab(1) + this.path + ":" + System.lineSeparator());
		// Always written, even when empty.
		out.append(OpenApi.tab(2) + "description: " + this.description + System.lineSeparator());
		
		for(OpenApiOperation op : this.operations.values()) {
			// Writes the enum name, e.g. post, which matches its text for every constant;
			// iteration follows the HashMap, so methods may come out in any order.
			out.append(OpenApi.tab(2) + op.type + ":" + System.lineSeparator());
			op.build(out);
		}
	}
}
