/*
 * Gives scripts streamed access to one file at a time, as text or raw bytes, for reading,
 * truncating writes or appends. open checks permission through Util.getAussomServerFileResource,
 * builds the path under the app directory, closes any earlier stream and sets exactly one of is or
 * os. Every later call first tests which of those is set, then repeats the permission lookup on
 * the stored fileName before touching the stream. State and I/O failures come back as
 * AussomException values rather than being thrown, and close flushes, releases and clears the
 * stream and its name, path and mode.
 */
package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.AussomServer;
import com.jalsalix.aussomserver.AussomServerFileResource;
import com.jalsalix.aussomserver.AussomServerSecurityException;
import com.jalsalix.aussomserver.PathTraversalException;
import com.jalsalix.aussomserver.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Aussom binding for streaming file I/O (FileStream).
 *
 * Wraps FileInputStream / FileOutputStream with a
 * single-open-at-a-time semantics model. Modes: 'r' (read), 'w'
 * (truncate-then-write), 'a' (append). Both directions use the same
 * open() call; mixed read+write on one stream is not supported.
 */
public class AussomFileStream {
    /**
     * The name as the script gave it; each later operation passes it back into the permission
     * lookup, so it must stay in step with the open stream.
     */
    private String fileName = "";
    private String fullPath = "";
    private String mode = "";

    // Single stream at a time: only one of `is` / `os` is non-null, and
    // operations are gated by which member is set.
    private PushbackInputStream is = null;
    /**
     * Set for 'w' and 'a'; buffered, so written bytes may sit in memory until flush or close.
     */
    private BufferedOutputStream os = null;

    public AussomFileStream() {}

    public AussomType open(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // params: fileName, mode="r"
        String name = ((AussomString) params.get(0)).getValueString();
        // With only a file name given, the stream opens for reading.
        String m = "r";
        if (params.size() > 1)
            m = ((AussomString) params.get(1)).getValueString();

        // The match is exact and case-sensitive, so "R" or "rw" is returned as an invalid-mode
        // error before any file access.
        if (!m.equals("r") && !m.equals("w") && !m.equals("a"))
            return new AussomException(
                "FileStream.open(): Invalid mode '" + m + "'. Expected 'r', 'w', or 'a'.");

        // Both 'w' and 'a' ask the permission lookup for write access; only 'r' asks for read
        // access.
        boolean write = !m.equals("r");
        AussomServerFileResource fileResource =
            Util.getAussomServerFileResource(env, name, write);
        // The stream opens on the app directory joined by a slash to the resource's full file
        // name, not on the raw name the script passed.
        String resolved = AussomServer.get().getConfig().getAppDir() + "/" +
            fileResource.getFullFileNameString();

        // Any failure here, including one while closing the previous stream, comes back as a
        // "Failed to open file" error value.
        try {
            // Close any already-open stream so we never have two open at once
            closeStreams();
            if (m.equals("r")) {
                this.is = new PushbackInputStream(
                    new BufferedInputStream(new FileInputStream(resolved)));
            } else if (m.equals("w")) {
                // false truncates an existing file to zero length before the first write.
                this.os = new BufferedOutputStream(new FileOutputStream(resolved, false));
            } else { // 'a'
                // true keeps existing content and places new writes after it.
                this.os = new BufferedOutputStream(new FileOutputStream(resolved, true));
            }
            // Reached only after the stream was created, so the name, path and mode here always
            // describe a stream that did open.
            this.fileName = name;
            this.fullPath = resolved;
            this.mode = m;
        } catch (IOException e) {
            return new AussomException(
                "FileStream.open(): Failed to open file '" + name + "': " + e.getMessage());
        }

        return env.getClassInstance();
    }

    public AussomType read(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // params: [maxBytes=4096]
        if (this.is == null)
            return new AussomException(
                "FileStream.read(): Stream is not open for reading.");

        // Permission is re-checked on every operation.
        Util.getAussomServerFileResource(env, this.fileName, false);

        int maxBytes = 4096;
        // A single call returns at most this many bytes, and may return fewer than are left in the
        // file.
        if (!params.isEmpty())
            maxBytes = (int) ((AussomInt) params.get(0)).getValue();
        if (maxBytes <= 0)
            return new AussomException(
                "FileStream.read(): MaxBytes must be greater than 0.");

        try {
            byte[] buff = new byte[maxBytes];
            // At end of file read gives -1, which becomes an empty string; eof() tells an empty
            // result at the end apart from other short reads.
            int r = this.is.read(buff, 0, maxBytes);
            if (r == -1)
                return new AussomString("");
            return new AussomString(new String(buff, 0, r, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new AussomException(
                "FileStream.read(): Read failed: " + e.getMessage());
        }
    }

    /**
     * Fills the caller's ABuffer in place and hands that same object back, rather than creating a
     * new buffer.
     */
    public AussomType _readBinary(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // params: [maxBytes, ABuffer]
        if (this.is == null)
            return new AussomException(
                "FileStream.readBinary(): Stream is not open for reading.");

        Util.getAussomServerFileResource(env, this.fileName, false);

        int maxBytes = (int) ((AussomInt) params.get(0)).getValue();
        AussomObject bufferObject = (AussomObject) params.get(1);
        ABuffer data = (ABuffer) bufferObject.getExternObject();

        if (maxBytes <= 0)
            return new AussomException(
                "FileStream.readBinary(): MaxBytes must be greater than 0.");

        try {
            byte[] buff = new byte[maxBytes];
            int r = this.is.read(buff, 0, maxBytes);
            // At end of file the buffer becomes a zero-length array rather than being left with
            // its old contents.
            if (r == -1) {
                data.setBuffer(new byte[0]);
            } else if (r == maxBytes) {
                data.setBuffer(buff);
            } else {
                byte[] out = new byte[r];
                System.arraycopy(buff, 0, out, 0, r);
                data.setBuffer(out);
            }
            return bufferObject;
        } catch (IOException e) {
            return new AussomException(
                "FileStream.readBinary(): Read failed: " + e.getMessage());
        }
    }

    public AussomType write(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // params: [data]
        if (this.os == null)
            return new AussomException(
                "FileStream.write(): Stream is not open for writing.");

        // Write permission is checked again, so a change in access since open takes effect on this
        // call.
        Util.getAussomServerFileResource(env, this.fileName, true);

        String data = ((AussomString) params.get(0)).getValueString();
        try {
            // The text is encoded as UTF-8, so the byte count can exceed the character count.
            this.os.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new AussomException(
                "FileStream.write(): Write failed: " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType writeBinary(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // params: [ABuffer]
        if (this.os == null)
            return new AussomException(
                "FileStream.writeBinary(): Stream is not open for writing.");

        Util.getAussomServerFileResource(env, this.fileName, true);

        AussomObject bufferObject = (AussomObject) params.get(0);
        ABuffer data = (ABuffer) bufferObject.getExternObject();

        try {
            // The whole buffer is written, with no offset or length taken from the script.
            this.os.write(data.getBuffer());
        } catch (IOException e) {
            return new AussomException(
                "FileStream.writeBinary(): Write failed: " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType eof(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        if (this.is == null)
            return new AussomException(
                "FileStream.eof(): Stream is not open for reading.");

        Util.getAussomServerFileResource(env, this.fileName, false);

        try {
            // Peek via PushbackInputStream so this does not consume content.
            int b = this.is.read();
            if (b == -1)
                return new AussomBool(true);
            this.is.unread(b);
            return new AussomBool(false);
        } catch (IOException e) {
            return new AussomException("FileStream.eof(): " + e.getMessage());
        }
    }

    public AussomType flush(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        if (this.os == null)
            return new AussomException(
                "FileStream.flush(): Stream is not open for writing.");

        Util.getAussomServerFileResource(env, this.fileName, true);
        try {
            this.os.flush();
        } catch (IOException e) {
            return new AussomException("FileStream.flush(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType close(Environment env, ArrayList<AussomType> params)
            throws AussomServerSecurityException, PathTraversalException, IOException {
        // Returns before the permission lookup, so closing an unopened or already closed stream
        // never fails.
        if (this.is == null && this.os == null)
            return env.getClassInstance(); // already closed; idempotent

        // The access level checked matches the open direction: write for 'w' or 'a', read for 'r'.
        boolean write = this.os != null;
        Util.getAussomServerFileResource(env, this.fileName, write);

        try {
            closeStreams();
        } catch (IOException e) {
            return new AussomException("FileStream.close(): " + e.getMessage());
        }

        // Cleared only after closeStreams succeeds; if closing fails, the error comes back and the
        // name and mode are left as they were.
        this.fileName = "";
        this.fullPath = "";
        this.mode = "";
        return env.getClassInstance();
    }

    public AussomType isOpen(Environment env, ArrayList<AussomType> params) {
        // Open state is judged from the stream fields alone, not from the stored name.
        return new AussomBool(this.is != null || this.os != null);
    }

    public AussomType getName(Environment env, ArrayList<AussomType> params) {
        return new AussomString(this.fileName);
    }

    public AussomType getMode(Environment env, ArrayList<AussomType> params) {
        return new AussomString(this.mode);
    }

    /** Close whichever stream is currently open, if any. */
    private void closeStreams() throws IOException {
        // Each stream is set to null only after its close returns, so isOpen reports false only
        // once the release has gone through.
        if (this.is != null) {
            this.is.close();
            this.is = null;
        }
        if (this.os != null) {
            // Flush before close so any buffered writes are persisted.
            this.os.flush();
            this.os.close();
            this.os = null;
        }
    }
}
