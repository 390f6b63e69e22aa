/*
 * Gives scripts access to the server configuration: encrypting and decrypting strings, reporting
 * the current environment name, merging a YAML properties file into the shared property map, and
 * reading that map. Every method reaches the configuration through AussomServer.get().getConfig(),
 * so properties merged by load are visible to later get calls.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.types.AussomException;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerFileResource;
import com.jalsalix.aussomserver.Util;

import java.util.ArrayList;
import java.util.Map;

public class Properties {
    public AussomType encrypt(com.aussom.Environment env, ArrayList<AussomType> args)
    {
        String input = ((AussomString) args.get(0)).getValue();

        return new AussomString(AussomServer.get().getConfig().encrypt(input));
    }

    public AussomType decrypt(com.aussom.Environment env, ArrayList<AussomType> args)
    {
        String input = ((AussomString) args.get(0)).getValue();

        return new AussomString(AussomServer.get().getConfig().decrypt(input));
    }

    public AussomType getEnv(com.aussom.Environment env, ArrayList<AussomType> args)
    {
        return new AussomString(AussomServer.get().getConfig().getEnvironment());
    }

    public AussomType load(com.aussom.Environment env, ArrayList<AussomType> args)
    {
        String fileName = ((AussomString) args.get(0)).getValue();
        AussomMap properties = AussomServer.get().getConfig().getProperties();

        try
        {
            AussomServerFileResource hfr = Util.getAussomServerCodeResource(env, fileName);
            // The resolved resource name is taken relative to the app directory, joined with a
            // slash.
            String fileFullPath = AussomServer.get().getConfig().getAppDir() + "/" + hfr.getFullFileNameString();

            if(Util.fileExists(fileFullPath))
            {
                AussomYaml ya = new AussomYaml();
                ArrayList<AussomType> parseArgs = new ArrayList<AussomType>();
                parseArgs.add(new AussomString(Util.readFile(fileFullPath)));
                AussomType parsed = ya.parse(env, parseArgs);

                // A YAML document whose top level is not a map is ignored, and the property map is
                // returned unchanged.
                if(parsed instanceof AussomMap)
                {
                    // Only the section for the current environment is merged in.
                    String envKey = AussomServer.get().getConfig().getEnvironment();
                    // With environment "dev", a file holding dev: {port: 8080} adds port to the
                    // properties and skips every other top-level section; keys already present are
                    // overwritten.
                    AussomType section = ((AussomMap) parsed).getValue().get(envKey);
                    if(section instanceof AussomMap)
                    {
                        for (Map.Entry<String, AussomType> e: ((AussomMap) section).getValue().entrySet()) {
                            properties.put(e.getKey(), e.getValue());
                        }
                    }
                }
            }
            else
            {
                // Failures are returned as AussomException values rather than thrown, so callers
                // must check the result type.
                return new AussomException("Provided file name '" + fileName + "' wasn't found.");
            }
        }
        catch (Exception e)
        {
            return new AussomException(e.getMessage());
        }

        // This is the shared map itself, unlike get, which returns a clone of it.
        return properties;
    }

    public AussomType get(com.aussom.Environment env, ArrayList<AussomType> args)
    {
        AussomMap deepCopy = (AussomMap) AussomServer.get().getConfig().getProperties().clone();
        return deepCopy;
    }
}
