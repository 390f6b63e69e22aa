package com.jalsalix.aussomserver;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class represents a file resource. That being a file in the app dir.
 */
public class AussomServerFileResource {
    protected boolean isPublic = false;
    protected boolean isAppData = false;
    protected String requestedFileNameString = "";
    protected String appFileNameString = "";
    protected String fullFileNameString = "";

    /**
     * Class constructor
     * @param AppDirectory A string representing the app directory path.
     * @param FileName The file name to use.
     */
    public AussomServerFileResource(String AppDirectory, String FileName) {
        // FileName must not be null, because every setter below calls startsWith on it.
        requestedFileNameString = FileName;
        setIsPublic(FileName);
        setAppFileNameString(FileName);
        // Must run after setAppFileNameString, which fills appFileNameString. It throws
        // IllegalArgumentException, so a name that resolves outside the app directory fails
        // construction.
        setFullFileNameString(AppDirectory, appFileNameString);
        // This check uses the raw requested name, so 'public:app_data/x' or './app_data/x' leave
        // isAppData false.
        setIsAppData(FileName);
    }

    /**
     * @return Returns true if the file requested is a public file, else false.
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Returns true if the requested file is in the app_data directory.
     * @return True if is in the app_data folder, else false.
     */
    public boolean isAppData() { return isAppData; }

    /**
     * @return Returns the file name string as received in the request.
     */
    public String getRequestedFileNameString() {
        return requestedFileNameString;
    }

    /**
     * @return Returns a string representing the file name relative to the app
     * directory, with any 'public:', './' or leading '/' prefix removed.
     */
    public String getAppFileNameString() {
        return appFileNameString;
    }

    /**
     * @return Returns the full file name including a path to the specific
     * location on disk for the current app.
     */
    public String getFullFileNameString() {
        return fullFileNameString;
    }

    //
    // Private helper functions.
    //

    /**
     * Determines whether or not this file request is prefixed with 'public:'.
     * @param FileName String representing the requested file.
     */
    private void setIsPublic(String FileName) {
        if (FileName.startsWith("public:")) {
            isPublic = true;
        }
    }

    /**
     * Determines whether the requested file is in the app_data directory.
     * @param FileName The requested file name string.
     */
    private void setIsAppData(String FileName) {
        if (FileName.startsWith("app_data/")) {
            isAppData = true;
        }
    }

    /**
     * Sets or determines appFileNameString.
     * @param FileName The requested file name string, prefixed with 'public:'
     * if in public dir.
     */
    private void setAppFileNameString(String FileName) {
        String newFileName = FileName;
        // Prefixes are removed in this order and each at most once. For example,
        // 'public:./css/a.css' becomes 'css/a.css'.
        if (FileName.startsWith("public:")) {
            newFileName = FileName.substring(7);
        }

        if (newFileName.startsWith("./")) {
            newFileName = newFileName.substring(2);
        }

        if (newFileName.startsWith("/")) {
            newFileName = newFileName.substring(1);
        }

        appFileNameString = newFileName;
    }

    /**
     * Sets fullFileNameString.
     * @param AppDirectory The app dir.
     * @param NewFileName The file name to append to the app dir string. Should
     * already be formatted correctly.
     */
    private void setFullFileNameString(String AppDirectory, String NewFileName) {
        // Path.startsWith compares whole name elements. 'a/../../b' normalizes to '../b' and is
        // rejected, while '..b' is an ordinary name and passes.
        Path relative = Paths.get(NewFileName).normalize();
        if (relative.startsWith("..")) {
            throw new IllegalArgumentException(
                "File name resolves outside of the app directory: " + NewFileName);
        }
        // The joined string uses the name as given, not its normalized form.
        fullFileNameString = AppDirectory + "/" + NewFileName;
    }
}
