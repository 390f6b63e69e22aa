package com.jalsalix.aussomserver.connectors;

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
import com.jalsalix.aussomserver.Util;
import com.jalsalix.aussomserver.test.HttpReqLike;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.CookieImpl;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter from an Undertow HttpServerExchange to the request and response functions a script
 * calls; every method reads or writes the exchange set by setHttpServerExchangeObject, which must
 * be called first.
 */
public class HttpReqObj implements HttpReqLike{
    private String basePath = ""; // Resource base path of the app. Anything in the request path after it is treated as path parameters.

    private HttpServerExchange obj;

    /**
     * BasePath is the prefix stripped by getPathParams. Obj is the live exchange, so the response
     * methods write straight to the client.
     */
    public void setHttpServerExchangeObject(String BasePath, HttpServerExchange Obj)
    {
        this.basePath = BasePath;
        this.obj = Obj;
    }

    // Helper methods
    //region Helper method
    /**
     * Returns content type from request headers or empty string if no
     * content-type request header exists. Does not check for null on
     * headers.
     * @return Content of request headers of empty string.
     */
    public String getContentType()
    {
        HeaderValues contentType = this.obj.getRequestHeaders().get("content-type");
        // Only the first content-type value is used. It is lowercased so the contains checks in
        // formSubmitted are case-insensitive.
        if(contentType != null)
            return contentType.getFirst().toLowerCase();

        return "";
    }

    /**
     * Returns whether the current request includes a form submission.
     * @return True if was form submission, false if not.
     */
    public boolean formSubmitted()
    {
        HeaderValues contentType = this.obj.getRequestHeaders().get("content-type");
        // contains rather than equals, so "multipart/form-data; boundary=..." and values with a
        // charset suffix still count as a form.
        if(!getContentType().contains("application/x-www-form-urlencoded")
                && !getContentType().contains("multipart/form-data"))
        {
            return false;
        }

        return true;
    }

    /**
     * Returns form body as a string.
     * @return Form body.
     */
    public String getBody()
    {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try
        {
            // Undertow only hands out the request input stream once the exchange is in blocking
            // mode.
            this.obj.startBlocking();

            // With no charset given, InputStreamReader decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(this.obj.getInputStream()));
            char[] buf = new char[8192];
            int n;
            // Read in blocks rather than lines, so the body keeps its line terminators.
            while ((n = reader.read(buf)) != -1)
            {
                builder.append(buf, 0, n);
            }
        }
        catch (IOException e)
        {
            // A read error is only printed, and whatever was read before it is still returned.
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }
    //endregion

    // Request
    //region Method list
    @Override
    public AussomType getReqPath(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestPath());
    }

    @Override
    public AussomType getReqMethod(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestMethod().toString());
    }

    @Override
    public AussomType getReqCharset(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestCharset().toString());
    }

    @Override
    public AussomType getReqScheme(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestScheme().toString());
    }

    @Override
    public AussomType getReqURI(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestURI().toString());
    }

    @Override
    public AussomType getReqURL(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getRequestURL().toString());
    }

    @Override
    public AussomType getReqContentLength(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.obj.getRequestContentLength());
    }

    @Override
    public AussomType getReqStartTime(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Builds a script-level Date object and then sets the time on the ADate it wraps, so the
        // script gets a usable Date rather than a raw number.
        AussomObject co =  (AussomObject) env.getClassByName("Date").instantiate(env, false, new AussomList());
        ADate dt = (ADate) co.getExternObject();
        dt.setTime(this.obj.getRequestStartTime());
        return co;
    }

    @Override
    public AussomType getReqHeaders(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for(HeaderValues header: this.obj.getRequestHeaders())
        {
            // A header with several values becomes a list of strings and a single-valued one
            // becomes a plain string, so callers must handle both shapes. Names are lowercased for
            // lookup.
            if(header.size() > 1) {
                AussomList cl = new AussomList();
                for (int i = 0; i < header.size(); i++) {
                    cl.add(new AussomString(header.get(i)));
                }
                mp.put(header.getHeaderName().toString().toLowerCase(), cl);
            }else{
                mp.put(header.getHeaderName().toString().toLowerCase(), new AussomString(header.getFirst()));
            }
        }
        return mp;
    }

    @Override
    public AussomType getReqCookies(Environment env, ArrayList<AussomType> args) {
        AussomList cl = new AussomList();
        for(String key: this.obj.getRequestCookies().keySet())
        {
            Cookie val = this.obj.getRequestCookies().get(key);
            AussomMap mp = new AussomMap();
            mp.put("domain", new AussomString(val.getDomain()));
            mp.put("name", new AussomString(val.getName()));
            mp.put("path", new AussomString(val.getPath()));
            mp.put("comment", new AussomString(val.getComment()));
            mp.put("value", new AussomString(val.getValue()));
            // An absent expiry is reported as -1 rather than null, so the map always has every
            // key.
            if(val.getExpires() != null)
                mp.put("expires", new AussomInt(val.getExpires().getTime()));
            else
                mp.put("expires", new AussomInt(-1L));

            // An absent max age is likewise reported as -1.
            mp.put("maxAge", new AussomInt(val.getMaxAge() != null ? val.getMaxAge().intValue() : -1L));
            mp.put("version", new AussomInt(val.getVersion()));
            cl.add(mp);
        }

        return cl;
    }

    @Override
    public AussomType getHost(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getHostName());
    }

    @Override
    public AussomType getAddress(Environment env, ArrayList<AussomType> args) {
        // InetAddress.toString gives the "hostname/literal" form, unlike getSrcAddress, which
        // returns only the literal address.
        return new AussomString(this.obj.getDestinationAddress().getAddress().toString());
    }

    @Override
    public AussomType getPort(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.obj.getHostPort());
    }

    @Override
    public AussomType getSrcHost(Environment env, ArrayList<AussomType> args) {
        // InetSocketAddress.getHostName may perform a reverse DNS lookup.
        return new AussomString(this.obj.getSourceAddress().getHostName());
    }

    @Override
    public AussomType getSrcAddress(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getSourceAddress().getAddress().getHostAddress());
    }

    @Override
    public AussomType getSrcPort(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.obj.getSourceAddress().getPort());
    }

    @Override
    public AussomType getProtocol(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getProtocol().toString());
    }

    @Override
    public AussomType getQueryString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getQueryString());
    }

    @Override
    public AussomType getQueryParams(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for(String str: this.obj.getQueryParameters().keySet())
        {
            // Only the first value of a repeated query parameter is kept.
            mp.put(str, new AussomString(this.obj.getQueryParameters().get(str).getFirst()));
        }
        return mp;
    }

    @Override
    public AussomType getPathParams(Environment env, ArrayList<AussomType> args) {
        AussomList cl = new AussomList();

        // Get parameters passed in in the "path" of the URL. In this case anything after the resource root path. ex: http://localhost:8080/myapp/param1/param2 would mean this.obj.getRequestPath() would return /myapp/param1/param2 and not just /myapp which is the root of our resource.
        if(this.obj.getRequestPath().length() > this.basePath.length()) {
            // The base path is cut off by length alone. For example, base "/myapp" and path
            // "/myapp/a//b/" leave "/a//b/".
            String extraPath = this.obj.getRequestPath().substring(this.basePath.length());

            // Splitting "/a//b/" yields "", "a", "", "b". Blank segments are skipped, so the
            // result is ["a", "b"]. A path no longer than the base path gives an empty list.
            String[] parts = extraPath.split("/");
            for (String pathPart: parts) {
                if(!pathPart.trim().equals(""))
                    cl.add(new AussomString(pathPart.trim()));
            }
        }

        return cl;
    }

    @Override
    public AussomType getReq(Environment env, ArrayList<AussomType> args) throws aussomException, IOException {
        AussomMap ret = new AussomMap();
        ret.put("path", getReqPath(env, args));
        ret.put("method", getReqMethod(env, args));
        ret.put("charset", getReqCharset(env, args));
        ret.put("scheme", getReqScheme(env, args));
        ret.put("uri", getReqURI(env, args));
        ret.put("url", getReqURL(env, args));
        ret.put("contentLength", getReqContentLength(env, args));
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

        // The body stream can be consumed only once, so the result holds either "formData" or
        // "body", never both.
        if(formSubmitted())
            ret.put("formData", getFormData(env, args));
        else
            ret.put("body", new AussomString(getBody()));

        return ret;
    }
    //endregion

    // Response
    //region Method list
    @Override
    public AussomType getRespBytesSent(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.obj.getResponseBytesSent());
    }

    @Override
    public AussomType getRespContentLength(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.obj.getResponseContentLength());
    }

    @Override
    public AussomType getRespCharset(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.obj.getResponseCharset());
    }

    @Override
    public AussomType getRespHeaders(Environment env, ArrayList<AussomType> args) {
        AussomMap mp = new AussomMap();
        for(HeaderValues header: this.obj.getResponseHeaders())
        {
            if(header.size() > 1) {
                AussomList cl = new AussomList();
                for (int i = 0; i < header.size(); i++) {
                    cl.add(new AussomString(header.get(i)));
                }
                mp.put(header.getHeaderName().toString().toLowerCase(), cl);
            }else{
                mp.put(header.getHeaderName().toString().toLowerCase(), new AussomString(header.getFirst()));
            }
        }
        return mp;
    }

    @Override
    public AussomType getRespCookies(Environment env, ArrayList<AussomType> args) {
        AussomList cl = new AussomList();
        for(String key: this.obj.getResponseCookies().keySet())
        {
            Cookie val = this.obj.getResponseCookies().get(key);
            AussomMap mp = new AussomMap();
            mp.put("domain", new AussomString(val.getDomain()));
            mp.put("name", new AussomString(val.getName()));
            mp.put("path", new AussomString(val.getPath()));
            mp.put("comment", new AussomString(val.getComment()));
            mp.put("value", new AussomString(val.getValue()));
            if(val.getExpires() != null)
                mp.put("expires", new AussomInt(val.getExpires().getTime()));
            else
                mp.put("expires", new AussomInt(-1L));

            mp.put("maxAge", new AussomInt(val.getMaxAge() != null ? val.getMaxAge().intValue() : -1L));
            mp.put("version", new AussomInt(val.getVersion()));
            cl.add(mp);
        }

        return cl;
    }

    @Override
    public AussomType getResp(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomMap ret = new AussomMap();
        ret.put("bytesSent", getRespBytesSent(env, args));
        ret.put("charset", getRespCharset(env, args));
        ret.put("contentLength", getRespContentLength(env, args));
        ret.put("headers", getRespHeaders(env, args));
        ret.put("cookies", getRespCookies(env, args));
        return ret;
    }
    //endregion

    // Utility methods for sending responses
    //region Method list
    /**
     * Puts (sets) a single response header value.
     * @param key String. Http response header name.
     * @param val AussomType. Http response header value.
     * @return HttpReqObj so this method is chainable.
     */
    @Override
    public AussomType putHeader(Environment env, ArrayList<AussomType> args)
    {
        AussomString key = (AussomString) args.get(0);
        AussomType val = args.get(1);
        // The header name is lowercased. put replaces any existing values for that header, and any
        // script value is stored as its string form.
        this.obj.getResponseHeaders().put(HttpString.tryFromString(key.getValue().toLowerCase()), val.getValueString());
        // Returning the current script object lets calls chain. AussomNull is returned when there
        // is none.
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Sets the status code of the response.
     * @param code Int. Status code to respond with.
     * @return HttpReqObj so this method is chainable.
     */
    @Override
    public AussomType setStatusCode(Environment env, ArrayList<AussomType> args)
    {
        AussomInt code = (AussomInt) args.get(0);
        // The long script value is narrowed to int. Values outside the int range are truncated by
        // the cast.
        this.obj.setStatusCode((int)code.getValue());
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Sends provided string as a response using the configured status code
     * and headers.
     * @param val AussomString. Response body.
     * @return HttpReqObj so this method is chainable.
     */
    @Override
    public AussomType send(Environment env, ArrayList<AussomType> args)
    {
        AussomType val = args.get(0);
        // The response sender writes the whole body and completes the response. Use sendChunk to
        // keep streaming.
        this.obj.getResponseSender().send(val.getValueString());
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Sends provided Buffer as a response using the configured status code and headers.
     * @param val Buffer. Response body to send.
     * @return HttpReqObj so this method is chainable.
     */
    @Override
    public AussomType sendBytes(Environment env, ArrayList<AussomType> args)
    {
        AussomObject val = (AussomObject) args.get(0);
        ABuffer buff = (ABuffer) val.getExternObject();
        // Sends the entire backing byte array of the Buffer as the response body.
        this.obj.getResponseSender().send(ByteBuffer.wrap(buff.getBuffer()));
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Writes provided Buffer to output stream without ending connection.
     * Use this to stream data to client.
     * @param val Buffer. Response body to send.
     * @return HttpReqObj so this method is chainable.
     * @throws IOException
     */
    @Override
    public AussomType sendChunk(Environment env, ArrayList<AussomType> args) throws IOException {
        AussomObject val = (AussomObject) args.get(0);
        ABuffer buff = (ABuffer) val.getExternObject();

        // Check for blocking
        if(!this.obj.isBlocking())
        {
            // The output stream is only available in blocking mode. The check avoids re-entering
            // it on later chunks of the same response.
            this.obj.startBlocking();
        }

        // Get output stream
        OutputStream out = this.obj.getOutputStream();

        // Write buffer to the stream
        out.write(buff.getBuffer());

        // Flush buffer.
        out.flush();

        // Flushing after each write pushes every chunk to the client immediately instead of
        // holding it until the exchange ends.
        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Adds a name/value pair to request path parameters.
     * You can use getPathParams to see the current path params.
     * ex: http://localhost:8080/myapp/param1/param2 path parameters
     * is returned as ['param1', 'param2']
     * @param name String. Parameter name.
     * @param value String. Parameter value.
     * @return HttpReqObj to allow for method chaining.
     */
    @Override
    public AussomType addPathParam(Environment env, ArrayList<AussomType> args)
    {
        AussomString name = (AussomString) args.get(0);
        AussomString value = (AussomString) args.get(1);

        // The pair goes into the exchange's own path parameter map. getPathParams derives its list
        // from the request path instead, so it will not show this pair.
        this.obj.addPathParam(name.getValue(), value.getValue());

        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }

    /**
     * Adds a name/value pair to request query parameters.
     * You can use getQueryParams to see the current query params.
     * ex: http://localhost:8080/server?param1=myparam1&param2=myparam2&param3=3
     * query parameters is returned as a map like {param1: myparam1, param2: myparam2, param3: 3}
     * @param name String. Parameter name.
     * @param value String. Parameter value.
     * @return HttpReqObj to allow for method chaining.
     */
    @Override
    public AussomType addQueryParam(Environment env, ArrayList<AussomType> args)
    {
        AussomString name = (AussomString) args.get(0);
        AussomString value = (AussomString) args.get(1);

        // Adds to the exchange's query parameter map, which getQueryParams reads, so the new pair
        // shows up there.
        this.obj.addQueryParam(name.getValue(), value.getValue());

        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }
    //endregion

    // Forms
    //region Methods
    /**
     * Returns form data as a string. Will use whatever body exactly as
     * it was received.
     * @return String. Form data.
     */
    @Override
    public AussomType getBody(Environment env, ArrayList<AussomType> args) {
        return new AussomString(getBody());
    }

    /**
     * Returns whether a form was submitted or not.
     * @return Bool. Status of form submission.
     */
    @Override
    public AussomType formSubmitted(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(formSubmitted());
    }

    /**
     * Creates an HttpFormData object that provides an interface to fetch form field values.
     * This method should be used if you plan on accessing any of the uploads over a stream.
     * If not you can stream all form files as byte arrays using the getFormData method.
     * @return HttpFormData object that provides an interface for fetching the passed form's values and accessing file upload streams.
     * @throws IOException
     * @throws aussomException
     */
    @Override
    public AussomType getStreamingFormData(Environment env, ArrayList<AussomType> args) throws IOException, aussomException {
        FormParserFactory.Builder builder = FormParserFactory.builder();
        // createParser returns null when the content type is not a form encoding the factory
        // knows. The result is then an empty HttpFormData.
        FormDataParser formDataParser = builder.build().createParser(this.obj);

        HttpFormData fd = new HttpFormData();
        if(formDataParser != null)
        {
            // parseBlocking reads the request body, so blocking mode must be entered first.
            this.obj.startBlocking();

            FormData formData = formDataParser.parseBlocking();
            for (String name: formData) {
                // Each value of a repeated field name is passed on separately.
                for (FormData.FormValue formValue: formData.get(name)) {
                    if(formValue.isFileItem())
                    {
                        fd.putFile(name, formValue);
                    }
                    else
                    {
                        fd.putValue(name, formValue.getValue());
                    }
                }
            }
        }

        // Wrap the HttpFormData object in to it's own class
        AussomObject ret = (AussomObject) env.getClassByName("HttpFormData").instantiate(env, false, new AussomList());
        // The script-level HttpFormData class wraps fd as its extern object, so script calls reach
        // it.
        ret.setExternObject(fd);

        return ret;
    }

    /**
     * Returns all submitted form fields.
     * Return structure is as follows:
     *  - field
     *   - isFile: bool
     *   - fileName: if isFile is true store file name
     *   - fileSize: if is file store file size
     *   - file: if is file store an aussom buffer of the file bytes
     *   - value: if isFile is false, the field value.
     * @return Map of form fields as described above.
     * @throws IOException
     * @throws aussomException
     */
    @Override
    public AussomType getFormData(Environment env, ArrayList<AussomType> args) throws IOException, aussomException {
        AussomMap ret = new AussomMap();

        FormParserFactory.Builder builder = FormParserFactory.builder();
        // A null parser means the request is not a form, and an empty map is returned.
        FormDataParser formDataParser = builder.build().createParser(this.obj);
        if(formDataParser != null)
        {
            // Blocking mode is required before parseBlocking can read the body.
            this.obj.startBlocking();
            FormData formData = formDataParser.parseBlocking();
            for (String data: formData) {
                for (FormData.FormValue formValue: formData.get(data)) {
                    AussomMap field = new AussomMap();
                    if(formValue.isFileItem())
                    {
                        // Is file item add it to the return map
                        byte[] fileBytes = Util.inputStreamToByteArray(formValue.getFileItem().getInputStream());
                        // Each uploaded file is read fully into memory and placed in a script
                        // Buffer object.
                        AussomObject buffObj = (AussomObject) env.getClassByName("Buffer").instantiate(env, false, new AussomList());
                        ABuffer buff = (ABuffer) buffObj.getExternObject();
                        buff.setBuffer(fileBytes);

                        field.put("isFile", new AussomBool(true));
                        field.put("fileName", new AussomString(formValue.getFileName()));
                        field.put("fileSize", new AussomInt(formValue.getFileItem().getFileSize()));
                        field.put("file", buffObj);
                    }
                    else
                    {
                        field.put("isFile", new AussomBool(false));
                        field.put("value", new AussomString(formValue.getValue()));
                    }

                    // Keyed by field name, so when a name repeats only the last value is kept in
                    // the map.
                    ret.put(data, field);
                }
            }
        }

        return ret;
    }
    //endregion

    @Override
    public AussomType setCookie(Environment env, ArrayList<AussomType> args)
    {
        String name = ((AussomString) args.get(0)).getValue();
        String value = ((AussomString) args.get(1)).getValue();
        // expires is an absolute time in epoch milliseconds, as it is passed straight to new Date.
        long expires = ((AussomInt) args.get(2)).getValue();
        boolean secure = ((AussomBool) args.get(3)).getValue();
        String path = ((AussomString) args.get(4)).getValue();

        // Any negative value selects a default expiry measured from the current time.
        if(expires < 0)
        {
            expires = (new Date()).getTime();
            expires += 1471228928; // Default expiry of roughly 17 days from now.
        }

        Cookie cookie = new CookieImpl(name);
        cookie.setValue(value);
        cookie.setExpires(new Date(expires));
        cookie.setSecure(secure);
        cookie.setPath(path);

        // Adds the cookie to the response. It is sent with the headers of the next response write.
        this.obj.setResponseCookie(cookie);

        return env.getCurObj() != null ? env.getCurObj() : new AussomNull();
    }
}
