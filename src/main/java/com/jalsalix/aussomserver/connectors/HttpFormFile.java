package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * HttpFormFile allows for a full streaming API into a file coming from a form field.
 */
public class HttpFormFile {
    /**
     * These default to empty strings, and the constructor maps null to "", so the getters never
     * return null.
     */
    private String fieldName = "";
    private String fileName = "";
    private String contentType = "";
    private long fileSize = 0;

    private InputStream stream = null;

    /**
     * eof is set when a read returns no bytes or the stream is closed, and it is never reset.
     */
    private boolean eof = false;
    private boolean closed = false;

    public HttpFormFile() {
    }

    public HttpFormFile(String FieldName, String FileName, String ContentType, long FileSize, InputStream Stream) {
        this.fieldName = FieldName == null ? "" : FieldName;
        this.fileName = FileName == null ? "" : FileName;
        this.contentType = ContentType == null ? "" : ContentType;
        this.fileSize = FileSize;
        this.stream = Stream;
    }

    /**
     * Library function.
     * getFieldName() returns @String name of field.
     */
    public AussomType getFieldName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.fieldName);
    }

    /**
     * Library function.
     * getFileName() returns @String name of uploaded file.
     */
    public AussomType getFileName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.fileName);
    }

    /**
     * Library function.
     * getContentType() returns @String content type provided by upload.
     */
    public AussomType getContentType(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.contentType);
    }

    /**
     * Library function.
     * getFileSize() returns @Int length of uploaded file.
     */
    public AussomType getFileSize(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.fileSize);
    }

    /**
     * Library function.
     * eof returns @Bool true if stream has completed; false otherwise.
     */
    public AussomType eof(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.eof);
    }

    /**
     * Library function.
     * readChunk() returns @Buffer of provided size of file chunk.
     */
    @SuppressWarnings("resource")
    public AussomType readChunk(Environment env, ArrayList<AussomType> args) throws IOException, aussomException {
        // maxBytes is narrowed from a long. A new array of that size is allocated on every call.
        int maxBytes = (int)((AussomInt)args.get(0)).getValue();

        AussomObject buffObj = (AussomObject) env.getClassByName("Buffer")
                .instantiate(env, false, new AussomList());
        ABuffer buff = (ABuffer)buffObj.getExternObject();

        // These cases return an empty buffer instead of failing. When maxBytes <= 0, an empty
        // buffer does not mean the end was reached.
        if (this.eof || this.closed || maxBytes <= 0 || this.stream == null) {
            buff.setBuffer(new byte[0]);
            return buffObj;
        }

        byte[] work = new byte[maxBytes];
        // A single read may return fewer bytes than requested before the end. Callers keep reading
        // until eof() is true.
        int read = this.stream.read(work, 0, maxBytes);

        // With a positive length, read blocks for at least one byte or returns -1, so <= 0 means
        // end of stream.
        if (read <= 0) {
            this.eof = true;
            buff.setBuffer(new byte[0]);
        } else if (read == maxBytes) {
            // Full reads hand over the work array without copying. Short reads are trimmed, e.g.
            // 10 of 4096 bytes gives a 10-byte buffer.
            buff.setBuffer(work);
        } else {
            buff.setBuffer(Arrays.copyOf(work, read));
        }

        return buffObj;
    }

    /**
     * Library function.
     * Closes the file stream.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        this.closeStream();
        return env.getClassInstance() != null ? env.getClassInstance() : new AussomNull();
    }

    /**
     * Closes the input stream and sets closed and eof.
     */
    void closeStream() {
        // Idempotent, because both close() and HttpFormData.close call it.
        if (this.closed) {
            return;
        }

        this.closed = true;
        this.eof = true;

        if (this.stream != null) {
            try {
                // Close errors are swallowed. The file still counts as closed and at end of
                // stream.
                this.stream.close();
            } catch (IOException e) {
            }
        }
    }
}
