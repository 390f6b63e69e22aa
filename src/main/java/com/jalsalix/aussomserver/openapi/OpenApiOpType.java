/*
 * HTTP operation kinds, each carrying its lowercase text, plus undef for unrecognised input.
 */
package com.jalsalix.aussomserver.openapi;

public enum OpenApiOpType {

    undef("undef"),
    get("get"),
    put("put"),
    post("post"),
    delete("delete"),
    options("options"),
    head("head"),
    patch("patch"),
    trace("trace");
    
    private String text;

    OpenApiOpType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Compares text with each constant's text ignoring case, so "GET" yields get; no match,
     * including null, yields undef.
     */
    public static OpenApiOpType fromString(String text) {
        for (OpenApiOpType t : OpenApiOpType.values()) {
            if (t.text.equalsIgnoreCase(text)) {
                return t;
            }
        }
        return undef;
    }
}
