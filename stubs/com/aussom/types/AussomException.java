// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.types;

/** A script error value (not a Java Throwable). */
public class AussomException extends AussomType {
    private String text;
    /** Script exceptions carry no id. */
    private final String id = "";
    private String exceptionType = "Exception";
    private String details = "";
    private String stackTrace = "";
    private int lineNumber = 0;
    private String fileName = "";
    private boolean cancellation = false;

    public AussomException(String text) { this.text = text == null ? "" : text; }

    public String getText() { return text; }
    public String getId() { return id; }
    public String getExceptionTypeString() { return exceptionType; }
    public void setExceptionTypeString(String t) { exceptionType = t; }
    public String getDetails() { return details; }
    public void setDetails(String d) { details = d; }
    public String getStackTrace() { return stackTrace; }
    public void setStackTrace(String s) { stackTrace = s; }
    public int getLineNumber() { return lineNumber; }
    public void setLineNumber(int l) { lineNumber = l; }
    public String getFileName() { return fileName; }
    public void setFileName(String f) { fileName = f == null ? "" : f; }
    public boolean isCancellation() { return cancellation; }
    public void setCancellation(boolean c) { cancellation = c; }

    public String stackTraceToString() { return stackTrace; }

    @Override public cType getType() { return cType.cException; }

    @Override public String str() {
        String s = exceptionType + ": " + text;
        if (lineNumber > 0) s += " (" + fileName + ":" + lineNumber + ")";
        if (!stackTrace.isEmpty()) s += "\n" + stackTrace.stripTrailing();
        return s;
    }
}
