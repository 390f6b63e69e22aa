// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

/** One call frame, linked to its caller; the root frame has no parent. */
public class CallStack {
    private final CallStack parent;
    private final String fileName, className, functionName;
    private volatile int lineNumber;

    public CallStack() { this(null, null, null, null, 0); }

    public CallStack(CallStack parent, String fileName, String className, String functionName, int line) {
        this.parent = parent; this.fileName = fileName; this.className = className; this.functionName = functionName; this.lineNumber = line;
    }

    public CallStack getParent() { return parent; }
    public String getFunctionName() { return functionName; }
    public String getClassName() { return className; }
    public String getFileName() { return fileName; }
    public int getLineNumber() { return lineNumber; }
    public void setLineNumber(int l) { lineNumber = l; }

    /** Frames from this one up, one per line. */
    public String trace() {
        StringBuilder sb = new StringBuilder();
        for (CallStack f = this; f != null && f.parent != null; f = f.parent)
            sb.append("  at ").append(f.className).append('.').append(f.functionName).append(" (").append(f.fileName).append(':').append(f.lineNumber).append(")\n");
        return sb.toString();
    }
}
