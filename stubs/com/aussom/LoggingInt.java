// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom;

/** Logger the engine and scripts write to. */
public interface LoggingInt {
    void log(String s);
    void trc(String s);
    void dbg(String s);
    void info(String s);
    void warn(String s);
    void err(String s);
    void print(String s);
    void println(String s);
}
