package com.jalsalix.aussomserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * URL class loader used by Aussom-Server in place of the default system
 * class loader. Starts with no URLs of its own and supports runtime
 * addition of new jars via {@link #addJar(String)}, using the standard
 * {@link URLClassLoader#addURL(URL)} mechanism.
 *
 * <p>Activate by passing {@code -Djava.system.class.loader=com.jalsalix.aussomserver.AussomServerClassLoader}
 * to the {@code java} launch command.</p>
 *
 * <p>When not active, {@link #getSystemServerClassLoader()} raises an error
 * indicating the flag is missing.</p>
 */
public class AussomServerClassLoader extends URLClassLoader {

    /**
     * Builds a class loader with an empty URL list delegating to the
     * given parent.
     *
     * @param parent Parent class loader.
     */
    public AussomServerClassLoader(ClassLoader parent) {
        // The JVM requires this public constructor taking the parent loader to install the class
        // as the system class loader. Until addJar runs, every lookup goes to the parent.
        super(new URL[0], parent);
    }

    /**
     * Adds a jar to the running classloader's URL list. After this call,
     * any classes in the jar will be resolvable by this classloader for
     * the remainder of the JVM's lifetime (there is no {@code removeJar}).
     *
     * @param jarPath Absolute or working-directory-relative path to the jar.
     * @throws MalformedURLException If the path cannot be converted to a URL.
     */
    public void addJar(String jarPath) throws MalformedURLException {
        URL url = new File(jarPath).toURI().toURL();
        // Jars are appended to the end of the search path, and parent delegation runs first, so a
        // class the parent can load is never taken from an added jar.
        addURL(url);
        // Before server init this goes to the boot logger.
        AussomServer.get().getLogger().trc(
                "AussomServerClassLoader.addJar(): " + jarPath);
    }

    /**
     * Convenience accessor — returns this classloader if the JVM was
     * launched with {@code -Djava.system.class.loader=com.jalsalix...},
     * otherwise throws with a clear remediation message.
     */
    public static AussomServerClassLoader getSystemServerClassLoader() {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if (cl instanceof AussomServerClassLoader) {
            return (AussomServerClassLoader) cl;
        }
        throw new IllegalStateException(
                "Aussom-Server was not launched with "
              + "-Djava.system.class.loader="
              + AussomServerClassLoader.class.getName()
              + ". Dynamic jar loading is not available. "
              + "Add the flag to the Java command line (before -cp).");
    }

    /**
     * Adds {@code jarPath} to this classloader; equivalent to
     * {@link #addJar(String)}.
     */
    public void appendToClassPathForInstrumentation(String jarPath) throws MalformedURLException {
        // The JVM calls this method by name on a custom system class loader when an
        // instrumentation agent appends a jar to the system search path.
        addJar(jarPath);
    }
}
