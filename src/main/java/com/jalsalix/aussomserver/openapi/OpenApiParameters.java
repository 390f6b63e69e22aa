/*
 * Collects shared parameter definitions and writes them as the parameters map inside components,
 * each property writing its own keyed entry.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.ArrayList;
import java.util.List;

public class OpenApiParameters implements OpenApiBuildable {
	
	protected List<OpenApiParamProperty> properties = new ArrayList<OpenApiParamProperty>();
	
	public OpenApiParameters() {
		
	}
	
	public List<OpenApiParamProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<OpenApiParamProperty> properties) {
        this.properties = properties;
    }

    public void addProperty(OpenApiParamProperty Property) {
		this.properties.add(Property);
	}

    @Override
	public void build(StringBuilder out) {
		// An empty list writes nothing, not even the key.
		if(properties.size() > 0) {
			out.append(OpenApi.tab(1) + "parameters: " + System.lineSeparator());
			
			for(OpenApiParamProperty prop : this.properties)
				prop.build(out);
		}
	}
}
