/*
 * A named field inside a component schema, with a JSON schema type, an optional description and a
 * list of class names used when the field holds objects or arrays. build writes the name at depth
 * 4 and its attributes at depth 5, and lists the allowed item types only for object and array
 * fields.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.ArrayList;
import java.util.List;

public class OpenApiProperty implements OpenApiBuildable {
	
	protected String name = "";
	/**
	 * Starts as jnull until a type is set.
	 */
	protected JsonSchemaTypes type = JsonSchemaTypes.jnull;
	protected String description = "";
	/**
	 * The constructor and setClassName store the given list itself, so later changes the caller
	 * makes to that list show up here.
	 */
	protected List<String> classNames = new ArrayList<String>();
	protected boolean required = false;
	
	public OpenApiProperty() {
		
	}
	
	public OpenApiProperty(String Name, JsonSchemaTypes Type, List<String> ClassNames) {
		this.name = Name;
		this.type = Type;
		this.classNames = ClassNames;
	}
	
	public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JsonSchemaTypes getType() {
        return type;
    }

    public void setType(JsonSchemaTypes type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getClassName() {
        return classNames;
    }

    public void setClassName(List<String> classNames) {
        this.classNames = classNames;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
	public void build(StringBuilder out) {
		out.append(OpenApi.tab(4) + this.name + ":" + System.lineSeparator());
		out.append(OpenApi.tab(5) + "type: " + this.type.getText() + System.lineSeparator());
		if(!this.description.equals(""))
			out.append(OpenApi.tab(5) + "description: " + this.description + System.lineSeparator());
		
		// Other types write only name, type and description; their class names are ignored.
		if(this.type == JsonSchemaTypes.jobject || this.type == JsonSchemaTypes.jarray) {
			// With an empty class list no items block is written at all.
			if(this.classNames.size() > 0) {
				out.append(OpenApi.tab(5) + "items:" + System.lineSeparator());
				out.append(OpenApi.tab(7) + "anyOf:" + System.lineSeparator());
				
				for(String cname : this.classNames) {
					// Names accepted by AussomApiBuilder.isPrimativeType are written as inline
					// types; any other name becomes a reference into components/schemas.
					if(AussomApiBuilder.isPrimativeType(cname))
						out.append(OpenApi.tab(8) + "- type: " + cname + System.lineSeparator());
					else
						out.append(OpenApi.tab(8) + "- $ref: \"#/components/schemas/" + cname + "\"" + System.lineSeparator());
				}
			}
		}
	}
}
