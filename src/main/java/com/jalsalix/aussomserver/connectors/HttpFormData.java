package com.jalsalix.aussomserver.connectors;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import io.undertow.server.handlers.form.FormData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for io.undertow.server.handlers.form.FormData to expose it to AussomServer.
 * Leverages HttpFormFile which is created when getFile is called with a field name.
 */
public class HttpFormData {
    /**
     * Defers opening an upload's stream until getFile() is first called for that field, so
     * registering a file never reads its contents.
     */
    public interface StreamSupplier {
        InputStream open() throws IOException;
    }

    private static final class FileEntry {
        final String fileName;
        final String contentType;
        final long size;
        final StreamSupplier supplier;

        FileEntry(String FileName, String ContentType, long Size, StreamSupplier Supplier) {
            this.fileName = FileName;
            this.contentType = ContentType;
            this.size = Size;
            this.supplier = Supplier;
        }
    }

    /**
     * A name is in at most one of values and files, because each put removes the name from the
     * other map.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, FileEntry> files = new LinkedHashMap<>();

    // Cache so the same file field reuses the same HttpFormFile.
    private final Map<String, AussomObject> readers = new LinkedHashMap<>();

    /**
     * Holds the first-insertion order of every field name and is never pruned.
     */
    private final List<String> orderedKeys = new ArrayList<>();

    private boolean closed = false;

    public HttpFormData() {
    }

    /**
     * Adds a non-file field to the parsed form data.
     *
     * @param name Form field name.
     * @param value Form field value.
     */
    public void putValue(String name, String value) {
        // Re-adding a name keeps its original position, e.g. putValue a, putFile b, putValue a
        // gives keys [a, b].
        if (!this.orderedKeys.contains(name)) {
            this.orderedKeys.add(name);
        }

        this.files.remove(name);
        this.values.put(name, value);
    }

    /**
     * Adds a file field reference without reading its contents into memory.
     *
     * @param name Form field name.
     * @param fileName Original uploaded file name.
     * @param contentType Uploaded file content type.
     * @param size Uploaded file size.
     * @param supplier Source used to open the uploaded file stream.
     */
    public void putFile(String name, String fileName, String contentType, long size, StreamSupplier supplier) {
        if (!this.orderedKeys.contains(name)) {
            this.orderedKeys.add(name);
        }

        this.values.remove(name);
        this.files.put(name, new FileEntry(fileName, contentType, size, supplier));
    }

    /**
     * Adds a file field reference from an Undertow form value without reading its contents into memory.
     *
     * @param name Form field name.
     * @param formValue Undertow form value containing the uploaded file.
     * @throws IOException If form metadata cannot be accessed.
     */
    public void putFile(String name, FormData.FormValue formValue) throws IOException {
        FormData.FileItem item = formValue.getFileItem();
        // A missing header or header map leaves the content type as an empty string.
        String contentType = "";

        if (formValue.getHeaders() != null && formValue.getHeaders().contains("content-type")) {
            contentType = formValue.getHeaders().getFirst("content-type");
        }

        this.putFile(
            name,
            formValue.getFileName() == null ? "" : formValue.getFileName(),
            contentType,
            item.getFileSize(),
            new StreamSupplier() {
                @Override
                public InputStream open() throws IOException {
                    // Opens the Undertow file item's stream each time it is invoked. getFile's
                    // cache limits this to once per field.
                    return item.getInputStream();
                }
            }
        );
    }

    /**
     * Library function.
     * keys() returns @String list of fields in the multipart.
     */
    public AussomType keys(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (String k : this.orderedKeys) {
            lst.add(new AussomString(k));
        }
        return lst;
    }

    /**
     * Library function.
     * fileFields() returns @String list of fields in the multipart that are files,
     * not text values.
     */
    public AussomType fileFields(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (String k : this.orderedKeys) {
            if (this.files.containsKey(k)) {
                lst.add(new AussomString(k));
            }
        }
        return lst;
    }

    /**
     * Library function.
     * valueFields() returns @String list of fields in the multipart that are
     * values, not files.
     */
    public AussomType valueFields(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (String k : this.orderedKeys) {
            if (this.values.containsKey(k)) {
                lst.add(new AussomString(k));
            }
        }
        return lst;
    }

    /**
     * Library function.
     * hasField() returns @Bool true if field exists; false otherwise.
     */
    public AussomType hasField(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString)args.get(0)).getValue();
        return new AussomBool(this.values.containsKey(name) || this.files.containsKey(name));
    }

    /**
     * Library function.
     * isFile() returns @Bool true if the field is a file; false otherwise.
     */
    public AussomType isFile(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString)args.get(0)).getValue();
        return new AussomBool(this.files.containsKey(name));
    }

    /**
     * Library function.
     * getValue() returns @String of given field name. Empty string if non-existent.
     */
    public AussomType getValue(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString)args.get(0)).getValue();
        String v = this.values.get(name);
        // A missing field and a file field both return "", the same as an empty value. Use
        // hasField or isFile to tell them apart.
        return new AussomString(v == null ? "" : v);
    }

    /**
     * Library function.
     * getFile() returns AussomObject of HttpFormFile of given field name.
     * Null if non-existent
     */
    @SuppressWarnings("resource")
    public AussomType getFile(Environment env, ArrayList<AussomType> args) throws aussomException, IOException {
        String name = ((AussomString)args.get(0)).getValue();
        FileEntry entry = this.files.get(name);
        if (entry == null) {
            return new AussomNull();
        }

        // Reuse if already created.
        AussomObject cached = this.readers.get(name);
        // The cached reader shares one stream, so a second getFile continues reading where earlier
        // reads stopped.
        if (cached != null) {
            return cached;
        }

        // Create and register one HttpFormFile for this field.
        AussomObject ffObj = (AussomObject) env.getClassByName("HttpFormFile")
                .instantiate(env, false, new AussomList());

        HttpFormFile ff = new HttpFormFile(
                name,
                entry.fileName,
                entry.contentType,
                entry.size,
                entry.supplier.open()
        );

        ffObj.setExternObject(ff);
        this.readers.put(name, ffObj);

        return ffObj;
    }

    /**
     * Library function.
     * close() closes all streams and clears the readers map.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        // Repeat calls do nothing.
        if (!this.closed) {
            this.closed = true;

            for (AussomObject ffObj : this.readers.values()) {
                Object ext = ffObj.getExternObject();
                // Only fields fetched through getFile have open streams. Entries never fetched are
                // left alone.
                if (ext instanceof HttpFormFile) {
                    ((HttpFormFile)ext).closeStream();
                }
            }

            this.readers.clear();
        }

        // Returns the calling instance, or null when there is none.
        return env.getClassInstance() != null ? env.getClassInstance() : new AussomNull();
    }
}
