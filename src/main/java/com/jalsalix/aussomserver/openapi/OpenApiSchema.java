/*
 * Writes one named schema into a shared StringBuilder as indented "key: value" lines: the name at
 * tab depth 2, then description, type, properties and required at depth 3, and required entries at
 * depth 4. Each property writes its own lines through its build method. The required list is taken
 * from that same property list, so the two sections always agree.
 */
package com.jalsalix.aussomserver.openapi;

import java.util.ArrayList;
import java.util.List;

public class OpenApiSchema implements OpenApiBuildable {
    protected String                 name        = "";
    protected String                 description = "";
    protected JsonSchemaTypes        type        = JsonSchemaTypes.jnull;
    protected List<OpenApiProperty>  properties  = new ArrayList<>();


    public String getName()                 { return name; }
    public void setName(String name)        { this.name = name; }

    public String getDescription()              { return description; }
    public void setDescription(String description)  { this.description = description; }

    public JsonSchemaTypes getType()                { return type; }
    public void setType(JsonSchemaTypes type)       { this.type = type; }

    public List<OpenApiProperty> getProperties()                    { return properties; }
    /**
     * The list must stay non-null, because addProperty, build and getRequired all use it directly.
     */
    public void setProperties(List<OpenApiProperty> properties)     { this.properties = properties; }

    public void addProperty(OpenApiProperty property) { properties.add(property); }


    @Override
    public void build(StringBuilder out) {
        out.append(OpenApi.tab(2) + name + ":" + System.lineSeparator());

        // The trim means a description made only of spaces is left out. A null description, which
        // setDescription accepts, would throw here.
        if (!description.trim().equals("")) {
            out.append(OpenApi.tab(3) + "description: " + description + System.lineSeparator());
        }

        out.append(OpenApi.tab(3) + "type: " + type.getText() + System.lineSeparator());

        // With no properties, both the properties header and the required section are skipped.
        if (properties.size() > 0) {
            out.append(OpenApi.tab(3) + "properties: " + System.lineSeparator());

            for (OpenApiProperty prop : properties) {
                prop.build(out);
            }
        }

        List<String> required = getRequired();

        if (required.size() > 0) {
            out.append(OpenApi.tab(3) + "required: " + System.lineSeparator());

            for (String reqStr : required) {
                out.append(OpenApi.tab(4) + "- " + reqStr + System.lineSeparator());
            }
        }
   }

    // Names of all properties marked as required.
    protected List<String> getRequired() {
        List<String> req = new ArrayList<>();

        for (OpenApiProperty prop : properties) {
            // Order follows the property list, and duplicate names are kept. For example,
            // properties a (required) and b (not required) give a single "- a" entry.
            if (prop.isRequired()) req.add(prop.getName());
        }

        return req;
    }
}
