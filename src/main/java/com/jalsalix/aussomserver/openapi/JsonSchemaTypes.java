/*
 * Lists the JSON Schema type keywords used by the OpenAPI builder, each constant holding its
 * lowercase keyword text.
 */
package com.jalsalix.aussomserver.openapi;

public enum JsonSchemaTypes {
    jstring("string"),
    jnumber("number"),
    jinteger("integer"),
    jobject("object"),
    jarray("array"),
    jboolean("boolean"),
    jnull("null");

    private String text;

    JsonSchemaTypes(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * A case-insensitive match on keyword text; an unknown or null input gives jnull.
     */
    public static JsonSchemaTypes fromString(String text) {
        for (JsonSchemaTypes t: JsonSchemaTypes.values()) {
            if (t.text.equalsIgnoreCase(text)) {
                return t;
            }
        }

        return JsonSchemaTypes.jnull;
    }
}
