// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomType;
import java.util.ArrayList;

/** Java object behind the script class Date: epoch milliseconds, now by default. */
public class ADate {
    private volatile long time = System.currentTimeMillis();

    public void setTime(long epochMillis) { time = epochMillis; }

    public long getTime() { return time; }

    public AussomType getTime(Environment env, ArrayList<AussomType> args) { return new AussomInt(time); }

    public AussomType setTime(Environment env, ArrayList<AussomType> args) { time = args.get(0).getNumericInt(); return env.getClassInstance(); }
}
