/*
 * A parameter that can be written either as a named entry under components/parameters or inline as
 * a list item in an operation's parameters.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.List;

public class OpenApiParamProperty extends OpenApiProperty {

	/**
	 * Key of the components/parameters entry; only build writes it.
	 */
	private String id = "";
	/**
	 * Defaults to query and is written by its enum name, e.g. path.
	 */
	private OpenApiParamInType inType = OpenApiParamInType.query;
	
	public OpenApiParamProperty() {
		
	}
	
	public OpenApiParamProperty(String Id, String Name, JsonSchemaTypes Type, List<String> ClassNames) {
		super(Name, Type, ClassNames);
		this.id = Id;
	}
	
	public OpenApiParamInType getInType() {
        return inType;
    }

    public void setInType(OpenApiParamInType inType) {
        this.inType = inType;
    }

    /**
     * Writes the shared form at depth 2, under the parameters key that OpenApiParameters writes at
     * depth 1; required is always written, whether true or false.
     */
    @Override
	public void build(StringBuilder out) {
		// Top level parameter
		out.append(OpenApi.tab(2) + this.id + ": " + System.lineSeparator());
		out.append(OpenApi.tab(3) + "name: " + this.name + System.lineSeparator());
		out.append(OpenApi.tab(3) + "in: " + this.inType.name() + System.lineSeparator());
		if(!this.description.equals(""))
			out.append(OpenApi.tab(3) + "description: " + this.description + System.lineSeparator());
		out.append(OpenApi.tab(3) + "required: " + this.required + System.lineSeparator());
		out.append(OpenApi.tab(3) + "schema: " + System.lineSeparator());
		out.append(OpenApi.tab(4) + "type: " + this.type.getText() + System.lineSeparator());
	}	
	
	public void buildIndividual(StringBuilder out) {
		// Depth 4 puts the list dash under the parameters key that OpenApiOperation writes at
		// depth 3.
		int level = 4;
			
		// Top level parameter
		out.append(OpenApi.tab(level) + "- in: " + this.inType.name() + System.lineSeparator());
		out.append(OpenApi.tab(level+1) + "name: " + this.name + System.lineSeparator());
		
		// Only true if required
		if(this.required)
			out.append(OpenApi.tab(level+1) + "required: true" + System.lineSeparator());
		
		out.append(OpenApi.tab(level+1) + "schema: " + System.lineSeparator());
		
		// jnull, the inherited default type, is written as string here, whereas build writes the
		// type's text unchanged.
		if(this.type == JsonSchemaTypes.jnull)
			out.append(OpenApi.tab(level+2) + "type: string" + System.lineSeparator());
		else
			out.append(OpenApi.tab(level+2) + "type: " + this.type.getText() + System.lineSeparator());
	}
}
