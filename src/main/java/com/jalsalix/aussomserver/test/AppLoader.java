package com.jalsalix.aussomserver.test;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerApp;
import com.jalsalix.aussomserver.AussomServerAppEngine;

import java.io.File;
import java.util.ArrayList;

/**
 * Test helper with a single method {@code load(AppName, AppDir)}. It applies
 * the include paths of a synthetic {@link AussomServerApp} to the engine,
 * parses the user's main class file, instantiates the class, and returns it.
 */
public class AppLoader {
    public AppLoader() {
    }

    /**
     * Loads a single-file aussom application and returns an instance of its
     * main class. The class file is parsed after the include paths of a
     * synthetic {@link AussomServerApp} have been applied to the engine.
     *
     * <p>Args:
     * <ul>
     *   <li>{@code args.get(0)} — the main class name (also the file basename
     *       — i.e. {@code HelloWorldApp.aus} contains a class named
     *       {@code HelloWorldApp}).</li>
     *   <li>{@code args.get(1)} — the application directory, used both as the
     *       file location for parsing and as the synthetic app's directory.</li>
     * </ul>
     *
     * @param env  the calling environment.
     * @param args the args described above.
     * @return a freshly instantiated aussom object of the named class.
     * @throws aussomException when args are missing, there is no engine, the
     *                         app file or class cannot be found, or the class
     *                         cannot be instantiated.
     */
    public AussomType load(Environment env, ArrayList<AussomType> args) throws Exception {
        // Both args are cast to AussomString, so this check only guards the count; fewer than two
        // is rejected before any cast.
        if (args == null || args.size() < 2) {
            throw new aussomException("appLoader.load: expected (AppName, AppDir).");
        }
        String appName = ((AussomString)args.get(0)).getValue();
        String appDir = ((AussomString)args.get(1)).getValue();

        Engine eng = env.getEngine();
        if (eng == null) {
            throw new aussomException("appLoader.load: no engine on the calling environment.");
        }

        // Build a synthetic AussomServerApp so its requires/client include
        // paths get applied to the engine.
        AussomServerApp synthApp = new AussomServerApp(appName, appDir);

        // Parse the user's main class file if not already loaded.
        boolean alreadyLoaded = eng.getClasses().containsKey(appName);
        // A class already registered under this name is reused as is: the file is not read again
        // and the include paths are not reapplied.
        if (!alreadyLoaded) {
            // The path is appDir + "/" + appName + ".aus", e.g. ("HelloWorldApp", "apps/hello")
            // gives "apps/hello/HelloWorldApp.aus". A directory with that name also fails the
            // check.
            File appFile = new File(appDir + "/" + appName + ".aus");
            if (!appFile.exists() || !appFile.isFile()) {
                throw new aussomException("appLoader.load: app file not found at '" + appFile.getPath() + "'.");
            }
            // Include paths must be on the engine before parsing so the file's requires resolve
            // against them.
            synthApp.applyAppEngineIncludePaths(eng);
            eng.parseFile(appFile.getPath());
        }

        // Pull the astClass and instantiate.
        astClass cls = (astClass)eng.getClasses().get(appName);
        if (cls == null) {
            throw new aussomException("appLoader.load: class '" + appName + "' not found after parsing app file.");
        }
        // Instantiation failures come back as a value with isEx() set rather than as a thrown
        // exception, so the result is checked below.
        AussomType obj = cls.instantiate(env, false, new AussomList());
        if (obj.isEx()) {
            throw new aussomException("appLoader.load: failed to instantiate '" + appName + "': " + obj);
        }

        // Attach the synthetic app to the engine and set it as the
        // engine's parent app.
        if (eng instanceof AussomServerAppEngine) {
            // Only an AussomServerAppEngine gets the synthetic app attached; with any other engine
            // the instance is still returned.
            AussomServerAppEngine appEng = (AussomServerAppEngine)eng;
            synthApp.setCurrentEngine(appEng);
            appEng.setParentApp(synthApp);
        }

        // Make sure the default config is set up, rooted at the parent of
        // the app dir.
        java.io.File appDirFile = new java.io.File(appDir);
        // For "apps/hello" this is "apps". A single-segment path such as "hello" has no parent, so
        // the config is rooted at "" instead.
        String parent = appDirFile.getParent();
        AussomServer.get().ensureDefaultConfig(parent == null ? "" : parent);

        return (AussomObject)obj;
    }
}
