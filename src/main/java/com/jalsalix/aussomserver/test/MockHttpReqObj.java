/*
 * Simulates one HTTP exchange so scripts can run without a server. Tests fill in request fields
 * through the set*, addQueryParam and addPathParam methods, and scripts read them back through the
 * getReq* getters. What scripts write as a response (status, headers, body bytes, chunks, cookies)
 * is kept in memory and read back through the getCaptured* methods. Path, scheme and host are kept
 * in step with url on every change. Form fields and files feed formSubmitted, getReq, getFormData
 * and getStreamingFormData. A content-type header set before the first form call wins over the
 * default one those calls add.
 */
package com.jalsalix.aussomserver.test;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.stdlib.ADate;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.connectors.HttpFormData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hand-built implementation of {@link HttpReqLike} for unit tests.
 * Request fields are set via the setters; the response written by a
 * script is captured and can be read back via the getCaptured* methods.
 */
public class MockHttpReqObj implements HttpReqLike {

    // ---- inputs (settable from tests) ----
    private String method = "GET";
    private String path = "/";
    private String uri = "/";
    private String url = "http://localhost/";
    private String scheme = "http";
    private String charset = "UTF-8";
    private String protocol = "HTTP/1.1";
    private String queryString = "";
    private String host = "localhost";
    /**
     * address keeps a leading slash, but srcAddress has none; getAddress and getSrcAddress return
     * them unchanged.
     */
    private String address = "/127.0.0.1";
    private int port = 80;
    private String srcHost = "localhost";
    private String srcAddress = "127.0.0.1";
    private int srcPort = 0;
    /**
     * Taken when the mock is built, not when a script runs; getReqStartTime wraps it in a script
     * Date.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Keys are stored lowercased by setHeader, and each name keeps its values in insertion order,
     * so one header can hold several values.
     */
    private final Map<String, List<String>> reqHeaders = new LinkedHashMap<>();
    /**
     * A repeated name replaces the map entry here, while addQueryParam still appends both pairs to
     * queryString.
     */
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    /**
     * Holds values only; addPathParam drops the name argument, so getPathParams returns an ordered
     * list.
     */
    private final List<String> pathParams = new ArrayList<>();
    /**
     * Returned as "body" by getReq only while no form is set, and its char count is the request
     * content length.
     */
    private String body = "";
    /*
     * formData tracks form submission state.
     *
     * - null  means "no form was submitted"
     * - non-null means a form field or file was set
     *
     * Each entry maps fieldName -> Map of {isFile: AussomBool, value: AussomString}.
     * Non-file fields are added one at a time via setFormField.
     */
    private Map<String, Map<String, AussomType>> formData = null;

    /**
     * Pending file fields for getStreamingFormData. Each entry holds the
     * filename, content-type, and the file bytes.
     */
    private final Map<String, MockFileField> formFiles = new LinkedHashMap<>();

    /**
     * Holds one uploaded file. The same byte array is served by every stream that
     * getStreamingFormData opens for it.
     */
    private static final class MockFileField {
        final String fileName;
        final String contentType;
        final byte[] bytes;
        MockFileField(String FileName, String ContentType, byte[] Bytes) {
            this.fileName = FileName;
            this.contentType = ContentType;
            this.bytes = Bytes;
        }
    }

    // ---- captured response state ----
    private int statusCode = 200;
    /**
     * putHeader lowercases the keys, and a later write to the same name replaces the earlier one;
     * there is a single value per name.
     */
    private final Map<String, String> respHeaders = new LinkedHashMap<>();
    /**
     * Collects the bytes from send, sendBytes and sendChunk in call order. Its size is the
     * bytes-sent figure.
     */
    private final ByteArrayOutputStream capturedBody = new ByteArrayOutputStream();
    /**
     * Filled only by sendChunk; each chunk's bytes also go into capturedBody.
     */
    private final List<byte[]> capturedChunks = new ArrayList<>();
    /**
     * Each cookie is a name/value/expires/secure/path map, appended in call order with duplicates
     * kept.
     */
    private final List<Map<String, Object>> respCookies = new ArrayList<>();

    // =========================================================
    // Test-side configuration setters
    // =========================================================

    public AussomType setMethod(Environment env, ArrayList<AussomType> args) {
        // Like every setter here, returns through ret so a script gets the calling object back for
        // chaining.
        method = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setPath(Environment env, ArrayList<AussomType> args) {
        path = ((AussomString) args.get(0)).getValue();
        // uri tracks path, and url is rebuilt from the current scheme and host.
        uri = path;
        url = scheme + "://" + host + path;
        return ret(env);
    }

    public AussomType setScheme(Environment env, ArrayList<AussomType> args) {
        scheme = ((AussomString) args.get(0)).getValue();
        // Rebuilds url so getReqURL reflects the new scheme without another setPath call.
        url = scheme + "://" + host + path;
        return ret(env);
    }

    public AussomType setHost(Environment env, ArrayList<AussomType> args) {
        host = ((AussomString) args.get(0)).getValue();
        url = scheme + "://" + host + path;
        return ret(env);
    }

    public AussomType setSrcAddress(Environment env, ArrayList<AussomType> args) {
        srcAddress = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setQueryString(Environment env, ArrayList<AussomType> args) {
        queryString = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    public AussomType setHeader(Environment env, ArrayList<AussomType> args) {
        // The name is lowercased so "Accept" and "accept" share one entry. setHeader("Accept","a")
        // then setHeader("accept","b") yields a two-value list, which getReqHeaders returns as a
        // list.
        String name = ((AussomString) args.get(0)).getValue().toLowerCase();
        String value = ((AussomString) args.get(1)).getValue();
        List<String> vals = reqHeaders.get(name);
        if (vals == null) {
            vals = new ArrayList<>();
            reqHeaders.put(name, vals);
        }
        vals.add(value);
        return ret(env);
    }

    public AussomType setBody(Environment env, ArrayList<AussomType> args) {
        body = ((AussomString) args.get(0)).getValue();
        return ret(env);
    }

    /**
     * Register a file upload on the mock request:
     * {@code setFormFile(name, fileName, contentType, buff)}. Records the
     * bytes of the buffer and sets a multipart content-type header if none
     * is present.
     */
    public AussomType setFormFile(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString) args.get(0)).getValue();
        String fileName = ((AussomString) args.get(1)).getValue();
        // Falls back to a generic binary type when no third argument is given.
        String contentType = args.size() > 2 ? ((AussomString) args.get(2)).getValue() : "application/octet-stream";
        // Read the bytes from the ABuffer argument.
        AussomObject buffObj = (AussomObject) args.get(3);
        byte[] bytes = ((ABuffer) buffObj.getExternObject()).getBuffer();
        // Creating an empty formData marks the request as a form submission even though no field
        // entry is added. The file itself goes only into formFiles.
        if (formData == null) {
            formData = new LinkedHashMap<>();
        }
        // Adds a multipart content-type only when the test set none. A content-type set earlier
        // through setHeader, or by setFormField, is left alone.
        if (!reqHeaders.containsKey("content-type")) {
            List<String> vals = new ArrayList<>();
            vals.add("multipart/form-data; boundary=mockboundary");
            reqHeaders.put("content-type", vals);
        }
        // A second file under the same field name replaces the first.
        formFiles.put(name, new MockFileField(fileName, contentType, bytes));
        return ret(env);
    }

    /**
     * Register a non-file string form field. Sets a urlencoded
     * content-type header on the first form field if none is present.
     */
    public AussomType setFormField(Environment env, ArrayList<AussomType> args) {
        // The urlencoded default is considered only when formData is first created. If setFormFile
        // ran first, its multipart header stays.
        if (formData == null) {
            formData = new LinkedHashMap<>();
            if (!reqHeaders.containsKey("content-type")) {
                List<String> vals = new ArrayList<>();
                vals.add("application/x-www-form-urlencoded");
                reqHeaders.put("content-type", vals);
            }
        }
        String name = ((AussomString) args.get(0)).getValue();
        String value = ((AussomString) args.get(1)).getValue();
        Map<String, AussomType> field = new LinkedHashMap<>();
        field.put("isFile", new AussomBool(false));
        field.put("value", new AussomString(value));
        // Every entry made here has isFile false. A repeated name replaces the earlier value but
        // keeps its original position in the map.
        formData.put(name, field);
        return ret(env);
    }

    @Override
    public AussomType addQueryParam(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString) args.get(0)).getValue();
        String value = ((AussomString) args.get(1)).getValue();
        queryParams.put(name, value);
        // Builds the raw query text alongside the map. Adding ("a","1") then ("b","2") gives
        // "a=1&b=2". Values are not URL-encoded.
        if (queryString == null || queryString.isEmpty()) {
            queryString = name + "=" + value;
        } else {
            queryString = queryString + "&" + name + "=" + value;
        }
        return ret(env);
    }

    @Override
    public AussomType addPathParam(Environment env, ArrayList<AussomType> args) {
        // Only the second argument, the value, is kept; the name in args.get(0) is ignored.
        pathParams.add(((AussomString) args.get(1)).getValue());
        return ret(env);
    }

    // ---- captured response inspection ----

    public AussomType getCapturedStatus(Environment env, ArrayList<AussomType> args) {
        // Defaults to 200 until a script calls setStatusCode.
        return new AussomInt(statusCode);
    }

    public AussomType getCapturedHeaders(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, String> e : respHeaders.entrySet()) {
            mp.put(e.getKey(), new AussomString(e.getValue()));
        }
        return mp;
    }

    public AussomType getCapturedBody(Environment env, ArrayList<AussomType> args) {
        // Decodes the raw bytes with the platform default charset, which also applies to any bytes
        // sent through sendBytes or sendChunk.
        return new AussomString(capturedBody.toString());
    }

    public AussomType getCapturedChunks(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (byte[] chunk : capturedChunks) {
            // Each chunk is decoded on its own with the default charset, so a multi-byte character
            // split across two chunks will not come out whole.
            lst.add(new AussomString(new String(chunk)));
        }
        return lst;
    }

    public AussomType getCapturedCookies(Environment env, ArrayList<AussomType> args) {
        AussomList lst = new AussomList();
        for (Map<String, Object> c : respCookies) {
            AussomMap mp = new AussomMap();
            for (Map.Entry<String, Object> e : c.entrySet()) {
                Object v = e.getValue();
                // Maps Java values to script types: the expires Long becomes an AussomInt, secure
                // becomes an AussomBool, and null turns into an empty string.
                if (v instanceof String) {
                    mp.put(e.getKey(), new AussomString((String) v));
                } else if (v instanceof Long) {
                    mp.put(e.getKey(), new AussomInt((Long) v));
                } else if (v instanceof Integer) {
                    mp.put(e.getKey(), new AussomInt((long) ((Integer) v)));
                } else if (v instanceof Boolean) {
                    mp.put(e.getKey(), new AussomBool((Boolean) v));
                } else {
                    mp.put(e.getKey(), new AussomString(v == null ? "" : v.toString()));
                }
            }
            lst.add(mp);
        }
        return lst;
    }

    // =========================================================
    // Exported methods (called from AUSSOM scripts)
    // =========================================================

    @Override
    public AussomType getReqPath(Environment env, ArrayList<AussomType> args) {
        return new AussomString(path);
    }

    @Override
    public AussomType getReqMethod(Environment env, ArrayList<AussomType> args) {
        return new AussomString(method);
    }

    @Override
    public AussomType getReqCharset(Environment env, ArrayList<AussomType> args) {
        return new AussomString(charset);
    }

    @Override
    public AussomType getReqScheme(Environment env, ArrayList<AussomType> args) {
        return new AussomString(scheme);
    }

    @Override
    public AussomType getReqURI(Environment env, ArrayList<AussomType> args) {
        return new AussomString(uri);
    }

    @Override
    public AussomType getReqURL(Environment env, ArrayList<AussomType> args) {
        return new AussomString(url);
    }

    @Override
    public AussomType getReqContentLength(Environment env, ArrayList<AussomType> args) {
        // Counts Java chars, not encoded bytes. For example, a body of "héllo" reports 5 even
        // though it takes 6 bytes in UTF-8.
        return new AussomInt(body == null ? 0 : body.length());
    }

    @Override
    public AussomType getReqStartTime(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Needs a "Date" class registered in the environment; the new instance's extern ADate is
        // then set to startTime.
        AussomObject co = (AussomObject) env.getClassByName("Date").instantiate(env, false, new AussomList());
        ADate dt = (ADate) co.getExternObject();
        dt.setTime(startTime);
        return co;
    }

    @Override
    public AussomType getReqHeaders(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, List<String>> e : reqHeaders.entrySet()) {
            List<String> vals = e.getValue();
            // A name with one value becomes a plain string and a name with several becomes a list,
            // so a script must handle both shapes.
            if (vals.size() > 1) {
                AussomList cl = new AussomList();
                for (String v : vals) cl.add(new AussomString(v));
                mp.put(e.getKey(), cl);
            } else if (vals.size() == 1) {
                mp.put(e.getKey(), new AussomString(vals.get(0)));
            }
        }
        return mp;
    }

    @Override
    public AussomType getReqCookies(Environment env, ArrayList<AussomType> args) {
        // Always empty; the cookie header set through setHeader is not parsed.
        return new AussomList();
    }

    @Override
    public AussomType getHost(Environment env, ArrayList<AussomType> args) {
        return new AussomString(host);
    }

    @Override
    public AussomType getAddress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(address);
    }

    @Override
    public AussomType getPort(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(port);
    }

    @Override
    public AussomType getSrcHost(Environment env, ArrayList<AussomType> args) {
        return new AussomString(srcHost);
    }

    @Override
    public AussomType getSrcAddress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(srcAddress);
    }

    @Override
    public AussomType getSrcPort(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(srcPort);
    }

    @Override
    public AussomType getProtocol(Environment env, ArrayList<AussomType> args) {
        return new AussomString(protocol);
    }

    @Override
    public AussomType getQueryString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(queryString);
    }

    @Override
    public AussomType getQueryParams(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, String> e : queryParams.entrySet()) {
            mp.put(e.getKey(), new AussomString(e.getValue()));
        }
        return mp;
    }

    @Override
    public AussomType getPathParams(Environment env, ArrayList<AussomType> args) {
        AussomList cl = new AussomList();
        for (String p : pathParams) cl.add(new AussomString(p));
        return cl;
    }

    @Override
    public AussomType getReq(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomMap ret = new AussomMap();
        // Reuses each getter with the same args, which those getters ignore, so this map matches
        // what the individual calls return.
        ret.put("path", getReqPath(env, args));
        ret.put("method", getReqMethod(env, args));
        ret.put("charset", getReqCharset(env, args));
        ret.put("scheme", getReqScheme(env, args));
        ret.put("uri", getReqURI(env, args));
        ret.put("url", getReqURL(env, args));
        ret.put("contentLength", getReqContentLength(env, args));
        // The only getter here that can throw, when the script Date class cannot be found or
        // built.
        ret.put("startTime", getReqStartTime(env, args));
        ret.put("headers", getReqHeaders(env, args));
        ret.put("cookies", getReqCookies(env, args));
        ret.put("host", getHost(env, args));
        ret.put("address", getAddress(env, args));
        ret.put("port", getPort(env, args));
        ret.put("srcHost", getSrcHost(env, args));
        ret.put("srcAddress", getSrcAddress(env, args));
        ret.put("srcPort", getSrcPort(env, args));
        ret.put("protocol", getProtocol(env, args));
        ret.put("queryString", getQueryString(env, args));
        ret.put("queryParams", getQueryParams(env, args));
        ret.put("pathParams", getPathParams(env, args));
        // The map has either "formData" or "body", never both. A form request therefore hides the
        // raw body, and the files in formFiles do not appear here.
        if (formData != null) {
            ret.put("formData", getFormData(env, args));
        } else {
            ret.put("body", new AussomString(body));
        }
        return ret;
    }

    // FormData / body accessors
    @Override
    public AussomType formSubmitted(Environment env, ArrayList<AussomType> args) {
        // True once setFormField or setFormFile has run, even if only files were added.
        return new AussomBool(formData != null);
    }

    /**
     * Returns a freshly-built {@code HttpFormData} populated from the
     * form fields. Each file field is opened as a
     * {@link ByteArrayInputStream} over the test-supplied bytes; non-file
     * fields appear as plain string entries on the resulting
     * {@code HttpFormData}.
     */
    @Override
    public AussomType getStreamingFormData(Environment env, ArrayList<AussomType> args) throws aussomException {
        HttpFormData fd = new HttpFormData();
        if (formData != null) {
            for (Map.Entry<String, Map<String, AussomType>> e : formData.entrySet()) {
                AussomType isFile = e.getValue().get("isFile");
                // Skips entries whose isFile flag is not a true AussomBool. Entries from
                // setFormField are always false, so they all become plain values.
                boolean isFileEntry = (isFile instanceof AussomBool) && ((AussomBool) isFile).getValue();
                if (!isFileEntry) {
                    AussomType val = e.getValue().get("value");
                    String s = val instanceof AussomString ? ((AussomString) val).getValue() : "";
                    fd.putValue(e.getKey(), s);
                }
            }
        }
        // Files come from formFiles, not formData. Each open() call wraps the same array in a
        // fresh stream, so a script can read a file more than once.
        for (Map.Entry<String, MockFileField> e : formFiles.entrySet()) {
            final byte[] bytes = e.getValue().bytes;
            fd.putFile(
                    e.getKey(),
                    e.getValue().fileName,
                    e.getValue().contentType,
                    bytes.length,
                    new HttpFormData.StreamSupplier() {
                        @Override
                        public InputStream open() {
                            return new ByteArrayInputStream(bytes);
                        }
                    });
        }
        // Needs an "HttpFormData" script class in the environment; its extern object is replaced
        // with the one built above.
        AussomObject co = (AussomObject) env.getClassByName("HttpFormData").instantiate(env, false, new AussomList());
        co.setExternObject(fd);
        return co;
    }

    @Override
    public AussomType getFormData(Environment env, ArrayList<AussomType> args) {
        AussomMap ret = new AussomMap();
        if (formData != null) {
            for (Map.Entry<String, Map<String, AussomType>> e : formData.entrySet()) {
                AussomMap field = new AussomMap();
                // Copies the field maps shallowly, so the AussomBool and AussomString objects are
                // shared with formData rather than cloned.
                for (Map.Entry<String, AussomType> f : e.getValue().entrySet()) {
                    field.put(f.getKey(), f.getValue());
                }
                ret.put(e.getKey(), field);
            }
        }
        return ret;
    }

    @Override
    public AussomType getBody(Environment env, ArrayList<AussomType> args) {
        return new AussomString(body);
    }

    // =========================================================
    // Response-side exported methods
    // =========================================================

    @Override
    public AussomType getRespBytesSent(Environment env, ArrayList<AussomType> args) {
        // Counts every byte appended to capturedBody so far, including chunk bytes.
        return new AussomInt(capturedBody.size());
    }

    @Override
    public AussomType getRespContentLength(Environment env, ArrayList<AussomType> args) {
        // Looks up the lowercased key that putHeader stores. A header of "12" gives 12, "abc"
        // gives -1, and no header gives the number of body bytes written so far.
        String cl = respHeaders.get("content-length");
        if (cl == null) return new AussomInt(capturedBody.size());
        try {
            return new AussomInt(Long.parseLong(cl));
        } catch (NumberFormatException nfe) {
            return new AussomInt(-1L);
        }
    }

    @Override
    public AussomType getRespCharset(Environment env, ArrayList<AussomType> args) {
        // Shares the request charset field, since nothing here sets a separate response charset.
        return new AussomString(charset);
    }

    @Override
    public AussomType getRespHeaders(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for (Map.Entry<String, String> e : respHeaders.entrySet()) {
            mp.put(e.getKey(), new AussomString(e.getValue()));
        }
        return mp;
    }

    @Override
    public AussomType getRespCookies(Environment env, ArrayList<AussomType> args) {
        // Same shape as getCapturedCookies.
        return getCapturedCookies(env, args);
    }

    @Override
    public AussomType getResp(Environment env, ArrayList<AussomType> args) {
        AussomMap ret = new AussomMap();
        // Each value is computed at call time, so calling it again after more send calls shows
        // larger counts.
        ret.put("bytesSent", getRespBytesSent(env, args));
        ret.put("charset", getRespCharset(env, args));
        ret.put("contentLength", getRespContentLength(env, args));
        ret.put("headers", getRespHeaders(env, args));
        ret.put("cookies", getRespCookies(env, args));
        return ret;
    }

    @Override
    public AussomType putHeader(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString) args.get(0)).getValue().toLowerCase();
        // getValueString lets a script pass a number or other type as the value, not only a
        // string.
        String value = args.get(1).getValueString();
        respHeaders.put(name, value);
        return ret(env);
    }

    @Override
    public AussomType setStatusCode(Environment env, ArrayList<AussomType> args) {
        // Narrows the script's long to int before storing it.
        statusCode = (int) ((AussomInt) args.get(0)).getValue();
        return ret(env);
    }

    @Override
    public AussomType send(Environment env, ArrayList<AussomType> args) {
        String s = args.get(0).getValueString();
        // Encodes with the platform default charset. Write failures are swallowed, so send always
        // returns normally.
        byte[] bytes = s.getBytes();
        try {
            capturedBody.write(bytes);
        } catch (Exception e) {
            // ignore
        }
        return ret(env);
    }

    @Override
    public AussomType sendBytes(Environment env, ArrayList<AussomType> args) {
        AussomObject obj = (AussomObject) args.get(0);
        ABuffer buf = (ABuffer) obj.getExternObject();
        try {
            // Appends the buffer's array as returned by getBuffer, so bytes-sent grows by the full
            // array length.
            capturedBody.write(buf.getBuffer());
        } catch (Exception e) {
            // ignore
        }
        return ret(env);
    }

    @Override
    public AussomType sendChunk(Environment env, ArrayList<AussomType> args) {
        AussomObject obj = (AussomObject) args.get(0);
        ABuffer buf = (ABuffer) obj.getExternObject();
        byte[] bytes = buf.getBuffer();
        // Recorded twice: as a separate chunk, and appended to capturedBody after anything sent
        // before it.
        capturedChunks.add(bytes);
        try {
            capturedBody.write(bytes);
        } catch (Exception e) {
            // ignore
        }
        return ret(env);
    }

    @Override
    public AussomType setCookie(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString) args.get(0)).getValue();
        String value = ((AussomString) args.get(1)).getValue();
        long expires = ((AussomInt) args.get(2)).getValue();
        boolean secure = ((AussomBool) args.get(3)).getValue();
        String path = ((AussomString) args.get(4)).getValue();
        // Only a negative expiry is replaced, with now plus 31536000000 ms, which is 365 days;
        // zero and positive values are stored unchanged.
        if (expires < 0) {
            expires = (new Date()).getTime() + 31536000000L; // 1 year
        }
        Map<String, Object> cookie = new LinkedHashMap<>();
        cookie.put("name", name);
        cookie.put("value", value);
        cookie.put("expires", expires);
        cookie.put("secure", secure);
        cookie.put("path", path);
        // Appended without checking names, so setting the same cookie twice yields two entries.
        respCookies.add(cookie);
        return ret(env);
    }

    private static AussomType ret(Environment env) {
        // Returns the current class instance when the call runs inside one, so script calls can be
        // chained; otherwise it returns an AussomNull.
        return env.getClassInstance() != null ? env.getClassInstance() : new AussomNull();
    }
}
