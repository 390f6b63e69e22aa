// Stand-in for the com.aussom script interpreter: written from its callers for this project, not the real product.
package com.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;
import java.util.ArrayList;

/** Java side of the built-in script class c: writes to the engine's logger. */
public class AConsole {
    private static String text(ArrayList<AussomType> args) { return args.isEmpty() ? "" : args.get(0).getValueString(); }

    public static AussomType log(Environment env, ArrayList<AussomType> args) { env.getEngine().getLogger().log(text(args)); return new AussomNull(); }

    public static AussomType info(Environment env, ArrayList<AussomType> args) { env.getEngine().getLogger().info(text(args)); return new AussomNull(); }

    public static AussomType warn(Environment env, ArrayList<AussomType> args) { env.getEngine().getLogger().warn(text(args)); return new AussomNull(); }

    public static AussomType err(Environment env, ArrayList<AussomType> args) { env.getEngine().getLogger().err(text(args)); return new AussomNull(); }
}
