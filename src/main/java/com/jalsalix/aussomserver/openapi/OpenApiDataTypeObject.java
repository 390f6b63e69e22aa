/*
 * Pairs a data type category with an object name; a new instance starts as ANY with an empty name.
 */
package com.jalsalix.aussomserver.openapi;

public class OpenApiDataTypeObject {

	protected OpenApiDataType dataType = OpenApiDataType.ANY;
	protected String objectName = "";
	
	public OpenApiDataTypeObject() {
		
	}
	
	public OpenApiDataType getDataType() {
        return dataType;
    }

    public void setDataType(OpenApiDataType dataType) {
        this.dataType = dataType;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
