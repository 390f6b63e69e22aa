/*
 * Static helpers for the server: file reading and writing, directory checks and cleanup, classpath
 * and system-property access, and the checks that decide which files an app's scripts may touch. A
 * file request goes from the script's Environment to its engine's parent app, then to
 * getAppDirName, then into an AussomServerFileResource. sanitizePath then rejects absolute or
 * traversing paths, and prefix checks confine the result to the public HTTP directory or app_data.
 * Code resources take the same route but exclude those two directories.
 */
package com.jalsalix.aussomserver;

import com.aussom.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AussomServer utility functions.
 */
public class Util {

    /**
     * Copies the stream into memory in 16 KiB chunks until read returns -1; an empty stream gives
     * an empty array. The stream is left open, so closing it stays with the caller, as
     * readResourceBytes does with try-with-resources.
     */
    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        // Only nRead bytes are written because a read may fill just part of the buffer; writing
        // the whole buffer would repeat stale bytes from the previous chunk.
        while ((nRead = is.read(data, 0, data.length)) != -1)
            buffer.write(data, 0, nRead);

        return buffer.toByteArray();
    }

    public static String readFile(String FileName) throws IOException {
        // Reads the whole file at once and decodes it with the platform default charset.
        return new String(Files.readAllBytes(Paths.get(FileName)));
    }

    /**
     * FileWriter is opened without append, so an existing file is truncated and replaced by Body.
     */
    public static void writeFile(String FileName, String Body) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(FileName));
        bw.write(Body);
        bw.close();
    }

    /**
     * FileOutputStream without append likewise replaces any existing content with the given bytes.
     */
    public static void writeFile(String FileName, byte[] bytes) throws IOException {
        File file = new File(FileName);
        OutputStream os = new FileOutputStream(file);
        os.write(bytes);
        os.close();
    }

    public static boolean matches(String value, String pattern) {
        Pattern pt = Pattern.compile(pattern);
        Matcher m = pt.matcher(value);
        if (!m.matches())
            return true;

        return false;
    }

    /**
     * Deletes depth-first, with files and subdirectories before the directory itself, because
     * File.delete only removes an empty directory; the boolean results of delete are ignored.
     */
    public static void deleteDirectory(File dirToDelete) {
        for (File f : dirToDelete.listFiles()) {
            if (f.isDirectory()) {
                Util.deleteDirectory(f);
            } else {
                f.delete();
            }
        }

        dirToDelete.delete();
    }

    /**
     * Returns the folder that holds the code source, such as the directory containing the running
     * jar, while getJarPath returns the location itself.
     */
    public static String getInstallDirectory() throws URISyntaxException {
        return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    }

    /**
     * The engine must be an AussomServerAppEngine or the cast throws ClassCastException; its
     * parent app then gets the same checks as the app-based overload.
     */
    public static AussomServerFileResource getAussomServerFileResource(Environment env, String FileName,
            boolean WriteFlag) throws PathTraversalException, IOException, AussomServerSecurityException {

        AussomServerAppBase app = ((AussomServerAppEngine) env.getEngine()).getParentApp();
        return getAussomServerFileResource(app, FileName, WriteFlag);
    }

    /**
     * Extracts the short application directory name (e.g. "aussomTest") from the
     * full application directory path (e.g. "/absolute/path/to/applications/aussomTest").
     */
    private static String getAppDirName(AussomServerAppBase app) {
        String dir = app.getAppDirectory();
        // Ensure path ends with separator for consistent prefix matching
        String prefix = AussomServer.get().getConfig().getAppDir() + "/";
        // With a configured app dir of "/srv/apps" the prefix is "/srv/apps/", so
        // "/srv/apps/aussomTest" yields "aussomTest"; a path outside that root is returned whole.
        if (dir.startsWith(prefix)) {
            return dir.substring(prefix.length());
        }
        return dir;
    }

    /**
     * Allows two places only: reads under the app's public HTTP directory, or reads and writes
     * under app_data. A write to a public resource, a public read when hosting is off or no public
     * directory is set, any other location, or a path that sanitizePath rejects all throw.
     */
    public static AussomServerFileResource getAussomServerFileResource(AussomServerAppBase app, String FileName,
            boolean WriteFlag) throws PathTraversalException, IOException, AussomServerSecurityException {
        String appDirName = getAppDirName(app);

        AussomServerFileResource hfr = new AussomServerFileResource(appDirName, FileName);
        // The traversal check runs before the prefix checks, so a name such as
        // "aussomTest/app_data/../x" is rejected instead of passing the startsWith test on its
        // literal text.
        Util.sanitizePath(hfr.getFullFileNameString());

        if (hfr.isPublic()) {
            if (WriteFlag) {
                throw new AussomServerSecurityException("Attempting to write to a public resource isn't allowed. " +
                        "Requested resource '" + hfr.getRequestedFileNameString() + "'.");
            } else if (!app.getHostResources() || app.getPublicHttpDirectory().equals("")) {
                throw new AussomServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() +
                        "' is public but the app isn't set to host resources or the public HTTP " +
                        "directory isn't defined.");
            }

            // For app "aussomTest" with publicHttpDirectory "public" this gives
            // "aussomTest/public/"; the trailing slash keeps a sibling like
            // "aussomTest/publicity/x" from matching the prefix.
            String publicDir = appDirName + "/" + app.getPublicHttpDirectory();
            if (!publicDir.endsWith("/")) {
                publicDir += "/";
            }

            if (!hfr.getFullFileNameString().startsWith(publicDir)) {
                throw new AussomServerSecurityException("Attempting to read a public HTTP directory resource '" +
                        publicDir + "' but the requested resource '" + hfr.getFullFileNameString() +
                        "' doesn't reside in that path.");
            }
        } else {
            // The trailing slash likewise keeps a sibling such as "aussomTest/app_data2/x" out.
            String appDataDir = appDirName + "/app_data/";
            if (!hfr.getFullFileNameString().startsWith(appDataDir)) {
                throw new AussomServerSecurityException("The requested file resource '" +
                        hfr.getFullFileNameString() +
                        "' doesn't reside in the app_data '" + appDataDir +
                        "' path.");
            }
        }

        return hfr;
    }

    /**
     * Code resources are the inverse of file resources: any path that passes sanitizePath is
     * allowed unless it is public or under app_data, and there is no write mode.
     */
    public static AussomServerFileResource getAussomServerCodeResource(Environment env, String FileName)
            throws PathTraversalException, IOException, AussomServerSecurityException {
        AussomServerAppBase app = ((AussomServerAppEngine) env.getEngine()).getParentApp();

        AussomServerFileResource hfr = new AussomServerFileResource(getAppDirName(app), FileName);
        Util.sanitizePath(hfr.getFullFileNameString());

        if (hfr.isPublic()) {
            throw new AussomServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() +
                        "' is a code type resource that can't be loaded from the public directory " +
                        "for security reasons.");
        }

        if (hfr.isAppData()) {
            throw new AussomServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() +
                        "' is a code type resource that can't be loaded from the app_data directory " +
                        "for security reasons.");
        }

        return hfr;
    }

    public static boolean fileExists(String FilePathAndName) {
        File f = new File(FilePathAndName);
        return (f.exists() && f.isFile());
    }

    public static boolean dirExists(String path) {
        File f = new File(path);
        return (f.exists() && f.isDirectory());
    }

    public static boolean pathExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Returns false when anything already exists at path, whether file or directory; otherwise
     * returns whether mkdirs created it along with any missing parents.
     */
    public static boolean createDir(String path) {
        File f = new File(path);
        if (f.exists()) {
            return false;
        }
        return f.mkdirs();
    }

    /**
     * Reads a classpath resource to a byte array.
     * @param resourcePath The path to the resource (e.g. "/builtin/admin-docs/main.html")
     * @return byte array
     * @throws IOException if not found
     */
    public static byte[] readResourceBytes(String resourcePath) throws IOException {
        // getResourceAsStream gives null for a missing resource, which becomes an IOException
        // here; try-with-resources closes the stream on both success and failure.
        try (InputStream is = Main.class.getResourceAsStream(resourcePath)) {
            if (is == null)
                throw new IOException("Resource not found on classpath: " + resourcePath);
            return Util.inputStreamToByteArray(is);
        }
    }

    /**
     * Gets the jar path and full name.
     * @return Full path to jar file.
     * @throws URISyntaxException
     */
    public static String getJarPath() throws URISyntaxException {
        return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
    }

    /**
     * Ensure the path is safe for App directories or file names.
     * @param relativePath Relative path.
     * @return If safe returns relativePath unchanged.
     * @throws PathTraversalException
     */
    public static String sanitizePath(String relativePath) throws PathTraversalException, IOException {
        // A relative File resolves against the process working directory, so both paths compared
        // below start there.
        File file = new File(relativePath);

        if (file.isAbsolute())
            throw new PathTraversalException(relativePath);

        // Check if absolute path changes when resolved
        String canonical = file.getCanonicalPath();
        // getCanonicalPath removes "." and ".." segments and follows symbolic links, while
        // getAbsolutePath keeps them. So "a/../b" gives "/cwd/a/../b" against "/cwd/b" and is
        // rejected, while "a/b" matches. A symlinked segment also makes the two differ.
        String absolute = file.getAbsolutePath();

        // If canonical doesn't match absolute, we're leaving the base
        if (!canonical.equals(absolute))
            throw new PathTraversalException(relativePath);

        return relativePath;
    }

    /**
     * Puts glue only between elements: ["a","b","c"] with "," gives "a,b,c", a single element
     * comes back unchanged, and an empty list gives an empty string.
     */
    public static String join(List<String> parts, String glue) {
        StringBuffer sb = new StringBuffer();
        if (parts.size() > 0) {
            sb.append(parts.get(0));
            for (int i = 1; i < parts.size(); i++) {
                sb.append(glue);
                sb.append(parts.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Checks for a system value.
     * @param Key
     * @return If exists and isn't blank returns true.
     */
    public static boolean hasSystemValue(String Key) {
        // Whitespace-only values count as missing, so a property set to "  " returns false here
        // even though getSystemValue would return it.
        if (System.getProperty(Key) == null || System.getProperty(Key).trim().equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Gets a system value identified by Key if it exists otherwise returns null.
     * @param Key
     * @return Eithe value or null.
     */
    public static String getSystemValue(String Key) {
        String str = System.getProperty(Key);
        // A value that starts with a double or single quote loses its first and last characters,
        // so 'abc' written with single quotes becomes abc.
        if (str != null && (str.startsWith("\"") || str.startsWith("'"))) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Used to print an exception to a string as a stack trace.
     * @param e Exception
     * @return Stack trace string.
     */
    public static String getStackTrace(Exception e) {
        // printStackTrace writes into the StringWriter, so the text holds the exception line, its
        // frames and any cause chain.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
