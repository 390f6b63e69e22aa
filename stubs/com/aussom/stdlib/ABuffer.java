// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import java.nio.charset.Charset;
import java.util.ArrayList;

/** Java object behind the script class Buffer: a byte array. */
public class ABuffer {
    private volatile byte[] buffer = new byte[0];

    public byte[] getBuffer() { return buffer; }

    public void setBuffer(byte[] b) { buffer = b == null ? new byte[0] : b; }

    public AussomType size(Environment env, ArrayList<AussomType> args) { return new AussomInt(buffer.length); }

    public AussomType getString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(new String(buffer, Charset.forName(args.isEmpty() ? "UTF-8" : args.get(0).getValueString())));
    }

    public AussomType setString(Environment env, ArrayList<AussomType> args) {
        buffer = args.get(0).getValueString().getBytes(Charset.forName(args.size() < 2 ? "UTF-8" : args.get(1).getValueString()));
        return env.getClassInstance();
    }
}
